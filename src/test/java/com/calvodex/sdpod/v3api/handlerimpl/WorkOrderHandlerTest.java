package com.calvodex.sdpod.v3api.handlerimpl;

import static com.calvodex.servicedesk.server.SDPTestContext.add;
import static com.calvodex.servicedesk.server.SDPTestContext.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.servicedesk.server.SDPTestContext;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The request API (entity request on WorkOrderHandler), run as the API calls it. */
class WorkOrderHandlerTest {

    private static final long ADMIN = SDPTestContext.ADMIN_USER_ID;

    @BeforeAll
    static void start() throws Exception {
        SDPTestContext.start();
    }

    @Test
    void readOneRequestMigratesItsAdditionalFields() throws Exception {
        long id = addOldRequest("Old keyboard", "KB-7", "Building A");

        APIRequest get = SDPAPIUtil.invokeGetAPI("request", id, "/requests", ADMIN, false);

        assertEquals(MessageType.SUCCESS, get.er.getFinalStatus());
        assertEquals("Old keyboard", ((JSONObject) get.er.getData()).getString("subject"));
        assertEquals("KB-7", ((JSONObject) get.er.getData()).getJSONObject("udf_fields").getString("udf_sline_1"));
        assertEquals(Boolean.TRUE, value("SELECT IS_MIGRATED FROM RequestUDFMigration WHERE WORKORDERID = ?", id));
        assertEquals("KB-7", value("SELECT UDF_CHAR1 FROM WorkOrder_Fields WHERE WORKORDERID = ?", id));
        assertEquals("1", value("SELECT UDF_CHAR2 FROM WorkOrder_Fields WHERE WORKORDERID = ?", id));
    }

    @Test
    void addEditAndPermanentDelete() throws Exception {
        long id = addRequest("Printer jammed");
        assertEquals(1L, value("SELECT STATUSID FROM WorkOrderStates WHERE WORKORDERID = ?", id));
        assertEquals(ADMIN, value("SELECT REQUESTERID FROM WorkOrder WHERE WORKORDERID = ?", id));
        assertEquals("CREATE", value("SELECT OPERATION FROM WorkOrderHistory WHERE WORKORDERID = ?", id));

        APIRequest edit = SDPAPIUtil.invokeUpdateAPI("request", id, "/requests", new JSONObject().put("subject", "Printer fixed"), ADMIN, false);
        assertEquals(MessageType.SUCCESS, edit.er.getFinalStatus());
        assertEquals("Printer fixed", value("SELECT TITLE FROM WorkOrder WHERE WORKORDERID = ?", id));

        APIRequest activeDelete = delete(id);
        assertEquals(4017, activeDelete.er.getMessages().getMessages().get(0).getInt("status_code"));
        setTrashed(id);
        APIRequest trashedDelete = delete(id);
        assertEquals(MessageType.SUCCESS, trashedDelete.er.getFinalStatus());
        assertNull(value("SELECT WORKORDERID FROM WorkOrder WHERE WORKORDERID = ?", id));
        assertNull(value("SELECT WORKORDERID FROM WorkOrderStates WHERE WORKORDERID = ?", id));
    }

    @Test
    void oldUdfFormatIsTranslatedForOutsideCallers() throws Exception {
        String base = SDPTestContext.startServer();
        JSONObject input = new JSONObject().put("request", new JSONObject().put("subject", "Monitor flickers")
                .put("udf_fields", new JSONObject().put("udf_char1", "MON-9")));
        GlobalConfigUtil.getInstance().updateGlobalConfigValue("IS_REQUIRED", "REQUEST_BACKWARD_COMPATIBILITY", "true");
        try {
            long id = http(base, "POST", "/api/v3/requests", input).getJSONObject("request").getLong("id");
            assertEquals("MON-9", value("SELECT UDF_CHAR1 FROM WorkOrder_Fields WHERE WORKORDERID = ?", id));

            JSONObject udfFields = http(base, "GET", "/api/v3/requests/" + id, null).getJSONObject("request").getJSONObject("udf_fields");

            assertEquals("MON-9", udfFields.getString("udf_char1"));
            assertFalse(udfFields.has("udf_sline_1"));
            assertEquals("MON-9", ((JSONObject) bean(id).get("udf_fields")).getString("udf_sline_1"));
        } finally {
            GlobalConfigUtil.getInstance().updateGlobalConfigValue("IS_REQUIRED", "REQUEST_BACKWARD_COMPATIBILITY", "false");
        }
    }

