/*
 * Tests the change module's helper singleton by calling it as the change handlers and stage
 * plug-ins do: registry lookups, reads of change JSON, stage field scoping, closure rules, history
 * diffs, notifications, configuration, input validation and task clean-up. Changes are inserted as
 * ChangeDetails rows with a chosen stage and status id. Effects are checked through the helper's
 * return values, SQL on the history tables, mail files in the server's outbox, or the change API.
 * Rows added by one test, such as the closure rule, stay in the shared database for the rest of
 * the class.
 */
package com.calvodex.servicedesk.changes.util;

import static com.calvodex.servicedesk.server.SDPTestContext.add;
import static com.calvodex.servicedesk.server.SDPTestContext.unique;
import static com.calvodex.servicedesk.server.SDPTestContext.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.change.ChangeManagementUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.servicedesk.change.ChangeAdminUtil;
import com.calvodex.servicedesk.changes.handler.CMCloseHandler;
import com.calvodex.servicedesk.changes.handler.CMCommonHandler;
import com.calvodex.servicedesk.changes.handler.CMPlanningHandler;
import com.calvodex.servicedesk.server.SDPTestContext;
import com.calvodex.servicedesk.v3api.utils.APICodes;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The change module's helper, called as the change handlers and stage plug-ins call it. */
class ChangeODAPIUtilTest {

    private static final long ADMIN = SDPTestContext.ADMIN_USER_ID;
    /**
     * Fetched once in setup; every test calls the same instance.
     */
    private static ChangeODAPIUtil util;

    @BeforeAll
    static void start() throws Exception {
        SDPTestContext.start();
        util = ChangeODAPIUtil.getInstance();
    }

    @Test
    void stagePluginRegistryAndKeyMaps() throws Exception {
        // Stage names map to handlers, and Approval uses the common handler with no validator. The
        // convenience operation "close" maps to the stage name "Close", and "close_change" maps to
        // a stage whose handler is CMCloseHandler.
        assertSame(CMPlanningHandler.getInstance(), util.getStageHandlers().get("Planning"));
        assertSame(CMCommonHandler.getInstance(), util.getStageHandlers().get("Approval"));
        assertNull(util.getStageValidators().get("Approval"));
        assertEquals("Close", ChangeODAPIUtil.getStageSpecificConvOps().get("close"));
        assertSame(CMCloseHandler.getInstance(), util.getStageHandlers().get(ChangeODAPIUtil.getStageSpecificConvOps().get("close_change")));
        // The key map turns the API field change_owner into the TECHNICIAN column.
        assertEquals("TECHNICIAN", util.getFafrKeys().get("change_owner"));
    }

    @Test
    void changeDataViaTheApiWithAPerCallCache() throws Exception {
        long changeId = addChange("Replace the firewall", 3L, 4L);
        // An APIRequest with only entityId set holds the per-call cache, so a second lookup with
        // the same request returns the identical object.
        APIRequest call = new APIRequest();
        call.entityId = changeId;

        JSONObject parent = util.getParentChangeJSON(call, null, Boolean.TRUE);

        assertEquals("Replace the firewall", parent.getString("title"));
        // A change stored with stage id 3 reports the stage internal name "Planning".
        assertEquals("Planning", parent.getJSONObject("stage").getString("internal_name"));
        assertTrue(((EntityBeanObject) parent).isPartialObject());
        assertSame(parent, util.getParentChangeJSON(call, null, Boolean.TRUE));
        // An unknown id gives null rather than an exception.
        assertNull(util.getFilteredChange(-1L, true, List.of("id", "title")));
    }

    @Test
    void stageFieldScopingAndPermissions() throws Exception {
        long changeId = addChange("Rewire the lab", 1L, 1L);
        EntityBeanObject change = (EntityBeanObject) util.getChange(changeId, true, false);
        JSONObject planning = util.getStageDetails(3L);

        // The list names the fields to keep: the Planning stage's scoping removes
        // scheduled_start_time from the bean but leaves scheduled_end_time, which is listed.
        util.removeFields(planning, change, new ArrayList<>(List.of("scheduled_end_time")));

        assertFalse(change.has("scheduled_start_time"));
        assertTrue(change.has("scheduled_end_time"));
        // A change in stage 1 counts as past Planning but not past Close.
        assertTrue(util.isStageCrossed(change, "Planning"));
        assertFalse(util.isStageCrossed(change, "Close"));
    }

