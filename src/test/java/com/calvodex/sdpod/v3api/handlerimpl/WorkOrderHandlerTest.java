/*
 * Drives the request entity's API handler the way callers do, through SDPAPIUtil in process or
 * over HTTP against a started server, and checks both the response envelope (er) and the stored
 * rows read back with value. Each test seeds what it needs, either as rows inserted with
 * SDPTestContext.add or through the add API, then runs an operation and asserts on the outcome.
 * All tests share one context started once, and they act as ADMIN unless they switch the thread's
 * user. Rows are not cleared between tests, so subjects and names built with unique keep searches
 * from matching other tests' data. Private helpers wrap the recurring calls: op routes a named
 * sub-operation under /requests/{id}, and data and failure unwrap a success or the first failure
 * status code.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import static com.calvodex.servicedesk.server.SDPTestContext.add;
import static com.calvodex.servicedesk.server.SDPTestContext.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.servicedesk.server.SDPServer;
import com.calvodex.servicedesk.server.SDPTestContext;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import java.io.File;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The request API (entity request on WorkOrderHandler), run as the API calls it. */
class WorkOrderHandlerTest {

    /**
     * Acting user for nearly every call, and the value expected back as requester, owner, approver
     * or current_user in the assertions.
     */
    private static final long ADMIN = SDPTestContext.ADMIN_USER_ID;

    /**
     * Started once for the class, so rows written by one test remain visible to every later test
     * in the same run.
     */
    @BeforeAll
    static void start() throws Exception {
        SDPTestContext.start();
    }

    /**
     * A request stored in the old layout is read through the GET API. The response must show its
     * additional fields under the new names, and the read must also leave the migration marked
     * done, with the values copied into WorkOrder_Fields.
     */
    @Test
    void readOneRequestMigratesItsAdditionalFields() throws Exception {
        long id = addOldRequest("Old keyboard", "KB-7", "Building A");

        APIRequest get = SDPAPIUtil.invokeGetAPI("request", id, "/requests", ADMIN, false);

        // The status is asserted before the data is cast, so a failed read shows up as a status
        // mismatch rather than as a cast or JSON error.
        assertEquals(MessageType.SUCCESS, get.er.getFinalStatus());
        assertEquals("Old keyboard", ((JSONObject) get.er.getData()).getString("subject"));
        assertEquals("KB-7", ((JSONObject) get.er.getData()).getJSONObject("udf_fields").getString("udf_sline_1"));
        // The pick-list field comes back as an object holding the option's name, even though only
        // the plain text was stored in the old table.
        assertEquals("Building A", ((JSONObject) get.er.getData()).getJSONObject("udf_fields").getJSONObject("udf_pick_2").getString("name"));
        // current_user reflects the user id passed to invokeGetAPI, not anything stored on the
        // request.
        assertEquals(ADMIN, ((JSONObject) get.er.getData()).getJSONObject("current_user").getLong("id"));
        // value returns the column's own Java type, which is why the flag compares against
        // Boolean.TRUE and the ids compare as long.
        assertEquals(Boolean.TRUE, value("SELECT IS_MIGRATED FROM RequestUDFMigration WHERE WORKORDERID = ?", id));
        assertEquals("KB-7", value("SELECT UDF_CHAR1 FROM WorkOrder_Fields WHERE WORKORDERID = ?", id));
        // The location text lands in the new table as the pick-list option's id: "Building A" is
        // stored as "1", while the response above still reports the name.
        assertEquals("1", value("SELECT UDF_CHAR2 FROM WorkOrder_Fields WHERE WORKORDERID = ?", id));
    }

    /**
     * Covers a request's whole life through the API: creation defaults, an edit of the subject,
     * and the two-step permanent delete.
     */
    @Test
    void addEditAndPermanentDelete() throws Exception {
        long id = addRequest("Printer jammed");
        // A request created with only a subject gets status 1, has the caller as requester, and
        // leaves a CREATE history row.
        assertEquals(1L, value("SELECT STATUSID FROM WorkOrderStates WHERE WORKORDERID = ?", id));
        assertEquals(ADMIN, value("SELECT REQUESTERID FROM WorkOrder WHERE WORKORDERID = ?", id));
        assertEquals("CREATE", value("SELECT OPERATION FROM WorkOrderHistory WHERE WORKORDERID = ?", id));

        APIRequest edit = SDPAPIUtil.invokeUpdateAPI("request", id, "/requests", new JSONObject().put("subject", "Printer fixed"), ADMIN, false, false, false, false, null, false, false);
        assertEquals(MessageType.SUCCESS, edit.er.getFinalStatus());
        assertEquals("Printer fixed", value("SELECT TITLE FROM WorkOrder WHERE WORKORDERID = ?", id));

        // Deleting a request that is not trashed is refused with 4017. Only after ISPARENT is
        // cleared by setTrashed does the same delete succeed, removing both the WorkOrder row and
        // its WorkOrderStates row.
        APIRequest activeDelete = delete(id);
        assertEquals(4017, activeDelete.er.getMessages().getMessages().get(0).getInt("status_code"));
        setTrashed(id);
        APIRequest trashedDelete = delete(id);
        assertEquals(MessageType.SUCCESS, trashedDelete.er.getFinalStatus());
        assertNull(value("SELECT WORKORDERID FROM WorkOrder WHERE WORKORDERID = ?", id));
        assertNull(value("SELECT WORKORDERID FROM WorkOrderStates WHERE WORKORDERID = ?", id));
    }

