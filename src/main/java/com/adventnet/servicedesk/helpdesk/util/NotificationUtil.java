/*
 * Looks up notification templates in NotificationContent by type and fills in change notification
 * texts. getNotificationDetails feeds isNotificationEnabled. getReplaceListForChange gives
 * variable-to-column pairs, which getReplacedString hands to ChangeManagementUtil with the
 * change's DataObject. replaceLink fills in $Link.
 */
package com.adventnet.servicedesk.helpdesk.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.change.ChangeManagementUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import java.util.Arrays;
import java.util.List;
import org.apache.commons.lang3.StringUtils;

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
        // A null ISENABLED counts as enabled; only an explicit FALSE, or the absence of a row,
        // gives false.
        return row != null && !Boolean.FALSE.equals(row.get("ISENABLED"));
    }

    /** The variables of change notifications and the ChangeDetails columns they stand for. */
    public List<String[]> getReplaceListForChange() {
        // Arrays.asList gives a fixed-size list, so callers cannot add pairs; each pair is the
        // variable followed by its column.
        return Arrays.asList(new String[] {"$ChangeID", "CHANGEID"}, new String[] {"$Title", "TITLE"}, new String[] {"$Status", "WFSTATUSID"});
    }

    public String getReplacedString(String text, DataObject changeDO, List<String[]> replaceList, boolean html) throws Exception {
        // The null is passed as ChangeManagementUtil's fourth argument, and html is passed through
        // unchanged.
        return ChangeManagementUtil.getInstance().getReplacedString(text, changeDO, replaceList, null, html);
    }

    /** The text with $Link set to the entity's address in the API (module Change, Release, ...). */
    public String replaceLink(String text, Long entityId, String module) {
        // The module is lowercased and given an s, so Change and 15 give /api/v3/changes/15. A
        // null module throws, while a null text comes back as null from StringUtils.replace.
        return StringUtils.replace(text, "$Link", "/api/v3/" + module.toLowerCase() + "s/" + entityId);
    }
}
