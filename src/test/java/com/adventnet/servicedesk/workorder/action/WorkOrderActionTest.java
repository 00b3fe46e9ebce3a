/*
 * Exercises the request-page action end to end: a shared server is started once, and each test
 * seeds its own rows through SDPTestContext.add or raw SQL, drives /WorkOrder.do over HTTP with a
 * basic-auth admin login, and checks the rendered page, the redirect or the database afterwards.
 * Pages come back as HTML whose title is the view the action chose and whose table rows hold the
 * request attributes, read through attribute. Two tests skip HTTP and call WorkOrderAction
 * directly with a proxy-built servlet request. Global config switches that a test flips are reset
 * in finally blocks, because every later test shares the same server.
 */
package com.adventnet.servicedesk.workorder.action;

import static com.calvodex.servicedesk.server.SDPTestContext.add;
import static com.calvodex.servicedesk.server.SDPTestContext.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.servicedesk.common.FieldDetail;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.workorder.form.WorkOrderForm;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;
import com.calvodex.servicedesk.server.SDPTestContext;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The request pages, /WorkOrder.do, over HTTP as the MVC servlet runs them. */
class WorkOrderActionTest {

    /**
     * Status IDs written into WorkOrderStates.STATUSID by request and template; the
     * first-call-resolution test relies on CLOSED counting as finished and OPEN as pending.
     */
    private static final long OPEN = 1L;
    private static final long CLOSED = 2L;
    /**
     * Server root URL, set once in startServer before any test runs; every helper that builds a
     * request prefixes it, so they all fail if the server did not start.
     */
    private static String base;

    @BeforeAll
    static void startServer() throws Exception {
        base = SDPTestContext.startServer();
    }

    @Test
    void entryHandlingAndNavigation() throws Exception {
        // A woID that is not a number is rejected up front and the user lands on the list view
        // with a failure message rather than an error page.
        Document page = page("woMode=viewWO&woID=12abc");
        assertEquals("/RequestListView", page.title());
        assertEquals("The request ID is invalid.", attribute(page, "failureMessage"));

        long id = request("Mouse broken", OPEN, true);
        page = page("woMode=viewWO&woID=" + id);
        assertEquals("/RequestDetails", page.title());
        // LIST is null because the call did not come from a list view, so there is no ID list in
        // the session to navigate through.
        assertEquals("{PARAM=woID, ID=" + id + ", LIST=null, URL=/WorkOrder.do?woMode=viewWO}", attribute(page, "NAV_DETAILS"));
        // Opening a request also records it in RecentItems for user 2, the user the test's data
        // treats as the signed-in technician.
        assertEquals(id, ((Number) value("SELECT ITEMID FROM RecentItems WHERE USERID = 2 AND ITEMID = ?", id)).longValue());

        // The work timer starts with the page; the next showing has its details.
        page("woMode=viewWO&autoWorkLog=true&woID=" + id);
        // Only the first call here starts the timer; its page is not checked because the running
        // state shows up on the following view.
        assertEquals(Boolean.TRUE, value("SELECT ISRUNNING FROM TechnicianTimer WHERE WORKORDERID = ? AND TECHNICIANID = 2", id));
        assertTrue(new JSONObject(attribute(page("woMode=viewWO&autoWorkLog=true&woID=" + id), "technicianTimerDetails")).getBoolean("is_running"));

        // Without a template, the new-request page goes to the template list when the default template is off.
        GlobalConfigUtil.getInstance().updateGlobalConfigValue("DISABLE_DEFAULT_REQUEST_TEMPLATE", "SSP", "true");
        // The finally block restores both switches, since a left-over value would change which
        // page every later empty query opens.
        try {
            assertEquals("/IncidentTemplateList", page("").title());
            GlobalConfigUtil.getInstance().updateGlobalConfigValue("Incident_Service_Merged", "Request_Catalog", "true");
            // With the merged switch also on, the template list changes again, so the merged
            // setting wins over the plain one.
            assertEquals("/MergedTemplateList", page("").title());
            // Viewing an existing request is untouched by either switch; only the new-request path
            // reacts.
            assertEquals("/RequestDetails", page("woMode=viewWO&woID=" + id).title());
        } finally {
            GlobalConfigUtil.getInstance().updateGlobalConfigValue("DISABLE_DEFAULT_REQUEST_TEMPLATE", "SSP", "false");
            GlobalConfigUtil.getInstance().updateGlobalConfigValue("Incident_Service_Merged", "Request_Catalog", "false");
        }
    }

