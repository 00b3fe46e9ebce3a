/*
 * Reads and changes the approval state of a request's multi-level approval chain.
 * takeApprovalAction loads the request's non-deleted levels, their approvals and its
 * WorkOrderStates row into one DataObject. It records the approver's answer, moves the level and
 * request status forward and writes everything back in a single update. It reports the outcome in
 * an APIRequest response rather than by throwing. The other methods read a level's status or name
 * or the request's overall status, delete approvals of one level, and check whether the caller may
 * send approvals.
 */
package com.calvodex.servicedesk.workorder.approval.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.helpdesk.util.ApprovalUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONObject;

/**
 * Multi-level approvals of requests: the levels of a request (Request_ApprovalLevel, ApprovalLevel),
 * the approvals on each level (ApprovalDetails) and the request's overall approval status
 * (WorkOrderStates.APPR_STATUSID).
 */
public class RequestMLAUtil {

    private static final Logger LOGGER = Logger.getLogger(RequestMLAUtil.class.getName());
    private static RequestMLAUtil requestMLAUtil = null;

    public static synchronized RequestMLAUtil getInstance() {
        if (requestMLAUtil == null) {
            requestMLAUtil = new RequestMLAUtil();
        }
        return requestMLAUtil;
    }

    /** The approval status of the level, or null for an unknown level. */
    public Long getLevelStatusId(Long levelId) throws DataAccessException {
        return (Long) getLevel(levelId).getFirstValue("ApprovalLevel", "status_id");
    }

    public String getApprovalLevelName(Long levelId) throws DataAccessException {
        return (String) getLevel(levelId).getFirstValue("ApprovalLevel", "name");
    }

    /**
     * Each read of a level's status or name runs its own query by ApprovalLevel.id.
     */
    private DataObject getLevel(Long levelId) throws DataAccessException {
        return DataAccessUtil.getInstance().get("ApprovalLevel", new Criteria(Column.getColumn("ApprovalLevel", "id"), levelId, QueryConstants.EQUAL));
    }

    /** True for the approval statuses that still wait for an answer: Pending Approval and Pending Clarification. */
    public boolean isStatusTypePending(Long statusId) throws Exception {
        // Null is never pending; the two status ids are looked up by name on every call.
        return statusId != null && (statusId.equals(ApprovalUtil.getApprStatusId("Pending Approval"))
                || statusId.equals(ApprovalUtil.getApprStatusId("Pending Clarification")));
    }

