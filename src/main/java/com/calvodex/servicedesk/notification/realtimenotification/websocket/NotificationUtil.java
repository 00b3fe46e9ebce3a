/*
 * Singleton that picks out the technicians among the users registered with NotificationServlet and
 * returns their ids as strings.
 */
package com.calvodex.servicedesk.notification.realtimenotification.websocket;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import java.util.ArrayList;

/**
 * Who receives live notifications.
 */
public class NotificationUtil {

    private static NotificationUtil notificationUtil = null;

    public static synchronized NotificationUtil getInstance() {
        if (notificationUtil == null) {
            notificationUtil = new NotificationUtil();
        }
        return notificationUtil;
    }

    /** The technicians signed in to live notifications, as user id texts. */
    public ArrayList<String> getLoggedInTechinicans() {
        ArrayList<String> technicians = new ArrayList<>();
        for (Long userId : NotificationServlet.getConnectedUsers()) {
            // Each registered id is checked separately through ServiceDeskUtil, so the work grows
            // with every user who has ever fetched. The result keeps the order of the key
            // snapshot.
            if (ServiceDeskUtil.getInstance().isTechnicianCheck(userId)) {
                technicians.add(userId.toString());
            }
        }
        return technicians;
    }
}
