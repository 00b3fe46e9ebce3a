/*
 * Checks the release listener's effects through the release API and direct SQL reads. The tests
 * cover defaults applied before save, stage data, comments, approval levels and notifications
 * after save, trash and restore history, and role assignment mails together with the
 * single-manager rule. Building and updating releases, creating technicians and approval levels,
 * and reading mails are all done by static helpers from ReleaseUtilTest. The context starts once,
 * and each test works on releases it creates itself, relying on fixed template, stage, status and
 * role ids.
 */
package com.calvodex.sdpod.v3api.listener;

import static com.calvodex.servicedesk.release.utils.ReleaseUtilTest.addRelease;
import static com.calvodex.servicedesk.release.utils.ReleaseUtilTest.approvalLevel;
import static com.calvodex.servicedesk.release.utils.ReleaseUtilTest.awaitCount;
import static com.calvodex.servicedesk.release.utils.ReleaseUtilTest.mails;
import static com.calvodex.servicedesk.release.utils.ReleaseUtilTest.releaseTeam;
import static com.calvodex.servicedesk.release.utils.ReleaseUtilTest.stageStatus;
import static com.calvodex.servicedesk.release.utils.ReleaseUtilTest.technician;
import static com.calvodex.servicedesk.release.utils.ReleaseUtilTest.update;
import static com.calvodex.servicedesk.server.SDPTestContext.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.servicedesk.server.SDPTestContext;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Every assertion on ids such as template 2, stage 2, status 3 or role 3 depends on the data the
 * started context provides.
 */
class ReleaseListenerTest {

    @BeforeAll
    static void start() throws Exception {
        SDPTestContext.start();
    }

    /** Template defaults, the emergency flag, a stage and status that do not match, completed time. */
    @Test
    void beforeSaveAppliesTemplateDefaultsAndCompletedTime() throws Exception {
        // Template 2 is expected to set stage 2, status 3, the emergency flag and workflow 1 on a
        // release that gives only a title.
        EntityBeanObject emergency = addRelease(new JSONObject().put("title", "Hotfix").put("template", new JSONObject().put("id", 2)));
        assertEquals(2L, emergency.getEntityBeanObject("stage").getId());
        assertEquals(3L, emergency.getEntityBeanObject("status").getId());
        assertTrue(emergency.getBoolean("emergency"));
        assertEquals(1L, emergency.getEntityBeanObject("workflow").getId());

        // A status of another stage than the template's falls back to the template's stage and status.
        EntityBeanObject mismatched = addRelease(new JSONObject().put("title", "Mismatch").put("status", new JSONObject().put("id", 5)));
        // Status 5 is sent without a template, and the saved release is expected to carry status 3
        // instead.
        assertEquals(3L, mismatched.getEntityBeanObject("status").getId());
        // Without template 2, the emergency flag stays false.
        assertFalse(mismatched.getBoolean("emergency"));

        // Moving to stage 1 with status 1 must fill completed_time.
        EntityBeanObject closed = update(emergency.getId(), stageStatus(1, 1));
        assertFalse(closed.isNull("completed_time"));
        // Moving back to stage 2 with status 4 must clear completed_time again, so the value is
        // not kept once set.
        EntityBeanObject reopened = update(emergency.getId(), stageStatus(2, 4));
        assertTrue(reopened.isNull("completed_time"));
    }

