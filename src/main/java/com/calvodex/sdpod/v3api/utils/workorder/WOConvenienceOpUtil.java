/*
 * Serves the request's convenience operations. Each public operation first checks through
 * getExistingRequestId that the call names an existing request, then either writes the affected
 * tables directly (links, checklists, approvals, tags, merges, portal moves, trash state) or hands
 * field changes to updateRequest, which swaps the call's input and runs the request handler's
 * edit. Lookups share getRow, getRowOrNull, getId and toLong, which turn a missing row or bad id
 * into an SDPAPIException with a code, and respond wraps results. The only shared state is the
 * lazy singleton and the logger.
 */
package com.calvodex.sdpod.v3api.utils.workorder;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.helpdesk.util.ApprovalUtil;
import com.adventnet.servicedesk.helpdesk.util.NotificationUtil;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.notification.request.RequestNotificationAPIUtil;
import com.calvodex.servicedesk.mailutils.ApprovalMailHandler;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.apache.commons.lang3.tuple.Pair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The convenience operations of a request (/api/v3/requests/{id}/<operation>) that WorkOrderHandler
 * hands on. A change of the request's own fields (status, technician, group, resolution, cancel flag)
 * is written through the request's update, so its handler's history and listeners run; the
 * other operations write their tables here. Input comes under "request" (the call's current bean)
 * or, for lists such as link_requests, as a key of the input_data.
 */
public class WOConvenienceOpUtil {

    /**
     * Used only by the trash operations, at FINE.
     */
    private static Logger logger = Logger.getLogger(WOConvenienceOpUtil.class.getName());
    private static WOConvenienceOpUtil woConvenienceOpUtil;

    /**
     * Created on first call; the lock keeps two threads from each building an instance.
     */
    public static synchronized WOConvenienceOpUtil getInstance() {
        if (woConvenienceOpUtil == null) {
            woConvenienceOpUtil = new WOConvenienceOpUtil();
        }
        return woConvenienceOpUtil;
    }

    // ---- Links ----

    /** Links the request to each request of link_requests [{"linked_request": {"id"}, "comments"}]; links already there stay. */
    public APIResult linkRequests(APIRequest apiRequest) throws Exception {
        // Throws 4000 when the call has no request id and 4007 when the request does not exist.
        Long woID = getExistingRequestId(apiRequest);
        JSONArray links = apiRequest.inputData.getInputJSON().optJSONArray("link_requests");
        // An absent or empty list fails before anything is read or written.
        if (links == null || links.isEmpty()) {
            throw new SDPAPIException(4003, "link_requests");
        }
        // Holds the other side of every existing link in either direction, so a link B to A
        // already blocks a new A to B, and an id given twice in the input is added once.
        Set<Long> linked = getLinkedRequestIds(woID);
        DataObject dobj = DataAccessUtil.getInstance().constructDataObject();
        for (int i = 0; i < links.length(); i++) {
            // A list item that is not an object, or lacks linked_request, fails with 4003 through
            // getId.
            Long linkedID = getId(getObject(links, i, "linked_request"), "linked_request");
            if (linkedID.equals(woID)) {
                throw new SDPAPIException("A request cannot be linked to itself", 4001);
            }
            // Throws 4007 for a request that does not exist; every item is checked before the
            // single add below, so one bad item writes no links at all.
            getWorkOrderRow(linkedID);
            if (linked.add(linkedID)) {
                Row row = new Row("RequestLinks");
                row.set("WORKORDERID", woID);
                row.set("LINKED_WORKORDERID", linkedID);
                row.set("COMMENTS", links.getJSONObject(i).optString("comments", null));
                row.set("LINKEDBY", apiRequest.userId);
                row.set("LINKEDTIME", System.currentTimeMillis());
                dobj.addRow(row);
            }
        }
        // All new links are written together; when every target was already linked the data object
        // has no rows.
        DataAccessUtil.getInstance().add(dobj);
        // The answer is the full list of links, not only the new ones.
        return getAllLinkedRequests(apiRequest);
    }

    /** The requests linked with the request, whichever side made the link; a linked request since deleted is left out. */
    public APIResult getAllLinkedRequests(APIRequest apiRequest) throws Exception {
        Long woID = getExistingRequestId(apiRequest);
        JSONArray result = new JSONArray();
        // Matches links made from either side.
        Iterator<Row> rows = DataAccessUtil.getInstance().get("RequestLinks", getLinkCriteria(woID)).getRows("RequestLinks");
        while (rows.hasNext()) {
            Row row = rows.next();
            // The row names this request on one side; the other column is the linked request, e.g.
            // a row (7, 12) read for request 12 gives 7.
            Long other = woID.equals(row.getLong("WORKORDERID")) ? row.getLong("LINKED_WORKORDERID") : row.getLong("WORKORDERID");
            Row otherRow = getRowOrNull("WorkOrder", "WORKORDERID", other);
            // The link row itself stays; only the answer skips it.
            if (otherRow == null) {
                continue;
            }
            // putOpt leaves comments and linked_by out when they are null; linked_time comes
            // wrapped as {"value": ...}.
            result.put(new JSONObject().put("id", row.get("LINKID"))
                    .put("linked_request", new JSONObject().put("id", other).put("subject", otherRow.get("TITLE")))
                    .putOpt("comments", row.get("COMMENTS")).putOpt("linked_by", row.get("LINKEDBY") == null ? null : new JSONObject().put("id", row.get("LINKEDBY")))
                    .put("linked_time", new JSONObject().put("value", row.get("LINKEDTIME"))));
        }
        return respond(apiRequest, "link_requests", result);
    }

    /** Removes the links with the request of the URL parameter, or with each request of link_requests; 4007 when none is linked. */
    public APIResult unlinkRequests(APIRequest apiRequest) throws Exception {
        Long woID = getExistingRequestId(apiRequest);
        List<Long> others = new ArrayList<>();
        // A URL parameter wins; the body's list is then not read.
        if (apiRequest.convenienceOperationParam != null) {
            others.add(toLong(apiRequest.convenienceOperationParam, "link_requests"));
        } else {
            JSONArray links = apiRequest.inputData.getInputJSON().optJSONArray("link_requests");
            // A missing list counts as empty and fails below with 4003.
            for (int i = 0; links != null && i < links.length(); i++) {
                others.add(getId(getObject(links, i, "linked_request"), "linked_request"));
            }
        }
        if (others.isEmpty()) {
            throw new SDPAPIException(4003, "link_requests");
        }
        // A link matches when this request is on one side and any of the given requests on the
        // other, e.g. for request 5 and [9] both (5, 9) and (9, 5) are deleted.
        Criteria otherSide = new Criteria(Column.getColumn("RequestLinks", "WORKORDERID"), others.toArray(), QueryConstants.IN)
                .or(new Criteria(Column.getColumn("RequestLinks", "LINKED_WORKORDERID"), others.toArray(), QueryConstants.IN));
        // The delete count covers all matching rows, so asking for several requests of which only
        // some are linked still succeeds.
        if (DataAccessUtil.getInstance().delete(getLinkCriteria(woID).and(otherSide)) == 0) {
            throw new SDPAPIException(4007);
        }
        return getAllLinkedRequests(apiRequest);
    }

    /**
     * Links are stored one way only, so every query on a request's links must test both columns.
     */
    private Criteria getLinkCriteria(Long woID) {
        return new Criteria(Column.getColumn("RequestLinks", "WORKORDERID"), woID, QueryConstants.EQUAL)
                .or(new Criteria(Column.getColumn("RequestLinks", "LINKED_WORKORDERID"), woID, QueryConstants.EQUAL));
    }

    /**
     * A LinkedHashSet keeps query order and reduces a request linked in both directions to one
     * entry.
     */
    private Set<Long> getLinkedRequestIds(Long woID) throws Exception {
        Set<Long> ids = new LinkedHashSet<>();
        Iterator<Row> rows = DataAccessUtil.getInstance().get("RequestLinks", getLinkCriteria(woID)).getRows("RequestLinks");
        while (rows.hasNext()) {
            Row row = rows.next();
            ids.add(woID.equals(row.getLong("WORKORDERID")) ? row.getLong("LINKED_WORKORDERID") : row.getLong("WORKORDERID"));
        }
        return ids;
    }

    // ---- Checklists, approvals, resolution ----

    /** Associates each checklist of checklists [{"id"}] with the request; returns the request's checklists. */
    public APIResult associateChecklists(APIRequest apiRequest) throws Exception {
        Long woID = getExistingRequestId(apiRequest);
        JSONArray checklists = apiRequest.inputData.getInputJSON().optJSONArray("checklists");
        if (checklists == null || checklists.isEmpty()) {
            throw new SDPAPIException(4003, "checklists");
        }
        // Seeded with the current checklists, so those are not added again and the answer lists
        // old and new together.
        Set<Long> associated = new LinkedHashSet<>(getIds("WorkOrderToChecklist", "CHECKLISTID", woID));
        DataObject dobj = DataAccessUtil.getInstance().constructDataObject();
        for (int i = 0; i < checklists.length(); i++) {
            // Here each item is the checklist itself, {"id"}, not a wrapper object.
            Long checklistID = getId(checklists.optJSONObject(i), "checklists");
            // An unknown checklist throws 4007 before anything is written.
            getRow("Checklist", "CHECKLISTID", checklistID);
            if (associated.add(checklistID)) {
                Row row = new Row("WorkOrderToChecklist");
                row.set("WORKORDERID", woID);
                row.set("CHECKLISTID", checklistID);
                dobj.addRow(row);
            }
        }
        // The rows are written in one add after every checklist is checked.
        DataAccessUtil.getInstance().add(dobj);
        JSONArray result = new JSONArray();
        // Each checklist's name costs one query.
        for (Long checklistID : associated) {
            result.put(new JSONObject().put("id", checklistID).put("name", getRow("Checklist", "CHECKLISTID", checklistID).get("NAME")));
        }
        return respond(apiRequest, "checklists", result);
    }

    /**
     * Submits the request for approval: a new approval level after the request's last one, with an
     * approval pending for each approver of approvals [{"approver": {"id"}}], and the request's
     * approval status set to pending. Each approver is mailed the request's approval mail, its
     * $ApprovalLink the approve and reject buttons, and its message id is kept (Approval_Messageid)
     * so that the approver's reply finds the approval.
     */
    public APIResult submitForApproval(APIRequest apiRequest) throws Exception {
        Long woID = getExistingRequestId(apiRequest);
        JSONArray approvals = apiRequest.inputData.getInputJSON().optJSONArray("approvals");
        if (approvals == null || approvals.isEmpty()) {
            throw new SDPAPIException(4003, "approvals");
        }
        // Built before anything is written, so a missing RequestApproval notification (4007)
        // leaves no approval behind.
        JSONObject mail = getNotificationContent(apiRequest, "RequestApproval");
        // The pending status is found by its name and used for the level, every approval and the
        // request's state.
        Long pendingID = (Long) DataAccessUtil.getInstance().get("ApprovalStatusDefinition",
                new Criteria(Column.getColumn("ApprovalStatusDefinition", "STATUSNAME"), "Pending Approval", QueryConstants.EQUAL))
                .getFirstValue("ApprovalStatusDefinition", "STATUSID");
        // The new level numbers one past the existing levels, e.g. two levels give Level 3.
        int levels = getIds("Request_ApprovalLevel", "LevelID", woID, "EntityID").size();
        DataObject dobj = DataAccessUtil.getInstance().constructDataObject();
        Row level = new Row("ApprovalLevel");
        level.set("name", "Level " + (levels + 1));
        level.set("level", levels + 1);
        level.set("status_id", pendingID);
        dobj.addRow(level);
        Row requestLevel = new Row("Request_ApprovalLevel");
        requestLevel.set("EntityID", woID);
        // The link takes the id the new level row holds; both rows go in with the same add.
        requestLevel.set("LevelID", level.get("id"));
        dobj.addRow(requestLevel);
        JSONArray result = new JSONArray();
        for (int i = 0; i < approvals.length(); i++) {
            Long approverID = getId(getObject(approvals, i, "approver"), "approver");
            // An unknown approver gives 4001, and as nothing is added before the loop ends, no
            // level is created either.
            if (getRowOrNull("AaaUser", "USER_ID", approverID) == null) {
                throw new SDPAPIException(4001, "approver");
            }
            String email = HdServiceDeskUtil.getInstance().getUserEMailID(approverID);
            Row approval = new Row("ApprovalDetails");
            approval.set("approval_level_id", level.get("id"));
            approval.set("STATUSID", pendingID);
            approval.set("APPROVERID", approverID);
            approval.set("EMAIL", email);
            // Each approval gets its own random key.
            approval.set("APPROVAL_KEY", UUID.randomUUID().toString());
            approval.set("sent_time", System.currentTimeMillis());
            dobj.addRow(approval);
            // The answer's approval ids are read from the rows before they are added.
            result.put(new JSONObject().put("id", approval.get("APPROVALID")).put("approver", new JSONObject().put("id", approverID).putOpt("email_id", email))
                    .put("status", new JSONObject().put("id", pendingID)));
        }
        // The level, its link and all approvals are written in one add; the request's approval
        // status changes only afterwards.
        DataAccessUtil.getInstance().add(dobj);
        updateColumns("WorkOrderStates", woID, "APPR_STATUSID", pendingID);
        // The mails go out only after every row is added, so each approval a mail links to exists.
        for (Iterator<Row> rows = dobj.getRows("ApprovalDetails"); rows.hasNext();) {
            Row approval = rows.next();
            String link = ApprovalMailHandler.getInstance().getApprovalLink(ApprovalUtil.getInstance().getApprovalDetails(approval.getLong("APPROVALID")), "Request", woID);
            String messageID = NotificationFactory.getInstance().sendMailNotification(approval.getString("EMAIL"), mail.getString("subject"),
                    ApprovalUtil.getInstance().getReplaceButtonLink(mail.getString("description"), "\\$ApprovalLink", link), null, "text/html", null, null, null, null);
            // A send that returns no message id leaves that approval without an Approval_Messageid
            // row; each id found is added on its own.
            if (messageID != null) {
                Row messageRow = new Row("Approval_Messageid");
                messageRow.set("APPROVALID", approval.get("APPROVALID"));
                messageRow.set("MESSAGEID", messageID);
                DataObject messageDO = DataAccessUtil.getInstance().constructDataObject();
                messageDO.addRow(messageRow);
                DataAccessUtil.getInstance().add(messageDO);
            }
        }
        // The level number given back is the one computed above, not read again.
        return respond(apiRequest, "approval_level",
                new JSONObject().put("id", level.get("id")).put("level", levels + 1).put("approvals", result));
    }

    /** Adds or replaces the request's resolution (resolution.content) through the request's update, recorded as a resolution change. */
    public APIResult addResolution(APIRequest apiRequest) throws Exception {
        // Only checks that the request exists; the id itself is not needed.
        getExistingRequestId(apiRequest);
        JSONObject resolution = apiRequest.inputData.getInputJSON().optJSONObject("resolution");
        // Content that is missing or only whitespace fails with 4003.
        if (resolution == null || resolution.optString("content", "").trim().isEmpty()) {
            throw new SDPAPIException(4003, "resolution");
        }
        // Must be set before the update, since the handler's edit runs inside updateRequest.
        WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(apiRequest).setCurrentConvenienceOperation(WOConvenienceOperations.RESOLUTIONS);
        APIResult result = updateRequest(apiRequest, new JSONObject().put("resolution", resolution.getString("content")));
        // On failure the update's own result, with its messages, is returned; otherwise the
        // resolution is read back fresh.
        return result.er.getFinalStatus() == MessageType.FAILED ? result : getResolution(apiRequest);
    }

    /** The request's resolution: {"content"}, null content when it has none. */
    public APIResult getResolution(APIRequest apiRequest) throws Exception {
        Long woID = getExistingRequestId(apiRequest);
        Row row = getRowOrNull("RequestResolution", "REQUESTID", woID);
        // JSONObject.NULL keeps the content key in the answer even when there is no resolution.
        return respond(apiRequest, "resolution", new JSONObject().put("content", row == null || row.get("RESOLUTION") == null ? JSONObject.NULL : row.get("RESOLUTION")));
    }

    // ---- Changes of the request ----

    /**
     * Moves the request to the helpdesk (portal) of request.portal; its technician and group, which
     * belong to the old helpdesk, are cleared.
     */
    public APIResult moveRequests(APIRequest apiRequest) throws Exception {
        Long woID = getExistingRequestId(apiRequest);
        // The portal comes from the request bean; a missing one fails with 4003.
        Long portalID = getId(getInputBean(apiRequest).optJSONObject("portal"), "portal");
        // An unknown portal throws 4007.
        getRow("HelpdeskDetails", "HELPDESKID", portalID);
        if (portalID.equals(getWorkOrderRow(woID).get("HELPDESKID"))) {
            throw new SDPAPIException("The request is already in this portal", 4001);
        }
        // The call's transient object is flagged before the columns change.
        WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(apiRequest).setForMoveTicket(true);
        // These three updates write the tables directly rather than through the request's edit,
        // each as its own statement.
        updateColumns("WorkOrder", woID, "HELPDESKID", portalID);
        updateColumns("WorkOrderStates", woID, "OWNERID", null);
        updateColumns("WorkOrder_Queue", woID, "QUEUEID", null);
        // The portal name is read again for the history text, e.g. "Moved to portal Facilities".
        addHistory(woID, apiRequest.userId, "MOVE", "Moved to portal " + getRow("HelpdeskDetails", "HELPDESKID", portalID).get("NAME"));
        return respond(apiRequest, "request", new JSONObject().put("id", woID).put("portal", new JSONObject().put("id", portalID)));
    }

    /** Closes the request with request.closure_info (closure_code {"id"}, closure_comments); 4000 when it is already closed. */
    public APIResult closeRequest(APIRequest apiRequest) throws Exception {
        Long woID = getExistingRequestId(apiRequest);
        // The Closed status is found by name.
        Long closedID = HdServiceDeskUtil.getInstance().getStatusID("Closed");
        if (closedID.equals(getStatesRow(woID).get("STATUSID"))) {
            throw new SDPAPIException("The request is already closed", 4000);
        }
        JSONObject closureInfo = getInputBean(apiRequest).optJSONObject("closure_info");
        // closure_info is optional; without it only the status and completed time change.
        if (closureInfo != null) {
            // A closure_code key that is not an object with an id fails with 4003; no key means no
            // code.
            Long codeID = closureInfo.has("closure_code") ? getId(closureInfo.optJSONObject("closure_code"), "closure_code") : null;
            if (codeID != null) {
                getRow("RequestClosureCode", "CLOSURECODEID", codeID);
            }
            // Written directly before the status update, and CLOSURECODEID becomes null when
            // closure_info carries no code.
            updateColumns("WorkOrderStates", woID, "CLOSURECODEID", codeID, "CLOSURECOMMENTS", closureInfo.optString("closure_comments", null));
        }
        // The status goes through the request's edit, with the completed time set to now.
        return updateRequest(apiRequest, new JSONObject().put("status", new JSONObject().put("id", closedID))
                .put("completed_time", System.currentTimeMillis()));
    }

    /** Assigns the request to request.technician and/or request.group; the technician must be one. */
    public APIResult assignRequest(APIRequest apiRequest) throws Exception {
        getExistingRequestId(apiRequest);
        JSONObject input = getInputBean(apiRequest);
        JSONObject changes = new JSONObject();
        // A key that is present but not an object with an id fails with 4003.
        if (input.has("technician")) {
            Long technicianID = getId(input.optJSONObject("technician"), "technician");
            // Anyone who is not a technician gives 4001.
            if (!HdServiceDeskUtil.getInstance().isTechnicianCheck(technicianID)) {
                throw new SDPAPIException(4001, "technician");
            }
            changes.put("technician", new JSONObject().put("id", technicianID));
        }
        if (input.has("group")) {
            Long groupID = getId(input.optJSONObject("group"), "group");
            // An unknown group throws 4007 from getRow; a deleted one gives 4001.
            if (Boolean.TRUE.equals(getRow("QueueDefinition", "QUEUEID", groupID).getBoolean("ISDELETED"))) {
                throw new SDPAPIException(4001, "group");
            }
            changes.put("group", new JSONObject().put("id", groupID));
        }
        // Neither key given fails with 4003, reported against technician.
        if (changes.isEmpty()) {
            throw new SDPAPIException(4003, "technician");
        }
        // Technician and group change in one update.
        return updateRequest(apiRequest, changes);
    }

    /** Assigns the request to the technician who calls; a user who is no technician may not. */
    public APIResult pickUpRequest(APIRequest apiRequest) throws Exception {
        getExistingRequestId(apiRequest);
        // The caller's own id is checked and, for a technician, becomes the request's technician.
        if (!HdServiceDeskUtil.getInstance().isTechnicianCheck(apiRequest.userId)) {
            throw new SDPAPIException(4002);
        }
        return updateRequest(apiRequest, new JSONObject().put("technician", new JSONObject().put("id", apiRequest.userId)));
    }

    /**
     * Merges each request of merge_requests [{"id"}] into this one: its subject and description become a
     * conversation of this request, its conversations and links move here, and it is removed.
     */
    public APIResult mergeRequests(APIRequest apiRequest) throws Exception {
        Long woID = getExistingRequestId(apiRequest);
        JSONArray children = apiRequest.inputData.getInputJSON().optJSONArray("merge_requests");
        if (children == null || children.isEmpty()) {
            throw new SDPAPIException(4003, "merge_requests");
        }
        List<Long> childIDs = new ArrayList<>();
        // Every id is checked first, so a self-merge or a missing request fails before any request
        // is changed.
        for (int i = 0; i < children.length(); i++) {
            Long childID = getId(children.optJSONObject(i), "merge_requests");
            if (childID.equals(woID)) {
                throw new SDPAPIException("A request cannot be merged with itself", 4001);
            }
            getWorkOrderRow(childID);
            childIDs.add(childID);
        }
        for (Long childID : childIDs) {
            // The child is read again for its title and requester.
            Row child = getWorkOrderRow(childID);
            Row description = getRowOrNull("WorkOrderToDescription", "WORKORDERID", childID);
            // The conversation is made in the child requester's name, with the child's title and
            // full description; a child without a description row gives a null description.
            RequestNotificationAPIUtil.getInstance().addNotification(woID, "merged_request", child.getLong("REQUESTERID"), child.getString("TITLE"),
                    null, description == null ? null : (String) description.get("FULLDESCRIPTION"));
            // The child's conversations are moved by rewriting their request id to this one.
            updateColumns("Notify_WorkOrder", childID, "WORKORDERID", woID);
            // The child's links are read before they are all deleted.
            Set<Long> childLinks = getLinkedRequestIds(childID);
            DataAccessUtil.getInstance().delete(getLinkCriteria(childID));
            for (Long linked : childLinks) {
                // Each target is linked to this request unless it is this request or already
                // linked; the linked set is read again for each target, e.g. child 8 linked to 5
                // and 11, merged into 5, leaves only the link 5 to 11.
                if (!linked.equals(woID) && !getLinkedRequestIds(woID).contains(linked)) {
                    // Each moved link is written in its own add.
                    DataObject dobj = DataAccessUtil.getInstance().constructDataObject();
                    Row row = new Row("RequestLinks");
                    row.set("WORKORDERID", woID);
                    row.set("LINKED_WORKORDERID", linked);
                    row.set("LINKEDBY", apiRequest.userId);
                    row.set("LINKEDTIME", System.currentTimeMillis());
                    dobj.addRow(row);
                    DataAccessUtil.getInstance().add(dobj);
                }
            }
            // The child's rows are deleted table by table, the WorkOrder row last;
            // RequestResolution is keyed by REQUESTID, the rest by WORKORDERID.
            for (String[] table : new String[][] {{"WorkOrderToTags", "WORKORDERID"}, {"WorkOrderToChecklist", "WORKORDERID"}, {"RequestResolution", "REQUESTID"},
                    {"WorkOrderToDescription", "WORKORDERID"}, {"WorkOrder_Queue", "WORKORDERID"}, {"WorkOrderStates", "WORKORDERID"}, {"WorkOrderHistory", "WORKORDERID"},
                    {"WorkOrder", "WORKORDERID"}}) {
                DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn(table[0], table[1]), childID, QueryConstants.EQUAL));
            }
            // One history entry per child, e.g. "Merged request 8: Printer down".
            addHistory(woID, apiRequest.userId, "MERGE", "Merged request " + childID + ": " + child.get("TITLE"));
        }
        // The merged ids come back in input order.
        return respond(apiRequest, "request", new JSONObject().put("id", woID).put("merged_requests", new JSONArray(childIDs)));
    }

    /** Adds the tags of request.tags [{"name"} or {"id"}] to the request (a new name becomes a tag); returns its tags. */
    public APIResult addRequestTag(APIRequest apiRequest) throws Exception {
        Long woID = getExistingRequestId(apiRequest);
        JSONArray tags = getInputBean(apiRequest).optJSONArray("tags");
        if (tags == null || tags.isEmpty()) {
            throw new SDPAPIException(4003, "tags");
        }
        // Seeded with the current tags, so a tag already on the request is not added again and the
        // answer lists all of them.
        Set<Long> tagIDs = new LinkedHashSet<>(getIds("WorkOrderToTags", "TAGID", woID));
        DataObject dobj = DataAccessUtil.getInstance().constructDataObject();
        for (int i = 0; i < tags.length(); i++) {
            JSONObject tag = tags.optJSONObject(i);
            Long tagID;
            // An object with an id must name an existing tag (4007); otherwise its name is used.
            if (tag != null && tag.has("id")) {
                tagID = getId(tag, "tags");
                getRow("TagDefinition", "TAGID", tagID);
            } else {
                String name = tag == null ? "" : tag.optString("name", "").trim();
                // A missing or blank name, or an item that is no object, gives 4001.
                if (name.isEmpty()) {
                    throw new SDPAPIException(4001, "tags");
                }
                Row existing = DataAccessUtil.getInstance().get("TagDefinition",
                        new Criteria(Column.getColumn("TagDefinition", "NAME"), name, QueryConstants.EQUAL, false)).getFirstRow("TagDefinition");
                // A name with no tag yet becomes a new TagDefinition row in the same data object,
                // and its id is taken from that row before the add.
                if (existing == null) {
                    existing = new Row("TagDefinition");
                    existing.set("NAME", name);
                    dobj.addRow(existing);
                }
                tagID = existing.getLong("TAGID");
            }
            if (tagIDs.add(tagID)) {
                Row row = new Row("WorkOrderToTags");
                row.set("WORKORDERID", woID);
                row.set("TAGID", tagID);
                dobj.addRow(row);
            }
        }
        // New tags and their links are written together in one add.
        DataAccessUtil.getInstance().add(dobj);
        JSONArray result = new JSONArray();
        // Each tag's name costs one query.
        for (Long tagID : tagIDs) {
            result.put(new JSONObject().put("id", tagID).put("name", getRow("TagDefinition", "TAGID", tagID).get("NAME")));
        }
        return respond(apiRequest, "tags", result);
    }

    /**
     * Runs a transition (URL parameter or input transition {"id"}) of the request's life cycle from its
     * current status: the transition's mandatory fields must be given under "request", and are written
     * with the new status.
     */
    public APIResult executeTransition(APIRequest apiRequest) throws Exception {
        Long woID = getExistingRequestId(apiRequest);
        // A URL parameter wins over the input's transition.
        Long transitionID = apiRequest.convenienceOperationParam != null ? toLong(apiRequest.convenienceOperationParam, "transition")
                : getId(apiRequest.inputData.getInputJSON().optJSONObject("transition"), "transition");
        Row transition = null;
        // Only transitions that leave the request's current status are searched, so a known
        // transition from another status is refused too.
        for (Row row : getTransitionRows(woID)) {
            if (transitionID.equals(row.getLong("TRANSITIONID"))) {
                transition = row;
            }
        }
        if (transition == null) {
            throw new SDPAPIException("The transition is not allowed from the request's status", 4001);
        }
        JSONObject input = getInputBean(apiRequest);
        // A copy, so adding the status below leaves the input bean untouched.
        JSONObject changes = new JSONObject(input.toString());
        List<String> missing = new ArrayList<>();
        for (Object field : getMandatoryFields(transitionID)) {
            // A field counts as given unless it is absent or JSON null, e.g. mandatory [priority,
            // resolution] with only priority given reports [resolution].
            if (input.opt(field.toString()) == null || input.opt(field.toString()) == JSONObject.NULL) {
                missing.add(field.toString());
            }
        }
        if (!missing.isEmpty()) {
            // All missing names are reported together.
            throw new SDPAPIException("Mandatory fields are missing", null, 4003, missing);
        }
        // The transition's target overrides any status given in the input.
        changes.put("status", new JSONObject().put("id", transition.get("TO_STATUSID")));
        // The given fields and the new status are written in one update.
        return updateRequest(apiRequest, changes);
    }

    /** The transitions of the request's life cycle that start at its current status. */
    public APIResult getTransitions(APIRequest apiRequest) throws Exception {
        Long woID = getExistingRequestId(apiRequest);
        JSONArray result = new JSONArray();
        for (Row row : getTransitionRows(woID)) {
            // Each target is looked up, so a transition to a status that no longer exists throws
            // 4007.
            result.put(new JSONObject().put("id", row.get("TRANSITIONID")).put("name", row.get("NAME")).put("to_status", getStatusJSON(row.getLong("TO_STATUSID"))));
        }
        return respond(apiRequest, "transitions", result);
    }

    /**
     * The statuses the request can go to from its current one: the targets of its life cycle's
     * transitions, or, without a life cycle, every other status that is not deleted.
     */
    public APIResult getConnectedStatuses(APIRequest apiRequest) throws Exception {
        Long woID = getExistingRequestId(apiRequest);
        Set<Long> statusIDs = new LinkedHashSet<>();
        // With a life cycle only its transitions count; a life cycle with none from the current
        // status gives an empty list.
        if (getRowOrNull("WorkOrderToLifecycle", "WORKORDERID", woID) != null) {
            getTransitionRows(woID).forEach(row -> statusIDs.add(row.getLong("TO_STATUSID")));
        } else {
            Iterator<Row> rows = DataAccessUtil.getInstance().get("StatusDefinition",
                    new Criteria(Column.getColumn("StatusDefinition", "ISDELETED"), false, QueryConstants.EQUAL)).getRows("StatusDefinition");
            // Without a life cycle every status that is not deleted is offered, less the current
            // one.
            rows.forEachRemaining(row -> statusIDs.add(row.getLong("STATUSID")));
            statusIDs.remove(getStatesRow(woID).getLong("STATUSID"));
        }
        JSONArray result = new JSONArray();
        for (Long statusID : statusIDs) {
            result.put(getStatusJSON(statusID));
        }
        return respond(apiRequest, "statuses", result);
    }

    /**
     * The fields that must be given to move the request to the status of the URL parameter or input status
     * {"id"}: the mandatory fields of its life cycle's transitions to it, and for Resolved the resolution
     * while the request has none.
     */
    public APIResult getStatusMandatoryFieldsForRequest(APIRequest apiRequest) throws Exception {
        Long woID = getExistingRequestId(apiRequest);
        Long statusID = apiRequest.convenienceOperationParam != null ? toLong(apiRequest.convenienceOperationParam, "status")
                : getId(apiRequest.inputData.getInputJSON().optJSONObject("status"), "status");
        // An unknown status throws 4007 even when no transition leads to it.
        getRow("StatusDefinition", "STATUSID", statusID);
        Set<Object> fields = new LinkedHashSet<>();
        // Several transitions to the same status add the union of their fields, each once.
        for (Row row : getTransitionRows(woID)) {
            if (statusID.equals(row.getLong("TO_STATUSID"))) {
                getMandatoryFields(row.getLong("TRANSITIONID")).forEach(fields::add);
            }
        }
        Row resolution = getRowOrNull("RequestResolution", "REQUESTID", woID);
        // Resolved needs a resolution unless one is stored, e.g. a request with no
        // RequestResolution row gets resolution added to the list.
        if (statusID.equals(HdServiceDeskUtil.getInstance().getStatusID("Resolved")) && (resolution == null || resolution.get("RESOLUTION") == null)) {
            fields.add("resolution");
        }
        // A request without a life cycle and a status other than Resolved gets an empty list.
        return respond(apiRequest, "mandatory_fields", new JSONArray(fields));
    }

    /** The transitions (Transition rows) of the request's life cycle from its current status. */
    private List<Row> getTransitionRows(Long woID) throws Exception {
        List<Row> rows = new ArrayList<>();
        Row lifecycle = getRowOrNull("WorkOrderToLifecycle", "WORKORDERID", woID);
        // A request without a life cycle, or a life cycle with no transitions, has none.
        if (lifecycle == null) {
            return rows;
        }
        List<Long> transitionIDs = getIds("Lifecycle_Transition_Map", "TRANSITIONID", lifecycle.getLong("LIFECYCLEID"), "LIFECYCLEID");
        if (transitionIDs.isEmpty()) {
            return rows;
        }
        // Transitions of the life cycle whose FROM_STATUSID is the request's status, e.g. life
        // cycle transitions [3, 4, 6] and current status Open give those of the three that start
        // at Open.
        Criteria criteria = new Criteria(Column.getColumn("Transition", "TRANSITIONID"), transitionIDs.toArray(), QueryConstants.IN)
                .and(Column.getColumn("Transition", "FROM_STATUSID"), getStatesRow(woID).get("STATUSID"), QueryConstants.EQUAL);
        DataAccessUtil.getInstance().get("Transition", criteria).getRows("Transition").forEachRemaining(row -> rows.add((Row) row));
        return rows;
    }

    /** The names of the transition's mandatory fields (a JSON array in Transition_Mandatefields). */
    private JSONArray getMandatoryFields(Long transitionID) throws Exception {
        Row row = getRowOrNull("Transition_Mandatefields", "TRANSITIONID", transitionID);
        // The stored text is parsed as a JSON array of names; no row or a null value gives an
        // empty array.
        return row == null || row.get("MANDATORY_FIELDS") == null ? new JSONArray() : new JSONArray(row.getString("MANDATORY_FIELDS"));
    }

    /**
     * The status must exist, else 4007.
     */
    private JSONObject getStatusJSON(Long statusID) throws Exception {
        return new JSONObject().put("id", statusID).put("name", getRow("StatusDefinition", "STATUSID", statusID).get("STATUSNAME"));
    }

    /**
     * The escalation levels of the request's SLA with the time each falls due: response escalations
     * after the first response due time, resolution escalations after the due by time.
     */
    public APIResult getSLAEscalations(APIRequest apiRequest) throws Exception {
        Long woID = getExistingRequestId(apiRequest);
        Row workOrder = getWorkOrderRow(woID);
        JSONArray result = new JSONArray();
        // A request without an SLA gives an empty list.
        if (workOrder.get("SLAID") != null) {
            DataObject escalations = DataAccessUtil.getInstance().get("SLAEscalation",
                    new Criteria(Column.getColumn("SLAEscalation", "SLAID"), workOrder.get("SLAID"), QueryConstants.EQUAL));
            Iterator<Row> rows = escalations.getRows("SLAEscalation");
            while (rows.hasNext()) {
                Row row = rows.next();
                // Only the type response uses the first response due time; every other type uses
                // the due by time.
                Long dueTime = "response".equals(row.get("ESCALATION_TYPE")) ? workOrder.getLong("FR_DUETIME") : workOrder.getLong("DUEBYTIME");
                // The escalation falls ESCALATE_AFTER past its due time, e.g. due time 1000000 and
                // 3600000 after give 4600000; without a due time escalation_time is JSON null.
                result.put(new JSONObject().put("id", row.get("ESCALATIONID")).put("type", row.get("ESCALATION_TYPE")).put("level", row.get("ESCALATION_LEVEL"))
                        .put("escalate_to", new JSONObject().put("id", row.get("ESCALATETOID")))
                        .put("escalation_time", dueTime == null ? JSONObject.NULL : new JSONObject().put("value", dueTime + row.getLong("ESCALATE_AFTER"))));
            }
        }
        return respond(apiRequest, "sla_escalations", result);
    }

    /** Cancels the request; 4000 when it is no longer pending. */
    public APIResult cancelRequest(APIRequest apiRequest) throws Exception {
        Long woID = getExistingRequestId(apiRequest);
        // Fails with 4000 when the status is not a pending one.
        checkPending(woID);
        // Cancelling also clears any pending cancellation request and sets the completed time to
        // now.
        return updateRequest(apiRequest, new JSONObject().put("status", new JSONObject().put("id", HdServiceDeskUtil.getInstance().getStatusID("Cancelled")))
                .put("cancel_requested", false).put("completed_time", System.currentTimeMillis()));
    }

    /** Marks that the requester asks for the request to be cancelled; 4000 when already asked or no longer pending. */
    public APIResult requestForCancellation(APIRequest apiRequest) throws Exception {
        Long woID = getExistingRequestId(apiRequest);
        checkPending(woID);
        // Asking twice fails, so the flag is set only once.
        if (Boolean.TRUE.equals(getStatesRow(woID).getBoolean("IS_CANCEL_REQUESTED"))) {
            throw new SDPAPIException("Cancellation is already requested", 4000);
        }
        return updateRequest(apiRequest, new JSONObject().put("cancel_requested", true));
    }

    /** Withdraws the request for cancellation; 4000 when none was made. */
    public APIResult revokeCancelRequested(APIRequest apiRequest) throws Exception {
        Long woID = getExistingRequestId(apiRequest);
        // No pending check here; only the flag is tested.
        if (!Boolean.TRUE.equals(getStatesRow(woID).getBoolean("IS_CANCEL_REQUESTED"))) {
            throw new SDPAPIException("Cancellation is not requested", 4000);
        }
        return updateRequest(apiRequest, new JSONObject().put("cancel_requested", false));
    }

    /** Opens again a request that is closed, resolved or cancelled; 4000 for one still pending. */
    public APIResult reopenRequest(APIRequest apiRequest) throws Exception {
        Long woID = getExistingRequestId(apiRequest);
        // Fails for a pending status.
        if (HdServiceDeskUtil.getInstance().getIsPending(getStatesRow(woID).getLong("STATUSID"))) {
            throw new SDPAPIException("The request is still open", 4000);
        }
        // REOPENED is written directly, before the status change goes through the edit.
        updateColumns("WorkOrderStates", woID, "REOPENED", true);
        // The completed and resolved times are cleared with JSON null.
        return updateRequest(apiRequest, new JSONObject().put("status", new JSONObject().put("id", HdServiceDeskUtil.getInstance().getStatusID("Open")))
                .put("completed_time", JSONObject.NULL).put("resolved_time", JSONObject.NULL));
    }

    private void checkPending(Long woID) throws Exception {
        // Shared by cancel and request for cancellation.
        if (!HdServiceDeskUtil.getInstance().getIsPending(getStatesRow(woID).getLong("STATUSID"))) {
            throw new SDPAPIException("The request is already completed", 4000);
        }
    }

    // ---- Forms and contents ----

    /**
     * What the new request form needs at once: the template of input "template" {"id"} (else the
     * default one), its fields for adding, and the default values of its fields by field name (a
     * column no request field has by its column name less a trailing ID).
     */
    public APIResult getNewFormCombinedResponse(APIRequest apiRequest) throws Exception {
        JSONObject template = apiRequest.inputData.getInputJSON().optJSONObject("template");
        // A template given without an id fails with 4003; none given falls back to the default
        // template.
        Long templateID = template != null ? getId(template, "template") : WOTemplateUtil.getInstance().getDefaultTemplateID();
        // An unknown template throws 4007.
        Row templateRow = getRow("RequestTemplate_List", "TEMPLATEID", templateID);
        JSONObject defaults = new JSONObject();
        // A template without a fields row gives no defaults.
        Row fields = getRowOrNull("RequestTemplate_Fields", "TEMPLATEID", templateID);
        if (fields != null) {
            for (String column : fields.getColumns()) {
                // TEMPLATEID and columns without a value are skipped.
                if (!"TEMPLATEID".equals(column) && fields.get(column) != null) {
                    // A column is matched to a request field by column name, ignoring case.
                    Field field = apiRequest.entity.getFields().stream().filter(f -> column.equalsIgnoreCase(f.getColumnName())).findFirst().orElse(null);
                    // Without a matching field the name is the column lowercased with a trailing
                    // id dropped, e.g. PRIORITYID gives priority and SUBJECT gives subject.
                    String name = field != null ? field.getName() : column.toLowerCase().replaceAll("id$", "");
                    // A reference value is wrapped as {"id": value}, e.g. PRIORITYID 3 gives
                    // "priority": {"id": 3}; without a field, a column ending in ID counts as a
                    // reference.
                    boolean reference = field != null ? field.getRefEntityName() != null : column.endsWith("ID");
                    defaults.put(name, reference ? new JSONObject().put("id", fields.get(column)) : fields.get(column));
                }
            }
        }
        // The add-form fields depend on whether the template is a service template and on the
        // caller's user type.
        JSONObject result = new JSONObject().put("template", new JSONObject().put("id", templateID).put("name", templateRow.get("TEMPLATENAME"))
                .put("is_service_template", Boolean.TRUE.equals(templateRow.getBoolean("IS_CATALOG_TEMPLATE"))))
                .put("fields", WOTemplateUtil.getInstance().getTemplateFieldsJSONForOperation(templateID, Boolean.TRUE.equals(templateRow.getBoolean("IS_CATALOG_TEMPLATE")),
                        "add", HdServiceDeskUtil.getInstance().getUserType(apiRequest.userId)))
                .put("default_values", defaults);
        return respond(apiRequest, "newform", result);
    }

    /** The approval mail of the request (NotificationContent RequestApproval) with the request's values in place. */
    public APIResult getApprovalNotificationContent(APIRequest apiRequest) throws Exception {
        // Throws 4007 when the notification is not defined.
        return respond(apiRequest, "notification", getNotificationContent(apiRequest, "RequestApproval"));
    }

    /** The review mail of the request (NotificationContent RequestReview) with the request's values in place. */
    public APIResult getReviewMailContent(APIRequest apiRequest) throws Exception {
        return respond(apiRequest, "notification", getNotificationContent(apiRequest, "RequestReview"));
    }

    /**
     * reply_templates: the reply templates; notification_templates: the notification texts. Without a URL
     * parameter their ids and names, with one (a template id or notification type) its subject and
     * content with the request's values in place.
     */
    public APIResult getReplyOrNotificationContent(APIRequest apiRequest) throws Exception {
        // Any other operation name is treated as notification_templates.
        boolean reply = WOConvenienceOperations.REPLY_TEMPLATES.name().equalsIgnoreCase(apiRequest.convenienceOperationName);
        String name = reply ? "reply_templates" : "notification_templates";
        String param = apiRequest.convenienceOperationParam;
        if (param == null) {
            // The list does not use the request, but the request must still exist.
            getExistingRequestId(apiRequest);
            JSONArray list = new JSONArray();
            String table = reply ? "ReplyTemplate" : "NotificationContent";
            // No criteria, so every template or notification is listed.
            Iterator<Row> rows = DataAccessUtil.getInstance().get(table, (Criteria) null).getRows(table);
            while (rows.hasNext()) {
                Row row = rows.next();
                list.put(reply ? new JSONObject().put("id", row.get("TEMPLATEID")).put("name", row.get("NAME"))
                        : new JSONObject().put("id", row.get("NOTIFICATIONCONTENTID")).put("name", row.get("NOTIFICATIONTYPE")));
            }
            return respond(apiRequest, name, list);
        }
        if (!reply) {
            // The parameter is the notification type; an unknown one throws 4007.
            return respond(apiRequest, name, getNotificationContent(apiRequest, param));
        }
        // The parameter must be a numeric template id (4001), and that template must exist (4007).
        Row template = getRow("ReplyTemplate", "TEMPLATEID", toLong(param, "reply_templates"));
        return respond(apiRequest, name, fillContent(apiRequest, template.getString("SUBJECT"), template.getString("CONTENT")));
    }

    private JSONObject getNotificationContent(APIRequest apiRequest, String notificationType) throws Exception {
        Row row = NotificationUtil.getInstance().getNotificationDetails(notificationType).getFirstRow("NotificationContent");
        // No content row for the type gives 4007.
        if (row == null) {
            throw new SDPAPIException(4007);
        }
        return fillContent(apiRequest, row.getString("SUBJECT"), row.getString("CONTENT"));
    }

    /** The subject and description with the $variables of the request replaced by the request's handler. */
    private JSONObject fillContent(APIRequest apiRequest, String subject, String content) throws Exception {
        Long woID = getExistingRequestId(apiRequest);
        // The request is loaded once and the same bean serves both replacements; only the last
        // flag differs between subject and description.
        DefaultEntityHandler handler = apiRequest.entity.getHandlerInstance();
        EntityBeanObject bean = handler.get(woID, handler.getEntityDO(woID));
        return new JSONObject().put("subject", handler.replaceVariables(woID, subject, bean, false))
                .put("description", handler.replaceVariables(woID, content, bean, true));
    }

    /** The additional fields of requests: each column of WorkOrder_Fields with its API name and display name. */
    public APIResult getUDFMappingNames() throws Exception {
        // Only aliases of WorkOrder_Fields columns are listed; a missing API or display name is
        // left out of the item.
        JSONArray result = new JSONArray();
        Iterator<Row> rows = DataAccessUtil.getInstance().get("ColumnAliases",
                new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), "WorkOrder_Fields", QueryConstants.EQUAL)).getRows("ColumnAliases");
        while (rows.hasNext()) {
            Row row = rows.next();
            result.put(new JSONObject().put("column_name", row.get("COLUMNNAME")).putOpt("name", row.get("API_NAME")).putOpt("display_name", row.get("ALIASNAME")));
        }
        // Built without a request, so unlike respond no entity id is set on the messages.
        EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("udf_mapping_names");
        er.setData(result);
        return new APIResult(er);
    }

    // ---- Trash ----

    /** Moves each request to the trash (WorkOrder.ISPARENT false); a request already there fails in its messages. */
    public void moveToTrash(Map<Long, Pair<EntityBeanObject, DataObject>> entityData, Map<Long, EntityMessages> entityMessages) throws Exception {
        changeTrashState(entityData, entityMessages, false);
    }

    /** Restores each request from the trash (WorkOrder.ISPARENT true); a request not there fails in its messages. */
    public void restoreFromTrash(Map<Long, Pair<EntityBeanObject, DataObject>> entityData, Map<Long, EntityMessages> entityMessages) throws Exception {
        changeTrashState(entityData, entityMessages, true);
    }

    private void changeTrashState(Map<Long, Pair<EntityBeanObject, DataObject>> entityData, Map<Long, EntityMessages> entityMessages, boolean isParent)
            throws Exception {
        // Requests are handled one by one; a failed one is reported and the loop goes on.
        for (Long woID : entityData.keySet()) {
            // ISPARENT true means live and false means trashed; a request already in the asked
            // state fails, while a null ISPARENT never matches and is always updated.
            if (Boolean.valueOf(isParent).equals(getWorkOrderRow(woID).getBoolean("ISPARENT"))) {
                // entityMessages must hold an entry for every request of entityData.
                entityMessages.get(woID).addFailure(new SDPAPIException(isParent ? "The request is not in the trash" : "The request is already in the trash", 4000));
                continue;
            }
            // Written directly, without the request's edit.
            updateColumns("WorkOrder", woID, "ISPARENT", isParent);
            logger.log(Level.FINE, "Request {0} {1} the trash", new Object[] {woID, isParent ? "restored from" : "moved to"});
        }
    }

    // ---- Common ----

    /** Writes the fields through the request's update on this call; the call's result is the update's. */
    private APIResult updateRequest(APIRequest apiRequest, JSONObject fields) {
        // The call's input is replaced here, so callers must read everything they need from it
        // first; the fields go under the entity's name with the call's request id.
        apiRequest.inputData = new InputData(new JSONObject().put(apiRequest.entity.getName(), fields), apiRequest.entity, new Long[] {apiRequest.entityId});
        // The handler's edit leaves its outcome in the call's result, which is returned.
        apiRequest.entity.getHandlerInstance().edit(apiRequest);
        return apiRequest.result;
    }

    /**
     * Wraps any JSON data under the name and marks the messages with the call's request id.
     */
    private APIResult respond(APIRequest apiRequest, String name, Object data) {
        EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(name);
        er.setData(data);
        er.getMessages().setEntityID(apiRequest.entityId);
        return new APIResult(er);
    }

    /** The request's bean under "request" in the input, empty when none is given. */
    private JSONObject getInputBean(APIRequest apiRequest) {
        EntityBeanObject bean = apiRequest.inputData.getCurrentBeanObject();
        // An empty object makes every has check fail, so the operations report the missing key.
        return bean == null ? new JSONObject() : bean;
    }

    /**
     * 4000 when the call names no request, 4007 when it does not exist; the id itself is returned
     * unchanged.
     */
    private Long getExistingRequestId(APIRequest apiRequest) throws Exception {
        if (apiRequest.entityId == null) {
            throw new SDPAPIException("The request id is missing", 4000);
        }
        getWorkOrderRow(apiRequest.entityId);
        return apiRequest.entityId;
    }

    /**
     * 4007 when the request does not exist.
     */
    private Row getWorkOrderRow(Long woID) throws Exception {
        return getRow("WorkOrder", "WORKORDERID", woID);
    }

    /**
     * The request's state row, which holds the status, closure, cancellation and approval columns
     * used here; 4007 when it is missing.
     */
    private Row getStatesRow(Long woID) throws Exception {
        return getRow("WorkOrderStates", "WORKORDERID", woID);
    }

    /** The row of the id; 4007 when there is none. */
    private Row getRow(String table, String column, Long id) throws Exception {
        Row row = getRowOrNull(table, column, id);
        if (row == null) {
            // The message names the table and id, e.g. "No WorkOrder 42".
            throw new SDPAPIException("No " + table + " " + id, 4007);
        }
        return row;
    }

    /**
     * The first row where the column equals the id, or null when there is none.
     */
    private Row getRowOrNull(String table, String column, Long id) throws Exception {
        return DataAccessUtil.getInstance().get(table, new Criteria(Column.getColumn(table, column), id, QueryConstants.EQUAL)).getFirstRow(table);
    }

    /**
     * For tables keyed by the request's WORKORDERID.
     */
    private List<Long> getIds(String table, String idColumn, Long woID) throws Exception {
        return getIds(table, idColumn, woID, "WORKORDERID");
    }

    private List<Long> getIds(String table, String idColumn, Long parentID, String parentColumn) throws Exception {
        List<Long> ids = new ArrayList<>();
        Iterator<Row> rows = DataAccessUtil.getInstance().get(table, new Criteria(Column.getColumn(table, parentColumn), parentID, QueryConstants.EQUAL)).getRows(table);
        // Ids in query order, one per row, duplicates kept.
        rows.forEachRemaining(row -> ids.add(row.getLong(idColumn)));
        return ids;
    }

    /** The object under the key of the array's i-th object, or null. */
    private JSONObject getObject(JSONArray array, int i, String key) {
        JSONObject item = array.optJSONObject(i);
        // Null when the item is not an object or the key holds none.
        return item == null ? null : item.optJSONObject(key);
    }

    /** The id of {"id": ...}; 4003 when the object is missing, 4001 when the id is no number. */
    private Long getId(JSONObject json, String field) throws SDPAPIException {
        if (json == null || !json.has("id")) {
            throw new SDPAPIException(4003, field);
        }
        // Goes through its text, so both 42 and "42" are accepted.
        return toLong(String.valueOf(json.get("id")), field);
    }

    private Long toLong(String value, String field) throws SDPAPIException {
        try {
            // Surrounding spaces are trimmed, e.g. " 42 " gives 42; text that is no number gives
            // 4001.
            return Long.valueOf(value.trim());
        } catch (NumberFormatException e) {
            throw new SDPAPIException(4001, field);
        }
    }

    /** Sets the columns (name, value, ...) of the row of the request in the table. */
    private void updateColumns(String table, Long woID, Object... columnsAndValues) throws Exception {
        UpdateQuery query = new UpdateQueryImpl(table);
        // The values must come in name and value pairs; an odd count throws at the last name.
        for (int i = 0; i < columnsAndValues.length; i += 2) {
            query.setUpdateColumn((String) columnsAndValues[i], columnsAndValues[i + 1]);
        }
        // Only tables with a WORKORDERID column can be updated this way; every row of the request
        // in the table changes in one statement.
        query.setCriteria(new Criteria(Column.getColumn(table, "WORKORDERID"), woID, QueryConstants.EQUAL));
        DataAccessUtil.getInstance().update(query);
    }

    private void addHistory(Long woID, Long userID, String operation, String description) throws Exception {
        DataObject dobj = DataAccessUtil.getInstance().constructDataObject();
        // The history row comes from WorkOrderUtil and is added on its own.
        dobj.addRow(WorkOrderUtil.getInstance().createHistoryRow(woID, userID, operation, description));
        DataAccessUtil.getInstance().add(dobj);
    }
}
