/*
 * Tests the self-service widget helper against a started server test context. Dashboard layouts
 * are JSON rows per user and view in WidgetDimensionDetail, external widgets are rows in
 * ExternalWidgetDetail, and widget HTML is written as files under ../custom/widgets. start()
 * creates the shared singleton and one signed-in request, and empties the widget tree, so each run
 * begins with no files. Each test uses its own view name (DashboardView_7001 and up) so rows from
 * different tests never meet. The helpers insert rows directly through SDPTestContext.add and fake
 * uploaded files in the user's temp upload folder.
 */
package com.adventnet.servicedesk.home.util;

import static com.calvodex.servicedesk.server.SDPTestContext.add;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.iam.security.SecurityRequestWrapper;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.servicedesk.server.SDPTestContext;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import javax.servlet.http.HttpServletRequest;
import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Widget layouts and widget files as the portal and dashboard pages call them; files go to ../custom/widgets. */
class SelfServiceUtilTest {

    /**
     * Layout and widget reads are per user, so rows written under any other id (such as 5 below)
     * must not show up for this one.
     */
    private static final long USER = SDPTestContext.ADMIN_USER_ID;
    /**
     * Relative to the working directory; a returned URL such as /custom/widgets/... maps to a file
     * by prefixing "..", as the check on chart.html does.
     */
    private static final Path WIDGETS = Path.of("..", "custom", "widgets");
    private static SelfServiceUtil util;
    private static HttpServletRequest request;

    @BeforeAll
    static void start() throws Exception {
        SDPTestContext.start();
        util = SelfServiceUtil.getInstance();
        // Servlet path /DashBoardView.do with no parameters; tests that need a view id build their
        // own request.
        request = request("/DashBoardView.do", Map.of());
        FileUtils.deleteDirectory(WIDGETS.toFile()); // left by an earlier run in the tests' folder under target
        Files.createDirectories(WIDGETS.resolve("SSP")); // the portal's widget folder, laid out with the server
    }

    @Test
    void readsALayoutWithItsExternalWidgets() throws Exception {
        String view = "DashboardView_7001";
        // The props block is lifted out of diminfo into "properties" on read, which the two checks
        // below confirm.
        dimension(USER, view, "{\"DefaultWidgets\":{\"1\":[0,0]},\"props\":{\"max_cols\":3}}");
        long wiki = widget(USER, view, "{\"title\":\"Wiki\",\"url\":\"https://wiki\"}");
        long notes = widget(USER, view, "{\"title\":\"Notes\",\"type\":\"Editor\",\"url\":\"/custom/widgets/DashBoard/x/Editor.html\"}");
        long file = widget(USER, view, "{\"title\":\"File\",\"type\":\"Attach\",\"url\":\"a.html\"}");
        // A row stored under the view name plus "_rm" comes back in the RemovedExtUrlInfo array of
        // the plain view.
        widget(USER, view + "_rm", "{\"title\":\"Old\"}");
        // A row for the same view under user 5 is skipped, so only wiki, notes and file are
        // counted.
        widget(5L, view, "{\"title\":\"Someone else's\"}");

        JSONObject layout = new JSONObject(util.getWidgetsInfo(USER, view));
        assertEquals(3, layout.getJSONObject("properties").getInt("max_cols"));
        assertFalse(layout.getJSONObject("diminfo").has("props"));
        JSONObject widgets = layout.getJSONObject("urlinfo").getJSONObject("ExtUrlInfo");
        // Three widgets: the "_rm" row and user 5's row are excluded.
        assertEquals(3, widgets.length());
        // The Wiki row has no type, and it reads back as "URL".
        assertEquals("URL", widgets.getJSONObject(String.valueOf(wiki)).getString("type"));
        // An Editor widget's url is dropped from the returned entry.
        assertFalse(widgets.getJSONObject(String.valueOf(notes)).has("url"));
        // For an Attach widget the stored url is returned under "filename".
        assertEquals("a.html", widgets.getJSONObject(String.valueOf(file)).getString("filename"));
        assertEquals("Old", layout.getJSONObject("urlinfo").getJSONArray("RemovedExtUrlInfo").getJSONObject(0).getString("title"));

        // The overload without a user id finds nothing for this view, even though USER has a row
        // for it, and returns "{}".
        assertEquals("{}", util.getWidgetsInfo(view));
        // A default dashboard's layout is the one of its name, shared by every user.
        dimension(0L, "Helpdesk Overview", "{\"props\":{\"max_cols\":1}}");
        // View id 1 resolves to the row named "Helpdesk Overview" stored under user 0, so USER
        // reads max_cols 1.
        assertEquals(1, new JSONObject(util.getWidgetsInfo(USER, "DashboardView_1")).getJSONObject("properties").getInt("max_cols"));
    }

