/*
 * Reads change management data through DataAccessUtil: the templates, the stage definitions in
 * stage order, each stage's Approved and Rejected status ids, a change's status comments and CAB
 * approvers, the roles, and the users in a change's manager, owner and requester roles. Each
 * method builds its own query and returns either the raw DataObject or a map built from its rows.
 * getStageMap is the shared piece, and the stage ids it returns drive getApprovedRejectedId. The
 * only state is the lazily created instance and the fixed STAGEVSORDER table.
 */
package com.calvodex.servicedesk.change.db;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.servicedesk.change.ChangeAdminUtil;
import com.calvodex.servicedesk.common.ReadOnlyMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Queries of change management.
 */
public class CMQueryUtil {

    private static CMQueryUtil cmQueryUtil = null;

    /**
     * Synchronized, so concurrent first calls still create a single instance.
     */
    public static synchronized CMQueryUtil getInstance() {
        if (cmQueryUtil == null) {
            cmQueryUtil = new CMQueryUtil();
        }
        return cmQueryUtil;
    }

    /** Every change template. */
    public DataObject getChTpltDO() throws Exception {
        // A null criteria fetches every row of ChangeTemplate.
        return DataAccessUtil.getInstance().get("ChangeTemplate", (Criteria) null);
    }

    /** The order of the stages a change passes, by internal name. */
    public static final Map<String, Long> STAGEVSORDER = new HashMap<>();

    static {
        // Orders are 1-based positions in this array, so Submission maps to 1, UAT to 5 and Close
        // to 8.
        String[] stages = {"Submission", "Planning", "Approval", "Implementation", "UAT", "Release", "Review", "Close"};
        for (int i = 0; i < stages.length; i++) {
            STAGEVSORDER.put(stages[i], (long) i + 1);
        }
    }

    /** Every stage, id to display name, in stage order. */
    public ReadOnlyMap getAllStageDefinition() throws Exception {
        return getStageMap("DISPLAYNAME");
    }

    /** Every stage, id to internal name, in stage order. */
    public ReadOnlyMap getAllStageIDWithName() throws Exception {
        return getStageMap("NAME");
    }