    @Test
    void oneHistoryDiff() throws Exception {
        long id = request("Disk full", OPEN, true);
        // Operation owner 2 is expected to come back as the name administrator in the Details
        // text, not as the ID.
        long historyId = add("WorkOrderHistory", "WORKORDERID", id, "OPERATIONOWNERID", 2L, "OPERATION", "UPDATE", "OPERATIONTIME", 5000L).getLong("HISTORYID");
        long diffId = add("WorkOrderHistoryDiff", "HISTORYID", historyId, "COLUMNNAME", "TITLE", "PREV_VALUE", "Disk ful", "CURRENT_VALUE", "Disk full")
                .getLong("HISTORYDIFFID");
        Document page = page("woMode=viewDetailsDiff&diffID=" + diffId);
        assertEquals("/HistoryDiff", page.title());
        String details = attribute(page, "Details");
        // Details is the string form of a map, so each pair is checked with contains and key order
        // does not matter.
        for (String value : new String[] {"CURRENT_VALUE=Disk full", "OPERATION=UPDATE", "OPERATIONOWNER=administrator", "PREV_VALUE=Disk ful", "OPERATIONTIME=5000", "COLUMNNAME=TITLE"}) {
            assertTrue(details.contains(value), details);
        }
        assertEquals("false", attribute(page, "isAdded"));

        // Values too large for the table are kept in files under the server root.
        long fileDiffId = add("WorkOrderHistoryDiff", "HISTORYID", historyId, "COLUMNNAME", "FULLDESCRIPTION", "PREV_VALUE", "#History_In_File#",
                "CURRENT_VALUE", "#History_In_File#").getLong("HISTORYDIFFID");
        // Files live under rootDir/historydiff/Request/<request ID> and are named <diff
        // ID>_PREV.txt and <diff ID>_CURRENT.txt, so both IDs must match the rows above.
        Path folder = Path.of(SDDataManager.getInstance().getRootDir(), "historydiff", "Request", String.valueOf(id));
        Files.createDirectories(folder);
        Files.writeString(folder.resolve(fileDiffId + "_PREV.txt"), "old text");
        Files.writeString(folder.resolve(fileDiffId + "_CURRENT.txt"), "new text");
        details = attribute(page("woMode=viewDetailsDiff&diffID=" + fileDiffId), "Details");
        assertTrue(details.contains("CURRENT_VALUE=new text") && details.contains("PREV_VALUE=old text"), details);

        // An unknown diff ID forwards to the auth error page with an invalid-parameter message
        // instead of the list view used for unknown requests.
        assertEquals("/jsp/AuthError.jsp?ErrorMsg=sdp.admin.invalidparam", page("woMode=viewDetailsDiff&diffID=987654321").title());
    }