    /**
     * With REQUEST_BACKWARD_COMPATIBILITY switched on, HTTP callers can send the old udf_char1
     * name and get the same name back. The entity bean used internally still carries the new
     * udf_sline_1 name.
     */
    @Test
    void oldUdfFormatIsTranslatedForOutsideCallers() throws Exception {
        // Returns the base URL that the http helper prefixes to each path.
        String base = SDPTestContext.startServer();
        JSONObject input = new JSONObject().put("request", new JSONObject().put("subject", "Monitor flickers")
                .put("udf_fields", new JSONObject().put("udf_char1", "MON-9")));
        // The flag is a global setting, so it is turned on before the first HTTP call, and the
        // finally block turns it off again even when an assertion fails, keeping later tests on
        // the default behaviour.
        GlobalConfigUtil.getInstance().updateGlobalConfigValue("IS_REQUIRED", "REQUEST_BACKWARD_COMPATIBILITY", "true");
        try {
            long id = http(base, "POST", "/api/v3/requests", input).getJSONObject("request").getLong("id");
            assertEquals("MON-9", value("SELECT UDF_CHAR1 FROM WorkOrder_Fields WHERE WORKORDERID = ?", id));

            JSONObject udfFields = http(base, "GET", "/api/v3/requests/" + id, null).getJSONObject("request").getJSONObject("udf_fields");

            assertEquals("MON-9", udfFields.getString("udf_char1"));
            // The translated response carries only the old name, not both names.
            assertFalse(udfFields.has("udf_sline_1"));
            // bean(id) reads through the in-process API with its bean flag set, which bypasses the
            // outside-caller translation, so the new name appears there.
            assertEquals("MON-9", ((JSONObject) bean(id).get("udf_fields")).getString("udf_sline_1"));
        } finally {
            GlobalConfigUtil.getInstance().updateGlobalConfigValue("IS_REQUIRED", "REQUEST_BACKWARD_COMPATIBILITY", "false");
        }
    }

    /**
     * Reference fields given by name are resolved to ids: priority "High" is stored as 3, and
     * pick-list option "Building B" is stored as "2". An unknown name, or an option that belongs
     * to a different pick list, is rejected.
     */
    @Test
    void referenceFieldsAndPickListsTakeTheirNames() throws Exception {
        // A unique category name keeps this insert from colliding with categories created by
        // earlier runs.
        long category = add("CategoryDefinition", "CATEGORYNAME", SDPTestContext.unique("Hardware")).getLong("CATEGORYID");
        JSONObject input = new JSONObject().put("subject", "Desk lamp").put("priority", new JSONObject().put("name", "High"))
                .put("category", new JSONObject().put("id", category)).put("udf_fields", new JSONObject().put("udf_pick_2", new JSONObject().put("name", "Building B")));
        long id = ((JSONObject) SDPAPIUtil.invokeAddAPI("request", "/requests", input, ADMIN, false).er.getData()).getLong("id");
        assertEquals(3L, value("SELECT PRIORITYID FROM WorkOrderStates WHERE WORKORDERID = ?", id));
        assertEquals("2", value("SELECT UDF_CHAR2 FROM WorkOrder_Fields WHERE WORKORDERID = ?", id));

        // The same input object is mutated and reused, so the later adds still carry the subject
        // and category set above, and only the field under test changes.
        input.put("priority", new JSONObject().put("name", "Sky high"));
        assertEquals(4001, SDPAPIUtil.invokeAddAPI("request", "/requests", input, ADMIN, false).er.getMessages().getMessages().get(0).getInt("status_code"));
        // Priority switches to a valid id so that the only invalid value left is the pick-list
        // option, and the error must name udf_pick_2.
        input.put("priority", new JSONObject().put("id", 3)).put("udf_fields", new JSONObject().put("udf_pick_2", new JSONObject().put("name", "Standard")));
        APIRequest otherFieldsOption = SDPAPIUtil.invokeAddAPI("request", "/requests", input, ADMIN, false);
        assertEquals("udf_pick_2", otherFieldsOption.er.getMessages().getMessages().get(0).getString("field"), "an option of another pick list");
        // allowed_values for udf_pick_2 lists just options 1 and 2, which is why "Standard" counts
        // as an option of another list.
        APIRequest options = SDPAPIUtil.invokeAPICall("request_option", null, EntityOperation.GET, new JSONObject().put("list_info", new JSONObject()),
                SDPAPIUtil.getNavigationInfo("/requests/udf_pick_2"), "allowed_values", null, ADMIN, false, false, null);
        assertEquals("[1,2]", ids((JSONArray) options.er.getData()).toString());
    }

    /**
     * Sends adds over HTTP and reads the failure envelope from response_status. An unknown
     * template id is reported against the template field, and template 2 is refused with the
     * licence message.
     */
    @Test
    void anAddChecksItsTemplate() throws Exception {
        String base = SDPTestContext.startServer();
        JSONObject unknown = http(base, "POST", "/api/v3/requests", new JSONObject().put("request", new JSONObject().put("subject", "Chair")
                .put("template", new JSONObject().put("id", 999999))));
        assertEquals("template", unknown.getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getString("field"));
        JSONObject service = http(base, "POST", "/api/v3/requests", new JSONObject().put("request", new JSONObject().put("subject", "Chair")
                .put("template", new JSONObject().put("id", 2))));
        assertEquals("The service catalog is not available in your licence.",
                service.getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getString("message"));
    }

