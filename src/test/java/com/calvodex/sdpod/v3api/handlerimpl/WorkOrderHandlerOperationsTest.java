package com.calvodex.sdpod.v3api.handlerimpl;

import static com.calvodex.servicedesk.server.SDPTestContext.add;
import static com.calvodex.servicedesk.server.SDPTestContext.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.notification.request.RequestNotificationAPIUtil;
import com.calvodex.sdpod.v3api.utils.workorder.WOConvenienceOpUtil;
import com.calvodex.sdpod.v3api.utils.workorder.WOConvenienceOperations;
import com.calvodex.servicedesk.server.SDPTestContext;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import java.util.LinkedHashMap;
import java.util.Map;
import org.apache.commons.lang3.tuple.Pair;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The request convenience operations and the trash (WorkOrderHandler jobs 4 and 6), called as
 * WorkOrderHandler.handleRequestConvenienceOperation and handleTrash hand them on: the operation of the
 * URL name and method, the input's "request" bean as the call's current bean.
 */
class WorkOrderHandlerOperationsTest {

    private static final long ADMIN = SDPTestContext.ADMIN_USER_ID;
    private static final WOConvenienceOpUtil OPS = WOConvenienceOpUtil.getInstance();

    @BeforeAll
    static void start() throws Exception {
        SDPTestContext.start();
    }

    @Test
    void requestConvenienceOperations() throws Exception {
        long first = addRequest("Printer jammed");
        long second = addRequest("Printer out of toner");
        long third = addRequest("Printer offline");

        JSONArray links = (JSONArray) OPS.linkRequests(call("link_requests", EntityOperation.ADD, first, new JSONObject().put("link_requests",
                new JSONArray().put(linked(second)).put(linked(third))), null)).er.getData();
        assertEquals(2, links.length());
        OPS.unlinkRequests(call("link_requests", EntityOperation.DELETE, first, null, String.valueOf(third)));
        JSONArray left = (JSONArray) OPS.getAllLinkedRequests(call("link_requests", EntityOperation.GET, second, null, null)).er.getData();
        assertEquals(first, left.getJSONObject(0).getJSONObject("linked_request").getLong("id"));

        OPS.pickUpRequest(call("pickup", EntityOperation.UPDATE, first, null, null));
        assertEquals(ADMIN, value("SELECT OWNERID FROM WorkOrderStates WHERE WORKORDERID = ?", first));

        OPS.addResolution(call("resolutions", EntityOperation.ADD, first, new JSONObject().put("resolution", new JSONObject().put("content", "Cleared the tray")), null));
        assertEquals("Cleared the tray", ((JSONObject) OPS.getResolution(call("resolutions", EntityOperation.GET, first, null, null)).er.getData()).get("content"));

        long code = add("RequestClosureCode", "NAME", SDPTestContext.unique("Fixed")).getLong("CLOSURECODEID");
        APIResult closed = OPS.closeRequest(call("close", EntityOperation.UPDATE, first, new JSONObject().put("request", new JSONObject()
                .put("closure_info", new JSONObject().put("closure_code", new JSONObject().put("id", code)).put("closure_comments", "done"))), null));
        assertEquals(MessageType.SUCCESS, closed.er.getFinalStatus());
        assertEquals(2L, value("SELECT STATUSID FROM WorkOrderStates WHERE WORKORDERID = ?", first));
        assertEquals(code, value("SELECT CLOSURECODEID FROM WorkOrderStates WHERE WORKORDERID = ?", first));

        OPS.reopenRequest(call("reopen", EntityOperation.UPDATE, first, null, null));
        assertEquals(1L, value("SELECT STATUSID FROM WorkOrderStates WHERE WORKORDERID = ?", first));
        assertEquals(true, value("SELECT REOPENED FROM WorkOrderStates WHERE WORKORDERID = ?", first));

        OPS.requestForCancellation(call("request_for_cancel", EntityOperation.UPDATE, second, null, null));
        assertEquals(true, value("SELECT IS_CANCEL_REQUESTED FROM WorkOrderStates WHERE WORKORDERID = ?", second));
        OPS.revokeCancelRequested(call("revoke_cancel_requested", EntityOperation.UPDATE, second, null, null));
        OPS.cancelRequest(call("cancel", EntityOperation.UPDATE, second, null, null));
        assertEquals(5L, value("SELECT STATUSID FROM WorkOrderStates WHERE WORKORDERID = ?", second));

        JSONArray tags = (JSONArray) OPS.addRequestTag(call("tag", EntityOperation.UPDATE, third, new JSONObject().put("request",
                new JSONObject().put("tags", new JSONArray().put(new JSONObject().put("name", "hardware")))), null)).er.getData();
        assertEquals("hardware", tags.getJSONObject(0).getString("name"));

        RequestNotificationAPIUtil.getInstance().sendMailForReview(call("send_for_review", EntityOperation.ADD, third,
                new JSONObject().put("notification", new JSONObject().put("to", new JSONArray().put("Ann <ann@example.com>"))), null));
        OPS.mergeRequests(call("merge_requests", EntityOperation.UPDATE, first, new JSONObject().put("merge_requests", new JSONArray().put(new JSONObject().put("id", third))), null));
        assertNull(value("SELECT WORKORDERID FROM WorkOrder WHERE WORKORDERID = ?", third));
        JSONArray conversations = (JSONArray) RequestNotificationAPIUtil.getInstance().getConversationDetails(call("conversations", EntityOperation.GET, first, null, null)).er.getData();
        assertEquals("review", conversations.getJSONObject(0).getString("type"));
        assertEquals("ann@example.com", conversations.getJSONObject(0).getJSONArray("to").getString(0));
        assertEquals("merged_request", conversations.getJSONObject(1).getString("type"));
        assertEquals("Printer offline", conversations.getJSONObject(1).getString("subject"));

        JSONObject approval = (JSONObject) OPS.getApprovalNotificationContent(call("get_approval_notification_content", EntityOperation.GET, first, null, null)).er.getData();
        assertEquals("Approval required for request " + first + ": Printer jammed", approval.getString("subject"));
    }