    @Test
    void missingMergedArchivedTrashedRequests() throws Exception {
        // A numeric but unknown request ID ends the same way as the malformed one in the first
        // test.
        Document page = page("woMode=viewWO&woID=987654321");
        assertEquals("/RequestListView", page.title());
        assertEquals("The request ID is invalid.", attribute(page, "failureMessage"));

        long parent = request("Parent", OPEN, true);
        // The parent is found through the MERGE history entry, whose description names the merged
        // request's ID; no merged-request row is needed.
        add("WorkOrderHistory", "WORKORDERID", parent, "OPERATION", "MERGE", "DESCRIPTION", "Merged request 987654322: Child", "OPERATIONTIME", 5000L);
        HttpResponse<String> merged = get("woMode=viewWO&woID=987654322");
        assertEquals(302, merged.statusCode());
        // The action redirects to the parent with PORTALID=1 appended; the test's HttpClient does
        // not follow redirects, so the 302 is visible.
        assertTrue(merged.headers().firstValue("Location").get().endsWith("/WorkOrder.do?woMode=viewWO&woID=" + parent + "&PORTALID=1"));

        // An archived request goes on to the archive's page, which no action of this program serves.
        add("Arc_WorkOrder", "WORKORDERID", 987654323L, "TITLE", "Archived");
        assertEquals(404, get("woMode=viewWO&woID=987654323").statusCode());
        // A merged archived request whose parent is archived also goes to the archive page, hence
        // the same 404.
        add("Arc_MergedWorkOrder", "WORKORDERID", 987654324L, "PARENTWORKORDERID", 987654323L);
        assertEquals(404, get("woMode=viewWO&woID=987654324").statusCode());

        // Passing live as false stores ISPARENT false, which the action treats as a trashed
        // request: it still opens, but flagged and in print mode.
        long trashed = request("Thrown away", OPEN, false);
        page = page("woMode=viewWO&woID=" + trashed);
        assertEquals("/RequestDetails", page.title());
        assertEquals("Trash", attribute(page, "isTrash"));
        assertEquals("true", attribute(page, "printMode"));
    }

    @Test
    void aRequestGoneFromTheListViewOpensTheNextOne() throws Exception {
        long first = request("First", OPEN, true);
        long last = request("Last", OPEN, true);
        // The middle ID has no WorkOrder row, standing for a request deleted while the list was
        // open.
        ArrayList<Long> list = new ArrayList<>(List.of(first, 987654325L, last));
        // The session key is WOID_LIST_ followed by a number; the action reads and rewrites this
        // list in place through the session proxy.
        Map<String, Object> session = new HashMap<>(Map.of("WOID_LIST_1", list));
        ActionMapping mapping = new ActionMapping("/WorkOrder.do", WorkOrderAction.class.getName(), WorkOrderForm.class.getName());
        // The action is called directly so the session map can be seeded and inspected; the last
        // argument is null.
        ActionForward forward = new WorkOrderAction().execute(mapping, new WorkOrderForm(),
                call(Map.of("woMode", "viewWO", "woID", "987654325", "fromListView", "true", "navType", "n"), session), null);
        // With navType n the action skips the missing request and forwards, without a redirect, to
        // the next ID in the list.
        assertEquals("/WorkOrder.do?woMode=viewWO&fromListView=true&woID=" + last + "&navType=n", forward.getPath());
        assertFalse(forward.getRedirect());
        // The missing ID is removed from the stored list as a side effect of the navigation.
        assertEquals(List.of(first, last), session.get("WOID_LIST_1"));

        // The last request of the list is gone: there is no next one to open, and the list drops it.
        session.put("WOID_LIST_1", new ArrayList<>(List.of(first, 987654326L)));
        // The call is bounded to 30 seconds and its forward is not checked; only the list left in
        // the session is.
        assertTimeoutPreemptively(Duration.ofSeconds(30), () -> new WorkOrderAction().execute(mapping, new WorkOrderForm(),
                call(Map.of("woMode", "viewWO", "woID", "987654326", "fromListView", "true", "navType", "n"), session), null));
        assertEquals(List.of(first), session.get("WOID_LIST_1"));
    }

    @Test
    void newPurchaseRequestFromAServiceRequest() throws Exception {
        long org = add("SDOrganization", "NAME", "Head Office").getLong("ORG_ID");
        long requester = add("AaaUser", "FIRST_NAME", "Bea Buyer").getLong("USER_ID");
        add("SDUser", "USERID", requester, "STATUS", "ACTIVE");
        // The site mapping ties the requester to the organisation whose name should reach the
        // purchase-request page.
        add("UserSiteMapping", "USERID", requester, "SITEID", org);
        long id = request("New laptop", OPEN, true);
        // setRequest binds org and requester to the first two placeholders and the request ID to
        // the last, so the WHERE clause must come last.
        setRequest(id, "UPDATE WorkOrder SET IS_CATALOG_TEMPLATE = TRUE, TEMPLATEID = 2, SITEID = ?, REQUESTERID = ? WHERE WORKORDERID = ?", org, requester);
        setRequest(id, "UPDATE WorkOrderStates SET PRIORITYID = 3 WHERE WORKORDERID = ?");
        Document page = page("woMode=newPR&woID=" + id);
        assertEquals("/NewPurchaseRequest", page.title());
        assertEquals("Head Office", attribute(page, "SR_SITE_NAME"));
        assertEquals(String.valueOf(requester), attribute(page, "SR_REQUESTER_ID"));
        assertEquals("1403", attribute(page, "PRPriorityID"));
        // One asset entry with an empty item list is expected, since the service request carries
        // no requested items.
        assertEquals("{\"assetDetails\":[{\"requestedItemDetails\":[]}]}", attribute(page, "ASSET_DETAILS"));
    }

