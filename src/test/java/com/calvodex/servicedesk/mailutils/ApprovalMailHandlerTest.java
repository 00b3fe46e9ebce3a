/*
 * Tests how approvers' replies to approval mails are handled, using the started test context and
 * the handler singleton. Each test first builds its request, approval level and approval rows. It
 * then either drops a mail into the inbox and runs the fetch task, or calls the handler directly
 * with an IncomingMail whose approvalMap the handler itself filled in. Results are read back by
 * SQL from the approval, notification and request tables, and from the outbox folder. The approval
 * rows must exist before a reply is built, because the lookup of the approval runs when the reply
 * object is made.
 */
package com.calvodex.servicedesk.mailutils;

import static com.calvodex.servicedesk.mailutils.MailTestMails.deliver;
import static com.calvodex.servicedesk.mailutils.MailTestMails.newRequest;
import static com.calvodex.servicedesk.mailutils.MailTestMails.outbox;
import static com.calvodex.servicedesk.server.SDPTestContext.add;
import static com.calvodex.servicedesk.server.SDPTestContext.unique;
import static com.calvodex.servicedesk.server.SDPTestContext.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.servicedesk.mail.core.IncomingMail;
import com.calvodex.servicedesk.server.SDPTestContext;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Approvers' replies to approval mails, fetched from the inbox as the scheduler fetches them. */
class ApprovalMailHandlerTest {

    /**
     * Used both as the approval's EMAIL and as the From of every reply, so the handler can match
     * the reply to the approval row.
     */
    private static final String APPROVER = "administrator@localhost";
    /**
     * The singleton is fetched once, after the context starts, and is shared by all tests.
     */
    private static ApprovalMailHandler handler;

    @BeforeAll
    static void start() throws Exception {
        SDPTestContext.start();
        handler = ApprovalMailHandler.getInstance();
    }

    /** A pending approval of the administrator on a new level of the entity, its mail sent with the message id; returns the level id. */
    private static Long approval(String levelTable, Long entityId, String messageId) throws Exception {
        // The level is added with status_id 2; the id comes back from the added row's "id" key and
        // ties the next three rows together.
        Long levelId = (Long) add("ApprovalLevel", "name", "Level 1", "level", 1, "status_id", 2L).get("id");
        add(levelTable, "EntityID", entityId, "LevelID", levelId);
        // APPROVAL_KEY "key-1" is the key the approval link is later expected to contain.
        Object approvalId = add("ApprovalDetails", "approval_level_id", levelId, "STATUSID", 2L, "APPROVERID", 2L, "EMAIL", APPROVER, "APPROVAL_KEY", "key-1").get("APPROVALID");
        // Links the approval to the message id, so a reply whose In-Reply-To carries that id is
        // traced back to this approval.
        add("Approval_Messageid", "APPROVALID", approvalId, "MESSAGEID", messageId);
        return levelId;
    }

    /**
     * Reads a single value, which relies on the approval helper adding exactly one ApprovalDetails
     * row per level.
     */
    private static Object approvalStatus(Long levelId) throws Exception {
        return value("SELECT STATUSID FROM ApprovalDetails WHERE approval_level_id = ?", levelId);
    }

    private static IncomingMail reply(String inReplyTo) {
        // The message id comes from System.nanoTime, so every reply gets its own id while
        // In-Reply-To points at the approval mail.
        IncomingMail mail = new IncomingMail(APPROVER, "servicedesk@localhost", null, null, "<" + System.nanoTime() + "@localhost>", inReplyTo, null);
        // processApproval and the identification test read approvalMap, so it is filled here from
        // the handler's own lookup.
        mail.approvalMap = handler.getApprovalId(mail);
        return mail;
    }

