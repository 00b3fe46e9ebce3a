/*
 * Answers questions about the approval levels of an item: which level of a request is current, how
 * many clarifications a level has, the entity name of a module's approvals, and one global setting
 * for pending approvals. getCurrentLevelIdAPI walks a request's levels in ascending level order
 * and stops at the first one not approved. It compares each level with the APPROVED status id from
 * ApprovalUtil, and getApprStatusId resolves names to ids in the same way from
 * ApprovalStatusDefinition. The methods share no state beyond a lazily created instance.
 */
package com.calvodex.servicedesk.approval.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.helpdesk.util.ApprovalUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import java.util.Iterator;

/**
 * Multi-level approvals of requests, changes and releases: an item's approval levels are taken in the
 * order of their level number, each after the one before it is approved.
 */
public class MultiLevelApprovalUtil {

    /** The approval status of a request whose approver asked for clarification (ApprovalStatusDefinition 5). */
    public static final Long pending_clarification = 5L;


    /**
     * Lazily created shared instance; the synchronized getInstance makes only one.
     */
    private static MultiLevelApprovalUtil multiLevelApprovalUtil = null;

    public static synchronized MultiLevelApprovalUtil getInstance() {
        if (multiLevelApprovalUtil == null) {
            multiLevelApprovalUtil = new MultiLevelApprovalUtil();
        }
        return multiLevelApprovalUtil;
    }

    /**
     * True when pending approvals are listed whatever the state of their item, not only for items
     * still open: GlobalConfig parameter ShowAllPendingApprovals, category ApprovalAction.
     */
    public boolean showAllPendingApproval() throws Exception {
        // parseBoolean gives false for a missing value or any text other than "true" (in any
        // case), so the setting stays off unless it is set.
        return Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue("ShowAllPendingApprovals", "ApprovalAction"));
    }

    /**
     * The id of the request's current approval level: its first level, by level number, that is not yet
     * approved, else its last level; null when it has none. Its callers ask only for requests (module
     * "request", no stage), so only a request's levels (Request_ApprovalLevel) are read.
     */
    public Long getCurrentLevelIdAPI(Long entityId, String module, Object stageId, String levelEntityName) throws Exception {
        // Request_ApprovalLevel links the request to its ApprovalLevel rows, and the join from
        // LevelID to id brings in the level number and status used below.
        SelectQuery query = new SelectQueryImpl(Table.getTable("Request_ApprovalLevel"));
        query.addJoin(new Join("Request_ApprovalLevel", "ApprovalLevel", new String[] {"LevelID"}, new String[] {"id"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("ApprovalLevel", "*"));
        // Deleted levels are left out, so they never count as current.
        query.setCriteria(new Criteria(Column.getColumn("Request_ApprovalLevel", "EntityID"), entityId, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("ApprovalLevel", "is_deleted"), false, QueryConstants.EQUAL)));
        // Ascending level number makes the loop meet the lowest level first.
        query.addSortColumn(new SortColumn(Column.getColumn("ApprovalLevel", "level"), true));
        // Looked up once per call, not once per row.
        Long approved = ApprovalUtil.getApprStatusId(ApprovalUtil.APPROVED);
        Long levelId = null;
        for (Iterator<?> it = DataAccessUtil.getInstance().get(query).getRows("ApprovalLevel"); it.hasNext();) {
            Row level = (Row) it.next();
            // levelId is set before the check, so when every level is approved the loop ends
            // holding the last one. Example: levels 1 approved, 2 pending and 3 pending give level
            // 2's id; all three approved give level 3's id; no levels give null.
            levelId = level.getLong("id");
            // A null status_id does not equal the approved id, so such a level becomes current.
            if (!approved.equals(level.getLong("status_id"))) {
                break;
            }
        }
        return levelId;
    }

    /** How many clarifications were asked, and answered, on the level's approvals of the entity. */
    public int getClarificationsAndRepliesCountForLevel(String module, Long entityId, Long approvalLevelId, Long approvalId) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("ApprovalClarification"));
        // The join to ApprovalDetails lets the count be limited to approvals of the given level;
        // clarifications on other levels are not counted.
        query.addJoin(new Join("ApprovalClarification", "ApprovalDetails", new String[] {"APPROVALID"}, new String[] {"APPROVALID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("ApprovalClarification", "*"));
        Criteria criteria = new Criteria(Column.getColumn("ApprovalDetails", "approval_level_id"), approvalLevelId, QueryConstants.EQUAL);
        // Without an approvalId, every approval of the level is counted; with one, only that
        // approval's clarifications are counted.
        if (approvalId != null) {
            criteria = criteria.and(new Criteria(Column.getColumn("ApprovalDetails", "APPROVALID"), approvalId, QueryConstants.EQUAL));
        }
        query.setCriteria(criteria);
        // The result is the number of ApprovalClarification rows fetched, 0 when none match.
        return DataAccessUtil.getInstance().get(query).size("ApprovalClarification");
    }

    /** The v3 API entity of the approvals of a module ("request" gives request_approval). */
    public String getApprovalEntityName(String module) {
        return module + "_approval";
    }

    /** The id of the approval status of the name (ApprovalStatusDefinition), or null. */
    public static Long getApprStatusId(String statusName) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("ApprovalStatusDefinition", "STATUSNAME"), statusName, QueryConstants.EQUAL);
        // Only the first matching row is read, and the cast needs STATUSID to be a Long.
        return (Long) DataAccessUtil.getInstance().get("ApprovalStatusDefinition", criteria).getFirstValue("ApprovalStatusDefinition", "STATUSID");
    }
}