    @Test
    void firstCallResolution() throws Exception {
        long id = request("Password reset", CLOSED, true);
        // Marking works here because the request is CLOSED; the result message and the stored flag
        // are both checked.
        Document page = page("woMode=viewWO&markFCR=true&woID=" + id);
        assertEquals("The request is marked as first call resolved.", attribute(page, "fcrstatusmsg"));
        assertEquals(Boolean.TRUE, value("SELECT ISFCR FROM WorkOrderStates WHERE WORKORDERID = ?", id));
        // Besides the flag, the change is written to history as an ISFCR diff whose current value
        // is the text true.
        assertEquals("true", value("SELECT CAST(d.CURRENT_VALUE AS VARCHAR) FROM WorkOrderHistoryDiff d JOIN WorkOrderHistory h ON h.HISTORYID = d.HISTORYID "
                + "WHERE h.WORKORDERID = ? AND d.COLUMNNAME = 'ISFCR'", id));
        assertEquals("The request is no longer marked as first call resolved.", attribute(page("woMode=viewWO&markFCR=false&woID=" + id), "fcrstatusmsg"));

        // A request still pending is not marked.
        long open = request("Still open", OPEN, true);
        // For a pending request no fcrstatusmsg row is rendered at all, so the test looks for the
        // header cell instead of calling attribute, which would throw.
        assertFalse(page("woMode=viewWO&markFCR=true&woID=" + open).select("th:containsOwn(fcrstatusmsg)").size() > 0);
        assertEquals(Boolean.FALSE, value("SELECT ISFCR FROM WorkOrderStates WHERE WORKORDERID = ?", open));
    }

    @Test
    void quickCreate() throws Exception {
        // reqID is sent empty with a reqName, which makes the action create a requester from that
        // name; the description carries a newline on purpose.
        HttpResponse<String> response = post("woMode=quickReq&title=" + enc("Printer jammed") + "&description=" + enc("Tray 2\nstuck")
                + "&priority=3&reqID=&reqName=" + enc("Quinn Quick"));
        assertEquals(302, response.statusCode());
        String location = response.headers().firstValue("Location").get();
        // The new request's ID is only known from the redirect, so it is cut out of the Location
        // header with a regex.
        long id = Long.parseLong(location.replaceAll(".*woID=(\\d+).*", "$1"));
        assertTrue(location.endsWith("/WorkOrder.do?woMode=viewWO&woID=" + id + "&PORTALID=1"), location);
        assertEquals("Printer jammed", value("SELECT TITLE FROM WorkOrder WHERE WORKORDERID = ?", id));
        // Newlines in the description are stored as <br /> tags.
        assertEquals("Tray 2<br />stuck", value("SELECT CAST(FULLDESCRIPTION AS VARCHAR) FROM WorkOrderToDescription WHERE WORKORDERID = ?", id));
        assertEquals(3L, ((Number) value("SELECT PRIORITYID FROM WorkOrderStates WHERE WORKORDERID = ?", id)).longValue());
        assertEquals(OPEN, ((Number) value("SELECT STATUSID FROM WorkOrderStates WHERE WORKORDERID = ?", id)).longValue());
        assertEquals("Quinn Quick", value("SELECT u.FIRST_NAME FROM WorkOrder w JOIN AaaUser u ON u.USER_ID = w.REQUESTERID WHERE w.WORKORDERID = ?", id));

        // The same name is the same requester.
        long again = Long.parseLong(post("woMode=quickReq&title=Again&reqID=&reqName=" + enc("Quinn Quick")).headers().firstValue("Location").get()
                .replaceAll(".*woID=(\\d+).*", "$1"));
        assertEquals(value("SELECT REQUESTERID FROM WorkOrder WHERE WORKORDERID = ?", id), value("SELECT REQUESTERID FROM WorkOrder WHERE WORKORDERID = ?", again));
    }