    /**
     * Sets up a requester user with a portal row and a role row, then checks that the user can
     * read, note and list checklists only on a request where he is the requester. He also cannot
     * add requests or list notes apart from a request.
     */
    @Test
    void requesterSeesOnlyHisOwnRequests() throws Exception {
        long requester = add("AaaUser", "FIRST_NAME", SDPTestContext.unique("Requester")).getLong("USER_ID");
        add("PortalUsers", "USERID", requester, "HELPDESKID", 1L, "STATUS", "ACTIVE");
        add("SDAuthorizedRole", "USERID", requester, "ROLE_ID", 5L);
        long others = addRequest("Admin's request");
        // This request is inserted directly rather than through the add API so that its
        // REQUESTERID is the requester, and because the add API is refused for this user.
        long own = add("WorkOrder", "TITLE", "Own request", "REQUESTERID", requester, "CREATEDBYID", requester, "CREATEDTIME", 1L, "TEMPLATEID", 1L,
                "HELPDESKID", 1L).getLong("WORKORDERID");
        // Paired with a states row at status 1, as requests created through the API have.
        add("WorkOrderStates", "WORKORDERID", own, "STATUSID", 1L);
        // The thread-local user is switched so permission checks see the requester. The finally
        // block restores ADMIN, because later tests run on the same thread and assume the
        // administrator.
        MDHThreadLocal.setUserId(requester);
        try {
            assertEquals(MessageType.SUCCESS, SDPAPIUtil.invokeGetAPI("request", own, "/requests", requester, false).er.getFinalStatus());
            APIRequest denied = SDPAPIUtil.invokeGetAPI("request", others, "/requests", requester, false);
            assertEquals(4002, denied.er.getMessages().getMessages().get(0).getInt("status_code"));
            APIRequest add = SDPAPIUtil.invokeAddAPI("request", "/requests", new JSONObject().put("subject", "Not allowed"), requester, false);
            assertEquals(4002, add.er.getMessages().getMessages().get(0).getInt("status_code"));
            assertEquals(MessageType.SUCCESS, checklists(own, requester).er.getFinalStatus());
            assertEquals(4002, checklists(others, requester).er.getMessages().getMessages().get(0).getInt("status_code"));
            assertEquals(MessageType.SUCCESS, note(own, requester).er.getFinalStatus());
            assertEquals(4002, note(others, requester).er.getMessages().getMessages().get(0).getInt("status_code"));
            // Notes of another user's request are refused even on a plain GET through the parent
            // path.
            APIRequest othersNotes = SDPAPIUtil.invokeAPICall("request_note", null, EntityOperation.GET, null, SDPAPIUtil.getNavigationInfo("/requests/" + others + "/notes"),
                    null, null, requester, false, false, null);
            assertEquals(4002, othersNotes.er.getMessages().getMessages().get(0).getInt("status_code"));
            // Listing notes with no parent request is refused for this user, whatever request the
            // notes belong to.
            APIRequest allNotes = SDPAPIUtil.invokeListAPICall("request_note", null, null, requester, false, false);
            assertEquals(4002, allNotes.er.getMessages().getMessages().get(0).getInt("status_code"), "notes without their request are for administrators");
        } finally {
            MDHThreadLocal.setUserId(ADMIN);
        }
    }

    /**
     * Two requests share one unique subject, and one is trashed by clearing ISPARENT. The default
     * list shows only the kept one, the TRASH filter shows only the trashed one, and the handler
     * recognises the trashed bean.
     */
    @Test
    void trashedRequestsShowOnlyInTheTrashFilter() throws Exception {
        String subject = SDPTestContext.unique("Trash");
        long kept = addRequest(subject);
        long trashed = addRequest(subject);
        setTrashed(trashed);

        // Comparing the JSON text of the id arrays checks both which ids came back and their
        // order.
        assertEquals(new JSONArray().put(kept).toString(), ids(list(subject, null)).toString());
        assertEquals(new JSONArray().put(trashed).toString(), ids(list(subject, new JSONObject().put("name", "TRASH"))).toString());
        assertTrue(((WorkOrderHandler) Entity.getByName("request").getHandlerInstance()).isTrashedInstance(bean(trashed)));
    }

    /**
     * Two requests share a subject, and one is closed by setting status 2. The test then checks
     * the plain search, the Open_Requests filter, criteria on status.name, a notes global search,
     * and the refusal of an over-long group_by.
     */
    @Test
    void listSearchesFiltersAndLimitsGrouping() throws Exception {
        String subject = SDPTestContext.unique("Scanner");
        long open = addRequest(subject);
        long closed = addRequest(subject);
        // The update's result is not checked here; the list assertions below only pass if the
        // status change took effect.
        SDPAPIUtil.invokeUpdateAPI("request", closed, "/requests", new JSONObject().put("status", new JSONObject().put("id", 2)), ADMIN, false, false, false, false, null, false, false);

        assertEquals(2, list(subject, null).length());
        assertEquals(new JSONArray().put(open).toString(), ids(list(subject, new JSONObject().put("name", "Open_Requests"))).toString());
        JSONObject byStatusName = new JSONObject().put("row_count", 10).put("search_fields", new JSONObject().put("subject", subject))
                .put("search_criteria", new JSONObject().put("field", "status.name").put("condition", "is").put("value", "Closed"));
        assertEquals(new JSONArray().put(closed).toString(), ids((JSONArray) SDPAPIUtil.invokeListAPICall("request", byStatusName, "/requests", ADMIN, false, false)
                .er.getData()).toString());
        // The note is written straight into WorkOrder_Notes, and its text includes the unique
        // subject so the notes search can match only this request.
        add("WorkOrder_Notes", "WORKORDERID", closed, "NOTESTEXT", "Toner ordered for " + subject);
        // The "notes::" prefix in global_search directs the search at note text; the closed
        // request is the only one with a matching note.
        JSONObject notesSearch = new JSONObject().put("row_count", 10).put("global_search", "notes::ordered for " + subject);
        assertEquals(new JSONArray().put(closed).toString(), ids((JSONArray) SDPAPIUtil.invokeListAPICall("request", notesSearch, "/requests", ADMIN, false, false)
                .er.getData()).toString());
        // Eleven group_by fields make the list request fail with 4001, before any of the unknown
        // field names come into play.
        JSONObject grouped = new JSONObject().put("row_count", 10).put("group_by", new JSONArray("[\"a\",\"b\",\"c\",\"d\",\"e\",\"f\",\"g\",\"h\",\"i\",\"j\",\"k\"]"));
        APIRequest tooMany = SDPAPIUtil.invokeListAPICall("request", grouped, "/requests", ADMIN, false, false);
        assertEquals(4001, tooMany.er.getMessages().getMessages().get(0).getInt("status_code"));
    }

