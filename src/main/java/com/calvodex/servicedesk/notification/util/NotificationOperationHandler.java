/*
 * Singleton that passes saved notification rows on for live delivery. It takes a DataObject
 * holding a DynamicNotifications row and its UserNotifications rows, builds one Message for each
 * user row, and hands it to NotificationServlet.sendUserMessage. Users with no queue there get
 * nothing.
 */
package com.calvodex.servicedesk.notification.util;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.Message;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.NotificationServlet;
import java.util.ArrayList;
import java.util.Iterator;
import org.json.JSONObject;

/**
 * Hands new user notifications on to their users.
 */
public class NotificationOperationHandler {

    private static NotificationOperationHandler operationHandler = null;

    public static synchronized NotificationOperationHandler getInstance() {
        if (operationHandler == null) {
            operationHandler = new NotificationOperationHandler();
        }
        return operationHandler;
    }

    /** Sends each added UserNotifications row, with its DynamicNotifications row, to its user live. */
    public void updateUserNotificationsCache(DataObject addedDO) throws Exception {
        // Every user row shares this first DynamicNotifications row.
        Row notification = addedDO.getFirstRow("DynamicNotifications");
        Iterator rows = addedDO.getRows("UserNotifications");
        while (rows.hasNext()) {
            Row userRow = (Row) rows.next();
            // The content is rebuilt for each user from module, moduleid, notify_type and
            // notify_time. It becomes the Message content text.
            JSONObject content = new JSONObject().put("module", notification.get("MODULE")).put("moduleid", notification.get("MODULEID"))
                    .put("notify_type", notification.get("NOTIFY_TYPE")).put("notify_time", notification.get("NOTIFY_TIME"));
            // A list holding one user, so each user row is sent on its own and gets its own JSON
            // copy.
            ArrayList users = new ArrayList();
            users.add(userRow.get("USERID"));
            // NOTIFY_TIME must be a Long for the cast. The category is always UserNotifications,
            // entity_id is the module id as text ("null" when absent), and no sender or sender_id
            // is set.
            NotificationServlet.sendUserMessage(users, new Message(content.toString(), (Long) notification.get("NOTIFY_TIME"), null,
                    "UserNotifications", (String) notification.get("NOTIFY_TYPE"), String.valueOf(notification.get("MODULEID"))), null);
        }
    }
}