    @Test
    void processAReply() throws Exception {
        String subject = unique("Laptop for a new hire");
        Long requestId = newRequest("hire@example.com", subject, "<hire-1@example.com>");
        // Submits the new request for approval by approver 2 through the API. The returned data is
        // the approval level, whose id is read for the status check.
        JSONObject level = (JSONObject) SDPAPIUtil.invokeAPICall("request", requestId, EntityOperation.ADD, new JSONObject().put("request", new JSONObject())
                .put("approvals", new JSONArray().put(new JSONObject().put("approver", new JSONObject().put("id", 2L)))), null, "submit_for_approval", null, 2L,
                false, false, null).er.getData();
        String mail = outbox("Approval required for request " + requestId).get(0);
        // Takes the span from the first '<' to the first '>' of the stored mail, angle brackets
        // included, as the id that the reply answers.
        String messageId = mail.substring(mail.indexOf('<'), mail.indexOf('>') + 1);
        // The reply quotes the approval mail from its first "<table" on, so it carries the
        // approval link that must not reach the stored conversation.
        assertEquals("processed", deliver("<p>Approved, go ahead.</p>" + mail.substring(mail.indexOf("<table")), "From", APPROVER, "Subject", "Re: approval",
                "Message-ID", "<r-1@localhost>", "In-Reply-To", messageId));
        // Follows the request's notifications to the description of the one typed approver_reply.
        String conversation = (String) value("SELECT CAST(d.DESCRIPTION AS VARCHAR) FROM RequestNotification n JOIN Notify_WorkOrder w ON w.NOTIFICATIONID = n.NOTIFICATIONID"
                + " JOIN RequestNotificationToDesc d ON d.NOTIFICATIONID = n.NOTIFICATIONID"
                + " WHERE w.WORKORDERID = ? AND n.NOTIFICATIONTYPE = 'approver_reply'", requestId);
        assertTrue(conversation.contains("Approved, go ahead."));
        assertFalse(conversation.contains("approval_id="), "the approval link is removed from the conversation");
        assertEquals(2L, approvalStatus(level.getLong("id")), "the request module is not licensed, so no action is taken");
        assertEquals(0L, value("SELECT COUNT(*) FROM WorkOrder WHERE TITLE = 'Re: approval'"), "the reply is no new request");

        // A mailer-daemon bounce with Auto-Submitted that answers the same approval mail still
        // ends in the processed folder.
        assertEquals("processed", deliver("<p>Delivery failed</p>", "From", "mailer-daemon@example.com", "Subject", "Undelivered: approval",
                "Message-ID", "<b-1@example.com>", "In-Reply-To", messageId, "Auto-Submitted", "auto-replied"));
        // The count stays at the one reply already stored, so the bounce added no approver_reply
        // notification.
        assertEquals(1L, value("SELECT COUNT(*) FROM RequestNotification n JOIN Notify_WorkOrder w ON w.NOTIFICATIONID = n.NOTIFICATIONID WHERE w.WORKORDERID = ?"
                + " AND n.NOTIFICATIONTYPE = 'approver_reply'", requestId), "a bounced reply is no approver's reply");
        assertEquals(0L, value("SELECT COUNT(*) FROM WorkOrder WHERE TITLE = 'Undelivered: approval'"), "nor a new request");
    }

    @Test
    void carryOutTheApprovalAction() throws Exception {
        // processApproval is reached through reflection; setAccessible lets the test call it
        // without public access.
        Method processApproval = ApprovalMailHandler.class.getDeclaredMethod("processApproval", String.class, String.class, IncomingMail.class, String.class);
        processApproval.setAccessible(true);
        Long requestId = newRequest("desk@example.com", unique("Second monitor"), "<desk-1@example.com>");
        Long approved = approval("Request_ApprovalLevel", requestId, "<approval-2@servicedesk>");
        // The arguments are the action, the approver's comment, the reply with its approvalMap,
        // and "zia", in the order of the looked-up signature.
        processApproval.invoke(handler, "Approve", "Fine by me", reply("<approval-2@servicedesk>"), "zia");
        // Approving moves the status from the 2 it was added with to 3, and the comment is stored
        // on the same row.
        assertEquals(3L, approvalStatus(approved));
        assertEquals("Fine by me", value("SELECT COMMENTS FROM ApprovalDetails WHERE approval_level_id = ?", approved));
        List<String> acknowledgements = outbox("Your reply on Request " + requestId + " is recorded");
        assertEquals(1, acknowledgements.size(), "the approver is told");
        assertTrue(acknowledgements.get(0).contains("Approve:"), "with the action taken");

        // A fresh request and level are needed, since the first approval has already been decided.
        Long rejected = approval("Request_ApprovalLevel", newRequest("desk@example.com", unique("Third monitor"), "<desk-2@example.com>"), "<approval-3@servicedesk>");
        processApproval.invoke(handler, "Reject", "Not this year", reply("<approval-3@servicedesk>"), "zia");
        assertEquals(4L, approvalStatus(rejected));
    }

