/*
 * Sends problem and change notifications as mail through NotificationFactory, and logs and drops
 * any that are not mail. The lazily created singleton holds no state beyond the shared logger.
 */
package com.adventnet.servicedesk.common;

import com.adventnet.servicedesk.notification.util.NotificationFactory;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Notifications of problems and changes.
 */
public class ProblemAndChangeUtil {

    private static Logger logger = Logger.getLogger(ProblemAndChangeUtil.class.getName());
    private static ProblemAndChangeUtil problemAndChangeUtil;

    public static synchronized ProblemAndChangeUtil getInstance() {
        if (problemAndChangeUtil == null) {
            problemAndChangeUtil = new ProblemAndChangeUtil();
        }
        return problemAndChangeUtil;
    }

    /**
     * Sends the notification of the entity to the addresses (comma-separated) as mail; an SMS
     * cannot be sent, no gateway being configured. No notification record is kept, so the id is null.
     */
    public Long sendNotification(Long entityId, String to, String subject, String content, Long senderId, Object attachments, String notificationIndicator,
            String module, String type, Boolean sync) throws Exception {
        // Any type other than exactly "E-Mail", null included, takes this path; nothing is thrown,
        // so the caller gets the same null as for a mail that was sent.
        if (!"E-Mail".equals(type)) {
            logger.log(Level.WARNING, "No SMS gateway: the {0} notification of {1} {2} is not sent", new Object[] {notificationIndicator, module, entityId});
            return null;
        }
        // Only to, subject and content reach the mail, which is sent as text/html; every other
        // argument of this call is null.
        NotificationFactory.getInstance().sendMailNotification(to, subject, content, null, "text/html", null, null, null, null);
        return null;
    }
}