    /**
     * A status marked ISDELETED must not be offered among the allowed values of a request's status
     * field, while status 1 must be.
     */
    @Test
    void allowedStatusesLeaveDeletedOnesOut() throws Exception {
        long id = addRequest("Needs a status");
        long deleted = add("StatusDefinition", "STATUSNAME", SDPTestContext.unique("Retired"), "ISDELETED", true).getLong("STATUSID");

        // A page of 100 rows makes it less likely that the deleted status is missing only because
        // of paging.
        APIRequest values = SDPAPIUtil.invokeAPICall("status", null, EntityOperation.GET, new JSONObject().put("list_info", new JSONObject().put("row_count", 100)),
                SDPAPIUtil.getNavigationInfo("/requests/" + id + "/status"), "allowed_values", null, ADMIN, false, false, null);

        assertEquals(MessageType.SUCCESS, values.er.getFinalStatus());
        JSONArray ids = ids((JSONArray) values.er.getData());
        // The ids were put as long values, so toList yields Long objects and contains(1L) compares
        // like with like.
        assertTrue(ids.toList().contains(1L));
        assertFalse(ids.toList().contains(deleted));
    }

    @Test
    void metainfoNamesRequestPropertiesFields() throws Exception {
        // metainfo with "for" set to requestproperties returns the field map with display names,
        // and service_category is left out of it.
        APIRequest meta = SDPAPIUtil.invokeAPICall("request", null, EntityOperation.GET, new JSONObject().put("for", "requestproperties").put("list_info", new JSONObject()), null, "metainfo", null,
                ADMIN, false, false, null);

        JSONObject fields = ((JSONObject) meta.er.getData()).getJSONObject("fields");
        assertEquals("Requester Name", fields.getJSONObject("requester").getString("display_name"));
        assertEquals("Resolution", fields.getJSONObject("resolution").getString("display_name"));
        assertFalse(fields.has("service_category"));
    }

    /**
     * Setting status 2 through an update counts as a close. It writes a CLOSE history row whose
     * STATUSID diff holds the new value, and it fills COMPLETEDTIME.
     */
    @Test
    void closingARequestWritesItsHistory() throws Exception {
        long id = addRequest("Close me");

        SDPAPIUtil.invokeUpdateAPI("request", id, "/requests", new JSONObject().put("status", new JSONObject().put("id", 2)), ADMIN, false, false, false, false, null, false, false);

        Object historyId = value("SELECT HISTORYID FROM WorkOrderHistory WHERE WORKORDERID = ? AND OPERATION = 'CLOSE'", id);
        // The current value is cast to VARCHAR so the comparison with "2" does not depend on the
        // column's stored type.
        assertEquals("2", value("SELECT CAST(CURRENT_VALUE AS VARCHAR) FROM WorkOrderHistoryDiff WHERE HISTORYID = ? AND COLUMNNAME = 'STATUSID'", historyId));
        assertTrue(value("SELECT COMPLETEDTIME FROM WorkOrder WHERE WORKORDERID = ?", id) != null);
    }

    @Test
    void templateVariablesTakeTheRequestsValues() throws Exception {
        long id = addRequest("Mouse broken");
        // The handler instance is obtained from the entity registry so that its public method can
        // be called directly, outside the API path.
        WorkOrderHandler handler = (WorkOrderHandler) Entity.getByName("request").getHandlerInstance();

        // $subject is replaced with the request's subject, and the surrounding text is kept as is.
        assertEquals("Request Mouse broken", handler.replaceVariables(id, "Request $subject", bean(id), false));
        SDPAPIUtil.invokeUpdateAPI("request", id, "/requests", new JSONObject().put("priority", new JSONObject().put("id", 4)), ADMIN, false, false, false, false, null, false, false);
        // bean(id) is fetched again after the update, so $priority resolves against the stored
        // priority 4, whose name is "Urgent".
        assertEquals("Urgent", handler.replaceVariables(id, "$priority", bean(id), false));
    }

    @Test
    void linksOfARequest() throws Exception {
        long id = addRequest("Linked");

        // _links goes through op, so it is a GET sub-operation on the request. Its first link is
        // the API path and its second is the web view for the same id.
        JSONArray links = ((JSONObject) data(op("_links", EntityOperation.GET, id, null, null))).getJSONArray("links");

        assertEquals("/api/v3/requests/" + id, links.getJSONObject(0).getString("href"));
        assertEquals("/WorkOrder.do?woMode=viewWO&woID=" + id, links.getJSONObject(1).getString("href"));
    }

