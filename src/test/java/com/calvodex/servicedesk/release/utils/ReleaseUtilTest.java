/*
 * Integration tests that run ReleaseUtil against a started test server. Each test either adds rows
 * directly through SDPTestContext.add or creates releases through the v3 API helpers, then calls
 * ReleaseUtil and checks the outcome with assertions or with SQL read back through value. start
 * must run before any helper, because add, value, the SDPAPIUtil calls and the SDPServer settings
 * all need the running context. All tests share one database, so the release team group is created
 * once and cached, and each test creates its own releases and technicians. Release mail and its
 * record may appear after the call returns, so mails and awaitCount poll for up to 10 seconds.
 */
package com.calvodex.servicedesk.release.utils;

import static com.calvodex.servicedesk.server.SDPTestContext.add;
import static com.calvodex.servicedesk.server.SDPTestContext.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.WorkflowBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.utils.WorkflowUtil;
import com.calvodex.servicedesk.server.SDPServer;
import com.calvodex.servicedesk.server.SDPTestContext;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

public class ReleaseUtilTest {

    /**
     * A shared instance from getInstance; the tests only call methods on it and keep no per-test
     * state here.
     */
    private final ReleaseUtil releaseUtil = ReleaseUtil.getInstance();

    @BeforeAll
    static void start() throws Exception {
        // Runs once before any test in the class; every helper below depends on the context it
        // starts.
        SDPTestContext.start();
    }

    /**
     * Holds the group id that releaseTeam creates lazily; it stays null until the first call and
     * is then reused by every test, so only one such group row is added per run.
     */
    private static Long releaseTeam;

    /** The group of site 1601 that the technicians of these tests serve. */
    public static synchronized long releaseTeam() throws Exception {
        // Because the method is synchronized, two callers cannot both see null and each add a
        // group; every call after the first returns the cached id.
        if (releaseTeam == null) {
            releaseTeam = add("QueueDefinition", "QUEUENAME", "Release Team", "SITEID", 1601L).getLong("QUEUEID");
        }
        return releaseTeam;
    }

    /** Adds a technician with a mail address, in the group when given; returns the user id. */
    public static long technician(String name, String email, Long groupId) throws Exception {
        // A technician needs several linked rows, and each later add is keyed by an id returned by
        // an earlier one, so the order of these statements matters.
        long id = add("AaaUser", "FIRST_NAME", name).getLong("USER_ID");
        Row contact = add("AaaContactInfo", "EMAILID", email);
        // Links the mail address to the user; the notification test relies on this address to
        // receive mail.
        add("AaaUserContactInfo", "USER_ID", id, "CONTACTINFO_ID", contact.get("CONTACTINFO_ID"));
        add("SDUser", "USERID", id, "STATUS", "ACTIVE");
        // The inner add creates the PortalUsers row first, and its generated ID becomes the key of
        // the PortalTechnicians row.
        add("PortalTechnicians", "ID", add("PortalUsers", "USERID", id, "HELPDESKID", 1L, "STATUS", "ACTIVE").get("ID"));
        // With a null group the technician is left out of every group, which roleValidation uses
        // to build an outsider.
        if (groupId != null) {
            add("Queue_Technician", "QUEUEID", groupId, "TECHNICIANID", id);
        }
        return id;
    }

    /** Adds a release through the v3 API as the administrator; returns it as read back. */
    public static EntityBeanObject addRelease(JSONObject release) {
        // Adds the release as the administrator (null user). The assertion message carries the
        // full result JSON, so a failed add shows the API's reason.
        APIRequest request = SDPAPIUtil.invokeAddAPI("release", "/releases", release, null, false);
        assertEquals(MessageType.SUCCESS, request.er.getFinalStatus(), request.er.getResultJSON(EntityOperation.ADD).toString());
        return (EntityBeanObject) request.er.getData();
    }

    /** Updates a release through the v3 API as the administrator; returns it as read back. */
    public static EntityBeanObject update(long id, JSONObject release) {
        // Follows the same pattern as addRelease; the flags are passed unchanged as false and
        // null.
        APIRequest request = SDPAPIUtil.invokeUpdateAPI("release", id, "/releases/" + id, release, null, false, false, false, false, null, false, false);
        assertEquals(MessageType.SUCCESS, request.er.getFinalStatus(), request.er.getResultJSON(EntityOperation.UPDATE).toString());
        return (EntityBeanObject) request.er.getData();
    }

