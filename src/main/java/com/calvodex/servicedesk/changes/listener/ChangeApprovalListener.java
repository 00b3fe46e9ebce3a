/*
 * Looks up a change's ChangeDetails data by the change id, through a single shared instance that
 * getInstance creates lazily.
 */
package com.calvodex.servicedesk.changes.listener;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DataAccessUtil;

/**
 * Approval events of changes; here the change's rows that notification texts are filled from.
 */
public class ChangeApprovalListener {

    private static ChangeApprovalListener changeApprovalListener;

    public static synchronized ChangeApprovalListener getInstance() {
        if (changeApprovalListener == null) {
            changeApprovalListener = new ChangeApprovalListener();
        }
        return changeApprovalListener;
    }

    /** The change's ChangeDetails row. */
    public DataObject getChangeDOWithSiteRule(String changeId) throws Exception {
        // Only CHANGEID is matched. The id is parsed with Long.valueOf, so a null or non-numeric
        // id such as "CH-7" throws NumberFormatException before any query runs.
        return DataAccessUtil.getInstance().get("ChangeDetails",
                new Criteria(Column.getColumn("ChangeDetails", "CHANGEID"), Long.valueOf(changeId), QueryConstants.EQUAL));
    }
}
