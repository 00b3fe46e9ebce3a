/*
 * Tests how request mails flow through the mail fetch: new mails become requests, replies thread
 * onto requests or reopen them, @@ commands in the body set fields, recipients are stored, and
 * bounces and auto-replies are kept apart. Most tests deliver a mail through the shared helpers
 * and then check the database with SQL. Others call the util singleton's helpers directly on a
 * request bean or DataObject. Global settings and the thread-local map that a test changes are
 * restored in finally blocks, so that later tests see the defaults.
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
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.server.SDPTestContext;
import com.calvodex.servicedesk.utils.SDPThreadLocal;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Request mail: new mails, replies and e-mail commands fetched from the inbox, and the helpers the flow rests on. */
class RequestMailUtilTest {

    /**
     * The singleton is fetched once, after the context starts.
     */
    private static RequestMailUtil util;

    @BeforeAll
    static void start() throws Exception {
        SDPTestContext.start();
        util = RequestMailUtil.getInstance();
    }

    /**
     * Sets status 2 and the completion time; the reopen choice for a later reply is judged against
     * COMPLETEDTIME.
     */
    private static void close(Long requestId, long completedTime) throws Exception {
        UpdateQuery query = new UpdateQueryImpl("WorkOrderStates");
        query.setUpdateColumn("STATUSID", 2L);
        query.setCriteria(new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), requestId, QueryConstants.EQUAL));
        DataAccess.update(query);
        query = new UpdateQueryImpl("WorkOrder");
        query.setUpdateColumn("COMPLETEDTIME", completedTime);
        query.setCriteria(new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), requestId, QueryConstants.EQUAL));
        DataAccess.update(query);
    }

    /**
     * Counts the request's notifications other than type 'request', so only replies and bounces
     * added later are counted.
     */
    private static Object conversations(Long requestId) throws Exception {
        return value("SELECT COUNT(*) FROM Notify_WorkOrder w JOIN RequestNotification n ON n.NOTIFICATIONID = w.NOTIFICATIONID WHERE w.WORKORDERID = ?"
                + " AND n.NOTIFICATIONTYPE <> 'request'", requestId);
    }

    @Test
    void findTheRequestAMailThreadsTo() throws Exception {
        String subject = unique("Badge does not open the door");
        Long requestId = newRequest("badge@example.com", subject, "<badge-1@example.com>");
        // Back-dates the closure by 10 days, which is 10 × 24 × 3600 × 1000 = 864,000,000 ms; the
        // 10L keeps the product in long.
        close(requestId, System.currentTimeMillis() - 10L * 24 * 3600 * 1000);
        GlobalConfigUtil config = GlobalConfigUtil.getInstance();
        // The current option is saved so the finally block can put it back.
        String option = config.getGlobalConfigValue("ReOpenOption", "RequesterFeatures");
        try {
            // With TimePeriod, a reply to a request closed within the period goes onto it.
            config.updateGlobalConfigValue("ReOpenOption", "RequesterFeatures", "TimePeriod");
            deliver("<p>Still broken.</p>", "From", "badge@example.com", "Subject", "Re: " + subject, "Message-ID", "<badge-2@example.com>", "In-Reply-To", "<badge-1@example.com>");
            assertEquals(1L, conversations(requestId), "closed 10 days ago, within the 30 reopen days: the reply stays on the request");
            // Status 1 is the open status that newRequest set at the start.
            assertEquals(1L, value("SELECT STATUSID FROM WorkOrderStates WHERE WORKORDERID = ?", requestId), "and reopens it");

            // Closed again, this time now, and with the option New a later mail is not allowed to
            // thread onto it.
            close(requestId, System.currentTimeMillis());
            config.updateGlobalConfigValue("ReOpenOption", "RequesterFeatures", "New");
            // This mail threads only by References, not In-Reply-To, so it tests the other
            // threading header.
            deliver("<p>Broken again.</p>", "From", "badge@example.com", "Subject", "Re: again " + subject, "Message-ID", "<badge-3@example.com>",
                    "References", "<badge-1@example.com>");
            assertEquals(1L, conversations(requestId), "a closed request takes no more mail");
            assertEquals(1L, value("SELECT COUNT(*) FROM WorkOrder WHERE TITLE = ?", "Re: again " + subject), "the mail became a new request");

            // With "Retain Closure" the check returns true and records its prediction in the
            // thread-local map, which is read next.
            assertTrue(util.checkRequestReopenOption(true, requestId, "Retain Closure"));
            assertEquals("nonewticket", SDPThreadLocal.get().get("reopenprediction"));

            Long reviewed = newRequest("review@example.com", unique("Review the VPN set-up"), "<review-1@example.com>");
            SDPAPIUtil.invokeAPICall("request", reviewed, EntityOperation.ADD, new JSONObject().put("request", new JSONObject()).put("notification",
                    new JSONObject().put("to", new JSONArray().put("ann@example.com"))), null, "send_for_review", null, 2L, false, false, null);
            String review = outbox("Review of request " + reviewed).get(0);
            // Ann's reply answers the id of that review mail, not the request's first mail.
            deliver("<p>Looks fine.</p>", "From", "ann@example.com", "Subject", "Re: review", "Message-ID", "<review-2@example.com>",
                    "In-Reply-To", review.substring(review.indexOf('<'), review.indexOf('>') + 1));
            assertEquals(reviewed, value("SELECT w.WORKORDERID FROM Notify_WorkOrder w JOIN RequestNotification n ON n.NOTIFICATIONID = w.NOTIFICATIONID"
                    + " WHERE n.MESSAGEID = ?", "<review-2@example.com>"), "a reply to a mail sent on a request is its conversation");
        } finally {
            config.updateGlobalConfigValue("ReOpenOption", "RequesterFeatures", option);
            // Clears the thread-local map that checkRequestReopenOption filled, so later tests on
            // this thread start without it.
            SDPThreadLocal.remove();
        }
    }

    @Test
    void emailCommands() throws Exception {
        WorkOrder bean = (WorkOrder) EntityBeanObject.getNewBeanObject(Entity.getByName("request"));
        // Each command is @@name=value@@. impactdetails maps to the impact_details field, and
        // priority becomes an object carrying the name. The impact value stops at the first
        // closing @@, so the stray "=@@" after it is not part of the value.
        util.getEntityBeanObjectForWorkOrder("Hi,\n@@subject=VPN drops@@ @@priority=High@@\n@@impactdetails=All of sales@@=@@ bye", bean, 2L);
        assertEquals("VPN drops", bean.getString("subject"));
        assertEquals("High", bean.getJSONObject("priority").getString("name"));
        assertEquals("All of sales", bean.getString("impact_details"));

        WorkOrder chained = (WorkOrder) EntityBeanObject.getNewBeanObject(Entity.getByName("request"));
        // The @@ after A closes the subject command; "priority=B@@" then has no opening @@ of its
        // own.
        util.getEntityBeanObjectForWorkOrder("@@subject=A@@priority=B@@", chained, 2L);
        assertEquals("A", chained.getString("subject"));
        assertFalse(chained.has("priority"), "a closing delimiter opens no next command");
    }

    @Test
    void emailCommandsSetTheNewRequestsFields() throws Exception {
        String subject = unique("Dock is dead");
        String category = unique("Hardware");
        // A unique category is created first, so the category command has an existing name to
        // resolve.
        Long categoryId = (Long) add("CategoryDefinition", "CATEGORYNAME", category).get("CATEGORYID");
        // The commands are separated by HTML line breaks in the body and are still each read.
        assertEquals("processed", deliver("<p>No power.<br>@@priority=High@@<br>@@category=" + category + "@@<br>@@level=Tier 9@@</p>",
                "From", "administrator@localhost", "Subject", subject, "Message-ID", "<dock-1@example.com>"));
        Long requestId = (Long) value("SELECT WORKORDERID FROM WorkOrder WHERE TITLE = ?", subject);
        // High resolves to priority id 3 on the new request.
        assertEquals(3L, value("SELECT PRIORITYID FROM WorkOrderStates WHERE WORKORDERID = ?", requestId));
        assertEquals(categoryId, value("SELECT CATEGORYID FROM WorkOrderStates WHERE WORKORDERID = ?", requestId));
        // "Tier 9" names no level, yet the mail is still processed and only the level is skipped.
        assertNull(value("SELECT LEVELID FROM WorkOrderStates WHERE WORKORDERID = ?", requestId), "a level that is none is left out");
    }

    @Test
    void validateParsedFields() throws Exception {
        WorkOrder bean = (WorkOrder) EntityBeanObject.getNewBeanObject(Entity.getByName("request"));
        bean.setSubject("Keyboard");
        bean.put("no_such_field", "x");
        bean.put("technician", new org.json.JSONObject().put("name", "Nobody Known"));
        // Checks the bean against the "AddRequest" template for user 2 and removes what cannot be
        // resolved.
        util.removeExtraFieldsInBean(bean, "AddRequest", 2L);
        assertEquals("Keyboard", bean.getString("subject"));
        assertFalse(bean.has("no_such_field"), "a field of no template is dropped");
        assertFalse(bean.has("technician"), "an unknown technician is dropped");
    }

    @Test
    void transientSettings() throws Exception {
        String unbox = unique("Unbox");
        String install = unique("Install");
        // Both task templates hang on request template 1, which the mail's request uses here.
        add("TaskTemplateDetails", "TITLE", unbox, "REQUESTTEMPLATEID", 1L);
        add("TaskTemplateDetails", "TITLE", install, "REQUESTTEMPLATEID", 1L);
        String subject = unique("New monitor");
        // The mail carries no commands, so the request takes the template's defaults, tasks
        // included.
        assertEquals("processed", deliver("<p>Please set it up.</p>", "From", "administrator@localhost", "Subject", subject, "Message-ID", "<monitor-1@example.com>"));
        Long requestId = (Long) value("SELECT WORKORDERID FROM WorkOrder WHERE TITLE = ?", subject);
        String tasks = "SELECT COUNT(*) FROM WorkOrderToTaskDetails w JOIN TaskDetails t ON t.TASKID = w.TASKID WHERE w.WORKORDERID = ? AND t.TITLE = ?";
        assertEquals(1L, value(tasks, requestId, unbox), "the template's default tasks are the mail's request's tasks");
        assertEquals(1L, value(tasks, requestId, install));
    }

    @Test
    void recipientRows() throws Exception {
        String subject = unique("Projector in room 4");
        // The Cc addresses are given in mixed case to show that recipient rows store them in lower
        // case.
        deliver("<p>No signal.</p>", "From", "room4@example.com", "Cc", "Facilities@Example.com,it@example.com", "Subject", subject, "Message-ID", "<room4@example.com>");
        Long requestId = (Long) value("SELECT WORKORDERID FROM WorkOrder WHERE TITLE = ?", subject);
        // LISTAGG ordered by type, then address, gives one fixed string; the TO row comes from the
        // To header that deliver always writes.
        assertEquals("CC:facilities@example.com,CC:it@example.com,TO:servicedesk@localhost", value("SELECT LISTAGG(TO_CC_BCC || ':' || RECIPIENT_EMAIL, ',')"
                + " WITHIN GROUP (ORDER BY TO_CC_BCC, RECIPIENT_EMAIL) FROM WorkOrder_Recipients WHERE WORKORDERID = ?", requestId));

        DataObject dataObject = util.getWODOFromParentID(requestId);
        // The to address "Not Provided" and the null cc add no rows, and the bcc address is stored
        // in lower case.
        util.addWorkOrder_RecipientsEntries("Not Provided", null, "Hidden@Example.com", dataObject);
        List<String> added = new ArrayList<>();
        // Collects every WorkOrder_Recipients row in the DataObject, so the single expected entry
        // means no other recipient row is in it.
        for (Iterator rows = dataObject.getRows("WorkOrder_Recipients"); rows.hasNext();) {
            Row row = (Row) rows.next();
            added.add(row.get("TO_CC_BCC") + ":" + row.get("RECIPIENT_EMAIL"));
        }
        assertEquals(Arrays.asList("BCC:hidden@example.com"), added, "\"Not Provided\" is no address");
    }

    @Test
    void addAMailAsAConversation() throws Exception {
        String subject = unique("Shared drive is full");
        Long requestId = newRequest("drive@example.com", subject, "<drive-1@example.com>");
        // A requester's reply with a Cc, threaded by In-Reply-To onto the first mail.
        assertEquals("processed", deliver("<p>Any news?</p>", "From", "drive@example.com", "Cc", "Boss@Example.com", "Subject", "Re: " + subject,
                "Message-ID", "<drive-2@example.com>", "In-Reply-To", "<drive-1@example.com>"));
        // Unlike recipient rows, CCADDRESS keeps the Cc exactly as written, and the requester's
        // reply is public.
        assertEquals("conversation,TRUE,Boss@Example.com", value("SELECT n.NOTIFICATIONTYPE || ',' || n.ISPUBLIC || ',' || n.CCADDRESS FROM RequestNotification n"
                + " JOIN Notify_WorkOrder w ON w.NOTIFICATIONID = n.NOTIFICATIONID WHERE w.WORKORDERID = ? AND n.MESSAGEID = '<drive-2@example.com>'", requestId));
        // The conversation's sender is the request's requester.
        assertEquals(value("SELECT REQUESTERID FROM WorkOrder WHERE WORKORDERID = ?", requestId), value("SELECT SENDERID FROM RequestNotification"
                + " WHERE MESSAGEID = '<drive-2@example.com>'"), "from its sender");

        // Sent from a technician address with no Cc, so the requester is not copied.
        deliver("<p>Looking into it.</p>", "From", "administrator@localhost", "Subject", "Re: " + subject, "Message-ID", "<drive-3@example.com>", "In-Reply-To", "<drive-1@example.com>");
        assertEquals(Boolean.FALSE, value("SELECT ISPUBLIC FROM RequestNotification WHERE MESSAGEID = '<drive-3@example.com>'"),
                "a technician's reply that does not copy the requester stays private");
    }

    @Test
    void bounceInfo() throws Exception {
        String subject = unique("Password reset");
        Long requestId = newRequest("reset@example.com", subject, "<reset-1@example.com>");
        // The From is upper case; the later query compares LOWER(EMAILID), so a contact in any
        // case would be found.
        deliver("<p>Mailbox full</p>", "From", "MAILER-DAEMON@example.com", "Subject", "Undeliverable: " + subject, "Message-ID", "<bounce-1@example.com>",
                "In-Reply-To", "<reset-1@example.com>");
        assertEquals(1L, conversations(requestId), "the bounce is kept on the request");
        assertNull(value("SELECT CONTACTINFO_ID FROM AaaContactInfo WHERE LOWER(EMAILID) = 'mailer-daemon@example.com'"), "its sender becomes no user");
        // The bounce is logged with its subject as a mail that will not be sent.
        assertEquals(1L, value("SELECT COUNT(*) FROM ErrorLog WHERE MESSAGE LIKE ?", "%Undeliverable: " + subject + " will not be sent%"));
        // Auto-Submitted marks an out-of-office reply that must not open a request.
        deliver("<p>Out of office</p>", "From", "ooo@example.com", "Auto-Submitted", "auto-replied", "Subject", unique("Away"), "Message-ID", "<ooo-1@example.com>");
        // Counts requests whose requester is the user behind the ooo contact; none is expected.
        assertEquals(0L, value("SELECT COUNT(*) FROM WorkOrder w JOIN AaaContactInfo c ON c.EMAILID = 'ooo@example.com' JOIN AaaUserContactInfo u"
                + " ON u.CONTACTINFO_ID = c.CONTACTINFO_ID WHERE w.REQUESTERID = u.USER_ID"), "an auto-generated mail is no new request");

        // getBouncedMailVariables reads the thread-local map, so it is set by hand here.
        HashMap bounced = new HashMap();
        bounced.put("isBouncedMail", true);
        SDPThreadLocal.set(bounced);
        try {
            // Values come back as text: true becomes "true", and the subject that was never set
            // becomes "null".
            assertEquals("true", util.getBouncedMailVariables().get("isBouncedMail"));
            assertEquals("null", util.getBouncedMailVariables().get("bouncedMailSubject"));
        } finally {
            SDPThreadLocal.remove();
        }
        // With the thread-local map removed, the method returns null rather than an empty map.
        assertNull(util.getBouncedMailVariables());
    }

    @Test
    void editionHooks() throws Exception {
        // A site and a group that belongs to it, both with unique names.
        Long siteId = (Long) add("SiteDefinition", "NAME", unique("Pune")).get("SITEID");
        Long groupId = (Long) add("QueueDefinition", "QUEUENAME", unique("Network"), "SITEID", siteId).get("QUEUEID");
        WorkOrder bean = (WorkOrder) EntityBeanObject.getNewBeanObject(Entity.getByName("request"));
        // The group's own site is returned.
        assertEquals(siteId, util.getSiteFromGroup(groupId, bean));
        assertTrue(util.compareRequesterSiteWithInputSite(2L, siteId), "one edition: any input site is accepted");
        // A normal mail with a null second argument is not handled as an account mail.
        assertFalse(util.handledAccountForNormalMail(bean, null));
    }
}