    /**
     * Builds a body of the form {"stage":{"id":..},"status":{"id":..}}, used both as an update
     * payload and, in stageStatusChecks, as the fields of a release bean.
     */
    public static JSONObject stageStatus(long stageId, long statusId) {
        return new JSONObject().put("stage", new JSONObject().put("id", stageId)).put("status", new JSONObject().put("id", statusId));
    }

    /** The mails in the outbox whose text has the given part, once there is one (release mail is queued); waits up to 10 s. */
    public static List<String> mails(String part) throws Exception {
        // If the mail.outbox setting is missing or empty, the outbox falls back to mail/outbox
        // under server.home.
        String folder = SDPServer.getSetting("mail.outbox");
        File outbox = folder == null || folder.isEmpty() ? new File(SDPServer.getSetting("server.home"), "mail/outbox") : new File(folder);
        List<String> found = new ArrayList<>();
        // The sleep is the loop step, so the first scan runs at once and later scans follow every
        // 100 ms until a match is found or 10 seconds pass. An empty list therefore means no
        // matching mail appeared in time.
        for (long end = System.currentTimeMillis() + 10000; found.isEmpty() && System.currentTimeMillis() < end; Thread.sleep(100)) {
            // listFiles returns null while the folder does not exist yet; that case is treated as
            // an empty folder instead of failing.
            File[] files = outbox.listFiles();
            for (File file : files == null ? new File[0] : files) {
                // Each file is read whole as UTF-8 and matched by substring, so every file
                // containing part is collected, not just the first.
                String mail = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
                if (mail.contains(part)) {
                    found.add(mail);
                }
            }
        }
        return found;
    }

    /** One holder of a prominent role; an engineer must serve the release's site and group. */
    @Test
    void roleValidation() throws Exception {
        // Created with no group, so this user belongs to neither the release's group nor any role.
        long outsider = technician("Otto Outsider", "otto@example.com", null);
        long id = addRelease(new JSONObject().put("title", "Roles").put("site", new JSONObject().put("id", 1601))
                .put("group", new JSONObject().put("id", releaseTeam()))).getId();

        // Two identical role entries in one update must be rejected, and the first message names
        // the field role.
        APIRequest twoManagers = SDPAPIUtil.invokeUpdateAPI("release", id, "/releases/" + id,
                new JSONObject().put("roles", new JSONArray().put(role(2, 2)).put(role(2, 2))), null, false, false, false, false, null, false, false);
        assertEquals(MessageType.FAILED, twoManagers.er.getFinalStatus());
        assertEquals("role", twoManagers.er.getMessages().getMessages().get(0).getString("field"));

        // Role 3 given to the outsider must fail, with the failure reported under the field name
        // Release Engineer.
        APIRequest outsiderEngineer = SDPAPIUtil.invokeUpdateAPI("release", id, "/releases/" + id,
                new JSONObject().put("roles", new JSONArray().put(role(3, outsider))), null, false, false, false, false, null, false, false);
        assertEquals(MessageType.FAILED, outsiderEngineer.er.getFinalStatus());
        assertEquals("Release Engineer", outsiderEngineer.er.getMessages().getMessages().get(0).getString("field"));
        // With role 2 the outsider fails with a different message, one that requires the user to
        // be a release manager.
        APIRequest outsiderManager = SDPAPIUtil.invokeUpdateAPI("release", id, "/releases/" + id,
                new JSONObject().put("roles", new JSONArray().put(role(2, outsider))), null, false, false, false, false, null, false, false);
        assertEquals("The user of the role Release Manager must be a release manager", outsiderManager.er.getMessages().getMessages().get(0).getString("message"));

        // This technician is in the release team, which is the release's group, so the engineer
        // role now passes.
        long engineer = technician("Elle Engineer", "elle@example.com", releaseTeam());
        // User 2 holds role 2 and the engineer holds role 3. Asking for user 2's roles is expected
        // to return only role 2, and the engineer is found by the role key release_engineer.
        EntityBeanObject release = update(id, new JSONObject().put("roles", new JSONArray().put(role(2, 2)).put(role(3, engineer))));
        assertEquals(Arrays.asList(2L), releaseUtil.getRoleIdsForUser(release, 2L));
        assertTrue(releaseUtil.isRoleAssignedToUser(engineer, release, "release_engineer"));
        // Both earlier updates failed, so the outsider was never saved on the release.
        assertFalse(releaseUtil.isUserAssigned(release, outsider));

        // Another group of the site: the engineer, who does not serve it, is dropped with a warning.
        long otherTeam = add("QueueDefinition", "QUEUENAME", "Other Team", "SITEID", 1601L).getLong("QUEUEID");
        // Changing the group succeeds overall but returns a warning first. The engineer is not a
        // member of the new group and is removed, leaving only user 2's role.
        APIRequest moved = SDPAPIUtil.invokeUpdateAPI("release", id, "/releases/" + id,
                new JSONObject().put("group", new JSONObject().put("id", otherTeam)), null, false, false, false, false, null, false, false);
        assertEquals(MessageType.SUCCESS, moved.er.getFinalStatus());
        assertEquals("warning", moved.er.getMessages().getMessages().get(0).getString("type"));
        JSONArray roles = ((EntityBeanObject) moved.er.getData()).getJSONArray("roles");
        assertEquals(1, roles.length());
        assertEquals(2L, roles.getJSONObject(0).getJSONObject("user").getLong("id"));
    }