    @Test
    void savesADashboardLayoutWithNewWidgetsAndItsReports() throws Exception {
        String view = "DashboardView_7002";
        // Upload 91 stands for the file the Attach widget "dummy3" names by id; saving copies it
        // into the view's folder.
        upload(91L, "chart.html");
        // The "dummyN" keys mark widgets without row ids; the save returns
        // externalWidgetsIDMapping from each key to its row id, and "dummy3" is mapped as well.
        JSONObject json = new JSONObject("""
                {"diminfo": {"ExternalWidgets": {"dummy3": [2,1]}, "NewExternalWidgets": {"dummy1": [0,1], "dummy2": [1,1]},
                             "DefaultWidgets": {"1": [0,0], "2_55": [1,0], "custom_9": [2,0]}},
                 "urlinfo": {"ExtUrlInfo": {"dummy3": {"title": "Chart", "type": "Attach", "id": 91}},
                             "NewExtUrlInfo": {"dummy1": {"title": "Wiki", "type": "URL", "url": "https://wiki"},
                                               "dummy2": {"title": "Notes", "type": "Editor", "content": "<p>Hello</p><script>steal()</script>"}},
                             "RemovedExtUrlInfo": [{"title": "Old"}]},
                 "properties": {"max_cols": 3}}""");
        Files.createDirectories(WIDGETS.resolve("DashBoard/" + view));
        // A file the layout does not list; the save must delete it from the view's folder.
        Files.writeString(WIDGETS.resolve("DashBoard/" + view + "/stale.html"), "old");

        // The parameter view=7002 is the id under which the report mapping rows are stored (DVDID
        // 7002).
        HttpServletRequest save = request("/DashBoardView.do", Map.of("view", "7002"));
        JSONObject saved = new JSONObject(util.saveConfiguration(save, USER, view, json.toString()));
        JSONObject ids = saved.getJSONObject("externalWidgetsIDMapping");
        JSONObject layout = saved.getJSONObject("configuration");
        String wiki = ids.get("dummy1").toString();
        String notes = ids.get("dummy2").toString();
        assertEquals("https://wiki", layout.getJSONObject("urlinfo").getJSONObject("ExtUrlInfo").getJSONObject(wiki).getString("url"));
        assertEquals("Notes", layout.getJSONObject("urlinfo").getJSONObject("ExtUrlInfo").getJSONObject(notes).getString("title"));
        // Notes was placed at [1,1] under NewExternalWidgets and now sits at the same spot under
        // ExternalWidgets, keyed by its new id.
        assertEquals("[1,1]", layout.getJSONObject("diminfo").getJSONObject("ExternalWidgets").getJSONArray(notes).toString());
        assertEquals(3, layout.getJSONObject("properties").getInt("max_cols"));
        assertEquals("Old", layout.getJSONObject("urlinfo").getJSONArray("RemovedExtUrlInfo").getJSONObject(0).getString("title"));
        String chart = "/custom/widgets/DashBoard/" + view + "/chart.html";
        assertEquals(chart, layout.getJSONObject("urlinfo").getJSONObject("ExtUrlInfo").getJSONObject(ids.get("dummy3").toString()).getString("filename"));
        assertTrue(Files.exists(Path.of(".." + chart)));
        // The Editor content is written to Editor.html with the script element removed, leaving
        // only the paragraph.
        assertEquals("<p>Hello</p>", Files.readString(WIDGETS.resolve("DashBoard/" + view + "/Editor.html")).trim());
        assertFalse(Files.exists(WIDGETS.resolve("DashBoard/" + view + "/stale.html")));

        DataObject reports = DataAccessUtil.getInstance().get("DashboardViewToReportMapping",
                new Criteria(Column.getColumn("DashboardViewToReportMapping", "DVDID"), 7002L, QueryConstants.EQUAL));
        // One row per DefaultWidgets key: "1" gives widget 1 with module 1, "2_55" gives widget 2
        // with report 55 and module 4, and "custom_9" gives widget 9 with module 5.
        assertEquals(3, reports.size("DashboardViewToReportMapping"));
        assertEquals(1L, reportRow(reports, 1L).getLong("MODULEID"));
        assertEquals(55L, reportRow(reports, 2L).getLong("REPORTID"));
        assertEquals(4L, reportRow(reports, 2L).getLong("MODULEID"));
        assertEquals(5L, reportRow(reports, 9L).getLong("MODULEID"));

        // A saved URL widget without its address is refused, and the saved layout stays.
        JSONObject bad = new JSONObject(json.toString());
        // The already saved wiki entry is replaced with an empty url.
        bad.getJSONObject("urlinfo").getJSONObject("ExtUrlInfo").put(wiki, new JSONObject().put("title", "Wiki").put("type", "URL").put("url", ""));
        // The save throws "Invalid url provided". The count below stays at 3 (wiki, notes, chart),
        // so the failed save changed no widget rows.
        assertEquals("Invalid url provided", assertThrows(Exception.class, () -> util.saveConfiguration(save, USER, view, bad.toString())).getMessage());
        assertEquals(3, util.getExternalWidgetCount(USER, view));
    }