    @Test
    void closureAndMandatoryFieldRules() throws Exception {
        // This mandatory rule for stage 1 stays in the database for the rest of the class and is
        // what makes the closing calls below fail without an end time.
        add("ChangeClosureRules", "COLUMNNAME", "scheduled_end_time", "DISPLAYNAME", "Scheduled End", "MANDATORY", true, "WFSTAGEID", 1L);
        long changeId = addChange("Retire the old wiki", 3L, 4L);
        EntityBeanObject change = (EntityBeanObject) util.getChange(changeId, true, false);
        Long completed = ChangeAdminUtil.getInstance().getStatusId(1L, "Completed");

        // With the third argument true, a missing mandatory field throws code 4003 naming the
        // display name. The same call leaves the names in the thread-local map under
        // CLOSE_MAND_FIELDS, which is read below on the same thread.
        SDPAPIException missing = assertThrows(SDPAPIException.class, () -> util.checkForClosureMandatoryRules(change, completed, true));

        assertEquals(4003, missing.getErrorCode());
        assertTrue(missing.toMessage().toString().contains("Following fields are mandatory : [Scheduled End]"));
        JSONObject threadFields = (JSONObject) ChangeManagementUtil.thLocalRef.get().get("CLOSE_MAND_FIELDS");
        assertEquals("Scheduled End", threadFields.getJSONArray("mandateFieldsDisplayNames").getString(0));
        // The bean takes the field as an object with a "value" string; after that the check
        // passes. With status id 4 the same unfilled change also passes.
        change.put("scheduled_end_time", new JSONObject().put("value", "1700000000000"));
        util.checkForClosureMandatoryRules(change, completed, false);
        util.checkForClosureMandatoryRules((EntityBeanObject) util.getChange(changeId, true, false), 4L, false);

        // The bulk close runs the "close" operation as an ADD over a list of ids, and each id gets
        // its own response_status. The 4003 here shows the rule is checked against the stored
        // change, not the bean edited above.
        JSONObject bulkClose = new JSONObject().put("ids", new JSONArray().put(changeId)).put("change", new JSONObject());
        JSONArray closed = (JSONArray) SDPAPIUtil.invokeAPICall("change", null, EntityOperation.ADD, bulkClose, null, "close", null, ADMIN, true, false, null)
                .er.getData();
        assertEquals(4003, closed.getJSONObject(0).getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getInt("status_code"));
        JSONObject closing = new JSONObject().put("stage", new JSONObject().put("id", 1)).put("status", new JSONObject().put("id", completed));
        // One PUT that sets stage 1, the Completed status and the end time together passes the
        // rule.
        APIRequest put = SDPAPIUtil.invokeUpdateAPI("change", changeId, null, closing.put("scheduled_end_time", 1700000000000L), ADMIN, false, false, false, false, null, false, false);
        assertEquals(MessageType.SUCCESS, put.er.getFinalStatus());
    }