    @Test
    void requesterSeesOnlyHisOwnRequests() throws Exception {
        long requester = add("AaaUser", "FIRST_NAME", SDPTestContext.unique("Requester")).getLong("USER_ID");
        add("PortalUsers", "USERID", requester, "HELPDESKID", 1L, "STATUS", "ACTIVE");
        add("SDAuthorizedRole", "USERID", requester, "ROLE_ID", 5L);
        long others = addRequest("Admin's request");
        long own = add("WorkOrder", "TITLE", "Own request", "REQUESTERID", requester, "CREATEDBYID", requester, "CREATEDTIME", 1L, "TEMPLATEID", 1L,
                "HELPDESKID", 1L).getLong("WORKORDERID");
        add("WorkOrderStates", "WORKORDERID", own, "STATUSID", 1L);
        MDHThreadLocal.setUserId(requester);
        try {
            assertEquals(MessageType.SUCCESS, SDPAPIUtil.invokeGetAPI("request", own, "/requests", requester, false).er.getFinalStatus());
            APIRequest denied = SDPAPIUtil.invokeGetAPI("request", others, "/requests", requester, false);
            assertEquals(4002, denied.er.getMessages().getMessages().get(0).getInt("status_code"));
            APIRequest add = SDPAPIUtil.invokeAddAPI("request", "/requests", new JSONObject().put("subject", "Not allowed"), requester, false);
            assertEquals(4002, add.er.getMessages().getMessages().get(0).getInt("status_code"));
            assertEquals(MessageType.SUCCESS, checklists(own, requester).er.getFinalStatus());
            assertEquals(4002, checklists(others, requester).er.getMessages().getMessages().get(0).getInt("status_code"));
        } finally {
            MDHThreadLocal.setUserId(ADMIN);
        }
    }

    @Test
    void trashedRequestsShowOnlyInTheTrashFilter() throws Exception {
        String subject = SDPTestContext.unique("Trash");
        long kept = addRequest(subject);
        long trashed = addRequest(subject);
        setTrashed(trashed);

        assertEquals(new JSONArray().put(kept).toString(), ids(list(subject, null)).toString());
        assertEquals(new JSONArray().put(trashed).toString(), ids(list(subject, new JSONObject().put("name", "TRASH"))).toString());
        assertTrue(((WorkOrderHandler) Entity.getByName("request").getHandlerInstance()).isTrashedInstance(bean(trashed)));
    }

    @Test
    void listSearchesFiltersAndLimitsGrouping() throws Exception {
        String subject = SDPTestContext.unique("Scanner");
        long open = addRequest(subject);
        long closed = addRequest(subject);
        SDPAPIUtil.invokeUpdateAPI("request", closed, "/requests", new JSONObject().put("status", new JSONObject().put("id", 2)), ADMIN, false);

        assertEquals(2, list(subject, null).length());
        assertEquals(new JSONArray().put(open).toString(), ids(list(subject, new JSONObject().put("name", "Open_Requests"))).toString());
        add("WorkOrder_Notes", "WORKORDERID", closed, "NOTESTEXT", "Toner ordered for " + subject);
        JSONObject notesSearch = new JSONObject().put("row_count", 10).put("global_search", "notes::ordered for " + subject);
        assertEquals(new JSONArray().put(closed).toString(), ids((JSONArray) SDPAPIUtil.invokeListAPICall("request", notesSearch, "/requests", ADMIN, false, false)
                .er.getData()).toString());
        JSONObject grouped = new JSONObject().put("row_count", 10).put("group_by", new JSONArray("[\"a\",\"b\",\"c\",\"d\",\"e\",\"f\",\"g\",\"h\",\"i\",\"j\",\"k\"]"));
        APIRequest tooMany = SDPAPIUtil.invokeListAPICall("request", grouped, "/requests", ADMIN, false, false);
        assertEquals(4001, tooMany.er.getMessages().getMessages().get(0).getInt("status_code"));
    }

    @Test
    void allowedStatusesLeaveDeletedOnesOut() throws Exception {
        long id = addRequest("Needs a status");
        long deleted = add("StatusDefinition", "STATUSNAME", SDPTestContext.unique("Retired"), "ISDELETED", true).getLong("STATUSID");

        APIRequest values = SDPAPIUtil.invokeAPICall("status", null, EntityOperation.GET, new JSONObject().put("list_info", new JSONObject().put("row_count", 100)),
                SDPAPIUtil.getNavigationInfo("/requests/" + id + "/status"), "allowed_values", null, ADMIN, false, false, null);

        assertEquals(MessageType.SUCCESS, values.er.getFinalStatus());
        JSONArray ids = ids((JSONArray) values.er.getData());
        assertTrue(ids.toList().contains(1L));
        assertFalse(ids.toList().contains(deleted));
    }

    @Test
    void metainfoNamesRequestPropertiesFields() throws Exception {
        APIRequest meta = SDPAPIUtil.invokeAPICall("request", null, EntityOperation.GET, new JSONObject().put("for", "requestproperties").put("list_info", new JSONObject()), null, "metainfo", null,
                ADMIN, false, false, null);

        JSONObject fields = ((JSONObject) meta.er.getData()).getJSONObject("fields");
        assertEquals("Requester Name", fields.getJSONObject("requester").getString("display_name"));
        assertEquals("Resolution", fields.getJSONObject("resolution").getString("display_name"));
        assertFalse(fields.has("service_category"));
    }