    @Test
    void quickCreateRefusedByTheAPIGoesBackToTheList() throws Exception {
        // The empty title makes the request API refuse the create; the action still redirects, to
        // the list view, and logs the reason.
        HttpResponse<String> response = post("woMode=quickReq&title=&reqID=2");
        assertEquals(302, response.statusCode());
        assertTrue(response.headers().firstValue("Location").get().endsWith("/WOListView.do"));
        // The latest Request error log entry, by highest ERRORLOGID, holds the API's message
        // naming the missing subject field.
        assertEquals("Mandatory fields are missing : [\"subject\"]",
                value("SELECT CAST(PROBABLECAUSE AS VARCHAR) FROM ErrorLog WHERE ERRORMODULE = 'Request' ORDER BY ERRORLOGID DESC LIMIT 1"));
    }

    @Test
    void quickCreateWithFieldValidationRefusesFieldsOffTheTemplatesForm() throws Exception {
        long template = template();
        // With field validation on, parameters not on the template's form are refused; the
        // template built by template has only status and title.
        GlobalConfigUtil.getInstance().updateGlobalConfigValue("Need_Validation", "Request_Security", "true");
        try {
            Document page = Jsoup.parse(post("woMode=quickReq&reqTemplate=" + template + "&title=Chair&category=5&priority=3&reqID=2").body());
            assertEquals("/AuthError", page.title());
            // Only category is named, because priority passes validation; dropping category lets
            // the same request through with a redirect.
            assertEquals("Invalid parameters:  [category]", attribute(page, "ErrorMsg"));
            assertEquals(302, post("woMode=quickReq&reqTemplate=" + template + "&title=Chair&priority=3&reqID=2").statusCode());
        } finally {
            GlobalConfigUtil.getInstance().updateGlobalConfigValue("Need_Validation", "Request_Security", "false");
        }
    }

    @Test
    void quickCreateOfAServiceRequestStaysBehindTheCatalogLicence() throws Exception {
        // Template 2 is the catalog template used elsewhere in this class; without the catalog
        // licence it is reported as not found and no request is created.
        Document page = Jsoup.parse(post("woMode=quickReq&reqTemplate=2&title=Laptop&reqID=2").body());
        assertEquals("/RequestListView", page.title());
        assertEquals("The request template was not found.", attribute(page, "failureMessage"));
        assertNull(value("SELECT WORKORDERID FROM WorkOrder WHERE TITLE = 'Laptop'"));
    }