    @Test
    void changeHistoryRows() throws Exception {
        long changeId = addChange("Move the print server", 3L, 4L);
        // The description "plan edited" is what lets the query below find this history row.
        DataObject historyDO = util.initializeHistoryDO(changeId, ADMIN, "UPDATE", "plan edited");
        DataObject plan = DataAccessUtil.getInstance().constructDataObject();
        Row field = new Row("ChangeDescriptiveField");
        field.set("NAME", "roll_out_plan");
        plan.addRow(field);

        // The column name comes from the field row's NAME (roll_out_plan becomes ROLLOUTPLAN), and
        // the stored current value is the CONTENT diff's new value.
        util.addhistoryDiffForDescriptiveFields(List.of(new FieldDiff("NAME", "x", "y"), new FieldDiff("CONTENT", "<p>old</p>", "<p>new</p>")), historyDO,
                "update", plan);

        Object historyId = value("SELECT HISTORYID FROM ChangeHistory WHERE CHANGEID = ? AND DESCRIPTION = 'plan edited'", changeId);
        assertEquals("ROLLOUTPLAN", value("SELECT COLUMNNAME FROM ChangeHistoryDiff WHERE HISTORYID = ?", historyId));
        // CURRENT_VALUE is cast to VARCHAR(100) so the result compares as a string.
        assertEquals("<p>new</p>", value("SELECT CAST(CURRENT_VALUE AS VARCHAR(100)) FROM ChangeHistoryDiff WHERE HISTORYID = ?", historyId));

        // Through the API, an add then an update leaves exactly one CREATE row, plus an UPDATE row
        // whose TITLE diff holds the new title.
        long added = ((EntityBeanObject) SDPAPIUtil.invokeAddAPI("change", null, new JSONObject().put("title", "Patch the mail relay"), ADMIN, false).er.getData()).getId();
        SDPAPIUtil.invokeUpdateAPI("change", added, null, new JSONObject().put("title", "Patch the mail relays"), ADMIN, false, false, false, false, null, false, false);
        assertEquals(1L, value("SELECT COUNT(*) FROM ChangeHistory WHERE CHANGEID = ? AND OPERATION = 'CREATE'", added));
        assertEquals("Patch the mail relays", value("SELECT CAST(d.CURRENT_VALUE AS VARCHAR(100)) FROM ChangeHistoryDiff d JOIN ChangeHistory h"
                + " ON h.HISTORYID = d.HISTORYID WHERE h.CHANGEID = ? AND h.OPERATION = 'UPDATE' AND d.COLUMNNAME = 'TITLE'", added));
    }

    @Test
    void changeNotifications() throws Exception {
        // The unique title lets the poll pick this test's mail out of every file in the shared
        // outbox.
        String title = unique("Upgrade the VPN");
        long changeId = addChange(title, 3L, 4L);

        SDPAPIUtil.invokeUpdateAPI("change", changeId, null, new JSONObject().put("technician", new JSONObject().put("id", ADMIN)), ADMIN, false, false, false, false, null, false, false);

        String mail = null;
        // Waits up to 100 rounds of 50 ms, 5 s in all, for a file that contains the title,
        // rescanning the whole outbox each round and keeping the last match.
        for (int wait = 0; mail == null && wait < 100; wait++) {
            Thread.sleep(50);
            File[] sent = new File(SDDataManager.getInstance().getRootDir(), "mail/outbox").listFiles();
            for (File file : sent == null ? new File[0] : sent) {
                String text = Files.readString(file.toPath());
                mail = text.contains(title) ? text : mail;
            }
        }
        // The owner-assignment mail must go to the admin, carry the change id and title in its
        // subject, and link to the change's API path.
        assertTrue(mail.contains("To: administrator@localhost"));
        assertTrue(mail.contains("Subject: You are the Change Owner of change " + changeId + ": " + title));
        assertTrue(mail.contains("/api/v3/changes/" + changeId));

        String subject = unique("Maintenance window");
        // The second argument is the To address and the third the Cc; the outbox is read only once
        // with no wait, so this test relies on notify having written the file before it returns.
        ChangeODAPIUtil.getInstance().notify(changeId, "administrator@localhost", "cab@x.example", subject, "<p>Tonight</p>", ADMIN, "add", "change", "E-Mail",
                "text/html", true, false);
        String withCc = null;
        for (File file : new File(SDDataManager.getInstance().getRootDir(), "mail/outbox").listFiles()) {
            String text = Files.readString(file.toPath());
            withCc = text.contains("Subject: " + subject) ? text : withCc;
        }
        assertTrue(withCc.contains("Cc: cab@x.example"));
    }

    @Test
    void changeConfiguration() throws Exception {
        // The inserted parameter shows up next to AllowBulkClose in the ChangeClosure group; an
        // unknown parameter gives null, and all values are strings.
        add("ChangeConfigurations", "CATEGORY", "ChangeClosure", "PARAMETER", "ClosureCommentRequired", "PARAMVALUE", "false", "HELPDESKID", 1L);

        assertEquals("true", util.getChangeConfigParamValue("ChangeClosure", "AllowBulkClose"));
        assertNull(util.getChangeConfigParamValue("ChangeClosure", "NoSuchParameter"));
        JSONObject closure = util.getAllChangeConfigs().getJSONObject("ChangeClosure");
        assertEquals("true", closure.getString("AllowBulkClose"));
        assertEquals("false", closure.getString("ClosureCommentRequired"));
    }