    @Test
    void keepsTheExternalWidgetRowsOfADashboard() throws Exception {
        String view = "DashboardView_7003";
        DataObject dobj = DataAccessUtil.getInstance().constructDataObject();
        // Fills the DataObject without writing it; the add below makes the rows exist.
        util.putUrlInfoIntoDataObject(request, dobj, USER, view, new JSONArray()
                .put(new JSONObject().put("name", "Status").put("type", "URL").put("url", "https://status"))
                .put(new JSONObject().put("name", "Memo").put("type", "Editor").put("content", "<b>memo</b>")), true);
        DataAccessUtil.getInstance().add(dobj);
        // A URL widget reports its address, and an Editor widget reports the file its content was
        // written to.
        JSONArray widgets = util.getUrlInfoForDashboard(USER, view);
        assertEquals(2, widgets.length());
        // The order of the rows isn't fixed, so each one is matched by name.
        for (int i = 0; i < widgets.length(); i++) {
            JSONObject widget = widgets.getJSONObject(i);
            assertEquals(widget.getString("name").equals("Status") ? "https://status" : "/custom/widgets/DashBoard/" + view + "/Editor.html", widget.getString("url"));
        }
        // The rename moves both rows to the new view name and leaves none under the old one.
        util.updateExternalUrlInfoViewName(USER, view, "DashboardView_7004");
        assertEquals(0, util.getExternalWidgetCount(USER, view));
        assertEquals(2, util.getExternalWidgetCount(USER, "DashboardView_7004"));
        util.removeWidgetInfo(USER, "DashboardView_7004");
        assertEquals(0, util.getExternalWidgetCount(USER, "DashboardView_7004"));

        // Returns -1 when the view has no dimension row, and otherwise the number of
        // DefaultWidgets keys (2 here).
        assertEquals(-1, util.getDefaultAndCustomWidgetsCount(USER, view));
        dimension(USER, view, "{\"DefaultWidgets\":{\"1\":[0,0],\"2\":[1,0]}}");
        assertEquals(2, util.getDefaultAndCustomWidgetsCount(USER, view));
        // The same empty-url rule as in the save, checked on a plain array.
        assertThrows(Exception.class, () -> util.checkExternalURL(new JSONArray().put(new JSONObject().put("type", "URL").put("url", ""))));
    }