    /**
     * Sorts by STAGEINDEX ascending and fills a LinkedHashMap, so iteration follows stage order.
     * Keys are WFSTAGEID and values come from the given column, such as NAME or DISPLAYNAME.
     */
    private ReadOnlyMap getStageMap(String column) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("Change_StageDefinition"));
        query.addSelectColumn(Column.getColumn("Change_StageDefinition", "*"));
        query.addSortColumn(new SortColumn("Change_StageDefinition", "STAGEINDEX", true));
        LinkedHashMap stages = new LinkedHashMap();
        Iterator rows = DataAccessUtil.getInstance().get(query).getRows("Change_StageDefinition");
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            stages.put(row.get("WFSTAGEID"), row.get(column));
        }
        return new ReadOnlyMap(stages);
    }

    /** For each stage id: {approvedId, rejectedId}, its statuses named Approved and Rejected (null where it has none). */
    public Map getApprovedRejectedId() throws Exception {
        Map stages = new HashMap();
        for (Object stageId : getAllStageIDWithName().keySet()) {
            HashMap ids = new HashMap();
            // Runs one query per stage to fetch all of that stage's statuses, then picks the two
            // names from that DataObject in memory instead of querying again.
            DataObject statuses = DataAccessUtil.getInstance().get("Change_StatusDefinition",
                    new Criteria(Column.getColumn("Change_StatusDefinition", "WFSTAGEID"), stageId, QueryConstants.EQUAL));
            ids.put("approvedId", statusId(statuses, new Criteria(Column.getColumn("Change_StatusDefinition", "NAME"), "Approved", QueryConstants.EQUAL)));
            ids.put("rejectedId", statusId(statuses, new Criteria(Column.getColumn("Change_StatusDefinition", "NAME"), "Rejected", QueryConstants.EQUAL)));
            // Each value is a map with both keys present, even when one or both ids are null.
            stages.put(stageId, ids);
        }
        return stages;
    }

    /**
     * Returns the WFSTATUSID of the row matching the criteria, or null when none matches.
     */
    private static Object statusId(DataObject statuses, Criteria criteria) throws Exception {
        Row status = statuses.getRow("Change_StatusDefinition", criteria);
        return status == null ? null : status.get("WFSTATUSID");
    }

    /** The change's status comments, the latest first. */
    public DataObject getLatestApprovalDecisionDO(Long changeId, Long currentStageId) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("ChangeStatusComments"));
        query.addSelectColumn(Column.getColumn("ChangeStatusComments", "*"));
        query.setCriteria(new Criteria(Column.getColumn("ChangeStatusComments", "CHANGEID"), changeId, QueryConstants.EQUAL));
        // A SortColumn with false sorts COMMENTEDON descending, so the first row is the most
        // recent comment.
        query.addSortColumn(new SortColumn("ChangeStatusComments", "COMMENTEDON", false));
        return DataAccessUtil.getInstance().get(query);
    }

    /** The change's CAB approval levels, their approvals and the approvers. */
    public DataObject getChangeCABUsersDO(Long changeId, boolean onlyActive) throws Exception {
        // Starts from Change_ApprovalLevel but selects only the columns of the three joined
        // tables.
        SelectQuery query = new SelectQueryImpl(Table.getTable("Change_ApprovalLevel"));
        query.addSelectColumn(Column.getColumn("ApprovalLevel", "*"));
        query.addSelectColumn(Column.getColumn("ApprovalDetails", "*"));
        query.addSelectColumn(Column.getColumn("AaaUser", "*"));
        // Inner joins chain each level link to its level, the level to its approval details, and
        // each approval to the approver's AaaUser row. Levels without approvals, and approvals
        // without a user row, drop out.
        query.addJoin(new Join("Change_ApprovalLevel", "ApprovalLevel", new String[] {"LevelID"}, new String[] {"id"}, Join.INNER_JOIN));
        query.addJoin(new Join("ApprovalLevel", "ApprovalDetails", new String[] {"id"}, new String[] {"approval_level_id"}, Join.INNER_JOIN));
        query.addJoin(new Join("ApprovalDetails", "AaaUser", new String[] {"APPROVERID"}, new String[] {"USER_ID"}, Join.INNER_JOIN));
        // Restricts the result to the change's links in the Approval stage, whose id
        // ChangeAdminUtil looks up by internal name.
        query.setCriteria(new Criteria(Column.getColumn("Change_ApprovalLevel", "EntityID"), changeId, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("Change_ApprovalLevel", "StageID"), ChangeAdminUtil.getInstance().getStageId("Approval"), QueryConstants.EQUAL)));
        return DataAccessUtil.getInstance().get(query);
    }

    /** Every change role, id to internal name. */
    public Map<Long, String> getAllChange_RolesMap() throws Exception {
        // LinkedHashMap keeps the row order the DataObject returns.
        Map<Long, String> roles = new LinkedHashMap<>();
        Iterator rows = DataAccessUtil.getInstance().get("ChangeRoles", (Criteria) null).getRows("ChangeRoles");
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            roles.put((Long) row.get("ID"), (String) row.get("NAME"));
        }
        return roles;
    }

    /** The change's row with its manager, owner and requester (AaaUser as ChangeManager, ChangeOwner, ChangeRequester). */
    public DataObject getCmCoCrDO(Long changeId) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("ChangeDetails"));
        query.addSelectColumn(Column.getColumn("ChangeDetails", "*"));
        // Each pair is a ChangeDetails user column and the alias AaaUser gets for it; the aliases
        // let the same table join three times.
        String[][] roles = {{"CHANGEMANAGERID", "ChangeManager"}, {"TECHNICIANID", "ChangeOwner"}, {"INITIATORID", "ChangeRequester"}};
        for (String[] role : roles) {
            // Left joins keep the change row when a role column is empty, leaving that alias's
            // columns null. Only USER_ID and FIRST_NAME of each alias are selected.
            query.addJoin(new Join("ChangeDetails", "AaaUser", new String[] {role[0]}, new String[] {"USER_ID"}, "ChangeDetails", role[1], Join.LEFT_JOIN));
            query.addSelectColumn(Column.getColumn(role[1], "USER_ID"));
            query.addSelectColumn(Column.getColumn(role[1], "FIRST_NAME"));
        }
        query.setCriteria(new Criteria(Column.getColumn("ChangeDetails", "CHANGEID"), changeId, QueryConstants.EQUAL));
        return DataAccessUtil.getInstance().get(query);
    }
}