    /** The request's overall approval status, or null when it has none. */
    public Long getRequestApprovalStatus(Long requestId) throws DataAccessException {
        Criteria criteria = new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), requestId, QueryConstants.EQUAL);
        // Reads the request's WorkOrderStates row by WORKORDERID.
        return (Long) DataAccessUtil.getInstance().get("WorkOrderStates", criteria).getFirstValue("WorkOrderStates", "APPR_STATUSID");
    }

    /**
     * The approver's answer ("Approve" or "Reject") to an approval on a level of the request, as an
     * update of the approval. Unless skipValidation is set, the approval is first checked as
     * ApprovalUtil.validateRequestApproval does (isFromAPI skips the login check); a failed check is
     * the call's failure, its status_code the check's error code. A rejection denies the level and the
     * request. An approval approves the level once every approval on it is approved; then the next
     * level is sent (it and its approvals still to be sent become pending) or, after the last level,
     * the request is approved. Nothing is mailed here. The result is the approval's id and status.
     */
    public APIRequest takeApprovalAction(Long requestId, Long levelId, Long approvalId, String action, String comments, boolean isFromAPI,
            Long approverId, boolean skipValidation, boolean skipNotification, Object apiContext) {
        APIRequest apiRequest = new APIRequest();
        apiRequest.operation = EntityOperation.UPDATE;
        apiRequest.userId = approverId;
        apiRequest.entityId = approvalId;
        apiRequest.isInternalReq = true;
        // The response is typed as an approval and given its id up front, so a failure response
        // still points at the approval.
        apiRequest.er = new EntityOrRelationshipResponse("approval");
        apiRequest.er.getMessages().setEntityID(approvalId);
        try {
            if (!skipValidation) {
                // A non-empty error map means the approver may not act; its errorcode becomes both
                // codes of the exception.
                HashMap<String, Object> errors = ApprovalUtil.getInstance().validateRequestApproval(approvalId, requestId, approverId, null, isFromAPI, comments);
                if (!errors.isEmpty()) {
                    Integer code = (Integer) errors.get("errorcode");
                    // Thrown inside the try, so it ends up as a failure message on the response,
                    // not as an exception to the caller.
                    throw new SDPAPIException("sdp.approval.action.notallowed", code, code, (String) null);
                }
            }
            // All changes go into this one DataObject and are written only at the end, so a
            // failure before the update persists nothing.
            DataObject levels = getLevelsWithApprovals(requestId);
            Row approval = levels.getRow("ApprovalDetails", new Criteria(Column.getColumn("ApprovalDetails", "APPROVALID"), approvalId, QueryConstants.EQUAL));
            Row level = levels.getRow("ApprovalLevel", new Criteria(Column.getColumn("ApprovalLevel", "id"), levelId, QueryConstants.EQUAL));
            // Both must be among this request's non-deleted levels and their approvals, else the
            // call fails with 4007.
            if (approval == null || level == null) {
                throw new SDPAPIException(4007);
            }
            Long approved = ApprovalUtil.getApprStatusId(ApprovalUtil.APPROVED);
            Long denied = ApprovalUtil.getApprStatusId(ApprovalUtil.DENIED);
            Long pending = ApprovalUtil.getApprStatusId("Pending Approval");
            long now = System.currentTimeMillis();
            // Compared ignoring case; any other action text, e.g. "Reject" or a typo, denies.
            boolean approve = "Approve".equalsIgnoreCase(action);
            approval.set("STATUSID", approve ? approved : denied);
            approval.set("COMMENTS", comments);
            approval.set("ACTION_DATE", now);
            levels.updateRow(approval);
            // The request's own states row, joined in by getLevelsWithApprovals.
            Row states = levels.getFirstRow("WorkOrderStates");
            if (!approve) {
                // A rejection denies the level and the whole request at once, whatever the other
                // levels hold.
                setStatus(levels, level, "status_id", denied);
                setStatus(levels, states, "APPR_STATUSID", denied);
            } else if (!levels.getRows("ApprovalDetails", approvalsOf(level.getLong("id"))
                    .and(new Criteria(Column.getColumn("ApprovalDetails", "STATUSID"), approved, QueryConstants.NOT_EQUAL))).hasNext()) {
                // Reached only when no non-deleted approval on this level is left unapproved; the
                // one just approved counts, since the DataObject already holds its new status.
                // E.g. with three approvals of which two are already approved, this third one
                // approves the level; if one is still pending, nothing more changes.
                setStatus(levels, level, "status_id", approved);
                Row next = null;
                // The next level is the one with the smallest level number above the current one,
                // e.g. 2 after 1 among 1, 2 and 3; a level with the same number is never picked.
                for (Iterator<?> it = levels.getRows("ApprovalLevel"); it.hasNext();) {
                    Row other = (Row) it.next();
                    if (other.getInt("level") > level.getInt("level") && (next == null || other.getInt("level") < next.getInt("level"))) {
                        next = other;
                    }
                }
                // No higher level means this was the last one, so the request is approved.
                if (next == null) {
                    setStatus(levels, states, "APPR_STATUSID", approved);
                } else {
                    setStatus(levels, next, "status_id", pending);
                    // Only the next level's approvals still To Be Sent become pending, stamped
                    // with the send time; approvals in other states keep theirs.
                    Criteria toBeSent = approvalsOf(next.getLong("id"))
                            .and(new Criteria(Column.getColumn("ApprovalDetails", "STATUSID"), ApprovalUtil.getApprStatusId("To Be Sent"), QueryConstants.EQUAL));
                    for (Iterator<?> it = levels.getRows("ApprovalDetails", toBeSent); it.hasNext();) {
                        Row sent = (Row) it.next();
                        sent.set("sent_time", now);
                        setStatus(levels, sent, "STATUSID", pending);
                    }
                }
            }
            // Writes the changed approval, level and states rows together.
            DataAccessUtil.getInstance().update(levels);
            // The status reported is the one just stored on the approval row.
            apiRequest.er.setData(new JSONObject().put("id", approvalId)
                    .put("status", ApprovalUtil.getInstance().getApprovalStatusAsJSON(approval.getLong("STATUSID"), false)));
        } catch (Exception e) {
            // Every failure, from validation or the database, is logged and added to the response;
            // the method never throws, so callers must check er.
            LOGGER.log(Level.INFO, "The approval {0} of request {1} is not taken: {2}", new Object[] {approvalId, requestId, e.getMessage()});
            apiRequest.er.getMessages().addFailure(e);
        }
        return apiRequest;
    }

    /**
     * Calling updateRow after set lets the DataObject carry the change into the final update.
     */
    private static void setStatus(DataObject levels, Row row, String column, Long statusId) throws DataAccessException {
        row.set(column, statusId);
        levels.updateRow(row);
    }

    /**
     * The approvals of one level, leaving out deleted ones.
     */
    private static Criteria approvalsOf(Long levelId) {
        return new Criteria(Column.getColumn("ApprovalDetails", "approval_level_id"), levelId, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("ApprovalDetails", "ISDELETED"), false, QueryConstants.EQUAL));
    }

    /** The request's levels that are not deleted, their approvals and the request's states. */
    private static DataObject getLevelsWithApprovals(Long requestId) throws DataAccessException {
        SelectQuery query = new SelectQueryImpl(Table.getTable("Request_ApprovalLevel"));
        query.addJoin(new Join("Request_ApprovalLevel", "ApprovalLevel", new String[] {"LevelID"}, new String[] {"id"}, Join.INNER_JOIN));
        // Left join, so a level with no approvals still loads, with empty approval columns.
        query.addJoin(new Join("Request_ApprovalLevel", "ApprovalDetails", new String[] {"LevelID"}, new String[] {"approval_level_id"}, Join.LEFT_JOIN));
        // Inner join: without a WorkOrderStates row nothing loads, and the action then fails with
        // 4007.
        query.addJoin(new Join("Request_ApprovalLevel", "WorkOrderStates", new String[] {"EntityID"}, new String[] {"WORKORDERID"}, Join.INNER_JOIN));
        for (String table : new String[] {"Request_ApprovalLevel", "ApprovalLevel", "ApprovalDetails", "WorkOrderStates"}) {
            query.addSelectColumn(Column.getColumn(table, "*"));
        }
        // Only this request's levels, and only those not deleted.
        query.setCriteria(new Criteria(Column.getColumn("Request_ApprovalLevel", "EntityID"), requestId, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("ApprovalLevel", "is_deleted"), false, QueryConstants.EQUAL)));
        return DataAccessUtil.getInstance().get(query);
    }

    /** Deletes the given approvals of the request's level. */
    public void deleteApprovals(Long requestId, Long levelId, Long[] approvalIds, Object apiContext) throws DataAccessException {
        Criteria levelOfRequest = new Criteria(Column.getColumn("Request_ApprovalLevel", "EntityID"), requestId, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("Request_ApprovalLevel", "LevelID"), levelId, QueryConstants.EQUAL));
        // Nothing happens for an empty id list, or when the level is not linked to the request.
        if (approvalIds.length == 0 || DataAccessUtil.getInstance().get("Request_ApprovalLevel", levelOfRequest).isEmpty()) {
            return;
        }
        // Limited to the given level, so ids of approvals on other levels are left alone.
        DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("ApprovalDetails", "APPROVALID"), approvalIds, QueryConstants.IN)
                .and(new Criteria(Column.getColumn("ApprovalDetails", "approval_level_id"), levelId, QueryConstants.EQUAL)));
        LOGGER.log(Level.INFO, "Approvals {0} of level {1} of request {2} are deleted", new Object[] {Arrays.toString(approvalIds), levelId, requestId});
    }

    /** Whether the caller may send the request's approvals: a technician who may modify the request. */
    public boolean authorizeApprNotificationActions(Long requestId) throws Exception {
        ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
        Long userId = sdUtil.getUserIdFromAPIContext();
        // All three checks must pass; evaluation stops at the first that fails, so the access
        // check runs only for technicians with the ModifyRequests role.
        return sdUtil.isTechnicianCheck(userId) && sdUtil.isUserContainsRole("ModifyRequests", userId) && WorkOrderUtil.getInstance().checkUserAccessPersmission(requestId);
    }
}