    @Test
    void writesWidgetHtmlFiles() throws Exception {
        // The browser's C:\fakepath\ prefix is stripped, "tech_published" writes under HomePage,
        // and the script element is removed (see the read below).
        assertEquals("/custom/widgets/HomePage/Intro.html", util.SaveContent(request, "<p>A</p><script>x()</script>", "tech_published", "C:\\fakepath\\Intro.html"));
        // A second file with the same name gets "(1)" added instead of overwriting the first.
        assertEquals("/custom/widgets/HomePage/Intro(1).html", util.SaveContent(request, "<p>B</p>", "tech_published", "Intro.html"));
        assertEquals("<p>A</p>", Files.readString(WIDGETS.resolve("HomePage/Intro.html")).trim());
        // Only the last part of the given name is kept, so the file lands directly in HomePage.
        assertEquals("/custom/widgets/HomePage/evil.html", util.SaveContent(request, "x", "tech_published", "../../evil.html"));

        // For the "incident" key the given name is ignored and the file is always
        // catalogmessage/incident_edited.html.
        assertEquals("/custom/widgets/catalogmessage/incident_edited.html", util.SaveContent(request, "<i>Tell us more</i>", "incident", "any.html"));
        util.SaveContent(request, "<i>Tell us all</i>", "incident", "any.html");
        // The second write replaced the first, and the content is wrapped as "<body> ... </body>"
        // with spaces.
        assertTrue(Files.readString(WIDGETS.resolve("catalogmessage/incident_edited.html")).contains("<body> <i>Tell us all</i> </body>"));

        JSONObject theme = new JSONObject().put("themeName", "blue").put("isPublished", false).put("isDelete", false);
        // An unpublished theme write goes to SSP/search_widget/<theme>_draft.html.
        util.SaveContent(request, "<p>draft</p>", "search_widget", "s.html", theme);
        assertTrue(Files.exists(WIDGETS.resolve("SSP/search_widget/blue_draft.html")));
        // Publishing with isDelete writes published_<theme>.html and removes the draft.
        util.SaveContent(request, "<p>live</p>", "search_widget", "s.html", theme.put("isPublished", true).put("isDelete", true));
        assertFalse(Files.exists(WIDGETS.resolve("SSP/search_widget/blue_draft.html")));
        assertEquals("<p>live</p>", Files.readString(WIDGETS.resolve("SSP/search_widget/published_blue.html")).trim());

        // Only the files of the listed widgets stay.
        assertTrue(SelfServiceUtil.preventfiles("tech_published", new JSONObject().put("0", new JSONObject().put("type", "Editor").put("url", "/custom/widgets/HomePage/Intro.html"))));
        assertTrue(Files.exists(WIDGETS.resolve("HomePage/Intro.html")));
        assertFalse(Files.exists(WIDGETS.resolve("HomePage/Intro(1).html")));
    }

    @Test
    void managesPortalWidgetsOfAttachedFiles() throws Exception {
        // fileWidgetAccessIds is a shared static map from an access id to a file URL;
        // addWidgetEntryZC uses the entry and removes it.
        SelfServiceUtil.fileWidgetAccessIds.put("snip1", "/custom/widgets/SSP/HtmlSnippet/snippet.html");
        JSONObject snippet = util.addWidgetEntryZC("snip1", "Snippet", "ssp_html_snippet");
        assertEquals("/custom/widgets/SSP/HtmlSnippet/snippet.html", snippet.getString("url"));
        assertFalse(SelfServiceUtil.fileWidgetAccessIds.has("snip1"));

        // A numeric id is read as an upload id: the file moves from uploads/77 into SSP, and the
        // upload folder is deleted.
        JSONObject banner = util.addWidgetEntryZC(String.valueOf(upload(77L, "banner.html")), "Banner", "ssp_published");
        assertEquals("/custom/widgets/SSP/banner.html", banner.getString("url"));
        assertTrue(Files.exists(WIDGETS.resolve("SSP/banner.html")));
        assertFalse(Files.exists(uploads().resolve("77")));
        JSONObject again = util.addWidgetEntryZC(String.valueOf(upload(78L, "banner.html")), "Banner again", "ssp_published");
        // A second file named banner.html gets "_1" before the extension, unlike the "(1)" used by
        // SaveContent.
        assertEquals("/custom/widgets/SSP/banner_1.html", again.getString("url"));

        long bannerId = banner.getLong("widgetId");
        // fetchWidgets lists the published SSP widgets; the snippet entry is not among them.
        JSONObject published = util.fetchWidgets();
        assertTrue(published.has(String.valueOf(bannerId)) && published.has(again.get("widgetId").toString()));
        assertFalse(published.has(snippet.get("widgetId").toString()));
        // The first argument is null, and only the title changes.
        util.updateWidgetEntryZC(null, "Banner 2", String.valueOf(bannerId), "SSP");
        assertEquals("Banner 2", util.fetchWidgetName(bannerId).getString("title"));

        // Deleting removes the widget's row and its file under SSP.
        util.deleteWidgetEntryZC(String.valueOf(bannerId));
        assertFalse(util.fetchWidgets().has(String.valueOf(bannerId)));
        assertFalse(Files.exists(WIDGETS.resolve("SSP/banner.html")));
    }

