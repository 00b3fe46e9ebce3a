/*
 * Tests the change list as the transformer renders it. Some tests fetch the page over HTTP as the
 * administrator (get); others call the action directly with proxy request and response objects
 * (list), so the thread's user and the request and session attributes can be controlled and
 * inspected. Rows are found by the text of the Change ID column and cells by header text, both in
 * table.listview. Data is created through SDPTestContext.add and change, and tests that alter
 * shared rows or the thread user restore them in finally blocks.
 */
package com.adventnet.servicedesk.change.transformer;

import static com.calvodex.servicedesk.server.SDPTestContext.add;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.client.components.table.web.TableViewModel;
import com.adventnet.client.components.web.DefaultTransformerContext;
import com.adventnet.client.components.web.ViewContext;
import com.adventnet.client.components.web.ViewRenderer;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.model.table.CVTableModelImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.change.action.ChangeListViewAction;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.server.SDPTestContext;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The change list (/ChangeListView.do) as the ChangeListTransformer renders it. */
class ChangeListTransformerTest {

    /**
     * Task status ids: with one CLOSED task out of three, the Tasks cell reads 1/3.
     */
    private static final long OPEN = 1L;
    private static final long CLOSED = 2L;
    /**
     * A fixed deletion time in epoch milliseconds; the trash hover test checks the year shown for
     * it.
     */
    private static final long NEW_YEAR_NOON = 1767268800000L;
    /**
     * Base URL of the server started once for the class and read by get in every HTTP test.
     */
    private static String base;

    @BeforeAll
    static void startServer() throws Exception {
        // Runs once before all tests; data added by one test stays visible to the later ones.
        base = SDPTestContext.startServer();
    }

    @Test
    void perColumnSetUpCountsTheTasksAndProblemsOfTheListedChanges() throws Exception {
        long withTasks = change("Rack new servers");
        long without = change("Rename share");
        for (Object[] task : new Object[][] {{"Order", CLOSED}, {"Mount", OPEN}, {"Cable", OPEN}}) {
            Row taskRow = add("TaskDetails", "TITLE", task[0], "STATUSID", task[1]);
            add("ChangeToTaskDetails", "TASKID", taskRow.get("TASKID"), "CHANGEID", withTasks);
        }
        Document list = get("");
        // Three tasks with one CLOSED gives the text 1/3, and 1 of 3 renders as a 33% bar width.
        assertEquals("1/3", cell(list, withTasks, "Tasks").text());
        assertTrue(cell(list, withTasks, "Tasks").html().contains("width:33%"));
        // A change with no tasks shows 0/0, not an empty cell.
        assertEquals("0/0", cell(list, without, "Tasks").text());

        // The problem column needs the Problem module's licence, so its set-up is called as the view calls it.
        add("ProblemToChangeMapping", "PROBLEMID", 1L, "CHANGEID", withTasks);
        add("ProblemToChangeMapping", "PROBLEMID", 2L, "CHANGEID", withTasks);
        HttpServletRequest request = request();
        // The model is built from the action's own query, so its row indices and column names
        // match what the view renders.
        CVTableModelImpl model = new CVTableModelImpl(ChangeListViewAction.getChangeListQuery(false));
        ViewContext view = new ViewContext(ChangeListViewAction.VIEW_NAME, new TableViewModel(model), request);
        // Picks this view's ACColumnConfiguration row whose COLUMNALIAS is PROBLEMS, so the
        // transformer is set up exactly as for that column.
        DataObject problemsColumn = ViewRenderer.getColumnConfiguration(ChangeListViewAction.VIEW_NAME).getDataObject("ACColumnConfiguration",
                new Criteria(Column.getColumn("ACColumnConfiguration", "COLUMNALIAS"), "PROBLEMS", 0));
        DefaultTransformerContext context = new DefaultTransformerContext(view, problemsColumn, 0);
        ChangeListTransformer transformer = new ChangeListTransformer();
        // initCellRendering stores a map of problem counts keyed by change id as the request
        // attribute ProblemToChangeMapping. A change with no mapping is left out of the map
        // instead of being mapped to zero.
        transformer.initCellRendering(context);
        Map problemCounts = (Map) request.getAttribute("ProblemToChangeMapping");
        assertEquals(2L, problemCounts.get(withTasks));
        assertFalse(problemCounts.containsKey(without));
        // Points the context at the model row holding withTasks, so renderCell reads that change.
        for (int row = 0; row < model.getRowCount(); row++) {
            if (Long.valueOf(withTasks).equals(model.getValueAt(row, model.getColumnIndex("CHANGEID")))) {
                context.setRowIndex(row);
            }
        }
        transformer.renderCell(context);
        // Two mappings were added for withTasks, so the rendered VALUE is 2.
        assertEquals(2L, context.getRenderedAttributes().get("VALUE"));
    }