    @Test
    void identifyTheApprovalBehindAReply() throws Exception {
        Long requestId = newRequest("ident@example.com", unique("Access to the wiki"), "<ident-1@example.com>");
        Long levelId = approval("Request_ApprovalLevel", requestId, "<approval-4@servicedesk>");
        // A raw HashMap, as IncomingMail declares it.
        HashMap map = reply("<approval-4@servicedesk>").approvalMap;
        assertEquals("Request", map.get("module"));
        assertEquals(requestId, map.get("entityId"));
        assertEquals(levelId, map.get("approvalLevelId"));
        assertEquals(2L, map.get("approverId"));
        assertEquals(APPROVER, map.get("approverEmail"));
        // The link is built from the request id as ITEMID and the approval row's key as KEY.
        assertTrue(((String) map.get("approvalLink")).contains("/approval/Approve.jsp?ITEMID=" + requestId) && ((String) map.get("approvalLink")).contains("KEY=key-1"));
        // An unknown In-Reply-To yields an empty map, not null, so callers can test it with
        // isEmpty.
        assertTrue(reply("<unknown@servicedesk>").approvalMap.isEmpty(), "a mail that answers no approval mail");
    }

    @Test
    void acknowledgementMails() throws Exception {
        // A hand-built map with the keys the handler's lookup fills, here for a change module
        // entity that needs no rows.
        HashMap<String, Object> change = new HashMap<>();
        change.put("module", "Change");
        change.put("entityId", 77L);
        change.put("approverId", 2L);
        change.put("approverEmail", APPROVER);
        change.put("approvalLink", "http://127.0.0.1/ui/changes?entity_id=77");
        handler.sendUnknownAcknowledgement(APPROVER, 2L, change);
        String mail = outbox("No action taken on Change 77").get(0);
        assertTrue(mail.contains("Dear administrator") && mail.contains("http://127.0.0.1/ui/changes?entity_id=77"), mail);

        // Turns acknowledgements off; the finally block turns them back on so later tests still
        // get their mails.
        GlobalConfigUtil.getInstance().updateGlobalConfigValue("EnableAcknowledgeMentNotification", "ApprovalEmailReplyAction", "false");
        try {
            // A new entity id gives a subject that the earlier mail for 77 cannot match in the
            // outbox.
            change.put("entityId", 78L);
            handler.sendUnknownAcknowledgement(APPROVER, 2L, change);
            assertTrue(outbox("No action taken on Change 78").isEmpty(), "acknowledgements are switched off");
        } finally {
            GlobalConfigUtil.getInstance().updateGlobalConfigValue("EnableAcknowledgeMentNotification", "ApprovalEmailReplyAction", "true");
        }
    }

    @Test
    void recordTheReplyAsAConversation() throws Exception {
        // Only the approval rows exist for change 4711; the reply is still recorded against module
        // Change and that id.
        approval("Change_ApprovalLevel", 4711L, "<approval-5@servicedesk>");
        deliver("<p>Please explain the rollback plan.</p>", "From", APPROVER, "Subject", unique("Re: change approval"), "Message-ID", "<r-5@localhost>",
                "In-Reply-To", "<approval-5@servicedesk>");
        assertEquals(1L, value("SELECT COUNT(*) FROM Notification WHERE MODULE = 'Change' AND MODULEID = 4711 AND NOTIFICATIONTYPE = 'approver_reply'"
                + " AND CAST(DESCRIPTION AS VARCHAR) LIKE '%rollback plan%'"));
    }

    @Test
    void notificationTypes() {
        // The lower-case name passing shows the type match ignores case; UnsupportedModule is the
        // one acknowledgement not counted.
        assertTrue(handler.isApprovalNotificationType("ZiaAcknowledgement_ApprovalAction"));
        assertTrue(handler.isApprovalNotificationType("ziaacknowledgement_alreadyapproved"));
        assertTrue(handler.isApprovalNotificationType("ZiaAcknowledgement_InconclusiveAction"));
        assertFalse(handler.isApprovalNotificationType("ZiaAcknowledgement_UnsupportedModule"));
    }
}
