/*
 * Exercises the scheduled request clean-up end to end in a started test context: old closed
 * requests are deleted, or moved into the Arc_ tables and into HTML files under the archive
 * folder, with their content links rewritten to archive URLs. Each test seeds closed requests
 * through request(), turns the Archive and Deletion schedules on through setting(), and calls
 * runWorkOrderArchive on the shared instance. It then checks the active tables, the Arc_ tables,
 * the files and the ErrorLog. A run only proceeds once the RequestUDFMigration IS_COMPLETED flag
 * is true, so every run sets that flag, and settingsOff restores it, turns both schedules off and
 * clears exception rules.
 */
package com.adventnet.servicedesk.archive.util;

import static com.calvodex.servicedesk.server.SDPTestContext.add;
import static com.calvodex.servicedesk.server.SDPTestContext.unique;
import static com.calvodex.servicedesk.server.SDPTestContext.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.calvodex.servicedesk.server.SDPTestContext;
import java.io.File;
import java.nio.file.Files;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The scheduled request clean-up: deleting and archiving old requests, as its task runs it. */
class SDArchiveUtilTest {

    /**
     * One day in milliseconds, declared long so that daysAgo * DAY is computed in long arithmetic;
     * 400 days is 34,560,000,000 ms, which would overflow int.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;
    /**
     * Shared by all tests, and the same instance the scheduled task's start-up run uses.
     */
    private static SDArchiveUtil util;
    private String migrationCompleted;

    @BeforeAll
    static void start() throws Exception {
        SDPTestContext.start();
        util = SDArchiveUtil.getInstance();
        // The scheduled task runs once at start on the same instance; the tests' runs wait for it to end.
        for (int i = 0; i < 300 && value("SELECT PARAMVALUE FROM GlobalConfig WHERE CATEGORY = 'Archive' AND PARAMETER = 'LastArchiveTime'") == null; i++) {
            // Polls every 100 ms, at most 300 times (about 30 seconds), until LastArchiveTime has
            // a value. If it never gets one, the tests start anyway.
            Thread.sleep(100);
        }
    }

    @BeforeEach
    void keepMigrationState() throws Exception {
        // Read before each test so that settingsOff can put back the value it found, since the
        // runs force the flag to true or false.
        migrationCompleted = GlobalConfigUtil.getInstance().getGlobalConfigValue("IS_COMPLETED", "RequestUDFMigration");
    }

