/*
 * Serves the chat bots in two steps. First it sets the helpdesk and signed-in user for the current
 * thread. Then it answers bot calls, either through the v3 API (adding requests and notes, reading
 * a request) or by reading and writing tables directly (open requests, pending approvals, change
 * approvals, chats). getRequestDetails takes its user from the thread, so loadSDPBotCredential or
 * setMDHThreadUser must run on the same thread before it. Every API answer goes through
 * idsAsStrings before it is returned.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.helpdesk.util.ApprovalUtil;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The back end of the chat bots: the helpdesk and user that a bot's call runs for, and what a bot does for
 * its user through the v3 API as that user (requests, notes, approvals), the chats of its users with the
 * technicians (Chat, with the service it came through, and ChatMessage), one-time passwords and mail. Ids in the JSON it
 * hands back are strings, as the bots read them.
 */
public class PluginHandler {

    private static Logger logger = Logger.getLogger(PluginHandler.class.getName());
    private static PluginHandler pluginHandler = null;
    /**
     * One generator is shared by every caller of the singleton, and generateOTP draws from it.
     */
    private final SecureRandom random = new SecureRandom();

    public static synchronized PluginHandler getInstance() {
        if (pluginHandler == null) {
            pluginHandler = new PluginHandler();
        }
        return pluginHandler;
    }

    /**
     * The value is thread-scoped: it holds only for later calls on the same thread.
     */
    public void setMDHThreadHelpDesk(Long helpdeskId) {
        MDHThreadLocal.setHelpdeskId(helpdeskId);
    }

    public Long getMDHThreadHelpDesk() {
        return MDHThreadLocal.getHelpdesk();
    }

    public void setMDHThreadUser(Long userId) {
        MDHThreadLocal.setUserId(userId);
    }

    /** The bot's calls from here on run signed in as the user. */
    public void loadSDPBotCredential(Long userId) throws DataAccessException {
        // The login name comes from the user's AaaLogin row. A user without a login still gets a
        // credential, with a null name, rather than an error.
        Row login = DataAccessUtil.getInstance().get("AaaLogin",
                new Criteria(Column.getColumn("AaaLogin", "USER_ID"), userId, QueryConstants.EQUAL)).getFirstRow("AaaLogin");
        AuthUtil.setUserCredential(new Credential(userId, userId, login == null ? null : login.getString("NAME")));
        // This also sets the thread's user, so this method covers what setMDHThreadUser does.
        MDHThreadLocal.setUserId(userId);
    }

    public Long getPluginDefaultHelpdesk() {
        return MDHSettings.getInstance().getDefaultHelpdeskId();
    }