    @Test
    void lifecycleTransitionsAndSlaEscalations() throws Exception {
        long request = addRequest("Laptop request");
        long lifecycle = add("Lifecycle", "NAME", "Hardware").getLong("LIFECYCLEID");
        long toHold = add("Transition", "NAME", "Wait for stock", "FROM_STATUSID", 1L, "TO_STATUSID", 3L).getLong("TRANSITIONID");
        add("Transition_Mandatefields", "TRANSITIONID", toHold, "MANDATORY_FIELDS", "[\"impact_details\"]");
        add("Lifecycle_Transition_Map", "LIFECYCLEID", lifecycle, "TRANSITIONID", toHold);
        add("WorkOrderToLifecycle", "WORKORDERID", request, "LIFECYCLEID", lifecycle);

        JSONArray transitions = (JSONArray) OPS.getTransitions(call("get_transitions", EntityOperation.GET, request, null, null)).er.getData();
        assertEquals(3L, transitions.getJSONObject(0).getJSONObject("to_status").getLong("id"));
        SDPAPIException missing = assertThrows(SDPAPIException.class,
                () -> OPS.executeTransition(call("execute_transition", EntityOperation.UPDATE, request, null, String.valueOf(toHold))));
        assertEquals(4003, missing.getErrorCode());
        OPS.executeTransition(call("execute_transition", EntityOperation.UPDATE, request,
                new JSONObject().put("request", new JSONObject().put("impact_details", "Whole team")), String.valueOf(toHold)));
        assertEquals(3L, value("SELECT STATUSID FROM WorkOrderStates WHERE WORKORDERID = ?", request));
        assertEquals(0, ((JSONArray) OPS.getConnectedStatuses(call("get_connected_statuses", EntityOperation.GET, request, null, null)).er.getData()).length());

        long sla = add("SLADefinition", "SLANAME", SDPTestContext.unique("Gold")).getLong("SLAID");
        add("SLAEscalation", "SLAID", sla, "ESCALATION_TYPE", "resolution", "ESCALATION_LEVEL", 1, "ESCALATE_AFTER", 3600000L, "ESCALATETOID", ADMIN);
        UpdateQuery query = new UpdateQueryImpl("WorkOrder");
        query.setUpdateColumn("SLAID", sla);
        query.setUpdateColumn("DUEBYTIME", 1000L);
        query.setCriteria(new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), request, QueryConstants.EQUAL));
        DataAccessUtil.getInstance().update(query);
        JSONArray escalations = (JSONArray) OPS.getSLAEscalations(call("get_sla_escalations", EntityOperation.GET, request, null, null)).er.getData();
        assertEquals(3601000L, escalations.getJSONObject(0).getJSONObject("escalation_time").getLong("value"));
    }

    @Test
    void approvalsChecklistsMoveAndForms() throws Exception {
        long request = addRequest("New joiner");
        JSONObject level = (JSONObject) OPS.submitForApproval(call("submit_for_approval", EntityOperation.ADD, request,
                new JSONObject().put("approvals", new JSONArray().put(new JSONObject().put("approver", new JSONObject().put("id", ADMIN)))), null)).er.getData();
        assertEquals(1, level.getInt("level"));
        assertEquals(2L, value("SELECT APPR_STATUSID FROM WorkOrderStates WHERE WORKORDERID = ?", request));
        assertEquals(ADMIN, value("SELECT APPROVERID FROM ApprovalDetails WHERE approval_level_id = ?", level.getLong("id")));

        long checklist = add("Checklist", "NAME", "Laptop setup").getLong("CHECKLISTID");
        OPS.associateChecklists(call("associate_checklists", EntityOperation.ADD, request, new JSONObject().put("checklists", new JSONArray().put(new JSONObject().put("id", checklist))), null));
        assertEquals(checklist, value("SELECT CHECKLISTID FROM WorkOrderToChecklist WHERE WORKORDERID = ?", request));

        long portal = ((Number) value("SELECT MAX(HELPDESKID) + 1 FROM HelpdeskDetails")).longValue();
        add("HelpdeskDetails", "HELPDESKID", portal, "NAME", "Facilities", "STATUSID", 1L);
        OPS.moveRequests(call("move", EntityOperation.UPDATE, request, new JSONObject().put("request", new JSONObject().put("portal", new JSONObject().put("id", portal))), null));
        assertEquals(portal, value("SELECT HELPDESKID FROM WorkOrder WHERE WORKORDERID = ?", request));

        JSONArray mandatory = (JSONArray) OPS.getStatusMandatoryFieldsForRequest(call("status_mandatory_fields", EntityOperation.GET, request, null, "4")).er.getData();
        assertEquals("resolution", mandatory.getString(0));
        JSONObject reply = (JSONObject) OPS.getReplyOrNotificationContent(call("reply_templates", EntityOperation.GET, request, null, "1211")).er.getData();
        assertEquals("Re: New joiner", reply.getString("subject"));
        JSONArray replies = (JSONArray) OPS.getReplyOrNotificationContent(call("reply_templates", EntityOperation.GET, request, null, null)).er.getData();
        assertEquals("Acknowledgement", replies.getJSONObject(0).getString("name"));
        assertEquals("udf_sline_1", ((JSONArray) OPS.getUDFMappingNames().er.getData()).getJSONObject(0).getString("name"));
        JSONObject form = (JSONObject) OPS.getNewFormCombinedResponse(call("newform", EntityOperation.GET, request, null, null)).er.getData();
        assertEquals("Default Request", form.getJSONObject("template").getString("name"));
    }

    @Test
    void trashAndRestore() throws Exception {
        long request = addRequest("Old request");
        OPS.moveToTrash(entityData(request), messages(request));
        assertEquals(false, value("SELECT ISPARENT FROM WorkOrder WHERE WORKORDERID = ?", request));
        Map<Long, EntityMessages> again = messages(request);
        OPS.moveToTrash(entityData(request), again);
        assertEquals(MessageType.FAILED, again.get(request).getFinalStatus());
        OPS.restoreFromTrash(entityData(request), messages(request));
        assertEquals(true, value("SELECT ISPARENT FROM WorkOrder WHERE WORKORDERID = ?", request));
    }

    /** Which request operation a URL name and method run; null sends the call on to the operations of every entity. */
    @Test
    void operationOfUrlNameAndMethod() {
        assertEquals(WOConvenienceOperations.LINK_REQUESTS, WOConvenienceOperations.getOperation("link_requests", "12", EntityOperation.DELETE));
        assertNull(WOConvenienceOperations.getOperation("close", null, EntityOperation.GET));
        assertNull(WOConvenienceOperations.getOperation("close", "5", EntityOperation.UPDATE));
        assertNull(WOConvenienceOperations.getOperation("move_to_trash", null, EntityOperation.UPDATE));
    }

    @Test
    void operationsRefuseWhatTheirRulesForbid() throws Exception {
        long request = addRequest("Monitor flickers");
        assertEquals(4001, code(() -> OPS.linkRequests(call("link_requests", EntityOperation.ADD, request,
                new JSONObject().put("link_requests", new JSONArray().put(linked(request))), null))));
        assertEquals(4007, code(() -> OPS.linkRequests(call("link_requests", EntityOperation.ADD, request,
                new JSONObject().put("link_requests", new JSONArray().put(linked(99999999L))), null))));
        assertEquals(4007, code(() -> OPS.unlinkRequests(call("link_requests", EntityOperation.DELETE, request, null, "99999999"))));
        assertEquals(4001, code(() -> OPS.assignRequest(call("assign", EntityOperation.UPDATE, request,
                new JSONObject().put("request", new JSONObject().put("technician", new JSONObject().put("id", 1L))), null))));
        assertEquals(4003, code(() -> OPS.assignRequest(call("assign", EntityOperation.UPDATE, request, null, null))));
        assertEquals(4000, code(() -> OPS.reopenRequest(call("reopen", EntityOperation.UPDATE, request, null, null))));
        assertEquals(4000, code(() -> OPS.revokeCancelRequested(call("revoke_cancel_requested", EntityOperation.UPDATE, request, null, null))));
        OPS.closeRequest(call("close", EntityOperation.UPDATE, request, null, null));
        assertEquals(4000, code(() -> OPS.closeRequest(call("close", EntityOperation.UPDATE, request, null, null))));
        assertEquals(4000, code(() -> OPS.cancelRequest(call("cancel", EntityOperation.UPDATE, request, null, null))));
        assertEquals(4003, code(() -> RequestNotificationAPIUtil.getInstance().sendMailForReview(call("send_for_review", EntityOperation.ADD, request, null, null))));
    }

    private interface Operation {
        APIResult run() throws Exception;
    }

    private static int code(Operation operation) {
        return assertThrows(SDPAPIException.class, operation::run).getErrorCode();
    }

    private static long addRequest(String subject) {
        APIRequest added = SDPAPIUtil.invokeAddAPI("request", "/requests", new JSONObject().put("subject", subject)
                .put("description", "About " + subject).put("status", new JSONObject().put("id", 1L)), ADMIN, true);
        assertEquals(MessageType.SUCCESS, added.er.getFinalStatus());
        return added.entityId;
    }

    private static JSONObject linked(long id) {
        return new JSONObject().put("linked_request", new JSONObject().put("id", id)).put("comments", "same printer");
    }

    /** The call as WorkOrderHandler hands it on: the input's "request" bean is the current bean. */
    private static APIRequest call(String operationName, EntityOperation operation, long id, JSONObject input, String param) {
        APIRequest request = new APIRequest();
        request.entity = Entity.getByName("request");
        request.operation = operation;
        request.entityId = id;
        request.userId = ADMIN;
        request.convenienceOperationName = operationName;
        request.convenienceOperationParam = param;
        request.inputData = new InputData(input, request.entity, new Long[] {id});
        EntityBeanObject bean = request.inputData.getBeanObjectInInput();
        request.inputData.setCurrentBeanObject(bean != null ? bean : EntityBeanObject.getNewBeanObject(request.entity));
        return request;
    }

    private static Map<Long, Pair<EntityBeanObject, DataObject>> entityData(long id) {
        Map<Long, Pair<EntityBeanObject, DataObject>> data = new LinkedHashMap<>();
        data.put(id, Pair.of(null, null));
        return data;
    }

    private static Map<Long, EntityMessages> messages(long id) {
        Map<Long, EntityMessages> messages = new LinkedHashMap<>();
        messages.put(id, new EntityMessages());
        return messages;
    }
}