    @AfterEach
    void settingsOff() throws Exception {
        // A flag that did not exist before the test is deleted rather than set, so the next test
        // sees the same GlobalConfig rows.
        if (migrationCompleted != null) {
            setting("RequestUDFMigration", "IS_COMPLETED", migrationCompleted);
        } else {
            DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "RequestUDFMigration", QueryConstants.EQUAL)
                    .and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "IS_COMPLETED", QueryConstants.EQUAL)));
        }
        // Both schedules go off after every test, so a later runWorkOrderArchive only does what
        // that test switches on.
        setting("Deletion", "ScheduleDeletion", "false");
        setting("Archive", "ScheduleArchive", "false");
        // Removes the archive exception rules, so the rule added in exceptionRuleFilter can't hold
        // requests back in other tests.
        DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("Archive_Exceptions", "EXCEPTIONID"), null, QueryConstants.NOT_EQUAL));
    }

    /**
     * Takes the category before the parameter, while updateGlobalConfigValue takes the parameter
     * first.
     */
    private static void setting(String category, String parameter, String value) throws Exception {
        GlobalConfigUtil.getInstance().updateGlobalConfigValue(parameter, category, value);
    }

    /** A closed request completed the given days ago, with its description, resolution, a notification, a history entry and a note. */
    private static Long request(String title, int daysAgo) throws Exception {
        // The completion time is daysAgo days before now, which places 400, 100 and 1 days on
        // different sides of the deletion and archive ages the run applies.
        Long id = (Long) add("WorkOrder", "TITLE", title, "REQUESTERID", SDPTestContext.ADMIN_USER_ID, "COMPLETEDTIME",
                System.currentTimeMillis() - daysAgo * DAY).get("WORKORDERID");
        add("WorkOrderStates", "WORKORDERID", id, "STATUSID", 2L, "EMAIL_CC", "cc@x.example");
        // The image links in the description, the history diff and the note all use
        // /api/v3/requests/<id>/, the form that contentLinkRewrite expects the archive to rewrite.
        add("WorkOrderToDescription", "WORKORDERID", id, "FULLDESCRIPTION", "<p>Printer <img src=\"/api/v3/requests/" + id + "/a.png\"></p>");
        add("RequestResolution", "REQUESTID", id, "RESOLUTION", "<p>Replaced the drum</p>");
        // The notification reaches the request only through Notify_WorkOrder, and its text sits in
        // RequestNotificationToDesc, which the archive writes to an arcNotification file.
        Long notificationId = (Long) add("RequestNotification", "NOTIFICATIONTYPE", "reply", "SUBJECT", "Re: " + title).get("NOTIFICATIONID");
        add("Notify_WorkOrder", "NOTIFICATIONID", notificationId, "WORKORDERID", id);
        add("RequestNotificationToDesc", "NOTIFICATIONID", notificationId, "DESCRIPTION", "<p>Done</p>");
        add("WorkOrder_Recipients", "WORKORDERID", id, "RECIPIENT_EMAIL", "user@x.example", "TO_CC_BCC", "TO");
        Long historyId = (Long) add("WorkOrderHistory", "WORKORDERID", id, "OPERATION", "UPDATE").get("HISTORYID");
        add("WorkOrderHistoryDiff", "HISTORYID", historyId, "COLUMNNAME", "Description", "CURRENT_VALUE", "<img src=\"/api/v3/requests/" + id + "/b.png\">");
        add("WorkOrder_Notes", "WORKORDERID", id, "NOTESTEXT", "<img src=\"/api/v3/requests/" + id + "/notes/7/c.png\">");
        return id;
    }

    private static File archiveFile(String folder, Long id) throws Exception {
        // Example: folder arcResolution and id 1500 give
        // <root>archive/arcResolution/1001_2000/1500.html, because getDescFolder groups ids by the
        // thousand.
        return new File(SDDataManager.getInstance().getRootDir() + "archive" + File.separator + folder + File.separator + util.getDescFolder(id)
                + File.separator + id + ".html");
    }

    private static void archiveRun() throws Exception {
        // Unless the migration flag is true, the run is skipped and logged, as
        // scheduledDeleteArchiveRun shows.
        setting("RequestUDFMigration", "IS_COMPLETED", "true");
        setting("Archive", "ScheduleArchive", "true");
        util.runWorkOrderArchive();
    }

    private static String read(File file) throws Exception {
        // Decoded as UTF-8 so the text compares exactly with the stored HTML.
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }

    @Test
    void scheduledDeleteArchiveRun() throws Exception {
        // Three ages: 400 days is old enough for deletion, 100 days only for archiving, and 1 day
        // for neither, as the assertions below expect.
        Long old = request(unique("Old"), 400);
        Long closed = request(unique("Closed"), 100);
        Long recent = request(unique("Recent"), 1);
        // A request that exists only in Arc_WorkOrder, with an id that varies per run. Deletion
        // has to remove already archived requests of that age too.
        Long oldArchived = 900000L + System.nanoTime() % 90000;
        add("Arc_WorkOrder", "WORKORDERID", oldArchived, "TITLE", "Archived long ago", "STATUSNAME", "Closed", "COMPLETEDTIME",
                System.currentTimeMillis() - 400 * DAY);
        setting("Deletion", "ScheduleDeletion", "true");
        setting("Archive", "ScheduleArchive", "true");
        setting("RequestUDFMigration", "IS_COMPLETED", "false");
        // With the migration not completed, nothing is deleted or archived and the skip is logged.
        util.runWorkOrderArchive();
        assertEquals(closed, value("SELECT WORKORDERID FROM WorkOrder WHERE WORKORDERID = ?", closed), "held off until the additional-field migration completes");
        assertTrue(value("SELECT CAST(MESSAGE AS VARCHAR) FROM ErrorLog WHERE SUBERRORMODULE = 'Data Deletion/Archiving' ORDER BY ERRORLOGID DESC")
                .toString().contains("skipped"));

        setting("RequestUDFMigration", "IS_COMPLETED", "true");
        util.runWorkOrderArchive();
        // The old request is deleted outright: it is gone from WorkOrder and was never copied into
        // Arc_WorkOrder.
        assertNull(value("SELECT WORKORDERID FROM WorkOrder WHERE WORKORDERID = ?", old));
        assertNull(value("SELECT WORKORDERID FROM Arc_WorkOrder WHERE WORKORDERID = ?", old));
        assertNull(value("SELECT WORKORDERID FROM Arc_WorkOrder WHERE WORKORDERID = ?", oldArchived));
        assertNull(value("SELECT WORKORDERID FROM WorkOrder WHERE WORKORDERID = ?", closed));
        assertEquals("Closed", value("SELECT STATUSNAME FROM Arc_WorkOrder WHERE WORKORDERID = ?", closed));
        assertEquals(recent, value("SELECT WORKORDERID FROM WorkOrder WHERE WORKORDERID = ?", recent));
        // The last Data Deletion/Archiving log entry marks the whole run as completed.
        assertEquals("Scheduled Data Archiving/Deletion completed.",
                value("SELECT CAST(MESSAGE AS VARCHAR) FROM ErrorLog WHERE SUBERRORMODULE = 'Data Deletion/Archiving' ORDER BY ERRORLOGID DESC"));
    }

    @Test
    void archiveOneSegment() throws Exception {
        String title = unique("Toner");
        Long id = request(title, 120);
        // Fetched before the run, since the run removes the Notify_WorkOrder rows.
        Long notificationId = (Long) value("SELECT NOTIFICATIONID FROM Notify_WorkOrder WHERE WORKORDERID = ?", id);
        Long failing = request(unique("Already archived"), 120);
        // An Arc_WorkOrder row with the same id already exists, so copying this request fails.
        add("Arc_WorkOrder", "WORKORDERID", failing, "TITLE", "An earlier copy");
        archiveRun();
        assertEquals(title, value("SELECT TITLE FROM Arc_WorkOrder WHERE WORKORDERID = ?", id));
        assertEquals("cc@x.example", value("SELECT EMAIL_CC FROM Arc_WorkOrder WHERE WORKORDERID = ?", id));
        assertEquals("user@x.example", value("SELECT RECIPIENT_EMAIL FROM Arc_WorkOrder_Recipients WHERE WORKORDERID = ?", id));
        assertEquals(id, value("SELECT WORKORDERID FROM Arc_Notify_WorkOrder WHERE NOTIFICATIONID = ?", notificationId));
        assertEquals("Re: " + title, value("SELECT SUBJECT FROM Arc_Notification WHERE NOTIFICATIONID = ?", notificationId));
        // Resolution and notification text go to files, not Arc_ tables. Text without request
        // links is written unchanged.
        assertEquals("<p>Replaced the drum</p>", read(archiveFile("arcResolution", id)));
        assertEquals("<p>Done</p>", read(archiveFile("arcNotification", notificationId)));
        assertEquals(1L, value("SELECT COUNT(*) FROM Arc_WorkOrder_Notes WHERE WORKORDERID = ?", id));
        assertEquals(1L, value("SELECT COUNT(*) FROM Arc_WorkOrderHistory WHERE WORKORDERID = ?", id));
        // Every active row of the archived request is gone, in each child table keyed by
        // WORKORDERID.
        for (String table : new String[] {"WorkOrder", "WorkOrderStates", "WorkOrderToDescription", "WorkOrder_Recipients", "Notify_WorkOrder",
            "WorkOrder_Notes", "WorkOrderHistory"}) {
            assertEquals(0L, value("SELECT COUNT(*) FROM " + table + " WHERE WORKORDERID = ?", id), table);
        }
        // Checked by notification id, because RequestNotification has no WORKORDERID column.
        assertEquals(0L, value("SELECT COUNT(*) FROM RequestNotification WHERE NOTIFICATIONID = ?", notificationId));

        // A request that can't be copied fails alone: it stays active, its files are removed and the failure is logged.
        assertEquals(failing, value("SELECT WORKORDERID FROM WorkOrder WHERE WORKORDERID = ?", failing));
        // The description file written for the failing request is deleted again.
        assertFalse(archiveFile("arcDescription", failing).exists());
        // Matched against the exact text the code logs, and only once.
        assertEquals(1L, value("SELECT COUNT(*) FROM ErrorLog WHERE CAST(MESSAGE AS VARCHAR) = ?", "Archivinig Failed for WorkOrder : " + failing));
    }

    @Test
    void exceptionRuleFilter() throws Exception {
        Long kept = request(unique("Kept"), 150);
        // The To address differs in case from the rule value, yet the request is kept, so the
        // match ignores case.
        add("WorkOrder_Recipients", "WORKORDERID", kept, "RECIPIENT_EMAIL", "Boss@Keep.example", "TO_CC_BCC", "TO");
        Long ccOnly = request(unique("Cc only"), 150);
        add("WorkOrder_Recipients", "WORKORDERID", ccOnly, "RECIPIENT_EMAIL", "boss@keep.example", "TO_CC_BCC", "CC");
        // The rule value lists domains separated by a comma and a space. One match is enough, as
        // keep.example shows.
        add("Archive_Exceptions", "EXCEPTION_TYPE", "Archive", "RULE_STRING", "TO_EMAIL", "CONDITION_STRING", "CONTAIN", "VALUE", "other.example, keep.example");
        archiveRun();
        assertEquals(kept, value("SELECT WORKORDERID FROM WorkOrder WHERE WORKORDERID = ?", kept));
        assertEquals(ccOnly, value("SELECT WORKORDERID FROM Arc_WorkOrder WHERE WORKORDERID = ?", ccOnly), "the rule is on To recipients");

        // A page of which every request is kept by a rule is left alone.
        archiveRun();
        // On the second run, the kept request still stays active and never reaches Arc_WorkOrder.
        assertEquals(kept, value("SELECT WORKORDERID FROM WorkOrder WHERE WORKORDERID = ?", kept));
        assertNull(value("SELECT WORKORDERID FROM Arc_WorkOrder WHERE WORKORDERID = ?", kept));
    }

    @Test
    void contentLinkRewrite() throws Exception {
        Long id = request(unique("Screen"), 120);
        Long notificationId = (Long) value("SELECT NOTIFICATIONID FROM Notify_WorkOrder WHERE WORKORDERID = ?", id);
        // The notification text is replaced with links under notifications/<notificationId>,
        // including a data-video-id attribute, to show that attributes other than src are
        // rewritten too.
        com.adventnet.persistence.DataObject desc = DataAccessUtil.getInstance().get("RequestNotificationToDesc",
                new Criteria(Column.getColumn("RequestNotificationToDesc", "NOTIFICATIONID"), notificationId, QueryConstants.EQUAL));
        desc.set("RequestNotificationToDesc", "DESCRIPTION", "<p><img src=\"/api/v3/requests/" + id + "/notifications/" + notificationId
                + "/b.png\" data-video-id=\"/api/v3/requests/" + id + "/notifications/" + notificationId + "/v\"></p>");
        DataAccessUtil.getInstance().update(desc);
        archiveRun();
        // Request links become /api/v3/archive_requests/<id>/, and notifications/<n> becomes
        // archive_notification/<n>.
        assertTrue(read(archiveFile("arcDescription", id)).contains("src=\"/api/v3/archive_requests/" + id + "/a.png\""));
        String notification = read(archiveFile("arcNotification", notificationId));
        assertTrue(notification.contains("src=\"/api/v3/archive_requests/" + id + "/archive_notification/" + notificationId + "/b.png\""), notification);
        assertTrue(notification.contains("data-video-id=\"/api/v3/archive_requests/" + id + "/archive_notification/" + notificationId + "/v\""), notification);
        assertEquals("<img src=\"/api/v3/archive_requests/" + id + "/archive_notes/7/c.png\">",
                value("SELECT CAST(NOTESTEXT AS VARCHAR) FROM Arc_WorkOrder_Notes WHERE WORKORDERID = ?", id));
        assertEquals("<img src=\"/api/v3/archive_requests/" + id + "/b.png\">", value("SELECT CAST(CURRENT_VALUE AS VARCHAR) FROM Arc_WorkOrderHistoryDiff"
                + " WHERE HISTORYID IN (SELECT HISTORYID FROM Arc_WorkOrderHistory WHERE WORKORDERID = ?)", id));

        // Called directly with a null first argument, the table name picks the mapping. For
        // Arc_NotesImages, notes becomes archive_notes. For Arc_ChargesImages, tasks and worklogs
        // become archive_task and archive_worklogs.
        assertEquals("<img src=\"/api/v3/archive_requests/5/archive_notes/7/a.png\">",
                util.modifyContentValue(null, "<img src=\"/api/v3/requests/5/notes/7/a.png\">", "Arc_NotesImages"));
        assertEquals("<img src=\"/api/v3/archive_requests/5/archive_task/2/archive_worklogs/3/a.png\">",
                util.modifyContentValue(null, "<img src=\"/api/v3/requests/5/tasks/2/worklogs/3/a.png\">", "Arc_ChargesImages"));
        // Links outside /api/v3/requests are kept as they are, and null content returns null.
        assertEquals("<img src=\"/images/logo.png\">", util.modifyContentValue(null, "<img src=\"/images/logo.png\">", "Arc_NotesImages"));
        assertNull(util.modifyContentValue(null, null, "Arc_WorkOrder"));
    }

    @Test
    void archiveFolderHelpers() throws Exception {
        // Each folder covers a thousand ids with an inclusive upper bound, so 1000 is still in
        // 1_1000 and 1500 falls in 1001_2000.
        assertEquals("1_1000", util.getDescFolder(1000L));
        assertEquals("1001_2000", util.getDescFolder(1500L));
        assertEquals(10, util.getDocument().getElementsByTagName("archiveTable").getLength());
        // Five ids taken from position 3 with a limit of 100 leave two. Starting at the array's
        // end gives null.
        assertEquals(2, util.getSubArray(new Long[] {1L, 2L, 3L, 4L, 5L}, 3, 100).length);
        assertNull(util.getSubArray(new Long[] {1L}, 1, 100));
    }
}