    @Test
    void viewPages() throws Exception {
        long id = request("Monitor flickers", OPEN, true);
        // The request starts unread and owned by user 2, so viewing it is expected to flip ISREAD
        // and write a READ history entry.
        setRequest(id, "UPDATE WorkOrderStates SET OWNERID = 2, ISREAD = FALSE WHERE WORKORDERID = ?");
        add("RequestResolution", "REQUESTID", id, "RESOLUTION", "Cable replaced");
        add("WorkOrderAssessment", "WORKORDERID", id, "QUESTION", "Impact", "ANSWER", "Low");
        Document page = page("woMode=viewWO&woID=" + id);
        assertEquals("/RequestDetails", page.title());
        assertEquals("true", attribute(page, "accessPermission"));
        assertEquals(Boolean.TRUE, value("SELECT ISREAD FROM WorkOrderStates WHERE WORKORDERID = ?", id));
        assertEquals("READ", value("SELECT OPERATION FROM WorkOrderHistory WHERE WORKORDERID = ?", id));

        assertEquals("Cable replaced", attribute(page("woMode=viewWOResolution&woID=" + id), "resolution"));
        assertEquals("{\"Impact\":\"Low\"}", attribute(page("woMode=viewAssessmentHistory&woID=" + id), "assessDetails"));
        assertEquals("/RequestApprovals", page("woMode=viewWOApproval&woID=" + id).title());
        String details = attribute(page("woMode=printWO&woID=" + id), "requestDetails");
        // The print view resolves IDs to names: status shows as Open and owner as administrator.
        assertTrue(details.contains("TITLE=Monitor flickers") && details.contains("STATUSID=Open") && details.contains("OWNERID=administrator"), details);

        // A service request's page shows the purchase orders and requests raised for it.
        long serviceRequest = request("Headset", OPEN, true);
        setRequest(serviceRequest, "UPDATE WorkOrder SET IS_CATALOG_TEMPLATE = TRUE, TEMPLATEID = 2 WHERE WORKORDERID = ?");
        // The inner add creates the status definition and hands its STATUSID to the order, so the
        // purchase status shown is that definition's name.
        long order = add("PurchaseOrder", "NAME", "PO headsets", "STATUSID", add("POStatusDefinition", "STATUSNAME", "Ordered").getLong("STATUSID")).getLong("PURCHASEORDERID");
        add("WorkOrderToPurchaseOrder", "WORKORDERID", serviceRequest, "PURCHASEORDERID", order);
        add("PurchaseRequestToWorkOrder", "WORKORDERID", serviceRequest, "PURCHASEREQUESTID", add("PurchaseRequest", "NAME", "PR headsets").getLong("PURCHASEREQUESTID"));
        page = page("woMode=viewWO&woID=" + serviceRequest);
        assertEquals("true", attribute(page, "hasAssociatedPOs"));
        assertEquals("Ordered", attribute(page, "purchaseStatus"));
        assertEquals("1", attribute(page, "ASSOCIATED_PR_COUNT"));
        assertEquals("false", attribute(page, "USER_ALLOWED_TO_ASSOCIATE_PO"), "the catalog module is not licensed");
    }

    @Test
    void editAccessCheck() throws Exception {
        long id = request("Keyboard sticky", OPEN, true);
        assertEquals("/NewRequest", page("woMode=editWO&woID=" + id).title());
        // With requester and creator moved to user 1, user 2 keeps edit access only through its
        // roles, which the next line removes.
        setRequest(id, "UPDATE WorkOrder SET REQUESTERID = 1, CREATEDBYID = 1 WHERE WORKORDERID = ?");
        withoutRole("ViewRequests", () -> assertEquals("/AuthError", page("woMode=editWO&woID=" + id).title()));
    }

    @Test
    void newRequestFormAndTemplatePreview() throws Exception {
        long template = template();
        // The task template's generated TEMPLATEID is the task's own ID, which appears as the
        // first element of its TaskList entry.
        long task = add("TaskTemplateDetails", "TITLE", "Prepare desk", "REQUESTTEMPLATEID", template).getLong("TEMPLATEID");
        Document page = page("reqTemplate=" + template);
        assertEquals("/NewRequest", page.title());
        assertEquals("NewRequest", attribute(page, "RequestMode"));
        assertEquals(String.valueOf(template), attribute(page, "requestTemplateID"));
        assertTrue(attribute(page, "fieldDetails").contains("TITLE"));
        // TaskList entries render as [task ID, title, true].
        assertTrue(attribute(page, "TaskList").contains("[" + task + ", Prepare desk, true]"));
        assertEquals("true", attribute(page, "ShowTemplateTasks"));

        assertEquals("/TemplatePreview", page("woMode=TemplatePreview&reqTemplate=1").title());
        // An unknown template ID falls back to the list view.
        assertEquals("/RequestListView", page("reqTemplate=987654321").title(), "no such template");
    }