    /** A release read outside an API call, from the trash too; an unknown one is null. */
    @Test
    void releaseFetch() throws Exception {
        long id = addRelease(new JSONObject().put("title", "Fetch me")).getId();
        // Moves the release to the trash through the convenience operation move_to_trash.
        SDPAPIUtil.invokeAPICall("release", id, EntityOperation.UPDATE, null, null, "move_to_trash", false, null, false, null);

        // getReleaseDetails still returns the trashed release, while getReleaseBeanWithReqFields
        // returns null for it below; isTrashed is checked both with the bean and with the id.
        EntityBeanObject trashed = releaseUtil.getReleaseDetails(id);
        assertEquals("Fetch me", trashed.getString("title"));
        assertTrue(releaseUtil.isTrashed(trashed));
        assertTrue(releaseUtil.isTrashed(id));
        assertNull(releaseUtil.getReleaseBeanWithReqFields(id, Arrays.asList("title"), false, null));
        // An id with no release gives null, not an exception.
        assertNull(releaseUtil.getReleaseDetails(987654321L));
    }

    /** Stage and status changes, a status of another stage, crossed stages, empty HTML. */
    @Test
    void stageStatusChecks() throws Exception {
        EntityBeanObject release = addRelease(new JSONObject().put("title", "Checks").put("stage", new JSONObject().put("id", 3))
                .put("status", new JSONObject().put("id", 5)));
        // A clone whose status is set back to the original status bean must count as having no
        // stage or status change.
        EntityBeanObject moved = (EntityBeanObject) release.clone();
        moved.put("status", release.getEntityBeanObject("status"));
        assertFalse(releaseUtil.isStageStatusChanged(moved, release));
        // For a release at stage 3, the test expects submission to count as crossed but stage id 3
        // itself not to count as crossed.
        assertTrue(releaseUtil.isStageCrossed(release, "submission"));
        assertFalse(releaseUtil.isStageCrossed(release, 3L));
        assertFalse(releaseUtil.isClosed_Completed(release));

        // Builds a bean whose stage id 2 differs from the stage id 3 carried inside its status, so
        // the status does not belong to the stage.
        EntityBeanObject mismatch = EntityBeanObject.getNewBeanObject(Entity.getByName("release"), stageStatus(2, 5));
        mismatch.put("stage", EntityBeanObject.getNewBeanObject(null, new JSONObject().put("id", 2)));
        mismatch.put("status", EntityBeanObject.getNewBeanObject(null, new JSONObject().put("id", 5).put("stage", new JSONObject().put("id", 3))));
        // Validation with a null old release must throw with error code 4001; the same pair sent
        // through the API below gives status_code 4001 in the first message.
        SDPAPIException failure = assertThrows(SDPAPIException.class, () -> releaseUtil.validateReleaseStageStatus(null, mismatch));
        assertEquals(4001, failure.getErrorCode());
        APIRequest put = SDPAPIUtil.invokeUpdateAPI("release", release.getId(), "/releases/" + release.getId(), stageStatus(2, 5), null, false, false, false, false, null, false, false);
        assertEquals(4001, put.er.getMessages().getMessages().get(0).getInt("status_code"));

        // Markup holding only a div, a line break and a non-breaking space counts as empty HTML;
        // any visible text does not.
        assertTrue(releaseUtil.isHTMLNull("<div><br>&nbsp;</div>"));
        assertFalse(releaseUtil.isHTMLNull("<div>x</div>"));
    }

