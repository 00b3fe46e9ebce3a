/*
 * Exercises the archived-request v3 endpoints over real HTTP against a server that startServer
 * launches once for the class. Each test seeds the archive tables through SDPTestContext.add and
 * writes the HTML files for descriptions, resolutions and notifications under the paths that file
 * builds. It then calls the API with Basic authentication through call and checks the JSON, the
 * status codes, and which rows and files remain. The base field set in startServer is shared by
 * every call, so it must be assigned before any test runs.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import static com.calvodex.servicedesk.server.SDPTestContext.add;
import static com.calvodex.servicedesk.server.SDPTestContext.unique;
import static com.calvodex.servicedesk.server.SDPTestContext.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.servicedesk.archive.util.SDArchiveUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.servicedesk.server.SDPTestContext;
import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Map;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Archived requests through the v3 API (/api/v3/archive_requests). */
class ArchivedRequestHandlerTest {

    /**
     * Server URL returned by startServer; call appends "/api/v3" and the path to it.
     */
    private static String base;

    @BeforeAll
    static void startServer() throws Exception {
        base = SDPTestContext.startServer();
    }

    /**
     * Sends a bodyless request with the login and password joined by a colon, UTF-8 encoded and
     * Base64'd; login "u" with password "p" gives "Basic dTpw". The body is read as a String and
     * the status is left for the caller to check.
     */
    private static HttpResponse<String> call(String method, String path, String login, String password) throws Exception {
        String auth = Base64.getEncoder().encodeToString((login + ":" + password).getBytes(StandardCharsets.UTF_8));
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(base + "/api/v3" + path)).header("Authorization", "Basic " + auth)
                .method(method, HttpRequest.BodyPublishers.noBody()).build(), HttpResponse.BodyHandlers.ofString());
    }

    /**
     * Same request, sent as the test context's administrator.
     */
    private static HttpResponse<String> call(String method, String path) throws Exception {
        return call(method, path, SDPTestContext.ADMIN_LOGIN, SDPTestContext.ADMIN_PASSWORD);
    }

    /**
     * Builds the archived HTML location for an id: root dir, then "archive", the folder, the
     * subfolder SDArchiveUtil derives from the id, then "<id>.html". No separator is added between
     * the root dir and "archive".
     */
    private static File file(String folder, Long id) throws Exception {
        return new File(SDDataManager.getInstance().getRootDir() + "archive" + File.separator + folder + File.separator
                + SDArchiveUtil.getInstance().getDescFolder(id) + File.separator + id + ".html");
    }

    private static void write(File file, String content) throws Exception {
        // The per-id subfolder may not exist yet, so it is created before Files.write creates or
        // overwrites the file.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
    }

    /** An archived request of the requester, its description and resolution in the database and in their files, an additional field. */
    private static Long archived(String title, Long requester) throws Exception {
        // Adds the clock's remainder modulo 90000 to a fixed base, so ids differ between calls and
        // between runs.
        Long id = 800000L + System.nanoTime() % 90000;
        // The database holds only "short" as the description and a comma-separated CC list; the
        // read test expects the list split into a JSON array.
        add("Arc_WorkOrder", "WORKORDERID", id, "TITLE", title, "REQUESTERID", requester, "STATUSNAME", "Closed", "DESCRIPTION", "short",
                "EMAIL_CC", "a@x.example,b@x.example");
        // The database resolution text differs from the file's, so the test can tell which source
        // the response used.
        add("Arc_RequestResolution", "REQUESTID", id, "RESOLUTION", "in the database");
        // UDF_CHAR1 is expected back as udf_sline_1 under udf_fields.
        add("Arc_WorkOrder_Fields", "WORKORDERID", id, "UDF_CHAR1", "TAG-7");
        // The description file spans two lines; the response is expected to join them without the
        // newline.
        write(file("arcDescription", id), "<p>Paper jam</p>\n<p>Tray 2</p>");
        write(file("arcResolution", id), "<p>Cleared the tray</p>");
        return id;
    }

    @Test
    void readArchivedRequest() throws Exception {
        String title = unique("Printer");
        Long id = archived(title, SDPTestContext.ADMIN_USER_ID);
        // While the files exist, description and resolution come from them rather than from the
        // columns; subject comes from TITLE.
        JSONObject request = new JSONObject(call("GET", "/archive_requests/" + id).body()).getJSONObject("archive_request");
        assertEquals(title, request.getString("subject"));
        assertEquals("<p>Paper jam</p><p>Tray 2</p>", request.getString("description"));
        assertEquals("<p>Cleared the tray</p>", request.getString("resolution"));
        assertEquals("[\"a@x.example\",\"b@x.example\"]", request.getJSONArray("email_ids_to_notify").toString());
        assertEquals("TAG-7", request.getJSONObject("udf_fields").getString("udf_sline_1"));

        // Without its files an archived request shows what the database holds.
        file("arcResolution", id).delete();
        // With both files gone, the second GET must fall back to the DESCRIPTION column and the
        // Arc_RequestResolution row.
        file("arcDescription", id).delete();
        request = new JSONObject(call("GET", "/archive_requests/" + id).body()).getJSONObject("archive_request");
        assertEquals("short", request.getString("description"));
        assertEquals("in the database", request.getString("resolution"));
    }

    @Test
    void permanentDeleteWithItsFiles() throws Exception {
        Long id = archived(unique("Scanner"), SDPTestContext.ADMIN_USER_ID);
        // The notification, note and history rows take id+1 to id+3 as their own keys, so they
        // stay distinct from the request id and from each other.
        Long notificationId = id + 1;
        add("Arc_Notify_WorkOrder", "NOTIFICATIONID", notificationId, "WORKORDERID", id);
        add("Arc_Notification", "NOTIFICATIONID", notificationId, "SUBJECT", "Re: Scanner");
        add("Arc_WorkOrder_Notes", "NOTESID", id + 2, "WORKORDERID", id, "NOTESTEXT", "Called the vendor");
        add("Arc_WorkOrderHistory", "HISTORYID", id + 3, "WORKORDERID", id, "OPERATION", "CLOSE");
        // A notification file is written as well, so the delete must remove archived files reached
        // through linked rows, not only the request's own files.
        write(file("arcNotification", notificationId), "<p>Done</p>");
        assertEquals(200, call("DELETE", "/archive_requests/" + id).statusCode());
        // Each table keyed by the request must have no rows left; the table name is the assertion
        // message, so a failure names the table.
        for (String[] table : new String[][] {{"Arc_WorkOrder", "WORKORDERID"}, {"Arc_RequestResolution", "REQUESTID"},
            {"Arc_Notify_WorkOrder", "WORKORDERID"}, {"Arc_WorkOrder_Notes", "WORKORDERID"}, {"Arc_WorkOrder_Fields", "WORKORDERID"},
            {"Arc_WorkOrderHistory", "WORKORDERID"}}) {
            assertEquals(0L, value("SELECT COUNT(*) FROM " + table[0] + " WHERE " + table[1] + " = ?", id), table[0]);
        }
        // The notification is linked only through Arc_Notify_WorkOrder, yet it must be gone too.
        assertNull(value("SELECT NOTIFICATIONID FROM Arc_Notification WHERE NOTIFICATIONID = ?", notificationId));
        assertFalse(file("arcDescription", id).exists());
        assertFalse(file("arcResolution", id).exists());
        assertFalse(file("arcNotification", notificationId).exists());
    }

    @Test
    void authorization() throws Exception {
        // The nanoTime suffix keeps the login unique across runs.
        String login = "req" + System.nanoTime();
        Long userId = (Long) add("AaaUser", "FIRST_NAME", login).get("USER_ID");
        Long loginId = (Long) add("AaaLogin", "USER_ID", userId, "NAME", login).get("LOGIN_ID");
        // The AaaPassword row is written first; AuthUtil.changePasswordForUser below then sets the
        // password the test signs in with.
        add("AaaPassword", "ACCOUNT_ID", add("AaaAccount", "LOGIN_ID", loginId).get("ACCOUNT_ID"), "SALT", "-", "PASSWORD", "-");
        add("SDUser", "USERID", userId, "STATUS", "ACTIVE");
        add("PortalUsers", "USERID", userId, "HELPDESKID", 1L, "STATUS", "ACTIVE");
        AuthUtil.changePasswordForUser(login, null, null, "Requester-Pass1", null);
        // Owned by the new requester, so the 403s below show that ownership alone does not grant
        // access.
        Long own = archived(unique("Mouse"), userId);

        // The administrator can list and read; the same calls as the requester follow.
        assertEquals(200, call("GET", "/archive_requests").statusCode());
        assertEquals(200, call("GET", "/archive_requests/" + own).statusCode());
        assertEquals(403, call("GET", "/archive_requests", login, "Requester-Pass1").statusCode(), "the list is for administrators");
        assertEquals(403, call("GET", "/archive_requests/" + own, login, "Requester-Pass1").statusCode(), "reading needs ViewRequests");
        assertEquals(200, call("GET", "/archive_requests/" + own + "/archive_notifications").statusCode());
        assertEquals(403, call("GET", "/archive_requests/" + own + "/archive_notifications", login, "Requester-Pass1").statusCode(),
                "the archived request's notifications follow its access");
        // Belongs to the administrator; the requester's delete must be refused and the row must
        // still be there.
        Long others = archived(unique("Keyboard"), SDPTestContext.ADMIN_USER_ID);
        assertEquals(403, call("DELETE", "/archive_requests/" + others, login, "Requester-Pass1").statusCode(), "deleting is for administrators");
        assertEquals(1L, value("SELECT COUNT(*) FROM Arc_WorkOrder WHERE WORKORDERID = ?", others));
    }

    @Test
    void additionalFieldDefinitionsOfTheArchiveTables() throws Exception {
        // Two field definitions for WorkOrder_Fields: a decimal, and a single-line field in the
        // "resources" group.
        Long decimal = (Long) add("ColumnAliases", "TABLENAME", "WorkOrder_Fields", "COLUMNNAME", "UDF_LONG2", "ALIASNAME", "Cost centre",
                "FIELD_TYPE", "Decimal", "CONFIG_JSON", "{\"precision\":2}").get("COLUMNALIASESID");
        Long question = (Long) add("ColumnAliases", "TABLENAME", "WorkOrder_Fields", "COLUMNNAME", "UDF_CHAR4", "ALIASNAME", "Which model?",
                "FIELD_TYPE", "Single Line", "FIELD_GROUP", "resources").get("COLUMNALIASESID");
        Entity entity = Entity.getByName("archive_request");
        Map<String, Field> fields = entity.getHandlerInstance().getDynamicFields(EntityFields.getFieldByName(entity, "udf_fields"));
        // Dynamic field names end in "_" plus the ColumnAliases id, which is how each definition
        // is found. The decimal field must point at the archive table under the same column name.
        Field field = fields.values().stream().filter(f -> f.getName().endsWith("_" + decimal)).findFirst().get();
        assertEquals("Arc_WorkOrder_Fields", field.getTableName());
        assertEquals("UDF_LONG2", field.getColumnName());
        // The "resources" field must not show up among the archived request's fields.
        assertTrue(fields.keySet().stream().noneMatch(name -> name.endsWith("_" + question)), "resource questions are not archived fields");
    }
}