    @Test
    void publicTaskHelpers() throws Exception {
        long id = request("Move office", OPEN, true);
        // The task is added through the v3 API as the admin so it is stored the way real tasks
        // are; its ID comes from the returned data.
        long task = ((JSONObject) SDPAPIUtil.invokeAddAPI("request_task", "/requests/" + id + "/tasks", new JSONObject().put("title", "Pack boxes"),
                SDPTestContext.ADMIN_USER_ID, false).er.getData()).getLong("id");
        Map<String, Object> attributes = new HashMap<>();
        // Attributes the action sets on this request land in the attributes map, which is how the
        // helper results are read back.
        HttpServletRequest request = SDPTestContext.request(Map.of(), attributes);
        WorkOrderAction action = new WorkOrderAction();
        action.setWorkOrderTasks(id, request);
        assertEquals(List.of(List.of(task, "Pack boxes", "true")), attributes.get("TaskList"));
        assertEquals("true", attributes.get("ShowTemplateTasks"));

        long template = template();
        long templateTask = add("TaskTemplateDetails", "TITLE", "Order chair", "REQUESTTEMPLATEID", template).getLong("TEMPLATEID");
        // This row links the template task to the request, so setTemplateTasks finds it for this
        // request and template.
        add("WO_Template_Tasks", "WORKORDERID", id, "TEMPLATE_TASKID", templateTask, "WO_TEMPLATEID", template);
        attributes.clear();
        action.setTemplateTasks(String.valueOf(template), false, String.valueOf(id), request);
        assertEquals(String.valueOf(template), attributes.get("tasksForTemplate"));
        // The raw List holds Vectors; contains works because Vector.equals accepts any List with
        // the same elements in order.
        assertTrue(((List) attributes.get("TaskList")).contains(new Vector(List.of(templateTask, "Order chair", "true"))));

        FieldDetail title = new FieldDetail("TITLE", "Subject", "Text");
        // The map is keyed by the field's name, TITLE, not its label.
        assertEquals(Map.of("TITLE", title), action.convertArrayListToMap(new ArrayList<>(List.of(title))));
    }

    private static long request(String title, long status, boolean live) throws Exception {
        // Every request is raised by and for user 2 on template 1 and help desk 1; live sets
        // ISPARENT, which the trash test turns off.
        long id = add("WorkOrder", "TITLE", title, "REQUESTERID", 2L, "CREATEDBYID", 2L, "TEMPLATEID", 1L, "ISPARENT", live, "HELPDESKID", 1L).getLong("WORKORDERID");
        // A WorkOrderStates row is required for each request, because status, priority, owner,
        // read and FCR flags are all read from it.
        add("WorkOrderStates", "WORKORDERID", id, "STATUSID", status, "PRIORITYID", 2L);
        add("WorkOrderToDescription", "WORKORDERID", id, "FULLDESCRIPTION", title + " since today");
        return id;
    }