    /** Stages a workflow drops, their open tasks cancelled, approvals cleared, the stage reset. */
    @Test
    void workflowEnforcement() throws Exception {
        long id = addRelease(new JSONObject().put("title", "Workflow").put("stage", new JSONObject().put("id", 5))
                .put("status", new JSONObject().put("id", 7))).getId();
        WorkflowBean standard = WorkflowUtil.getWorkflow(1L);
        // With a null previous workflow, the stages that workflow 1 conflicts with are expected to
        // be only stage 5, whose name is Review.
        List<Long> conflicting = releaseUtil.getConflictingStages(null, standard);
        assertEquals(Collections.singletonList(5L), conflicting);
        assertEquals(Collections.singletonList("Review"), releaseUtil.getStageNames(conflicting));

        // Adds an open task and an approval level, both tied to the release at stage 5, so each
        // cleanup call below has something to act on.
        long openTask = add("TaskDetails", "TITLE", "Check logs", "STATUSID", 1L).getLong("TASKID");
        add("ReleaseToTasks", "RELEASEID", id, "TASKID", openTask, "STAGEID", 5L);
        approvalLevel(id, 5L);
        // The calls run in order: cancel tasks, clear approvals, then reset stage and status. The
        // assertions below check each effect afterwards.
        releaseUtil.checkAndCancelTasks(id, conflicting);
        releaseUtil.invalidateAllApprovals(id, conflicting);
        releaseUtil.resetToDefaultStageStatus(Collections.singletonList(id));

        // The task is expected at status 5 with one history row. No approval level is expected to
        // remain, and the release is expected back at stage 2, status 3.
        assertEquals(5L, value("SELECT STATUSID FROM TaskDetails WHERE TASKID = ?", openTask));
        assertEquals(1L, value("SELECT COUNT(*) FROM TaskDetailsHistory WHERE TASKID = ?", openTask));
        assertEquals(0L, value("SELECT COUNT(*) FROM ReleaseApprovalLevel WHERE EntityID = ?", id));
        assertEquals(2L, value("SELECT STAGEID FROM ReleaseDetails WHERE RELEASEID = ?", id));
        assertEquals(3L, value("SELECT STATUSID FROM ReleaseDetails WHERE RELEASEID = ?", id));

        // For a release created from template 2, moving to stage 5, status 7 is rejected with
        // status code 4002.
        long emergency = addRelease(new JSONObject().put("title", "Hotfix").put("template", new JSONObject().put("id", 2))).getId();
        APIRequest toReview = SDPAPIUtil.invokeUpdateAPI("release", emergency, "/releases/" + emergency, stageStatus(5, 7), null, false, false, false, false, null, false, false);
        assertEquals(4002, toReview.er.getMessages().getMessages().get(0).getInt("status_code"));
    }

