/*
 * Drives the request custom-menu page over HTTP against a running server and checks which HTML
 * file it embeds, which request fields it lists and when it writes request history. Setup writes
 * the HTML files under the server's root directory once, and every test shares them. Each test
 * adds menu rows and requests through the helpers, fetches the page as the admin with basic auth,
 * parses it with Jsoup and reads name/value rows by their header cell. History is read straight
 * from the database without the CREATE entry, so an empty result means the page wrote nothing.
 */
package com.calvodex.servicedesk.actionplugin.workorder.action;

import static com.calvodex.servicedesk.server.SDPTestContext.add;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.servicedesk.server.SDPTestContext;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The page of a request's custom menu, /SDPHTMLExecutor.do, over HTTP. */
class SDPHTMLExecutorTest {

    /**
     * Service ids stored in the menu's SERVICEID column; the tests show that an ADMP menu renders
     * without a request and a UEM menu does not.
     */
    private static final long ADMP = 1L;
    private static final long UEM = 2L;
    private static String base;

    @BeforeAll
    static void startServer() throws Exception {
        base = SDPTestContext.startServer();
        // No file is written for "missing.html", so the menu that names it gets an empty htmldata
        // row.
        page("integration/resources/admp/reset.html", "<h2>Reset password</h2>");
        page("integration/resources/dc/agent.html", "<p>Agent page</p>");
        page("integration/resources/dc/tools.html", "<p>Agent tools</p>");
        page("integration/resources/plain.html", "<p>No service</p>");
    }

    @Test
    void menuPageForARequestShowsTheFileAndTheRequestAndWritesHistory() throws Exception {
        long requestId = addRequest("Unlock my account");
        // The name carries an ampersand so that the history check below can show it stored
        // HTML-escaped.
        long menuId = menu("Reset & unlock", ADMP, "reset.html", null);
        Document page = get("menuId=" + menuId + "&requestId=" + requestId);
        assertEquals("/RequestMenuPage", page.title());
        assertEquals("<h2>Reset password</h2>", attribute(page, "htmldata").trim());
        assertEquals(String.valueOf(menuId), attribute(page, "menuID"));
        assertEquals("Unlock my account", new JSONObject(attribute(page, "SDPJson")).getString("subject"));
        // getFirstRow is enough here because history() leaves out the CREATE row, so the only row
        // left is the menu invocation.
        Row history = history(requestId).getFirstRow("WorkOrderHistory");
        assertEquals("ACTION RESULT", history.getString("OPERATION"));
        // The double space before the bold name is part of the stored description and must match
        // exactly.
        assertEquals("Menu Invoked is  :<b>Reset &amp; unlock</b>", history.getString("DESCRIPTION"));
        assertEquals(SDPTestContext.ADMIN_USER_ID, history.getLong("OPERATIONOWNERID"));

        // A service's DC_TOOLS file comes before its HTML_LOAD; with no service the file is at the top.
        assertEquals("<p>Agent tools</p>", attribute(get("menuId=" + menu("Agent", UEM, "agent.html", "tools.html") + "&requestId=" + requestId), "htmldata").trim());
        assertEquals("<p>No service</p>", attribute(get("menuId=" + menu("Plain", null, "plain.html", null) + "&requestId=" + requestId), "htmldata").trim());
        // A missing file still answers 200 with the page and an empty htmldata row rather than an
        // error page.
        assertEquals("", attribute(get("menuId=" + menu("Gone", ADMP, "missing.html", null) + "&requestId=" + requestId), "htmldata"));
    }

    @Test
    void menuForOtherTemplatesShowsNothingAndWritesNoHistory() throws Exception {
        long requestId = addRequest("Printer jammed");
        long menuId = menu("Reset", ADMP, "reset.html", null);
        // Tying the menu to a template the request lacks hides the file: the page keeps its title
        // but lists no attribute rows and writes no history.
        add("RequestActionMenuTemplate", "MENUID", menuId, "TEMPLATEID", 424242L);
        Document page = get("menuId=" + menuId + "&requestId=" + requestId);
        assertEquals("/RequestMenuPage", page.title());
        assertTrue(page.select("th").isEmpty());
        assertFalse(history(requestId).containsTable("WorkOrderHistory"));

        // The fetch above has to come before this update; once the request carries the template,
        // the same menu shows the file.
        setWorkOrder(requestId, "TEMPLATEID", 424242L);
        assertEquals("<h2>Reset password</h2>", attribute(get("menuId=" + menuId + "&requestId=" + requestId), "htmldata").trim());
    }

    @Test
    void menuPageWithoutARequestOnlyForTheDirectoryService() throws Exception {
        Document page = get("menuId=" + menu("Reset", ADMP, "reset.html", null));
        assertEquals("<h2>Reset password</h2>", attribute(page, "htmldata").trim());
        // With no requestId the request JSON row holds an empty object.
        assertEquals("{}", attribute(page, "SDPJson"));

        page = get("menuId=" + menu("Agent", UEM, "agent.html", null));
        assertEquals("/RequestMenuPage", page.title());
        // Here the title stays the same, but with no th cells at all the page shows nothing for a
        // non-ADMP service when no request is given.
        assertTrue(page.select("th").isEmpty());
    }

