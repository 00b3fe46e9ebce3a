/*
 * Fetches a change's approval levels for one stage by joining ApprovalLevel to the
 * Change_ApprovalLevel link table, with optional extra criteria from the caller.
 */
package com.calvodex.servicedesk.changes.approvals;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DataAccessUtil;

/**
 * Approval levels of changes.
 */
public class CMApprovalUtil {

    private static CMApprovalUtil cmApprovalUtil;

    /**
     * Synchronized, so concurrent first calls still create a single instance.
     */
    public static synchronized CMApprovalUtil getInstance() {
        if (cmApprovalUtil == null) {
            cmApprovalUtil = new CMApprovalUtil();
        }
        return cmApprovalUtil;
    }

    /** The approval levels of the change in the stage that also match the criteria. */
    public DataObject getApprovalLevelDOForEntity(Long changeId, String module, Long stageId, Criteria criteria) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("ApprovalLevel"));
        // Only ApprovalLevel columns are selected; the link table is joined only so that its
        // EntityID and StageID can filter the levels.
        query.addSelectColumn(Column.getColumn("ApprovalLevel", "*"));
        query.addJoin(new Join("ApprovalLevel", "Change_ApprovalLevel", new String[] {"id"}, new String[] {"LevelID"}, 2));
        Criteria levels = new Criteria(Column.getColumn("Change_ApprovalLevel", "EntityID"), changeId, 0)
                .and(new Criteria(Column.getColumn("Change_ApprovalLevel", "StageID"), stageId, 0));
        // A null criteria leaves only the change and stage filter; any other criteria is ANDed
        // onto it.
        query.setCriteria(criteria == null ? levels : levels.and(criteria));
        return DataAccessUtil.getInstance().get(query);
    }
}