    /** The role holders are mailed and the mail is recorded; a disabled template sends nothing. */
    @Test
    void notifications() throws Exception {
        // The engineer role gives the release a recipient who has a mail address and is in the
        // release's group.
        long engineer = technician("Nina Notified", "nina@example.com", releaseTeam());
        EntityBeanObject release = addRelease(new JSONObject().put("title", "Notify").put("roles", new JSONArray().put(role(3, engineer))));
        // The two trailing nulls are passed unchanged. Mail is matched by a subject text
        // containing the release id and title, and exactly one is expected.
        releaseUtil.notifyUsingTemplate("Release_Updated", release, release.getId(), null, null);
        assertEquals(1, mails("Release " + release.getId() + " updated: Notify").size());
        // The notification record may be written after the mail, so this polls until the count
        // reaches 1.
        assertEquals(1L, awaitCount(1, "SELECT COUNT(*) FROM Notify_Release WHERE RELEASEID = ?", release.getId()));

        // Disables the Release_Updated template. The finally block enables it again, so later
        // tests still get mail even if the assertion fails.
        DataAccessUtil.getInstance().update(updateEnabled("Release_Updated", false));
        try {
            releaseUtil.notifyUsingTemplate("Release_Updated", release, release.getId(), null, null);
            // The count stays at one because the earlier mail is still in the outbox; mails
            // returns as soon as it finds that mail.
            assertEquals(1, mails("Release " + release.getId() + " updated: Notify").size());
        } finally {
            DataAccessUtil.getInstance().update(updateEnabled("Release_Updated", true));
        }
        // For template Release_RoleAssigned, with 2L and false passed as given, the result is
        // expected to include stage-scoped placeholders and the role name placeholder.
        JSONArray variables = releaseUtil.getReleaseVariablesJSON(2L, "Release_RoleAssigned", false);
        assertTrue(variables.toString().contains("${stage[planning].description}"));
        assertTrue(variables.toString().contains("${role_name}"));
    }

    /**
     * Builds an update of ISENABLED on the NotificationContent rows whose NOTIFICATIONTYPE matches
     * type; the criteria takes the same form as in deletedLongAgo.
     */
    private static com.adventnet.ds.query.UpdateQuery updateEnabled(String type, boolean enabled) {
        com.adventnet.ds.query.UpdateQuery update = new com.adventnet.ds.query.UpdateQueryImpl("NotificationContent");
        update.setUpdateColumn("ISENABLED", enabled);
        update.setCriteria(new com.adventnet.ds.query.Criteria(com.adventnet.ds.query.Column.getColumn("NotificationContent", "NOTIFICATIONTYPE"), type, 0));
        return update;
    }

    /** Notifications and notes of a release as one timeline, newest first, paged. */
    @Test
    void conversationTimeline() throws Exception {
        long id = addRelease(new JSONObject().put("title", "Timeline")).getId();
        // One notification at time 1000 and two notes at 2000 and 3000 give the release three
        // timeline entries.
        Row notification = add("ReleaseNotification", "SENDERID", 2L, "NOTIFICATIONTITLE", "Mail one", "NOTIFICATIONTYPE", "Release_Updated",
                "NOTIFICATIONDATE", 1000L);
        // Links the notification to the release; without this row it would not be part of the
        // release's conversations.
        add("Notify_Release", "NOTIFICATIONID", notification.get("NOTIFICATIONID"), "RELEASEID", id);
        add("ReleaseNotes", "RELEASEID", id, "CREATEDTIME", 2000L, "CREATEDBY", 2L, "NOTESTYPE", "note", "NOTESTEXT", "Note two", "STAGEID", 2L);
        add("ReleaseNotes", "RELEASEID", id, "CREATEDTIME", 3000L, "CREATEDBY", 2L, "NOTESTYPE", "note", "NOTESTEXT", "Note three", "STAGEID", 2L);

        // Requests two rows in descending order as user 2. Of the three entries, Note three (3000)
        // and then Note two (2000) come back, and has_more_rows is true because the notification
        // at 1000 is left over.
        APIRequest request = APIRequest.getInstance(new InputData(new JSONObject().put("list_info", new JSONObject().put("row_count", 2)
                .put("sort_order", "desc")), Entity.getByName("release"), new Long[] {id}), null, false, EntityOperation.GET, false, 2L);
        // The request is built by hand, so the entity id and the convenience operation name are
        // set on it directly.
        request.entityId = id;
        request.convenienceOperationName = "conversations";
        APIResult result = releaseUtil.getConversationDetails(request);
        JSONObject json = result.er.getResultJSON(EntityOperation.GET);
        JSONArray conversations = json.getJSONArray("conversations");
        assertEquals(Arrays.asList("Note three", "Note two"), Arrays.asList(conversations.getJSONObject(0).getString("title"),
                conversations.getJSONObject(1).getString("title")));
        assertTrue(json.getJSONObject("list_info").getBoolean("has_more_rows"));
    }