    @Test
    void worklogOfARequest() throws Exception {
        // A worklog added under the request's path is stored with the request's id, and time_spent
        // is kept exactly as sent.
        long id = addRequest("Install the plotter");

        APIRequest worklog = SDPAPIUtil.invokeAddAPI("request_worklog", "/requests/" + id + "/worklogs",
                new JSONObject().put("description", "Mounted the plotter").put("time_spent", 5400000L), ADMIN, false);

        assertEquals(MessageType.SUCCESS, worklog.er.getFinalStatus());
        assertEquals(5400000L, value("SELECT TIME_SPENT FROM WorkOrder_WorkLog WHERE WORKORDERID = ?", id));
    }

    /** A request of the old schema: its additional fields in Request_Additional_Fields_1, its migration pending. */
    static long addOldRequest(String subject, String assetTag, String location) throws Exception {
        // Inserted row by row so that no migration runs on create. Fixed values stand in for
        // creation time, template and helpdesk, and the states row gives status 1. The
        // RequestUDFMigration row carries no IS_MIGRATED value, and the old table holds the asset
        // tag and location as UDF_CHAR1 and UDF_CHAR2.
        long id = add("WorkOrder", "TITLE", subject, "REQUESTERID", ADMIN, "CREATEDBYID", ADMIN, "CREATEDTIME", 1L, "TEMPLATEID", 1L, "HELPDESKID", 1L)
                .getLong("WORKORDERID");
        add("WorkOrderStates", "WORKORDERID", id, "STATUSID", 1L);
        add("RequestUDFMigration", "WORKORDERID", id, "TEMPLATEID", 1L);
        add("Request_Additional_Fields_1", "WORKORDERID", id, "UDF_CHAR1", assetTag, "UDF_CHAR2", location);
        return id;
    }

    /**
     * Adds a request as ADMIN with only a subject, so every other field takes the handler's
     * defaults, and returns the id read from the response data.
     */
    private static long addRequest(String subject) {
        APIRequest added = SDPAPIUtil.invokeAddAPI("request", "/requests", new JSONObject().put("subject", subject), ADMIN, false);
        return ((JSONObject) added.er.getData()).getLong("id");
    }

    /** A note added to a request by the user. */
    private static APIRequest note(long requestId, long userId) {
        // Adding through the parent path makes the handler check the user's access to that request
        // before the note is stored.
        return SDPAPIUtil.invokeAddAPI("request_note", "/requests/" + requestId + "/notes", new JSONObject().put("description", "Any news?"), userId, false);
    }

    /** The checklists of a request, listed by the user. */
    private static APIRequest checklists(long requestId, long userId) {
        // Listed through the parent path, so the result depends on whether the user may see that
        // request.
        return SDPAPIUtil.invokeAPICall("checklist", null, EntityOperation.GET, new JSONObject().put("list_info", new JSONObject().put("row_count", 10)),
                SDPAPIUtil.getNavigationInfo("/requests/" + requestId + "/checklists"), null, null, userId, false, false, null);
    }

    /**
     * Permanent delete as ADMIN with no input. Whether it succeeds depends on the request already
     * being trashed.
     */
    private static APIRequest delete(long id) {
        return SDPAPIUtil.invokeAPICall("request", id, EntityOperation.DELETE, null, null, null, null, ADMIN, false, false, null);
    }

    /**
     * Writes the trashed state straight to the database, bypassing the handler. It produces the
     * same ISPARENT value that move_to_trash leaves behind.
     */
    private static void setTrashed(long id) throws Exception {
        RelationalAPI.getInstance().executeUpdate("UPDATE WorkOrder SET ISPARENT = FALSE WHERE WORKORDERID = ?", List.of(id));
    }

    /**
     * The true flag makes the GET return the handler's EntityBeanObject rather than the JSON given
     * to callers, which is what replaceVariables and isTrashedInstance take.
     */
    private static EntityBeanObject bean(long id) throws Exception {
        return (EntityBeanObject) SDPAPIUtil.invokeGetAPI("request", id, "/requests", ADMIN, true).er.getData();
    }

    private static JSONArray list(String subject, JSONObject filterBy) {
        // putOpt leaves filter_by out when it is null, so the default view applies. Ten rows is
        // more than any single subject here matches.
        JSONObject listInfo = new JSONObject().put("row_count", 10).put("search_fields", new JSONObject().put("subject", subject)).putOpt("filter_by", filterBy);
        return (JSONArray) SDPAPIUtil.invokeListAPICall("request", listInfo, "/requests", ADMIN, false, false).er.getData();
    }

    /**
     * Keeps the order of the listed beans, so callers can compare whole arrays; getLong throws if
     * an entry has no id.
     */
    private static JSONArray ids(JSONArray beans) {
        JSONArray ids = new JSONArray();
        for (int i = 0; i < beans.length(); i++) {
            ids.put(beans.getJSONObject(i).getLong("id"));
        }
        return ids;
    }