    @Test
    void cellsShowLinksHoversColoursAndMarks() throws Exception {
        Row type = add("ChangeTypeDefinition", "NAME", "Emergency", "COLORCODE", "#f44336");
        Row priority = add("PriorityDefinition", "PRIORITYNAME", "High", "PRIORITYCOLOR", "#ff9800");
        Row urgency = add("UrgencyDefinition", "NAME", "Urgent");
        Row vip = add("AaaUser", "FIRST_NAME", "Vera");
        // The SDUser row flags the requester as a VIP, which brings the vip-icon into the
        // requester cell.
        add("SDUser", "USERID", vip.get("USER_ID"), "STATUS", "ACTIVE", "ISVIPUSER", true);
        // The title is stored already entity-escaped. The visible link text decodes it, while the
        // hover HTML keeps &amp;, and the description's tags pass into the hover as they are.
        long id = change("Patch &amp; reboot", "DESCRIPTION", "Apply <b>KB1</b>", "CHANGETYPEID", type.get("CHANGETYPEID"),
                "PRIORITYID", priority.get("PRIORITYID"), "URGENCYID", urgency.get("URGENCYID"), "INITIATORID", vip.get("USER_ID"),
                "NOTESPRESENT", true, "ISOVERDUE", true);
        long plain = change("Plain change", "ISOVERDUE", false);
        Document list = get("");

        Element row = row(list, id);
        // The notes link appears only because NOTESPRESENT is true; the plain change gets the
        // tc-nonotes link instead.
        assertTrue(row.selectFirst("a.tc-notes").attr("href").contains("ViewConversationsFromList.jsp?mode=view&currentView=Open_System&module=changes&id=" + id + "&"));
        assertNotNull(row(list, plain).selectFirst("a.tc-nonotes"));
        assertEquals("/ui/changes?mode=edit&entity_id=" + id, row.selectFirst("a.tc-edit").attr("href"));
        assertTrue(row.selectFirst("a[href*=ViewResolution.jsp]").attr("href").contains("ID=" + id + "'"));
        Element title = cell(list, id, "Title").selectFirst("a");
        assertEquals("Patch & reboot", title.text());
        assertEquals("/ui/changes?entity_id=" + id + "&mode=detail", title.attr("href"));
        for (String part : new String[] {"<b>Change ID : </b>" + id, "<b>Title : </b>Patch &amp; reboot", "<b>Change Type : </b>Emergency",
                "<b>Urgency : </b>Urgent", "<b>Description : </b>Apply <b>KB1</b>"}) {
            assertTrue(title.attr("title").contains(part), part);
        }
        assertTrue(cell(list, id, "Change Type").html().contains("background:#f44336"));
        assertEquals("Emergency", cell(list, id, "Change Type").text());
        // A missing change type renders as N/A, while a missing priority renders as -.
        assertEquals("N/A", cell(list, plain, "Change Type").text());
        assertTrue(cell(list, id, "Priority").html().contains("background:#ff9800"));
        assertEquals("High", cell(list, id, "Priority").text());
        assertEquals("-", cell(list, plain, "Priority").text());
        assertNotNull(cell(list, id, "Change Requester").selectFirst("img.vip-icon"));

        // With FROM=Filter the title opens the print page in the PreviewFrame target instead of
        // the detail page.
        Element filtered = cell(get("?FROM=Filter"), id, "Title").selectFirst("a");
        assertEquals("/ui/print?externalframe=true&module=change&entity_id=" + id, filtered.attr("href"));
        assertEquals("PreviewFrame", filtered.attr("target"));
        // A change with a DELETEDTIME is listed only in the trash view, where the hover adds its
        // deletion time.
        long trashed = change("Retired change", "DELETEDTIME", NEW_YEAR_NOON);
        String hover = cell(get("?trashView=true"), trashed, "Title").selectFirst("a").attr("title");
        assertTrue(hover.contains("<b>Deleted Time : </b>") && hover.contains("2026"), hover);

        // This change sets no ISOVERDUE, so its Overdue cell shows N/A, unlike Yes or No for the
        // two others.
        long unknownDue = change("Unknown due");
        // The Overdue column appears only while an active ChangeSLA exists, so this row is added
        // just for the block below.
        Row sla = add("ChangeSLA", "SLANAME", "Change SLA", "ISACTIVE", true);
        try {
            list = get("");
            assertEquals("Yes", cell(list, id, "Overdue").text());
            assertNotNull(cell(list, id, "Overdue").selectFirst("img.overdue-icon2"));
            assertEquals("No", cell(list, plain, "Overdue").text());
            assertEquals("N/A", cell(list, unknownDue, "Overdue").text());
        } finally {
            // The SLA row is removed even on failure; otherwise later lists would gain an Overdue
            // column, which columnsAreHiddenByContextPermissionLicenceAndSLA expects to be absent.
            DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("ChangeSLA", "SLAID"), sla.get("SLAID"), 0));
        }
    }

    @Test
    void titleCellsKeepTheListedChangeIdsInTheRequestAndSession() throws Exception {
        long first = change("First listed");
        long second = change("Second listed");
        HttpServletRequest request = request();
        // Rendered through the action so the proxy request's attributes and session can be read
        // afterwards.
        list(request);
        List ids = (List) request.getAttribute("CHID_LIST");
        assertTrue(ids.contains(first) && ids.contains(second), String.valueOf(ids));
        // The very same list object is stored in the session, not a copy.
        assertSame(ids, request.getSession().getAttribute("CHID_LIST"));
    }

    @Test
    void headersNameTheChangeRolesByTheirDisplayNames() throws Exception {
        Document list = get("");
        assertTrue(headers(list).containsAll(List.of("Change ID", "Title", "Change Requester", "Change Owner", "Change Manager")));
        // Headers and th cells share indices, so the Tasks header is located by position and must
        // carry the spacer image.
        assertNotNull(list.select("table.listview > tbody > tr > th").get(headers(list).indexOf("Tasks")).selectFirst("img[src=/images/spacer.gif]"));
        // The Change Owner header text comes from the DISPLAYNAME of the ChangeRoles row; it is
        // restored in finally so later tests see the default.
        setOwnerDisplayName("Implementer");
        try {
            List<String> headers = headers(get(""));
            assertTrue(headers.contains("Implementer") && !headers.contains("Change Owner"), String.valueOf(headers));
        } finally {
            setOwnerDisplayName("Change Owner");
        }
    }

    @Test
    void columnsAreHiddenByContextPermissionLicenceAndSLA() throws Exception {
        long listed = change("Visible change");
        long trashed = change("Trashed change", "DELETEDTIME", NEW_YEAR_NOON);
        // With the administrator and no parameters, edit and no-notes links are shown, and neither
        // the Problems nor the Overdue column is present.
        Document normal = list(request());
        assertNotNull(row(normal, listed).selectFirst("a.tc-edit"));
        assertNotNull(row(normal, listed).selectFirst("a.tc-nonotes"));
        assertFalse(headers(normal).contains("Problems"));
        assertFalse(headers(normal).contains("Overdue"));
        Element inTrash = row(list(request("trashView", "true")), trashed);
        assertNull(inTrash.selectFirst("a.tc-edit"));
        assertNull(inTrash.selectFirst("a.tc-nonotes"));
        // A filtered list drops the edit link but keeps the notes link, whereas the project
        // association list and the trash view drop both.
        Element filtered = row(list(request("FROM", "Filter")), listed);
        assertNull(filtered.selectFirst("a.tc-edit"));
        assertNotNull(filtered.selectFirst("a.tc-nonotes"));
        Element inProject = row(list(request("FROM", "projectChangeAssociation")), listed);
        assertNull(inProject.selectFirst("a.tc-edit"));
        assertNull(inProject.selectFirst("a.tc-nonotes"));
        // User 1 raised this change, so it stays listed for them even without administrator
        // rights.
        long own = change("Own change", "INITIATORID", 1L);
        // Switches the thread's user, which the site and group restriction in the list query
        // reads; it is reset to the administrator in finally.
        MDHThreadLocal.setUserId(1L);
        try {
            Document list = list(request());
            Element row = row(list, own);
            assertNull(row.selectFirst("a.tc-edit"));
            assertNotNull(row.selectFirst("a.tc-nonotes"));
            // no change administrator: only the changes he raised, owns or manages are listed
            assertThrows(AssertionError.class, () -> row(list, listed));
        } finally {
            MDHThreadLocal.setUserId(SDPTestContext.ADMIN_USER_ID);
        }
    }

    private static void setOwnerDisplayName(String displayName) throws Exception {
        // Renames the ChangeOwner role by updating DISPLAYNAME on every ChangeRoles row whose NAME
        // matches.
        UpdateQueryImpl update = new UpdateQueryImpl("ChangeRoles");
        update.setCriteria(new Criteria(Column.getColumn("ChangeRoles", "NAME"), "ChangeOwner", 0));
        update.setUpdateColumn("DISPLAYNAME", displayName);
        DataAccessUtil.getInstance().update(update);
    }

    /**
     * The varargs are column and value pairs for add. The title is then set on the added row and
     * written back through a blind update of a fresh data object, and the generated CHANGEID is
     * returned.
     */
    private static long change(String title, Object... columnsAndValues) throws Exception {
        Row change = add("ChangeDetails", columnsAndValues);
        change.set("TITLE", title);
        DataObject dataObject = DataAccessUtil.getInstance().constructDataObject();
        dataObject.updateBlindly(change);
        DataAccessUtil.getInstance().update(dataObject);
        return change.getLong("CHANGEID");
    }

    /** The change list as the administrator gets it over HTTP. */
    private static Document get(String query) throws Exception {
        // Basic authentication with the administrator's credentials, encoded as UTF-8 then Base64.
        String login = Base64.getEncoder().encodeToString((SDPTestContext.ADMIN_LOGIN + ":" + SDPTestContext.ADMIN_PASSWORD).getBytes(StandardCharsets.UTF_8));
        // query is appended as given, so it must be empty or start with a question mark.
        HttpRequest request = HttpRequest.newBuilder(URI.create(base + "/ChangeListView.do" + query)).header("Authorization", "Basic " + login).build();
        HttpResponse<String> response = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
        // Fails with the response body as the message when the status is not 200.
        assertEquals(200, response.statusCode(), response.body());
        return Jsoup.parse(response.body());
    }

    /** The change list as the action renders it for the request, for the user of this thread. */
    private static Document list(HttpServletRequest request) throws Exception {
        StringWriter page = new StringWriter();
        PrintWriter writer = new PrintWriter(page);
        // The proxy answers getWriter with the string-backed writer and returns null for every
        // other call, so calls such as setContentType have no effect.
        HttpServletResponse response = (HttpServletResponse) Proxy.newProxyInstance(HttpServletResponse.class.getClassLoader(),
                new Class<?>[] {HttpServletResponse.class}, (proxy, method, args) -> "getWriter".equals(method.getName()) ? writer : null);
        // Mapping and form are passed as null, which execute tolerates because it does not read
        // them.
        new ChangeListViewAction().execute(null, null, request, response);
        // Flushed so all printed text is in the StringWriter before it is parsed.
        writer.flush();
        return Jsoup.parse(page.toString());
    }

    /** A request with the parameters (name, value, ...), its own attributes and session. */
    private static HttpServletRequest request(String... parameters) {
        Map<String, String> parameterMap = new HashMap<>();
        // Parameters come in name and value pairs; an odd count fails when i + 1 runs past the
        // array.
        for (int i = 0; i < parameters.length; i += 2) {
            parameterMap.put(parameters[i], parameters[i + 1]);
        }
        Map<String, Object> attributes = new HashMap<>();
        Map<String, Object> sessionAttributes = new HashMap<>();
        // The session proxy keeps only setAttribute and getAttribute in its own map; every other
        // method returns null.
        HttpSession session = (HttpSession) Proxy.newProxyInstance(HttpSession.class.getClassLoader(), new Class<?>[] {HttpSession.class},
                (proxy, method, args) -> "setAttribute".equals(method.getName()) ? sessionAttributes.put((String) args[0], args[1])
                        : "getAttribute".equals(method.getName()) ? sessionAttributes.get(args[0]) : null);
        return (HttpServletRequest) Proxy.newProxyInstance(HttpServletRequest.class.getClassLoader(), new Class<?>[] {HttpServletRequest.class},
                (proxy, method, args) -> switch (method.getName()) {
                    case "getParameter" -> parameterMap.get(args[0]);
                    case "getAttribute" -> attributes.get(args[0]);
                    case "setAttribute" -> attributes.put((String) args[0], args[1]);
                    // getSession always returns the same session object, so attributes persist
                    // across calls on this request.
                    case "getSession" -> session;
                    default -> null;
                });
    }

    private static List<String> headers(Document list) {
        // Header texts in document order; row and cell rely on these indices matching the td
        // indices of the data rows.
        return list.select("table.listview > tbody > tr > th").stream().map(Element::text).toList();
    }

    private static Element row(Document list, long changeId) {
        int column = headers(list).indexOf("Change ID");
        for (Element row : list.select("table.listview > tbody > tr")) {
            // The size check skips rows with too few td cells, such as the header row, which has
            // th cells only.
            if (row.select("> td").size() > column && row.select("> td").get(column).text().equals(String.valueOf(changeId))) {
                return row;
            }
        }
        // An unlisted change raises AssertionError, which the permission test expects through
        // assertThrows.
        throw new AssertionError("Change " + changeId + " is not listed");
    }

    private static Element cell(Document list, long changeId, String header) {
        // The header text must match exactly, since the cell index comes from indexOf on the
        // header list.
        return row(list, changeId).select("> td").get(headers(list).indexOf(header));
    }
}