    /** A child operation and a failure in the release's history. */
    @Test
    void history() throws Exception {
        long id = addRelease(new JSONObject().put("title", "History")).getId();
        // Stage data for stage 3 with a description; actual_start_time is in the field list below
        // but absent from the bean.
        EntityBeanObject stageData = EntityBeanObject.getNewBeanObject(Entity.getByName("release_stage_data"),
                new JSONObject().put("stage", new JSONObject().put("id", 3)).put("description", "Plan the cut-over"));
        // The last argument is a message key; the stored history description is expected to read
        // Release added.
        releaseUtil.addReleaseHistoryForChildOperation(id, Entity.getByName("release_stage_data"), "stage_data_add", stageData,
                Arrays.asList("stage", "description", "actual_start_time"), "history.release.add");
        assertEquals("Release added", value("SELECT DESCRIPTION FROM ReleaseHistory WHERE RELEASEID = ? AND OPERATION = 'stage_data_add'", id));
        // The diff row for column STAGEID is expected to hold 3 as its current value, cast to text
        // for the comparison.
        assertEquals("3", value("SELECT CAST(d.CURRENT_VALUE AS VARCHAR) FROM ReleaseHistoryDiff d JOIN ReleaseHistory h ON h.HISTORYID = d.HISTORYID"
                + " WHERE h.RELEASEID = ? AND d.COLUMNNAME = 'STAGEID'", id));

        // Records a failed notify operation; three diff rows are expected for it.
        releaseUtil.addHistoryEntryForFailure(id, "notify", "No mail address", "Mail failed", "message", "4001", null, "to");
        assertEquals(3L, value("SELECT COUNT(*) FROM ReleaseHistoryDiff d JOIN ReleaseHistory h ON h.HISTORYID = d.HISTORYID"
                + " WHERE h.RELEASEID = ? AND h.OPERATION = 'notify'", id));
    }

    /** Settings read from ReleaseConfigurations; old trashed releases stay while the Release module is not licensed. */
    @Test
    void configurationAndTrashCleanup() throws Exception {
        // No row exists for this category and parameter, so the value is null.
        assertNull(releaseUtil.getReleaseConfig("ReleaseApprovals", "RestrictResetLevels"));
        // This is false while no row exists; adding the GlobalEditOnAllStages / IsREAllowed row
        // with value true turns it on.
        assertFalse(releaseUtil.canREeditAllStages());
        add("ReleaseConfigurations", "CATEGORY", "GlobalEditOnAllStages", "PARAMETER", "IsREAllowed", "PARAMVALUE", "true");
        assertTrue(releaseUtil.canREeditAllStages());

        long id = addRelease(new JSONObject().put("title", "Long gone")).getId();
        // Sets DELETEDTIME to 1000 so the release looks as if it was deleted long ago.
        DataAccessUtil.getInstance().update(deletedLongAgo(id));
        releaseUtil.cleanTrashedReleases();
        // The release row must still exist after the cleanup runs.
        assertNotNull(value("SELECT RELEASEID FROM ReleaseDetails WHERE RELEASEID = ?", id));
    }

    private static com.adventnet.ds.query.UpdateQuery deletedLongAgo(long id) {
        // Sets DELETEDTIME only on the row whose RELEASEID equals id.
        com.adventnet.ds.query.UpdateQuery update = new com.adventnet.ds.query.UpdateQueryImpl("ReleaseDetails");
        update.setUpdateColumn("DELETEDTIME", 1000L);
        update.setCriteria(new com.adventnet.ds.query.Criteria(com.adventnet.ds.query.Column.getColumn("ReleaseDetails", "RELEASEID"), id, 0));
        return update;
    }

    /** An approval of a release's level is approved with the comments given. */
    @Test
    void approvalAction() throws Exception {
        long id = addRelease(new JSONObject().put("title", "Approve me")).getId();
        // Adds a level at stage 2 with one approval by user 2 at status 2.
        long level = approvalLevel(id, 2L);
        long approval = add("ApprovalDetails", "approval_level_id", level, "STATUSID", 2L, "APPROVERID", 2L).getLong("APPROVALID");
        assertTrue(releaseUtil.isUserPresentInApprovals(id, 2L));

        // Approving as user 2 with a comment is expected to set status 3 and store the comment.
        releaseUtil.updateApprovalDetails(approval, level, id, "APPROVE", "Looks good", 2L, false);
        assertEquals(3L, value("SELECT STATUSID FROM ApprovalDetails WHERE APPROVALID = ?", approval));
        assertEquals("Looks good", value("SELECT COMMENTS FROM ApprovalDetails WHERE APPROVALID = ?", approval));
    }

