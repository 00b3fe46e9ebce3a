/*
 * Holds one closure check for the change pages: whether a change has approval levels in a given
 * stage. It works through a lazily created shared instance.
 */
package com.calvodex.servicedesk.change.api;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.utils.DataAccessUtil;

/**
 * Change rules shared with the older change pages.
 */
public class ChangeOldUIUtil {

    /**
     * Created on first use by the synchronized getInstance.
     */
    private static ChangeOldUIUtil changeOldUIUtil;

    public static synchronized ChangeOldUIUtil getInstance() {
        if (changeOldUIUtil == null) {
            changeOldUIUtil = new ChangeOldUIUtil();
        }
        return changeOldUIUtil;
    }

    /** Whether the change's approvals in the stage still keep it from closing: it has approval levels there. */
    public boolean approvalClosureRule(Long changeId, Long stageId) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("Change_ApprovalLevel", "EntityID"), changeId, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("Change_ApprovalLevel", "StageID"), stageId, QueryConstants.EQUAL));
        // Any level row for the change and the stage counts, whatever its approval status; an
        // empty result gives false.
        return !DataAccessUtil.getInstance().get("Change_ApprovalLevel", criteria).isEmpty();
    }
}