    @Test
    void missingOrBadMenuOrRequestGivesAuthError() throws Exception {
        long requestId = addRequest("Screen flickers");
        long menuId = menu("Reset", ADMP, "reset.html", null);
        // Errors come back as a page titled /AuthError with status 200, since get() asserts 200 on
        // every call.
        assertEquals("/AuthError", get("requestId=" + requestId).title());
        assertEquals("/AuthError", get("menuId=987654321&requestId=" + requestId).title(), "no such menu");
        // A request in the trash (no longer ISPARENT) is not shown.
        setWorkOrder(requestId, "ISPARENT", false);
        assertEquals("/AuthError", get("menuId=" + menuId + "&requestId=" + requestId).title());
        // A refused call writes no history, so apart from the CREATE entry the request has no
        // rows.
        assertFalse(history(requestId).containsTable("WorkOrderHistory"));
    }

    private static void page(String path, String html) throws Exception {
        // The path is resolved against the server's root directory; createDirectories is needed
        // because the admp and dc subfolders don't exist beforehand, and writeString replaces any
        // earlier content.
        Path file = Path.of(SDDataManager.getInstance().getRootDir(), path);
        Files.createDirectories(file.getParent());
        Files.writeString(file, html);
    }

    private static long menu(String name, Long serviceId, String htmlLoad, String dcTools) throws Exception {
        // A null service or DC_TOOLS is passed on to add as that column's value, and the generated
        // MENUID is read back from the returned row.
        return add("RequestActionMenu", "NAME", name, "SERVICEID", serviceId, "HTML_LOAD", htmlLoad, "DC_TOOLS", dcTools).getLong("MENUID");
    }

    private static void setWorkOrder(long requestId, String column, Object value) throws Exception {
        // Sets one WorkOrder column for the matching WORKORDERID through the data layer, without
        // going through HTTP.
        UpdateQueryImpl update = new UpdateQueryImpl("WorkOrder");
        update.setUpdateColumn(column, value);
        update.setCriteria(new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), requestId, QueryConstants.EQUAL));
        DataAccessUtil.getInstance().update(update);
    }

    /** The request's history after its CREATE entry. */
    private static DataObject history(long requestId) throws Exception {
        // Both criteria must hold: same WORKORDERID and an OPERATION other than CREATE.
        return DataAccessUtil.getInstance().get("WorkOrderHistory", new Criteria(Column.getColumn("WorkOrderHistory", "WORKORDERID"), requestId, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("WorkOrderHistory", "OPERATION"), "CREATE", QueryConstants.NOT_EQUAL)));
    }

    private static long addRequest(String subject) throws Exception {
        // The API takes a form field input_data holding URL-encoded JSON of the form
        // {"request":{"subject":...}}, and the new id is read from request.id in the reply.
        String input = URLEncoder.encode(new JSONObject().put("request", new JSONObject().put("subject", subject)).toString(), StandardCharsets.UTF_8);
        HttpRequest post = authorized("/api/v3/requests").header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString("input_data=" + input)).build();
        String body = HttpClient.newHttpClient().send(post, HttpResponse.BodyHandlers.ofString()).body();
        return new JSONObject(body).getJSONObject("request").getLong("id");
    }

    private static Document get(String query) throws Exception {
        HttpResponse<String> response = HttpClient.newHttpClient().send(authorized("/SDPHTMLExecutor.do?" + query).build(), HttpResponse.BodyHandlers.ofString());
        // Every page call must answer 200, so auth failures are checked through the title, not the
        // status.
        assertEquals(200, response.statusCode());
        return Jsoup.parse(response.body());
    }

    private static HttpRequest.Builder authorized(String path) {
        String login = SDPTestContext.ADMIN_LOGIN + ":" + SDPTestContext.ADMIN_PASSWORD;
        // The header is "Basic " plus the Base64 of "login:password" in UTF-8.
        return HttpRequest.newBuilder(URI.create(base + path)).header("Authorization", "Basic " + Base64.getEncoder().encodeToString(login.getBytes(StandardCharsets.UTF_8)));
    }

    /** The text of the page's row for a request attribute. */
    private static String attribute(Document page, String name) {
        // Rows are scanned in page order and the first one whose th text equals the name wins;
        // wholeText keeps whitespace, which is why callers trim the file content.
        for (Element row : page.select("tr")) {
            if (row.selectFirst("th").text().equals(name)) {
                return row.selectFirst("td").wholeText();
            }
        }
        // An absent attribute fails the test and names the page title.
        throw new AssertionError("No attribute " + name + " on " + page.title());
    }
}