    @Test
    void closingARequestWritesItsHistory() throws Exception {
        long id = addRequest("Close me");

        SDPAPIUtil.invokeUpdateAPI("request", id, "/requests", new JSONObject().put("status", new JSONObject().put("id", 2)), ADMIN, false);

        Object historyId = value("SELECT HISTORYID FROM WorkOrderHistory WHERE WORKORDERID = ? AND OPERATION = 'CLOSE'", id);
        assertEquals("2", value("SELECT CAST(CURRENT_VALUE AS VARCHAR) FROM WorkOrderHistoryDiff WHERE HISTORYID = ? AND COLUMNNAME = 'STATUSID'", historyId));
        assertTrue(value("SELECT COMPLETEDTIME FROM WorkOrder WHERE WORKORDERID = ?", id) != null);
    }

    @Test
    void templateVariablesTakeTheRequestsValues() throws Exception {
        long id = addRequest("Mouse broken");
        WorkOrderHandler handler = (WorkOrderHandler) Entity.getByName("request").getHandlerInstance();

        assertEquals("Request Mouse broken", handler.replaceVariables(id, "Request $subject", bean(id), false));
    }

    @Test
    void linksOfARequest() throws Exception {
        long id = addRequest("Linked");
        WorkOrderHandler handler = (WorkOrderHandler) Entity.getByName("request").getHandlerInstance();
        APIRequest apiRequest = new APIRequest();
        apiRequest.userId = ADMIN;

        JSONArray links = handler.getLinks(id, apiRequest, bean(id), false, null);

        assertEquals("/api/v3/requests/" + id, links.getJSONObject(0).getString("href"));
        assertEquals("/WorkOrder.do?woMode=viewWO&woID=" + id, links.getJSONObject(1).getString("href"));
    }

    /** A request of the old schema: its additional fields in Request_Additional_Fields_1, its migration pending. */
    static long addOldRequest(String subject, String assetTag, String location) throws Exception {
        long id = add("WorkOrder", "TITLE", subject, "REQUESTERID", ADMIN, "CREATEDBYID", ADMIN, "CREATEDTIME", 1L, "TEMPLATEID", 1L, "HELPDESKID", 1L)
                .getLong("WORKORDERID");
        add("WorkOrderStates", "WORKORDERID", id, "STATUSID", 1L);
        add("RequestUDFMigration", "WORKORDERID", id, "TEMPLATEID", 1L);
        add("Request_Additional_Fields_1", "WORKORDERID", id, "UDF_CHAR1", assetTag, "UDF_CHAR2", location);
        return id;
    }

    private static long addRequest(String subject) {
        APIRequest added = SDPAPIUtil.invokeAddAPI("request", "/requests", new JSONObject().put("subject", subject), ADMIN, false);
        return ((JSONObject) added.er.getData()).getLong("id");
    }

    /** The checklists of a request, listed by the user. */
    private static APIRequest checklists(long requestId, long userId) {
        return SDPAPIUtil.invokeAPICall("checklist", null, EntityOperation.GET, new JSONObject().put("list_info", new JSONObject().put("row_count", 10)),
                SDPAPIUtil.getNavigationInfo("/requests/" + requestId + "/checklists"), null, null, userId, false, false, null);
    }

    private static APIRequest delete(long id) {
        return SDPAPIUtil.invokeAPICall("request", id, EntityOperation.DELETE, null, null, null, null, ADMIN, false, false, null);
    }

    private static void setTrashed(long id) throws Exception {
        com.calvodex.servicedesk.utils.SDQueryExecutor.execUpdate("UPDATE WorkOrder SET ISPARENT = FALSE WHERE WORKORDERID = " + id);
    }

    private static EntityBeanObject bean(long id) throws Exception {
        return (EntityBeanObject) SDPAPIUtil.invokeGetAPI("request", id, "/requests", ADMIN, true).er.getData();
    }

    private static JSONArray list(String subject, JSONObject filterBy) {
        JSONObject listInfo = new JSONObject().put("row_count", 10).put("search_fields", new JSONObject().put("subject", subject)).putOpt("filter_by", filterBy);
        return (JSONArray) SDPAPIUtil.invokeListAPICall("request", listInfo, "/requests", ADMIN, false, false).er.getData();
    }

    private static JSONArray ids(JSONArray beans) {
        JSONArray ids = new JSONArray();
        for (int i = 0; i < beans.length(); i++) {
            ids.put(beans.getJSONObject(i).getLong("id"));
        }
        return ids;
    }

    private static JSONObject http(String base, String method, String path, JSONObject input) throws Exception {
        String query = input == null ? "" : "?input_data=" + URLEncoder.encode(input.toString(), StandardCharsets.UTF_8);
        HttpRequest request = HttpRequest.newBuilder(URI.create(base + path + query)).method(method, HttpRequest.BodyPublishers.noBody())
                .header("Authorization", "Basic " + Base64.getEncoder().encodeToString("administrator:Helpdesk-Admin1".getBytes(StandardCharsets.UTF_8))).build();
        return new JSONObject(HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).body());
    }
}
