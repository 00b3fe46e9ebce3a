package com.adventnet.servicedesk.notification.util;

import com.adventnet.servicedesk.helpdesk.util.NotificationUtil;

/**
 * The subject and content configured for a notification type (NotificationContent).
 */
public class NotificationStringParser {

    private static NotificationStringParser notificationStringParser;

    public static synchronized NotificationStringParser getInstance() {
        if (notificationStringParser == null) {
            notificationStringParser = new NotificationStringParser();
        }
        return notificationStringParser;
    }

    public String getSubjectConfiguration(String notificationType) throws Exception {
        return (String) NotificationUtil.getInstance().getNotificationDetails(notificationType).getFirstValue("NotificationContent", "SUBJECT");
    }

    public String getContentConfiguration(String notificationType) throws Exception {
        Object content = NotificationUtil.getInstance().getNotificationDetails(notificationType).getFirstValue("NotificationContent", "CONTENT");
        return content == null ? null : content.toString();
    }
}