    @Test
    void userSiteAndGroupInputValidation() throws Exception {
        long requester = ((Number) add("AaaUser", "FIRST_NAME", "Rita Requester").get("USER_ID")).longValue();
        long site = ((Number) add("SiteDefinition", "NAME", unique("Harbour")).get("SITEID")).longValue();
        long otherSite = ((Number) add("SiteDefinition", "NAME", unique("Airport")).get("SITEID")).longValue();
        long group = ((Number) add("QueueDefinition", "QUEUENAME", unique("Network"), "SITEID", otherSite).get("QUEUEID")).longValue();

        // The admin passes the TECH check; a user with no technician role fails, and the message
        // joins the field label and the user's name with a hyphen.
        util.validateUserForUserType("TECH", new JSONObject().put("id", ADMIN), "Change Owner", null, null, false);
        SDPAPIException notTech = assertThrows(SDPAPIException.class,
                () -> util.validateUserForUserType("TECH", new JSONObject().put("id", requester), "Change Owner", null, null, false));
        assertTrue(notTech.toMessage().toString().contains("Change Owner-Rita Requester"));
        // The group was created in otherSite, so it passes for that site and fails with
        // SITE_GROUP_MISMATCH for any other.
        util.validateSG(otherSite, new JSONObject().put("id", group));
        SDPAPIException mismatch = assertThrows(SDPAPIException.class, () -> util.validateSG(site, new JSONObject().put("id", group)));
        assertEquals(APICodes.CodeEnum.SITE_GROUP_MISMATCH.getCode(), mismatch.getErrorCode());
    }

    @Test
    void cleanUpAfterWorkflowChangeAndBulkOperations() throws Exception {
        long changeId = addChange("Decommission the fax", 3L, 4L);
        long task = ((Number) add("TaskDetails", "TITLE", "Unplug it", "STATUSID", 1L, "PER_OF_COMPLETION", 10).get("TASKID")).longValue();
        // The link row ties the task to the change in stage 3, which is the row
        // cancelTasksAssociatedToChange acts on.
        add("ChangeToTaskDetails", "TASKID", task, "CHANGEID", changeId, "STAGEID", 3L);

        util.cancelTasksAssociatedToChange(changeId);

        // Cancelling sets the status id to 5 and completion to 100, and writes a task history row
        // whose StatusID diff reads "Cancelled".
        assertEquals(5L, value("SELECT STATUSID FROM TaskDetails WHERE TASKID = ?", task));
        assertEquals(100, value("SELECT PER_OF_COMPLETION FROM TaskDetails WHERE TASKID = ?", task));
        Object historyId = value("SELECT HISTORYID FROM TaskDetailsHistory WHERE TASKID = ?", task);
        assertEquals("Cancelled", value("SELECT CAST(CURRENT_VALUE AS VARCHAR(100)) FROM TaskDetailsHistoryDiff WHERE HISTORYID = ? AND COLUMNNAME = 'StatusID'", historyId));
    }

    @Test
    void smallQueries() throws Exception {
        long site = ((Number) add("SiteDefinition", "NAME", unique("Depot")).get("SITEID")).longValue();
        // Only this change gets a SITEID; addChange never sets one.
        long open = ((Number) add("ChangeDetails", "TITLE", "Open change", "SITEID", site, "WFSTAGEID", 3L, "WFSTATUSID", 4L).get("CHANGEID")).longValue();
        long closed = addChange("Closed change", 1L, 2L);

        assertEquals(site, util.getSIteIdForChange(open));
        // A change in stage 3 with status 4 reads as open, and one in stage 1 with status 2 reads
        // as closed.
        assertFalse(util.isChangeClosed(open));
        assertTrue(util.isChangeClosed(closed));
    }

    private static long addChange(String title, long stageId, long statusId) throws Exception {
        // Every change gets the same template and scheduled start time, and the start time is the
        // field that stage scoping removes.
        return ((Number) add("ChangeDetails", "TITLE", title, "WFSTAGEID", stageId, "WFSTATUSID", statusId, "SCHEDULEDSTARTTIME", 1700000000000L,
                "TEMPLATEID", 1701L).get("CHANGEID")).longValue();
    }
}