    private static JSONObject http(String base, String method, String path, JSONObject input) throws Exception {
        // The input travels as a URL-encoded input_data query parameter, and the request has no
        // body even for POST.
        String query = input == null ? "" : "?input_data=" + URLEncoder.encode(input.toString(), StandardCharsets.UTF_8);
        // Every call authenticates with basic credentials for the administrator account.
        HttpRequest request = HttpRequest.newBuilder(URI.create(base + path + query)).method(method, HttpRequest.BodyPublishers.noBody())
                .header("Authorization", "Basic " + Base64.getEncoder().encodeToString("administrator:Helpdesk-Admin1".getBytes(StandardCharsets.UTF_8))).build();
        // The body is parsed whatever the HTTP status, so failure envelopes can be inspected just
        // like successes.
        return new JSONObject(HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).body());
    }

    // ---- Convenience operations and trash, as /requests/{id}/<operation>[/<parameter>] ----

    @Test
    void requestConvenienceOperations() throws Exception {
        // The steps share state and must keep their order. The first request is linked, picked up,
        // resolved, closed and reopened. The second is cancelled. The third is tagged, sent for
        // review and then merged into the first, whose conversations show the review followed by
        // the merged request.
        long first = addRequest("Printer jammed");
        long second = addRequest("Printer out of toner");
        long third = addRequest("Printer offline");

        // Both links are added in one call. After the link to the third request is deleted, the
        // second request still lists the first, so a link can be read from either side.
        JSONArray links = (JSONArray) data(op("link_requests", EntityOperation.ADD, first, new JSONObject().put("link_requests",
                new JSONArray().put(linked(second)).put(linked(third))), null));
        assertEquals(2, links.length());
        op("link_requests", EntityOperation.DELETE, first, null, String.valueOf(third));
        JSONArray left = (JSONArray) data(op("link_requests", EntityOperation.GET, second, null, null));
        assertEquals(first, left.getJSONObject(0).getJSONObject("linked_request").getLong("id"));

        // pickup needs no input; it makes the calling user the owner.
        data(op("pickup", EntityOperation.UPDATE, first, null, null));
        assertEquals(ADMIN, value("SELECT OWNERID FROM WorkOrderStates WHERE WORKORDERID = ?", first));

        data(op("resolutions", EntityOperation.ADD, first, new JSONObject().put("resolution", new JSONObject().put("content", "Cleared the tray")), null));
        assertEquals("Cleared the tray", ((JSONObject) data(op("resolutions", EntityOperation.GET, first, null, null))).get("content"));
        // Ordering by HISTORYID descending with LIMIT 1 reads the newest history row, which is the
        // one the resolution just added.
        assertEquals("RESOLUTION ADD", value("SELECT OPERATION FROM WorkOrderHistory WHERE WORKORDERID = ? ORDER BY HISTORYID DESC LIMIT 1", first));

        long code = add("RequestClosureCode", "NAME", SDPTestContext.unique("Fixed")).getLong("CLOSURECODEID");
        // Close takes its closure code and comments from the request bean. It sets status 2,
        // stores the code and logs CLOSE.
        data(op("close", EntityOperation.UPDATE, first, new JSONObject().put("request", new JSONObject()
                .put("closure_info", new JSONObject().put("closure_code", new JSONObject().put("id", code)).put("closure_comments", "done"))), null));
        assertEquals(2L, value("SELECT STATUSID FROM WorkOrderStates WHERE WORKORDERID = ?", first));
        assertEquals(code, value("SELECT CLOSURECODEID FROM WorkOrderStates WHERE WORKORDERID = ?", first));
        assertEquals("CLOSE", value("SELECT OPERATION FROM WorkOrderHistory WHERE WORKORDERID = ? ORDER BY HISTORYID DESC LIMIT 1", first));

        // Reopening returns the request to status 1 and sets the REOPENED flag.
        data(op("reopen", EntityOperation.UPDATE, first, null, null));
        assertEquals(1L, value("SELECT STATUSID FROM WorkOrderStates WHERE WORKORDERID = ?", first));
        assertEquals(true, value("SELECT REOPENED FROM WorkOrderStates WHERE WORKORDERID = ?", first));

        // A cancel request sets IS_CANCEL_REQUESTED. It is then revoked before the cancel itself
        // moves the request to status 5.
        data(op("request_for_cancel", EntityOperation.UPDATE, second, null, null));
        assertEquals(true, value("SELECT IS_CANCEL_REQUESTED FROM WorkOrderStates WHERE WORKORDERID = ?", second));
        data(op("revoke_cancel_requested", EntityOperation.UPDATE, second, null, null));
        data(op("cancel", EntityOperation.UPDATE, second, null, null));
        assertEquals(5L, value("SELECT STATUSID FROM WorkOrderStates WHERE WORKORDERID = ?", second));

        JSONArray tags = (JSONArray) data(op("tag", EntityOperation.UPDATE, third, new JSONObject().put("request",
                new JSONObject().put("tags", new JSONArray().put(new JSONObject().put("name", "hardware")))), null));
        assertEquals("hardware", tags.getJSONObject(0).getString("name"));

        // The review mail is written as a file under mail/outbox in the server home. All files are
        // concatenated because their names are not known, and files from earlier tests may be
        // among them. The header is matched with CRLF, as mail headers end that way.
        data(op("send_for_review", EntityOperation.ADD, third, new JSONObject().put("notification",
                new JSONObject().put("to", new JSONArray().put("Ann <ann@example.com>"))), null));
        String mails = "";
        for (File mail : new File(SDPServer.getSetting("server.home"), "mail/outbox").listFiles()) {
            mails += Files.readString(mail.toPath());
        }
        assertTrue(mails.contains("To: ann@example.com\r\n") && mails.contains("Subject: Review of request " + third + ": Printer offline"));
        // Merging removes the third request's row, while its subject survives as a merged_request
        // conversation on the first request.
        data(op("merge_requests", EntityOperation.UPDATE, first, new JSONObject().put("merge_requests", new JSONArray().put(new JSONObject().put("id", third))), null));
        assertNull(value("SELECT WORKORDERID FROM WorkOrder WHERE WORKORDERID = ?", third));
        JSONArray conversations = (JSONArray) data(op("conversations", EntityOperation.GET, first, null, null));
        assertEquals("review", conversations.getJSONObject(0).getString("type"));
        assertEquals("ann@example.com", conversations.getJSONObject(0).getJSONArray("to").getString(0));
        assertEquals("merged_request", conversations.getJSONObject(1).getString("type"));
        assertEquals("Printer offline", conversations.getJSONObject(1).getString("subject"));

        // The approval notification text is built from the request's id and subject.
        JSONObject approval = (JSONObject) data(op("get_approval_notification_content", EntityOperation.GET, first, null, null));
        assertEquals("Approval required for request " + first + ": Printer jammed", approval.getString("subject"));
    }

    @Test
    void lifecycleTransitionsAndSlaEscalations() throws Exception {
        // Builds a lifecycle with a single transition from status 1 to 3 that requires
        // impact_details. The transition is refused with 4003 while that field is missing, and
        // succeeds once it is supplied in the request bean.
        long request = addRequest("Laptop request");
        long lifecycle = add("Lifecycle", "NAME", "Hardware").getLong("LIFECYCLEID");
        long toHold = add("Transition", "NAME", "Wait for stock", "FROM_STATUSID", 1L, "TO_STATUSID", 3L).getLong("TRANSITIONID");
        add("Transition_Mandatefields", "TRANSITIONID", toHold, "MANDATORY_FIELDS", "[\"impact_details\"]");
        add("Lifecycle_Transition_Map", "LIFECYCLEID", lifecycle, "TRANSITIONID", toHold);
        add("WorkOrderToLifecycle", "WORKORDERID", request, "LIFECYCLEID", lifecycle);

        JSONArray transitions = (JSONArray) data(op("get_transitions", EntityOperation.GET, request, null, null));
        assertEquals(3L, transitions.getJSONObject(0).getJSONObject("to_status").getLong("id"));
        assertEquals(4003, failure(op("execute_transition", EntityOperation.UPDATE, request, null, String.valueOf(toHold))));
        data(op("execute_transition", EntityOperation.UPDATE, request,
                new JSONObject().put("request", new JSONObject().put("impact_details", "Whole team")), String.valueOf(toHold)));
        assertEquals(3L, value("SELECT STATUSID FROM WorkOrderStates WHERE WORKORDERID = ?", request));
        // The only transition leaves status 1, so once the request sits at 3 no connected status
        // remains.
        assertEquals(0, ((JSONArray) data(op("get_connected_statuses", EntityOperation.GET, request, null, null))).length());

        // The escalation time is DUEBYTIME plus ESCALATE_AFTER: 1000 + 3600000 = 3601000.
        long sla = add("SLADefinition", "SLANAME", SDPTestContext.unique("Gold")).getLong("SLAID");
        add("SLAEscalation", "SLAID", sla, "ESCALATION_TYPE", "resolution", "ESCALATION_LEVEL", 1, "ESCALATE_AFTER", 3600000L, "ESCALATETOID", ADMIN);
        RelationalAPI.getInstance().executeUpdate("UPDATE WorkOrder SET SLAID = ?, DUEBYTIME = 1000 WHERE WORKORDERID = ?", List.of(sla, request));
        JSONArray escalations = (JSONArray) data(op("get_sla_escalations", EntityOperation.GET, request, null, null));
        assertEquals(3601000L, escalations.getJSONObject(0).getJSONObject("escalation_time").getLong("value"));
    }

    @Test
    void approvalsChecklistsMoveAndForms() throws Exception {
        // One approver submitted at level 1 sets APPR_STATUSID to 2 and records that approver
        // against the returned level id.
        long request = addRequest("New joiner");
        JSONObject level = (JSONObject) data(op("submit_for_approval", EntityOperation.ADD, request,
                new JSONObject().put("approvals", new JSONArray().put(new JSONObject().put("approver", new JSONObject().put("id", ADMIN)))), null));
        assertEquals(1, level.getInt("level"));
        assertEquals(2L, value("SELECT APPR_STATUSID FROM WorkOrderStates WHERE WORKORDERID = ?", request));
        assertEquals(ADMIN, value("SELECT APPROVERID FROM ApprovalDetails WHERE approval_level_id = ?", level.getLong("id")));

        long checklist = add("Checklist", "NAME", "Laptop setup").getLong("CHECKLISTID");
        // Associating a checklist stores a WorkOrderToChecklist row for the request.
        data(op("associate_checklists", EntityOperation.ADD, request, new JSONObject().put("checklists", new JSONArray().put(new JSONObject().put("id", checklist))), null));
        assertEquals(checklist, value("SELECT CHECKLISTID FROM WorkOrderToChecklist WHERE WORKORDERID = ?", request));

        // The parameter is a status id, and the result names the fields that status requires, here
        // resolution first.
        JSONArray mandatory = (JSONArray) data(op("status_mandatory_fields", EntityOperation.GET, request, null, "4"));
        assertEquals("resolution", mandatory.getString(0));
        // With a template id as the parameter, one reply template comes back filled from the
        // request. Without a parameter, the list of templates is returned.
        JSONObject reply = (JSONObject) data(op("reply_templates", EntityOperation.GET, request, null, "1211"));
        assertEquals("Re: New joiner", reply.getString("subject"));
        JSONArray replies = (JSONArray) data(op("reply_templates", EntityOperation.GET, request, null, null));
        assertEquals("Acknowledgement", replies.getJSONObject(0).getString("name"));
        JSONArray udfNames = (JSONArray) data(op("get_udf_mapping_names", EntityOperation.GET, request, null, null));
        assertEquals("udf_sline_1", udfNames.getJSONObject(0).getString("name"));
        JSONObject form = (JSONObject) data(op("newform", EntityOperation.GET, request, null, null));
        assertEquals("Default Request", form.getJSONObject("template").getString("name"));
        assertEquals(1L, form.getJSONObject("default_values").getJSONObject("status").getLong("id"));

        // The new portal id is one past the current maximum, so it cannot clash with an existing
        // helpdesk row.
        long portal = ((Number) value("SELECT MAX(HELPDESKID) + 1 FROM HelpdeskDetails")).longValue();
        add("HelpdeskDetails", "HELPDESKID", portal, "NAME", "Facilities", "STATUSID", 1L);
        // move takes the target portal from the request bean and rewrites HELPDESKID.
        data(op("move", EntityOperation.UPDATE, request, new JSONObject().put("request", new JSONObject().put("portal", new JSONObject().put("id", portal))), null));
        assertEquals(portal, value("SELECT HELPDESKID FROM WorkOrder WHERE WORKORDERID = ?", request));
    }

    @Test
    void trashAndRestore() throws Exception {
        // Restoring a request that is not trashed fails with 4000. move_to_trash clears ISPARENT,
        // and restore_from_trash sets it back to true.
        long request = addRequest("Old request");
        assertEquals(4000, failure(op("restore_from_trash", EntityOperation.UPDATE, request, null, null)));
        data(op("move_to_trash", EntityOperation.UPDATE, request, null, null));
        assertEquals(false, value("SELECT ISPARENT FROM WorkOrder WHERE WORKORDERID = ?", request));
        data(op("restore_from_trash", EntityOperation.UPDATE, request, null, null));
        assertEquals(true, value("SELECT ISPARENT FROM WorkOrder WHERE WORKORDERID = ?", request));
    }

    @Test
    void operationsRefuseWhatTheirRulesForbid() throws Exception {
        // Each refusal is checked on one open request. Linking it to itself gives 4001, and a
        // missing request gives 4007 on both add and delete. Assigning technician 1 gives 4001 and
        // assigning with no input gives 4003. Reopening or revoking an open request gives 4000,
        // and so does closing or cancelling once it is closed. Reviewing with no notification
        // gives 4003.
        long request = addRequest("Monitor flickers");
        assertEquals(4001, failure(op("link_requests", EntityOperation.ADD, request,
                new JSONObject().put("link_requests", new JSONArray().put(linked(request))), null)));
        assertEquals(4007, failure(op("link_requests", EntityOperation.ADD, request,
                new JSONObject().put("link_requests", new JSONArray().put(linked(99999999L))), null)));
        assertEquals(4007, failure(op("link_requests", EntityOperation.DELETE, request, null, "99999999")));
        assertEquals(4001, failure(op("assign", EntityOperation.UPDATE, request,
                new JSONObject().put("request", new JSONObject().put("technician", new JSONObject().put("id", 1L))), null)));
        assertEquals(4003, failure(op("assign", EntityOperation.UPDATE, request, null, null)));
        assertEquals(4000, failure(op("reopen", EntityOperation.UPDATE, request, null, null)));
        assertEquals(4000, failure(op("revoke_cancel_requested", EntityOperation.UPDATE, request, null, null)));
        // This close has to succeed, because the next two refusals depend on the request being
        // closed.
        data(op("close", EntityOperation.UPDATE, request, null, null));
        assertEquals(4000, failure(op("close", EntityOperation.UPDATE, request, null, null)));
        assertEquals(4000, failure(op("cancel", EntityOperation.UPDATE, request, null, null)));
        assertEquals(4003, failure(op("send_for_review", EntityOperation.ADD, request, null, null)));
    }

    /** /requests/{id}/<name>[/<param>] with the input_data (its "request" bean, when given, the operation's input). */
    private static APIRequest op(String name, EntityOperation operation, long id, JSONObject input, String param) {
        // The caller's input object is mutated when it lacks a "request" key, so every operation
        // receives at least an empty request bean.
        JSONObject inputData = input == null ? new JSONObject() : input;
        if (!inputData.has("request")) {
            inputData.put("request", new JSONObject());
        }
        // The operation name and optional parameter are passed through to invokeAPICall along with
        // the request id, and the call always runs as ADMIN.
        return SDPAPIUtil.invokeAPICall("request", id, operation, inputData, null, name, param, ADMIN, false, false, null);
    }

    private static Object data(APIRequest call) {
        // The message supplier runs only on failure and prints the response status, which shows
        // why an operation failed.
        assertEquals(MessageType.SUCCESS, call.er.getFinalStatus(), () -> call.er.getMessages().getResponseStatus().toString());
        return call.er.getData();
    }

    /** The status code of the call's failure. */
    private static int failure(APIRequest call) {
        // Asserts FAILED first, so a call that unexpectedly succeeds is reported here rather than
        // as a missing message.
        assertEquals(MessageType.FAILED, call.er.getFinalStatus());
        // Only the first message's status code is returned; any further messages are ignored.
        return call.er.getMessages().getMessages().get(0).getInt("status_code");
    }

    private static JSONObject linked(long id) {
        // The entry shape link_requests expects: the target id nested under linked_request, plus
        // comments.
        return new JSONObject().put("linked_request", new JSONObject().put("id", id)).put("comments", "same printer");
    }
}
