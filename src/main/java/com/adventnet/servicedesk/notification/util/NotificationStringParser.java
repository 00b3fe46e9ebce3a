/*
 * Reads the subject or the content of a notification template, one NotificationContent row, found
 * either by its type or by its NOTIFICATIONCONTENTID. The public overloads differ only in the
 * key's type, a String type or a Long id, and all of them delegate to getValue, which gives null
 * both when no row matches and when the column is empty.
 */
package com.adventnet.servicedesk.notification.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;

/**
 * The subject and content of notification templates (NotificationContent), by type or by id.
 */
public class NotificationStringParser {

    private static NotificationStringParser notificationStringParser = null;

    public static synchronized NotificationStringParser getInstance() {
        if (notificationStringParser == null) {
            notificationStringParser = new NotificationStringParser();
        }
        return notificationStringParser;
    }

    public String getSubjectConfiguration(String notificationType) throws DataAccessException {
        return getValue("NOTIFICATIONTYPE", notificationType, "SUBJECT");
    }

    public String getContentConfiguration(String notificationType) throws DataAccessException {
        return getValue("NOTIFICATIONTYPE", notificationType, "CONTENT");
    }

    public String getSubjectConfiguration(Long templateId) throws DataAccessException {
        return getValue("NOTIFICATIONCONTENTID", templateId, "SUBJECT");
    }

    public String getContentConfiguration(Long templateId) throws DataAccessException {
        return getValue("NOTIFICATIONCONTENTID", templateId, "CONTENT");
    }

    private static String getValue(String keyColumn, Object key, String column) throws DataAccessException {
        Row row = DataAccessUtil.getInstance().get("NotificationContent",
                new Criteria(Column.getColumn("NotificationContent", keyColumn), key, QueryConstants.EQUAL)).getFirstRow("NotificationContent");
        // A non-null value is turned into text with String.valueOf, so a stored non-string value
        // still comes back as a String.
        return row == null || row.get(column) == null ? null : String.valueOf(row.get(column));
    }
}