    /** The helpdesks the user belongs to (PortalUsers), id to name. */
    public Map<Long, String> getPluginUserPortals(Long userId) throws DataAccessException {
        // Names come from the settings' helpdesk map, so a helpdesk missing from that map appears
        // with a null name. Only ACTIVE memberships count, and the LinkedHashMap keeps the rows in
        // the order they were read.
        Map<Long, String> names = MDHSettings.getInstance().getHelpdeskDetails();
        Map<Long, String> portals = new LinkedHashMap<>();
        DataObject users = DataAccessUtil.getInstance().get("PortalUsers", new Criteria(Column.getColumn("PortalUsers", "USERID"), userId, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("PortalUsers", "STATUS"), "ACTIVE", QueryConstants.EQUAL)));
        for (Iterator<?> it = users.getRows("PortalUsers"); it.hasNext();) {
            Long helpdeskId = ((Row) it.next()).getLong("HELPDESKID");
            portals.put(helpdeskId, names.get(helpdeskId));
        }
        return portals;
    }

    /** The helpdesks in use (status Active), id to name. */
    public Map<Long, String> getPluginUserProductionPortals() throws DataAccessException {
        Map<Long, String> portals = new LinkedHashMap<>();
        // The Active status id is looked up by name on every call.
        Long active = MDHSettings.getInstance().getPortalStatusId("Active");
        for (Iterator<?> it = DataAccessUtil.getInstance().get("HelpdeskDetails",
                new Criteria(Column.getColumn("HelpdeskDetails", "STATUSID"), active, QueryConstants.EQUAL)).getRows("HelpdeskDetails"); it.hasNext();) {
            Row helpdesk = (Row) it.next();
            portals.put(helpdesk.getLong("HELPDESKID"), helpdesk.getString("NAME"));
        }
        return portals;
    }

    public boolean isTechnician(Long userId) {
        return ServiceDeskUtil.getInstance().isTechnicianCheck(userId);
    }

    /** Whether the user may sign in: an active user with a login. */
    public boolean isLoginEnabled(Long userId) throws DataAccessException {
        Row user = DataAccessUtil.getInstance().get("SDUser", new Criteria(Column.getColumn("SDUser", "USERID"), userId, QueryConstants.EQUAL)).getFirstRow("SDUser");
        // The && chain reads AaaLogin only when the SDUser row exists and is ACTIVE. An unknown
        // user gives false, not an exception.
        return user != null && "ACTIVE".equals(user.getString("STATUS"))
                && DataAccessUtil.getInstance().get("AaaLogin", new Criteria(Column.getColumn("AaaLogin", "USER_ID"), userId, QueryConstants.EQUAL)).getFirstRow("AaaLogin") != null;
    }

    public String getUsernameForID(Long userId) throws Exception {
        return ServiceDeskUtil.getInstance().getUserName(userId);
    }

    /** A new six-digit one-time password for the user. */
    public String generateOTP(Long userId) {
        // nextInt(1000000) gives 0 to 999999, and %06d pads the result, so 42 becomes "000042" and
        // every password has exactly six digits.
        return String.format("%06d", random.nextInt(1000000));
    }

    /** Mails the text to the address. */
    public void sendMail(String toAddress, String subject, String content) throws Exception {
        NotificationFactory.getInstance().sendMailNotification(toAddress, subject, content, null, "text/plain", null, null, null, null);
    }

    /** Adds a request as the user: {userID, subject, description, template (name, optional)}; the API's answer. */
    public JSONObject handleCreateRequest(JSONObject input) {
        Long userId = input.getLong("userID");
        // optString turns a missing subject into "" instead of throwing. The requester is always
        // the calling user, and a missing userID makes getLong throw.
        JSONObject request = new JSONObject().put("subject", input.optString("subject")).put("requester", new JSONObject().put("id", userId));
        if (input.has("description")) {
            request.put("description", input.getString("description"));
        }
        if (input.has("template")) {
            request.put("template", new JSONObject().put("name", input.getString("template")));
        }
        // The request is added with userId as the acting user, and the API's result JSON for the
        // add is what comes back.
        APIRequest apiRequest = SDPAPIUtil.invokeAddAPI("request", null, request, userId, false);
        return idsAsStrings(apiRequest.er.getResultJSON(EntityOperation.ADD));
    }

    /** Adds a note to a request as the user: {requestID, content, userID}; the API's answer. */
    public JSONObject handleAddNote(JSONObject input) {
        // requestID goes into the path as text, so "12" gives "/requests/12/notes". The note body
        // is the input's content, sent as description.
        APIRequest apiRequest = SDPAPIUtil.invokeAddAPI("request_note", "/requests/" + input.getString("requestID") + "/notes",
                new JSONObject().put("description", input.getString("content")), input.getLong("userID"), false);
        return idsAsStrings(apiRequest.er.getResultJSON(EntityOperation.ADD));
    }

    /** The request as the current user reads it (with deleted_by when it is in the trash). */
    public JSONObject getRequestDetails(Long requestId) {
        APIRequest apiRequest = SDPAPIUtil.invokeGetAPI("request", requestId, null, MDHThreadLocal.getUserId(), false);
        JSONObject result = idsAsStrings(apiRequest.er.getResultJSON(EntityOperation.GET));
        // When the answer carries no request object, an empty JSON object is returned and the rest
        // of the answer is dropped.
        return result.optJSONObject("request") == null ? new JSONObject() : result.getJSONObject("request");
    }

    /** The user's open requests, newest first: {requests: [{id, subject}, ...]}. */
    public JSONObject openRequestsForPlugin(Long userId) throws DataAccessException {
        SelectQuery query = new SelectQueryImpl(Table.getTable("WorkOrder"));
        query.addJoin(new Join("WorkOrder", "WorkOrderStates", new String[] {"WORKORDERID"}, new String[] {"WORKORDERID"}, Join.INNER_JOIN));
        query.addJoin(new Join("WorkOrderStates", "StatusDefinition", new String[] {"STATUSID"}, new String[] {"STATUSID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
        query.addSelectColumn(Column.getColumn("WorkOrder", "TITLE"));
        query.addSelectColumn(Column.getColumn("WorkOrder", "CREATEDTIME"));
        // A technician gets the requests they own; anyone else gets the requests they raised.
        Criteria mine = isTechnician(userId) ? new Criteria(Column.getColumn("WorkOrderStates", "OWNERID"), userId, QueryConstants.EQUAL)
                : new Criteria(Column.getColumn("WorkOrder", "REQUESTERID"), userId, QueryConstants.EQUAL);
        // Only requests in a pending status that are parent requests (ISPARENT true) are kept.
        query.setCriteria(mine.and(new Criteria(Column.getColumn("StatusDefinition", "ISPENDING"), true, QueryConstants.EQUAL))
                .and(new Criteria(Column.getColumn("WorkOrder", "ISPARENT"), true, QueryConstants.EQUAL)));
        // false sorts descending, so the newest CREATEDTIME comes first.
        query.addSortColumn(new SortColumn(Column.getColumn("WorkOrder", "CREATEDTIME"), false));
        JSONArray requests = new JSONArray();
        for (Iterator<?> it = DataAccessUtil.getInstance().get(query).getRows("WorkOrder"); it.hasNext();) {
            Row workOrder = (Row) it.next();
            // The id is written as text, the same form idsAsStrings gives API answers.
            requests.put(new JSONObject().put("id", String.valueOf(workOrder.getLong("WORKORDERID"))).put("subject", workOrder.getString("TITLE")));
        }
        return new JSONObject().put("requests", requests);
    }

    /**
     * The approvals that wait for the user: [{id, associated_entity, approval_level: {id, request|change: {id,
     * subject|title}}}, ...].
     */
    public JSONArray pendingApprovalsForPlugin(Long userId) throws Exception {
        JSONArray approvals = new JSONArray();
        // Service request approvals arrive as maps. Each one is reshaped into the same JSON layout
        // the change approvals below use, with "request" as the entity.
        for (HashMap<String, Object> approval : ApprovalUtil.getInstance().getPendingServiceRequestApprovals(userId)) {
            JSONObject request = new JSONObject().put("id", String.valueOf(approval.get("workorderId"))).put("subject", approval.get("workorderTitle"));
            approvals.put(new JSONObject().put("id", String.valueOf(approval.get("id"))).put("associated_entity", "request")
                    .put("approval_level", new JSONObject().put("id", String.valueOf(approval.get("approvalStage"))).put("request", request)));
        }
        DataObject changes = ApprovalUtil.getInstance().getPendingChangeRequestApprovals(userId);
        // Change approvals come as one DataObject. For each ApprovalDetails row, the level row is
        // found by approval_level_id and the change row by that level's EntityID, both inside the
        // same DataObject with no further query.
        for (Iterator<?> it = changes.getRows("ApprovalDetails"); it.hasNext();) {
            Row approval = (Row) it.next();
            Row level = changes.getRow("Change_ApprovalLevel", new Criteria(Column.getColumn("Change_ApprovalLevel", "LevelID"), approval.get("approval_level_id"), QueryConstants.EQUAL));
            Row change = changes.getRow("ChangeDetails", new Criteria(Column.getColumn("ChangeDetails", "CHANGEID"), level.get("EntityID"), QueryConstants.EQUAL));
            JSONObject changeJSON = new JSONObject().put("id", String.valueOf(change.getLong("CHANGEID"))).put("title", change.getString("TITLE"));
            approvals.put(new JSONObject().put("id", String.valueOf(approval.getLong("APPROVALID"))).put("associated_entity", "change")
                    .put("approval_level", new JSONObject().put("id", String.valueOf(approval.getLong("approval_level_id"))).put("change", changeJSON)));
        }
        return approvals;
    }

    /**
     * Takes the approval action of the user: {appID, appLevelID, entityID, userID, comment, action (true:
     * approve), entity ("request" or "change")}. A request's answer is {status, display_message}; a change's
     * carries the response_status.
     */
    public JSONObject handleApprovalAction(JSONObject input) throws Exception {
        boolean approve = input.getBoolean("action");
        Long approvalId = input.getLong("appID");
        Long userId = input.getLong("userID");
        // Any entity other than "request", including a missing one, takes the change path below.
        if ("request".equals(input.optString("entity"))) {
            return ApprovalUtil.getInstance().requestApprovalAction(approve, input.optString("comment"), input.getLong("entityID"), input.getLong("appLevelID"),
                    approvalId, userId);
        }
        // The approver is checked first. If there are any errors, only a display_message carrying
        // the error code comes back and nothing is written.
        HashMap<String, Object> errors = ApprovalUtil.getInstance().validateChangeReleaseApproval(approvalId, input.getLong("entityID"), userId, null, "change");
        if (!errors.isEmpty()) {
            return new JSONObject().put("display_message", new SDResourceBundle(userId).getString("sdp.approval.action.notallowed", new Object[] {errors.get("errorcode")}));
        }
        DataObject approvals = DataAccessUtil.getInstance().get("ApprovalDetails", new Criteria(Column.getColumn("ApprovalDetails", "APPROVALID"), approvalId, QueryConstants.EQUAL));
        Row approval = approvals.getFirstRow("ApprovalDetails");
        // The row gets the approved or denied status id, the comment ("" when absent) and the time
        // of the action. The update call below is what stores them.
        approval.set("STATUSID", ApprovalUtil.getApprStatusId(approve ? ApprovalUtil.APPROVED : ApprovalUtil.DENIED));
        approval.set("COMMENTS", input.optString("comment"));
        approval.set("ACTION_DATE", System.currentTimeMillis());
        approvals.updateRow(approval);
        DataAccessUtil.getInstance().update(approvals);
        // Every change action that gets this far receives the same fixed success answer.
        return new JSONObject().put("response_status", new JSONObject().put("status", "success").put("status_code", 2000));
    }

    /** Whether the user has no chat in progress through the service. */
    public boolean getPluginIntegrationChatID(Long userId, String serviceName) throws DataAccessException {
        // The result is true when no open chat exists, meaning the next message would start a new
        // chat.
        return getOpenChat(userId, serviceName) == null;
    }

    /**
     * Passes the user's message ({message}) to the technicians: the first one starts a chat and answers with
     * {message: the start notice}, the others are added to the chat in progress.
     */
    public JSONObject handlePluginIntegrationChat(Long userId, JSONObject reply, String serviceName) throws DataAccessException {
        Row chat = getOpenChat(userId, serviceName);
        JSONObject answer = new JSONObject();
        // Both rows go into one DataObject, so a new chat and its first message are added by a
        // single add call, with the chat row first.
        DataObject chatDO = DataAccessUtil.getInstance().constructDataObject();
        // With no open chat, a new one starts as Unpicked. Only this first message gets the start
        // notice; later messages get an empty object back.
        if (chat == null) {
            chat = new Row("Chat");
            chat.set("REQUESTERID", userId);
            chat.set("STATUS", "Unpicked");
            chat.set("SERVICENAME", serviceName);
            chat.set("STARTTIME", System.currentTimeMillis());
            chatDO.addRow(chat);
            answer.put("message", new SDResourceBundle(userId).getString("bot.chat.started"));
        }
        Row message = new Row("ChatMessage");
        // The message is tied to the chat through CHATID, read from the open chat row or from the
        // new one.
        message.set("CHATID", chat.get("CHATID"));
        message.set("SENDERID", userId);
        message.set("MESSAGE", reply.optString("message"));
        message.set("SENTTIME", System.currentTimeMillis());
        chatDO.addRow(message);
        DataAccessUtil.getInstance().add(chatDO);
        logger.log(Level.INFO, "Chat {0} of user {1}: message added", new Object[] {chat.get("CHATID"), userId});
        return answer;
    }

    /** Ends the user's chat in progress through the service. */
    public void endPluginIntegrationChat(Long userId, String serviceName) throws DataAccessException {
        Row chat = getOpenChat(userId, serviceName);
        if (chat != null) {
            // The chat's DataObject is read for the row, so the status change can be written back
            // through update.
            DataObject chatDO = DataAccessUtil.getInstance().get("Chat", chat);
            chat.set("STATUS", "Finished");
            chat.set("ENDTIME", System.currentTimeMillis());
            chatDO.updateRow(chat);
            DataAccessUtil.getInstance().update(chatDO);
        }
    }

    /** The user's chat through the service that has not ended (Unpicked, Picked or Transferred). */
    private Row getOpenChat(Long userId, String serviceName) throws DataAccessException {
        // A chat counts as open unless it is Dropped or Finished. getFirstRow picks one when
        // several are open, and gives null when none is.
        return DataAccessUtil.getInstance().get("Chat", new Criteria(Column.getColumn("Chat", "REQUESTERID"), userId, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("Chat", "SERVICENAME"), serviceName, QueryConstants.EQUAL))
                .and(new Criteria(Column.getColumn("Chat", "STATUS"), new String[] {"Dropped", "Finished"}, QueryConstants.NOT_IN))).getFirstRow("Chat");
    }

    /** The JSON with every "id" value written as a string. */
    private static JSONObject idsAsStrings(JSONObject json) {
        // Works in place and returns the same object. {"request":{"id":12,"notes":[{"id":3}]}}
        // becomes {"request":{"id":"12","notes":[{"id":"3"}]}}. Only objects directly inside
        // arrays are walked, and an "id" that is already text is left as it is.
        for (String key : json.keySet()) {
            Object value = json.get(key);
            if ("id".equals(key) && value instanceof Number) {
                json.put(key, value.toString());
            } else if (value instanceof JSONObject) {
                idsAsStrings((JSONObject) value);
            } else if (value instanceof JSONArray) {
                for (Object item : (JSONArray) value) {
                    if (item instanceof JSONObject) {
                        idsAsStrings((JSONObject) item);
                    }
                }
            }
        }
        return json;
    }
}