    /** A call as the MVC servlet hands it to the action: its parameters, attributes and session. */
    private static HttpServletRequest call(Map<String, String> parameters, Map<String, Object> session) {
        Map<String, Object> attributes = new HashMap<>();
        // Only getAttribute and setAttribute reach the session map; every other session method
        // returns null, which throws if the action calls one with a primitive return type.
        HttpSession httpSession = (HttpSession) Proxy.newProxyInstance(HttpSession.class.getClassLoader(), new Class<?>[] {HttpSession.class},
                (proxy, method, args) -> "getAttribute".equals(method.getName()) ? session.get(args[0])
                        : "setAttribute".equals(method.getName()) ? session.put((String) args[0], args[1]) : null);
        // The request proxy answers parameters, session, attributes and locale; anything else
        // returns null, with the same limit on primitive return types.
        return (HttpServletRequest) Proxy.newProxyInstance(HttpServletRequest.class.getClassLoader(), new Class<?>[] {HttpServletRequest.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getParameter": return parameters.get(args[0]);
                        case "getSession": return httpSession;
                        case "getAttribute": return attributes.get(args[0]);
                        case "setAttribute": return attributes.put((String) args[0], args[1]);
                        case "removeAttribute": return attributes.remove(args[0]);
                        case "getLocale": return Locale.ENGLISH;
                        default: return null;
                    }
                });
    }

    private static long template() throws Exception {
        // The name is made unique because Form_Customizer rows are keyed by a form name derived
        // from it, and templates pile up across tests on the shared server.
        String name = SDPTestContext.unique("Workplace setup");
        long template = add("RequestTemplate_List", "TEMPLATENAME", name, "STATUS", "ACTIVE", "HELPDESKID", 1L).getLong("TEMPLATEID");
        // Template defaults give new requests the OPEN status and priority 2.
        add("RequestTemplate_Fields", "TEMPLATEID", template, "STATUSID", OPEN, "PRIORITYID", 2L);
        // Form rows for status and title define which fields the template's form accepts, which
        // the field-validation test depends on.
        add("Form_Customizer", "FORM_NAME", "WorkOrder_" + name, "FIELD_NAME", "status", "MANDATORY", true, "EDIT", false, "VIEWABLE", true, "INDEX_TECH", 2, "INDEX_REQ", -1);
        add("Form_Customizer", "FORM_NAME", "WorkOrder_" + name, "FIELD_NAME", "title", "MANDATORY", true, "EDIT", true, "VIEWABLE", true, "INDEX_TECH", 4, "INDEX_REQ", 0);
        return template;
    }

    /**
     * The request ID is always bound to the last placeholder after params; withoutRole relies on
     * this to pass a user ID instead.
     */
    private static void setRequest(long id, String sql, Object... params) throws Exception {
        try (java.sql.Connection con = com.adventnet.db.api.RelationalAPI.getInstance().getConnection();
                java.sql.PreparedStatement ps = con.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            ps.setObject(params.length + 1, id);
            ps.executeUpdate();
        }
    }

    private interface Check {
        void run() throws Exception;
    }

    private static void withoutRole(String role, Check check) throws Exception {
        Object roleId = value("SELECT ROLE_ID FROM AaaRole WHERE NAME = ?", role);
        // Removes role from user 2 for the duration of check; here the value passed as the ID is
        // the user, bound to the last placeholder.
        setRequest(2L, "DELETE FROM SDAuthorizedRole WHERE ROLE_ID = ? AND USERID = ?", roleId);
        try {
            check.run();
        } finally {
            // The role is granted back even if check fails, so later tests keep the full admin
            // rights.
            add("SDAuthorizedRole", "USERID", 2L, "ROLE_ID", roleId);
        }
    }

    private static String enc(String text) {
        return URLEncoder.encode(text, StandardCharsets.UTF_8);
    }

    private static Document page(String query) throws Exception {
        HttpResponse<String> response = get(query);
        // A non-200 status fails with the body as the message, so redirects must be tested through
        // get or post instead.
        assertEquals(200, response.statusCode(), response.body());
        return Jsoup.parse(response.body());
    }

    private static HttpResponse<String> get(String query) throws Exception {
        // A fresh client per call, with the default of not following redirects, so 302 responses
        // and their Location header reach the tests.
        return HttpClient.newHttpClient().send(authorized("/WorkOrder.do?" + query).build(), HttpResponse.BodyHandlers.ofString());
    }

    private static HttpResponse<String> post(String form) throws Exception {
        // Form fields go in a urlencoded body; callers must encode values themselves, as
        // quickCreate does with enc.
        HttpRequest post = authorized("/WorkOrder.do").header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(form)).build();
        return HttpClient.newHttpClient().send(post, HttpResponse.BodyHandlers.ofString());
    }

    private static HttpRequest.Builder authorized(String path) {
        String login = SDPTestContext.ADMIN_LOGIN + ":" + SDPTestContext.ADMIN_PASSWORD;
        // Every call carries HTTP basic credentials for the admin account, so no login page or
        // session cookie is involved.
        return HttpRequest.newBuilder(URI.create(base + path)).header("Authorization", "Basic " + Base64.getEncoder().encodeToString(login.getBytes(StandardCharsets.UTF_8)));
    }

    /** The text of the page's row for a request attribute. */
    private static String attribute(Document page, String name) {
        // Each attribute is a table row with the name in its th and the value in its td; the first
        // row with a matching name wins.
        for (Element row : page.select("tr")) {
            if (row.selectFirst("th").text().equals(name)) {
                // wholeText keeps the value's whitespace and line breaks as rendered, which text
                // would collapse.
                return row.selectFirst("td").wholeText();
            }
        }
        // A missing attribute fails the test with the page title, showing which view was rendered
        // instead.
        throw new AssertionError("No attribute " + name + " on " + page.title());
    }
}
