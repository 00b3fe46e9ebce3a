/*
 * Keeps one ActionUsage row per action, sub-action and user type. Each call raises that row's
 * USAGECOUNT, and the first call creates the row at 1.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;

/**
 * Usage counts of the actions users take (ActionUsage): per action, sub-action and user type (1 technician,
 * 2 requester).
 */
public class StoreActionsUtil {

    private static StoreActionsUtil storeActionsUtil = null;

    public static synchronized StoreActionsUtil getInstance() {
        if (storeActionsUtil == null) {
            storeActionsUtil = new StoreActionsUtil();
        }
        return storeActionsUtil;
    }

    /** Counts one use of the action (a null sub-action counts as none). */
    public synchronized void storeAction(String actionName, String subActionName, int userType) throws Exception {
        // Storing a null sub-action as an empty string lets it match the row written earlier for
        // it, since the lookup uses an EQUAL criterion on the stored value.
        String subAction = subActionName == null ? "" : subActionName;
        Criteria criteria = new Criteria(Column.getColumn("ActionUsage", "ACTIONNAME"), actionName, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("ActionUsage", "SUBACTIONNAME"), subAction, QueryConstants.EQUAL))
                .and(new Criteria(Column.getColumn("ActionUsage", "USERTYPE"), userType, QueryConstants.EQUAL));
        DataObject usage = DataAccessUtil.getInstance().get("ActionUsage", criteria);
        Row row = usage.getFirstRow("ActionUsage");
        if (row == null) {
            row = new Row("ActionUsage");
            row.set("ACTIONNAME", actionName);
            row.set("SUBACTIONNAME", subAction);
            row.set("USERTYPE", userType);
            row.set("USAGECOUNT", 1L);
            usage.addRow(row);
            DataAccessUtil.getInstance().add(usage);
        } else {
            // Adds one to the stored count, which is read as a long; for example, 4 becomes 5.
            row.set("USAGECOUNT", row.getLong("USAGECOUNT") + 1);
            usage.updateRow(row);
            DataAccessUtil.getInstance().update(usage);
        }
    }
}