    /** Configuration items added and removed, a change's downtimes copied, the downtime stages. */
    @Test
    void cmdbAndDowntime() throws Exception {
        // Old set {1,2} and new set {2,3,4} give added {3,4} and removed {1}; 2 is in both sets
        // and appears in neither result.
        JSONObject diff = releaseUtil.getCIDiff(new HashSet<>(Arrays.asList(1L, 2L)), new HashSet<>(Arrays.asList(2L, 3L, 4L)));
        assertEquals(new HashSet<>(Arrays.asList(3L, 4L)), diff.get("addedCIs"));
        assertEquals(new HashSet<>(Arrays.asList(1L)), diff.get("removedCIs"));

        long id = addRelease(new JSONObject().put("title", "Downtime")).getId();
        long change = add("ChangeDetails", "TITLE", "Upgrade").getLong("CHANGEID");
        add("Change_DownTimeDetails", "CHANGEID", change, "DESCRIPTION", "DB offline", "STARTTIME", 1000L, "ENDTIME", 2000L);
        add("Change_DownTimeDetails", "CHANGEID", change, "DESCRIPTION", "App offline", "STARTTIME", 3000L, "ENDTIME", 4000L);
        // The link row is built in a DataObject but not stored yet; downtimes are copied from it
        // first, and the link is added afterwards.
        DataObject link = DataAccessUtil.getInstance().constructDataObject();
        Row row = new Row("ReleaseToChanges");
        row.set("RELEASEID", id);
        row.set("CHANGEID", change);
        link.addRow(row);
        releaseUtil.copyChangeDownTimesToRelease(link);
        DataAccessUtil.getInstance().add(link);
        // Both downtimes of the change are expected to be copied to the release.
        assertEquals(2L, value("SELECT COUNT(*) FROM ReleaseDownTimeDetails WHERE RELEASEID = ?", id));

        // Maps stage keys to ids; planning is expected to be 3 and deployment 4.
        Map<String, Long> stages = releaseUtil.getDowntimeStageIds();
        assertEquals(3L, stages.get("planning"));
        assertEquals(4L, stages.get("deployment"));
    }

    /** Adds an approval level of the release's stage under the release (/releases/<id>/approval_levels); returns its id. */
    public static long approvalLevel(long releaseId, long stageId) throws Exception {
        // Adds the level as the administrator; its new id is read from the response status, not
        // from the data.
        APIRequest level = SDPAPIUtil.invokeAddAPI("release_approval_level", "/releases/" + releaseId + "/approval_levels",
                new JSONObject().put("name", "Level 1").put("level", 1).put("stage", new JSONObject().put("id", stageId)), SDPTestContext.ADMIN_USER_ID, false);
        return level.er.getMessages().getResponseStatus().getLong("id");
    }

    /** The count the SQL selects once it is the expected one (release mail is recorded after it is sent); waits up to 10 s. */
    public static Object awaitCount(long expected, String sql, Object... params) throws Exception {
        // Reads once before the loop, so a count that already matches returns without any sleep.
        Object count = value(sql, params);
        // The match uses Long.equals, so only a Long result from value can match. Otherwise it
        // polls every 50 ms until 10 seconds pass and returns the last value read.
        for (long end = System.currentTimeMillis() + 10000; !Long.valueOf(expected).equals(count) && System.currentTimeMillis() < end; Thread.sleep(50)) {
            count = value(sql, params);
        }
        return count;
    }

    /**
     * Builds one roles entry that pairs a role id with a user id, in the shape the release's roles
     * array uses.
     */
    private static JSONObject role(long roleId, long userId) {
        return new JSONObject().put("role", new JSONObject().put("id", roleId)).put("user", new JSONObject().put("id", userId));
    }
}
