package com.adventnet.servicedesk.helpdesk.util;

import com.adventnet.persistence.Row;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DataAccessUtil;

/**
 * The helpdesk's notification texts (NotificationContent), by notification type.
 */
public class NotificationUtil {

    private static NotificationUtil notificationUtil = null;

    public static synchronized NotificationUtil getInstance() {
        if (notificationUtil == null) {
            notificationUtil = new NotificationUtil();
        }
        return notificationUtil;
    }

    /** The NotificationContent row of the type (subject and content); empty when there is none. */
    public DataObject getNotificationDetails(String notificationType) throws DataAccessException {
        Criteria criteria = new Criteria(Column.getColumn("NotificationContent", "NOTIFICATIONTYPE"), notificationType, QueryConstants.EQUAL);
        return DataAccessUtil.getInstance().get("NotificationContent", criteria);
    }

    /** Whether the notification template of the type exists and is enabled. */
    public boolean isNotificationEnabled(String notificationType) throws DataAccessException {
        Row row = getNotificationDetails(notificationType).getFirstRow("NotificationContent");
        return row != null && !Boolean.FALSE.equals(row.get("ISENABLED"));
    }
}