    /** Status comments, stage times, the Release_Updated mail and the approval levels of the new stage. */
    @Test
    void afterSaveRecordsStageDataAndNotifies() throws Exception {
        // The technician is put in the release team so that it can hold role 3 and receive the
        // update mail.
        long engineer = technician("Eve Engineer", "eve@example.com", releaseTeam());
        EntityBeanObject release = addRelease(new JSONObject().put("title", "Payroll 2.0").put("roles", new JSONArray()
                .put(new JSONObject().put("role", new JSONObject().put("id", 3)).put("user", new JSONObject().put("id", engineer)))));
        long id = release.getId();
        // Approval levels are added for stages 3 and 2 before the stage change, so the counts
        // below show which of them the move removes.
        approvalLevel(id, 3L);
        approvalLevel(id, 2L);

        // Moves the release from its starting stage into stage 3 with status 5 and a status
        // comment.
        EntityBeanObject planned = update(id, stageStatus(3, 5).put("comment", "Planning starts"));

        // After one update, two comment rows exist for the release; the stage 3 row carries the
        // given comment.
        assertEquals(2L, value("SELECT COUNT(*) FROM ReleaseStatusComments WHERE RELEASEID = ?", id));
        assertEquals("Planning starts", value("SELECT COMMENTS FROM ReleaseStatusComments WHERE RELEASEID = ? AND STAGEID = 3", id));
        // Leaving stage 2 stamps its actual end time, and entering stage 3 stamps its actual start
        // time.
        assertNotNull(value("SELECT ACTUALENDTIME FROM ReleaseStageData WHERE RELEASEID = ? AND STAGEID = 2", id));
        assertNotNull(value("SELECT ACTUALSTARTTIME FROM ReleaseStageData WHERE RELEASEID = ? AND STAGEID = 3", id));
        // The returned release lists one stage_data entry for each of the two stages it has been
        // in.
        assertEquals(2, planned.getJSONArray("stage_data").length());
        // The stage 3 level added before the move is gone, while the stage 2 level stays.
        assertEquals(0L, value("SELECT COUNT(*) FROM ReleaseApprovalLevel WHERE EntityID = ? AND StageID = 3", id));
        assertEquals(1L, value("SELECT COUNT(*) FROM ReleaseApprovalLevel WHERE EntityID = ? AND StageID = 2", id));
        // The role holder's address must appear in an update mail that mentions Planning.
        assertTrue(mails("Release " + id + " updated").stream().anyMatch(mail -> mail.contains("eve@example.com") && mail.contains("Planning")));
        // The Release_Updated notification row is checked with awaitCount against an expected
        // count of 1, rather than with a single read.
        assertEquals(1L, awaitCount(1, "SELECT COUNT(*) FROM ReleaseNotification n JOIN Notify_Release r ON r.NOTIFICATIONID = n.NOTIFICATIONID"
                + " WHERE r.RELEASEID = ? AND n.NOTIFICATIONTYPE = 'Release_Updated'", id));
    }

    /** Moving to the trash and restoring, each in the history. */
    @Test
    void trashAndRestoreAreRecorded() throws Exception {
        long id = addRelease(new JSONObject().put("title", "Old portal")).getId();
        // Trash is an UPDATE operation with the action move_to_trash; it must set DELETEDTIME and
        // write one history row.
        APIRequest trash = SDPAPIUtil.invokeAPICall("release", id, EntityOperation.UPDATE, null, null, "move_to_trash", false, null, false, null);
        assertEquals(MessageType.SUCCESS, trash.er.getFinalStatus());
        assertNotNull(value("SELECT DELETEDTIME FROM ReleaseDetails WHERE RELEASEID = ?", id));
        assertEquals(1L, value("SELECT COUNT(*) FROM ReleaseHistory WHERE RELEASEID = ? AND OPERATION = 'trash'", id));

        // The restore's own status is not asserted; its effect is checked through the cleared
        // DELETEDTIME and the history row.
        SDPAPIUtil.invokeAPICall("release", id, EntityOperation.UPDATE, null, null, "restore_from_trash", false, null, false, null);
        assertNull(value("SELECT DELETEDTIME FROM ReleaseDetails WHERE RELEASEID = ?", id));
        assertEquals(1L, value("SELECT COUNT(*) FROM ReleaseHistory WHERE RELEASEID = ? AND OPERATION = 'restore'", id));
    }

    /** A role added to a release mails its new holder. */
    @Test
    void roleAddedToReleaseMailsTheUser() throws Exception {
        long reviewer = technician("Rita Reviewer", "rita@example.com", releaseTeam());
        long id = addRelease(new JSONObject().put("title", "Mobile app")).getId();
        JSONObject role = new JSONObject().put("role", new JSONObject().put("id", 3)).put("user", new JSONObject().put("id", reviewer));
        // The role is added through the release's roles sub-resource, so the listener for release
        // roles runs.
        APIRequest added = SDPAPIUtil.invokeAddAPI("release_to_release_role", "/releases/" + id + "/roles", role, null, false);
        assertEquals(MessageType.SUCCESS, added.er.getFinalStatus());
        // The expected subject names role 3 as Release Engineer, and the mail must reach the new
        // holder.
        assertTrue(mails("You are Release Engineer of release " + id).stream().anyMatch(mail -> mail.contains("rita@example.com")));

        // The release manager is one user: a second one is refused.
        JSONObject manager = new JSONObject().put("role", new JSONObject().put("id", 2)).put("user", new JSONObject().put("id", 2));
        // The first holder of role 2 is accepted.
        assertEquals(MessageType.SUCCESS, SDPAPIUtil.invokeAddAPI("release_to_release_role", "/releases/" + id + "/roles", manager, null, false)
                .er.getFinalStatus());
        // The same role 2 assignment sent again must fail, even for the same user.
        APIRequest second = SDPAPIUtil.invokeAddAPI("release_to_release_role", "/releases/" + id + "/roles", manager, null, false);
        assertEquals(MessageType.FAILED, second.er.getFinalStatus());
        // The refused call adds no row, so exactly one role 2 row remains.
        assertEquals(1L, value("SELECT COUNT(*) FROM ReleaseToReleaseRole WHERE RELEASEID = ? AND ROLEID = 2", id));
    }
}