    @Test
    void keepsColumnAndHeightSettings() throws Exception {
        String view = "DashboardView_7006";
        // With no stored setting, a view reads 2 columns.
        assertEquals(2, util.getNumberOfColumnsForView(USER, view));
        util.saveNumberOfColumns(USER, view, 4, 500);
        assertEquals(4, util.getNumberOfColumnsForView(USER, view));
        // Without the MSP or SCP edition the height is not kept.
        assertEquals(300, util.getDashboardMinHeight(USER, view));
        // Saving the column count did not create a dimension row for the view.
        assertFalse(util.isDimensionInfoExist(USER, view));
        // Removing a dimension row that doesn't exist completes without error.
        util.removeDimensionInfo(USER, view);
        dimension(USER, view, "{\"DefaultWidgets\":{},\"props\":{\"max_cols\":4}}");
        assertTrue(util.isDimensionInfoExist(USER, view));
    }

    private static Row reportRow(DataObject reports, long widgetId) throws Exception {
        // Picks the one mapping row for a widget id among the view's rows.
        return reports.getRow("DashboardViewToReportMapping", new Criteria(Column.getColumn("DashboardViewToReportMapping", "WIDGETID"), widgetId, QueryConstants.EQUAL));
    }

    private static void dimension(long userId, String view, String diminfo) throws Exception {
        // Inserts a layout row directly, skipping the save path and its checks.
        add("WidgetDimensionDetail", "USERID", userId, "VIEWNAME", view, "DIMINFO", diminfo);
    }

    private static long widget(long userId, String view, String urlinfo) throws Exception {
        // Returns the generated EXTWIDGETID, which the layout uses as a key.
        return add("ExternalWidgetDetail", "USERID", userId, "VIEWNAME", view, "URLINFO", urlinfo).getLong("EXTWIDGETID");
    }

    /** The user's uploads for widgets, as the upload of a file leaves them. */
    private static Path uploads() {
        // Server root, then fileAttachments/temp/<user id>/widget_dashboard; each upload is a
        // folder named by its id.
        return Path.of(SDDataManager.getInstance().getRootDir(), "fileAttachments", "temp", String.valueOf(USER), "widget_dashboard");
    }

    private static long upload(long uploadId, String name) throws Exception {
        // The file holds "<p>name</p>", and the id is returned so it can be passed as a widget id.
        Files.createDirectories(uploads().resolve(String.valueOf(uploadId)));
        Files.writeString(uploads().resolve(uploadId + "/" + name), "<p>" + name + "</p>");
        return uploadId;
    }

    /** A signed-in call of the page at that path with those parameters. */
    private static HttpServletRequest request(String path, Map<String, String> parameters) {
        // A dynamic proxy answers only the servlet path, the parameter lookups and the remote
        // address. Every other method returns null, and any method with a primitive return type
        // would throw if called.
        HttpServletRequest call = (HttpServletRequest) Proxy.newProxyInstance(SelfServiceUtilTest.class.getClassLoader(), new Class<?>[] {HttpServletRequest.class},
                (proxy, method, args) -> switch (method.getName()) {
                    case "getServletPath" -> path;
                    case "getParameter" -> parameters.get(args[0]);
                    case "getRemoteAddr" -> "127.0.0.1";
                    default -> null;
                });
        // The util receives a SecurityRequestWrapper around the proxy.
        return new SecurityRequestWrapper(call);
    }
}
