/*
 * Tests ApprovalUtil against the shared test database, calling it as approval pages, APIs and mail
 * would. Each test builds its own requests, changes or releases through the private helpers:
 * request() adds a work order with its state row, level() adds an approval level and the mapping
 * row that ties it to an item, and approval() adds an approver's row with a unique key. set and
 * values then write and read single rows by id to steer the utility and check its effects. Rows
 * are never removed, so tests filter by the ids they created and use unique names where a lookup
 * could match earlier rows.
 */
package com.adventnet.servicedesk.helpdesk.util;

import static com.calvodex.servicedesk.server.SDPTestContext.add;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.helpdesk.form.ApprovalBean;
import com.calvodex.servicedesk.server.SDPTestContext;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Approvals of requests, changes and releases, called as the approval pages, APIs and mail would call them. */
class ApprovalUtilTest {

    /**
     * Approval status ids as stored: 1 to be sent, 2 pending, 3 approved, 4 denied; OPEN is open
     * request status 1, and ADMIN is the context's administrator, the logged-in user by default.
     */
    private static final long TO_BE_SENT = 1, PENDING = 2, APPROVED = 3, DENIED = 4, OPEN = 1, ADMIN = SDPTestContext.ADMIN_USER_ID;
    private static ApprovalUtil util;

    @BeforeAll
    static void start() throws Exception {
        SDPTestContext.start();
        util = ApprovalUtil.getInstance();
    }

    @Test
    void readsTheApprovalFormFromTheRequest() throws Exception {
        long request = request(null);
        long approval = approval(level(request, 1, PENDING), ADMIN, null, PENDING);
        Map<String, Object> attributes = Map.of("ITEMID", String.valueOf(request), "COMMENTS", "Fine by me");
        // By key: the approval is found from KEY, the entity from the ITEMID attribute and the
        // comment from the COMMENTS attribute.
        ApprovalBean byKey = util.getApprovalBeanForUpdateAction(SDPTestContext.request(Map.of("Action", "Approve", "KEY", key(approval)), attributes), "request");
        assertEquals(String.valueOf(approval), byKey.getApprovalId());
        assertEquals(String.valueOf(request), byKey.getEntityId());
        assertEquals("Fine by me", byKey.getComment());
        // By id: approval_id and COMMENTS come from parameters alone, with no attributes.
        ApprovalBean byId = util.getApprovalBeanForUpdateAction(SDPTestContext.request(Map.of("approval_id", String.valueOf(approval), "COMMENTS", "Given"), Map.of()), "request");
        assertEquals(String.valueOf(approval), byId.getApprovalId());
        assertEquals("Given", byId.getComment());
    }

    @Test
    void givesTheErrorCodeOfARequestApproval() throws Exception {
        long request = request(null);
        long level = level(request, 1, PENDING);
        long approval = approval(level, ADMIN, null, PENDING);
        // An empty map means no error; the next check matches the administrator through the
        // approver e-mail instead of the user id.
        assertEquals(Map.of(), util.validateRequestApproval(approval, request, ADMIN, null));
        assertEquals(Map.of(), util.validateRequestApproval(approval(level, null, "Administrator@localhost", PENDING), request, ADMIN, null), "by e-mail");
        // Error codes: 60001 unknown approval, 60002 user 1 is not the approver, 60000 not yet
        // sent, 60003 already denied with status Rejected.
        assertEquals(Map.of("errorcode", 60001), util.validateRequestApproval(999999L, request, ADMIN, null));
        assertEquals(Map.of("errorcode", 60002), util.validateRequestApproval(approval, request, 1L, null));
        assertEquals(Map.of("errorcode", 60000), util.validateRequestApproval(approval(level, ADMIN, null, TO_BE_SENT), request, ADMIN, null));
        assertEquals(Map.of("errorcode", 60003, "status", "Rejected"), util.validateRequestApproval(approval(level, ADMIN, null, DENIED), request, ADMIN, null));
        set("WorkOrderStates", "WORKORDERID", request, "APPR_STATUSID", APPROVED);
        // Once the request itself is approved, even a still-pending approval gets 60005.
        assertEquals(Map.of("errorcode", 60005, "status", "Approved", "associatedentity", "Request"), util.validateRequestApproval(approval, request, ADMIN, null));

        // A non-pending status with a unique name, so it cannot clash with other tests' status
        // rows.
        long closed = add("StatusDefinition", "STATUSNAME", "Closed " + System.nanoTime(), "ISPENDING", false).getLong("STATUSID");
        long closedRequest = request(null);
        set("WorkOrderStates", "WORKORDERID", closedRequest, "STATUSID", closed);
        long closedApproval = approval(level(closedRequest, 1, PENDING), ADMIN, null, PENDING);
        // A pending approval on a request in a non-pending status gives 70003.
        assertEquals(Map.of("errorcode", 70003, "status", "RequestCancelled"), util.validateRequestApproval(closedApproval, closedRequest, ADMIN, null));
    }

    @Test
    void checksAChangeOrReleaseApproval() throws Exception {
        long change = add("ChangeDetails", "TITLE", "Swap the router").getLong("CHANGEID");
        // Change levels map through Change_ApprovalLevel with stage 7.
        long changeLevel = level("Change_ApprovalLevel", change, 1, PENDING, 7L);
        long approval = approval(changeLevel, ADMIN, null, PENDING);
        assertEquals(Map.of(), util.validateChangeReleaseApproval(approval, change, ADMIN, null, "change"));
        assertEquals(Map.of("errorcode", 60002), util.validateChangeReleaseApproval(approval, change, 1L, null, "change"));
        // Found by key with a null id; an already approved change approval gives 60003 without the
        // status key a request adds.
        assertEquals(Map.of("errorcode", 60003), util.validateChangeReleaseApproval(null, change, ADMIN, key(approval(changeLevel, ADMIN, null, APPROVED)), "change"));
        set("ChangeDetails", "CHANGEID", change, "DELETEDTIME", System.currentTimeMillis());
        // After DELETEDTIME was set above, the change gives 4016.
        assertEquals(Map.of("errorcode", 4016), util.validateChangeReleaseApproval(approval, change, ADMIN, null, "change"));

        long release = add("ReleaseDetails", "TITLE", "Spring release").getLong("RELEASEID");
        long releaseApproval = approval(level("ReleaseApprovalLevel", release, 1, PENDING, 7L), ADMIN, null, TO_BE_SENT);
        // A release approval not yet sent gives 60000, as for requests.
        assertEquals(Map.of("errorcode", 60000), util.validateChangeReleaseApproval(releaseApproval, release, ADMIN, null, "release"));
    }

    @Test
    void looksUpTheApprovalStatusesAndStages() throws Exception {
        assertEquals("Approved", ApprovalUtil.getApprStatusName(APPROVED, "-"));
        // An unknown id returns the given default.
        assertEquals("-", ApprovalUtil.getApprStatusName(999999L, "-"));
        assertEquals(DENIED, ApprovalUtil.getApprStatusId("Denied"));
        assertNull(ApprovalUtil.getApprStatusId("Escalated"));
        // The JSON carries the id as a string.
        assertEquals(Map.of("id", "2", "name", "Pending Approval"), util.getApprovalStatusAsJSON(PENDING, false).toMap());
        SDResourceBundle bundle = new SDResourceBundle(ADMIN);
        // Display names come from the administrator's resource bundle.
        assertEquals("To be sent", util.getApprovalStatusDisplayName("To Be Sent", bundle));
        assertEquals("Need Clarification", util.getApprovalStatusDisplayName("Pending Clarification", bundle));
        assertEquals("Stage 2", util.getStageName(2L));

        long request = request(null);
        level(request, 1, APPROVED);
        level(request, 2, PENDING);
        // The current stage is the pending level 2, named "Level 2" by level().
        assertEquals("Level 2", util.getCurrentStageName(request, bundle));
        // Decided by the request's APPR_STATUSID, which is still pending although level 1 is
        // approved.
        assertFalse(util.isRequestApproved(request));
        set("WorkOrderStates", "WORKORDERID", request, "APPR_STATUSID", APPROVED);
        assertTrue(util.isRequestApproved(request));
    }

    @Test
    void listsThePendingApprovalsOfAnApprover() throws Exception {
        // A new approver so only this test's approvals are listed.
        long approver = add("AaaUser", "FIRST_NAME", "Dana").getLong("USER_ID");
        long request = request(null);
        long approval = approval(level(request, 1, PENDING), approver, null, PENDING);
        long costly = request(12.5);
        approval(level(costly, 1, PENDING), approver, null, PENDING);
        // An approval on level 2 while level 1 is still pending must not be listed.
        long laterLevel = request(null);
        level(laterLevel, 1, PENDING);
        approval(level(laterLevel, 2, PENDING), approver, null, PENDING);
        // A request in a non-pending status must not be listed.
        long closed = request(null);
        set("WorkOrderStates", "WORKORDERID", closed, "STATUSID", add("StatusDefinition", "STATUSNAME", "Resolved", "ISPENDING", false).getLong("STATUSID"));
        approval(level(closed, 1, PENDING), approver, null, PENDING);

        List<HashMap<String, Object>> pending = util.getPendingServiceRequestApprovals(approver);
        // Only request and costly remain; their order is not fixed, so the request is found by
        // workorderId.
        assertEquals(2, pending.size());
        HashMap<String, Object> first = pending.get(0).get("workorderId").equals(request) ? pending.get(0) : pending.get(1);
        // requesterName is the administrator's name and portalid is the helpdesk id 1 set by
        // request().
        assertEquals(List.of(approval, "Printer jammed", "administrator", 1L, false), List.of(first.get("id"), first.get("workorderTitle"),
                first.get("requesterName"), first.get("portalid"), first.get("clarifications_raised")));
        // totalCost appears only when the request has a cost, as costly's 12.5.
        assertFalse(first.containsKey("totalCost"));
        assertEquals(12.5, (pending.get(0) == first ? pending.get(1) : pending.get(0)).get("totalCost"));

        long change = add("ChangeDetails", "TITLE", "Patch the mail server", "WFSTAGEID", 7L).getLong("CHANGEID");
        approval(level("Change_ApprovalLevel", change, 1, PENDING, 7L), approver, null, PENDING);
        // WFSTATUSID 1 puts this change in a state that drops it from the list; the other change
        // stays in stage 7.
        long completed = add("ChangeDetails", "TITLE", "Done", "WFSTAGEID", 7L, "WFSTATUSID", 1L).getLong("CHANGEID");
        approval(level("Change_ApprovalLevel", completed, 1, PENDING, 7L), approver, null, PENDING);
        assertEquals(List.of(change), column(util.getPendingChangeRequestApprovals(approver), "ChangeDetails", "CHANGEID"));

        // An open status for stage 7; the release with status 1 instead must not be listed.
        long open = add("ReleaseStageBasedStatus", "STAGEID", 7L, "INTERNALNAME", "open", "STATUSTYPE", "Open").getLong("STATUSID");
        long release = add("ReleaseDetails", "TITLE", "Spring release", "STAGEID", 7L, "STATUSID", open).getLong("RELEASEID");
        approval(level("ReleaseApprovalLevel", release, 1, PENDING, 7L), approver, null, PENDING);
        long shipped = add("ReleaseDetails", "TITLE", "Winter release", "STAGEID", 7L, "STATUSID", 1L).getLong("RELEASEID");
        approval(level("ReleaseApprovalLevel", shipped, 1, PENDING, 7L), approver, null, PENDING);
        assertEquals(List.of(release), column(util.getPendingReleaseApprovals(approver), "ReleaseDetails", "RELEASEID"));
    }

    @Test
    void findsTheApproverAndTheApprovalOfAUser() throws Exception {
        // The request has an approved level 1 and a pending level 2 whose approval is linked to a
        // stage mapping; other's approval belongs to user 1.
        long request = request(null);
        long level = level(request, 1, APPROVED);
        approval(level, ADMIN, null, APPROVED);
        long stage = add("ApprovalStageMapping", "WORKORDERID", request).getLong("APPROVAL_STAGEID");
        long approval = approval(level(request, 2, PENDING), ADMIN, null, PENDING);
        set("ApprovalDetails", "APPROVALID", approval, "APPROVAL_STAGEID", stage);
        long other = request(null);
        approval(level(other, 1, PENDING), 1L, null, PENDING);

        // Returns the logged-in user's approval on the request, the pending one.
        assertEquals(approval, util.getApprovalIdForUser(request));
        assertEquals(request, util.getEntityId(util.getApprovalDetails(approval)));
        // With a null key the logged-in user is checked.
        assertTrue(util.isApproverOfRequest(request, null));
        assertFalse(util.isApproverOfRequest(other, null));
        // Clears the logged-in user, restored in finally for later tests on this thread.
        MDHThreadLocal.setUserId(null);
        try {
            assertTrue(util.isApproverOfRequest(request, util.getApprovalKeyForId(approval)), "without a login, by the approval's key");
            assertFalse(util.isApproverOfRequest(request, "no-such-key"));
            assertFalse(util.isApproverOfRequest(request, null));
        } finally {
            MDHThreadLocal.setUserId(ADMIN);
        }
    }

    @Test
    void takesAnApprovalActionAndMovesTheLevelAndTheRequestOn() throws Exception {
        long request = request(null);
        long first = level(request, 1, PENDING);
        // Level 2 starts as to be sent and should be opened once level 1 is approved.
        long second = level(request, 2, TO_BE_SENT);
        long approval = approval(first, ADMIN, null, PENDING);
        long next = approval(second, ADMIN, null, TO_BE_SENT);

        // Approving level 1's only approval approves the level, sends level 2's approval with a
        // sent_time, and keeps the request pending.
        JSONObject result = util.requestApprovalAction(true, "Go ahead", request, first, approval, ADMIN);
        assertEquals(Map.of("status", "200", "display_message", "The request is approved."), result.toMap());
        assertEquals(List.of(APPROVED, "Go ahead"), values("ApprovalDetails", "APPROVALID", approval, "STATUSID", "COMMENTS"));
        assertEquals(APPROVED, values("ApprovalLevel", "id", first, "status_id").get(0));
        assertEquals(PENDING, values("ApprovalLevel", "id", second, "status_id").get(0));
        assertEquals(PENDING, values("ApprovalDetails", "APPROVALID", next, "STATUSID").get(0));
        assertNotNull(values("ApprovalDetails", "APPROVALID", next, "sent_time").get(0));
        assertEquals(PENDING, values("WorkOrderStates", "WORKORDERID", request, "APPR_STATUSID").get(0));

        // Approving the last level approves the request.
        assertEquals("200", util.requestApprovalAction(true, null, request, second, next, ADMIN).getString("status"));
        assertEquals(APPROVED, values("WorkOrderStates", "WORKORDERID", request, "APPR_STATUSID").get(0));
        // Acting again on an approval of an approved request returns 400 with error 60005.
        assertEquals(Map.of("status", "400", "display_message", "No action can be taken on this approval (error 60005)."),
                util.requestApprovalAction(false, null, request, first, approval, ADMIN).toMap());

        long rejected = request(null);
        long level = level(rejected, 1, PENDING);
        long approvalToReject = approval(level, ADMIN, null, PENDING);
        // A second approver on the same level; one rejection still denies the level and the
        // request at once.
        approval(level, 1L, null, PENDING);
        assertEquals("The request is rejected.", util.requestApprovalAction(false, "No budget", rejected, level, approvalToReject, ADMIN).getString("display_message"));
        assertEquals(DENIED, values("ApprovalLevel", "id", level, "status_id").get(0));
        assertEquals(DENIED, values("WorkOrderStates", "WORKORDERID", rejected, "APPR_STATUSID").get(0));
    }

    @Test
    void buildsTheApprovalMailContent() throws Exception {
        // Replaces the placeholder with HTML buttons whose links append &action=approve or
        // &action=reject to the URL.
        String buttons = util.getReplaceButtonLink("Please decide. %BUTTONS%", "%BUTTONS%", "http://127.0.0.1/approve?id=5");
        assertTrue(buttons.startsWith("Please decide. <table"));
        assertTrue(buttons.contains("href='http://127.0.0.1/approve?id=5&action=approve' align='center' style='color: #ffffff; text-decoration:none;'>Approve</a>"));
        assertTrue(buttons.contains("href='http://127.0.0.1/approve?id=5&action=reject' align='center' style='color: #000000; text-decoration:none;'>Reject</a>"));
        // With HTML mail off the placeholder is only removed; restored in finally.
        GlobalConfigUtil.getInstance().updateGlobalConfigValue("HtmlEnabled", "Notification", "false");
        try {
            assertEquals("Please decide. ", util.getReplaceButtonLink("Please decide. %BUTTONS%", "%BUTTONS%", "http://127.0.0.1/approve?id=5"));
        } finally {
            GlobalConfigUtil.getInstance().updateGlobalConfigValue("HtmlEnabled", "Notification", "true");
        }

        // A notification template looked up by name; an unknown name gives an empty map.
        HashMap ack = util.getApprovalActionAckNotification("ZiaAcknowledgement_AlreadyApproved");
        assertEquals("No action taken on $Module $EntityID", ack.get("subject"));
        assertTrue(((String) ack.get("desc")).contains("already $ApproveStatus"));
        assertTrue(util.getApprovalActionAckNotification("NoSuchNotification").isEmpty());

        // With a portal id the content is prefixed with a JSON card in a script element, parsed
        // from the first '{' to "</script>"; action 1 is reject, whose body carries 77 and "42".
        String card = util.getModifiedMailContent("<p>Approve the laptop?</p>", "42", 1L, 77L, ADMIN, "http://127.0.0.1/approval");
        JSONObject json = new JSONObject(card.substring(card.indexOf('{'), card.indexOf("</script>")));
        assertEquals("Approve the laptop?", json.getJSONArray("body").getJSONObject(0).getString("text"));
        JSONObject reject = new JSONObject(json.getJSONArray("actions").getJSONObject(1).getString("body"));
        assertEquals(List.of("reject", "77", "42"), List.of(reject.get("action"), reject.get("approval_id"), reject.get("module_id")));
        assertTrue(card.endsWith("</script><p>Approve the laptop?</p>"));
        // A null portal id returns the content unchanged.
        assertEquals("<p>Unchanged</p>", util.getModifiedMailContent("<p>Unchanged</p>", "42", null, 77L, ADMIN, "http://127.0.0.1/approval"));
    }

    @Test
    void asksForCommentsOnChangeApprovalsOnly() {
        assertEquals(List.of("comments"), util.getMandatoryAttrsForChangeApproval(null));
        assertNull(util.getMandatoryAttrsForRequestApproval(null));
    }

    @Test
    void deletesTheOrgRoleApprovalsThatNeverFoundAnApprover() throws Exception {
        // Two roles: approvals for role with no e-mail should be deleted, while one with an e-mail
        // and one for otherRole stay.
        long role = add("OrgRole", "NAME", "Group manager", "ENTITY", "GROUP").getLong("ID");
        long otherRole = add("OrgRole", "NAME", "Department head", "ENTITY", "DEPARTMENT").getLong("ID");
        long level = level(request(null), 1, PENDING);
        long[] unresolved = {orgRoleApproval(level, role, null), orgRoleApproval(level, role, null)};
        long[] kept = {orgRoleApproval(level, role, "head@localhost"), orgRoleApproval(level, otherRole, null)};
        // The helpdesk is read before the call so the test can check the call restores it and the
        // skip-validation flag.
        long helpdesk = MDHThreadLocal.getHelpdesk();

        util.deleteUnresolvedOrgRoleApprovals(role);
        for (long id : unresolved) {
            assertTrue(values("ApprovalDetails", "APPROVALID", id, "APPROVALID").isEmpty());
        }
        for (long id : kept) {
            assertEquals(List.of(id), values("ApprovalDetails", "APPROVALID", id, "APPROVALID"));
        }
        assertEquals(helpdesk, MDHThreadLocal.getHelpdesk());
        assertFalse(MDHThreadLocal.skipUserValidation());
    }

    @Test
    void dropsThePendingCountWhenAWriteTakesAnItemOutOfThePendingSet() throws Exception {
        // A non-pending status the states row is moved to below.
        long closed = add("StatusDefinition", "STATUSNAME", "Closed", "ISPENDING", false).getLong("STATUSID");
        DataObject states = DataAccess.get("WorkOrderStates", new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), request(null), QueryConstants.EQUAL));
        Row row = states.getFirstRow("WorkOrderStates");
        row.set("STATUSID", OPEN);
        states.updateRow(row);
        // Still open after the update, so the cached count of 5 survives.
        assertEquals(5, countAfterDrop(states), "a request that stays pending keeps the count");
        row.set("STATUSID", closed);
        assertNull(countAfterDrop(states));

        DataObject change = DataAccess.get("ChangeDetails", new Criteria(Column.getColumn("ChangeDetails", "CHANGEID"),
                add("ChangeDetails", "TITLE", "Retire the fax").getLong("CHANGEID"), QueryConstants.EQUAL));
        Row changeRow = change.getFirstRow("ChangeDetails");
        // WFSTATUSID 2 is taken as the closed or canceled change state.
        changeRow.set("WFSTATUSID", 2L);
        change.updateRow(changeRow);
        assertNull(countAfterDrop(change), "a change moved to Close, Canceled");

        // A data object holding only a WorkOrderHistory DELETE row stands for a request moved to
        // the trash.
        DataObject history = DataAccess.constructDataObject();
        Row trashed = new Row("WorkOrderHistory");
        trashed.set("OPERATION", "DELETE");
        history.addRow(trashed);
        assertNull(countAfterDrop(history), "a request moved to the trash");
    }

    /**
     * Seeds the count as 5 with ApprovalDetails and ApprovalLevel as dependencies, then returns 5
     * when the drop keeps it or null when it is removed.
     */
    private static Object countAfterDrop(DataObject written) throws Exception {
        CacheUtil.addToCache("USER_PENDING_APPROVALS_COUNT", 5, List.of("ApprovalDetails", "ApprovalLevel"));
        ApprovalUtil.dropPendingApprovalsCountCache(written);
        return CacheUtil.getFromCache("USER_PENDING_APPROVALS_COUNT");
    }

    /** A parent request of the administrator in the default helpdesk, open and pending approval. */
    private static long request(Double cost) throws Exception {
        // Helpdesk 1 is the default helpdesk; a null cost leaves TOTAL_COST empty.
        Row workOrder = add("WorkOrder", "TITLE", "Printer jammed", "REQUESTERID", ADMIN, "HELPDESKID", 1L, "TOTAL_COST", cost);
        add("WorkOrderStates", "WORKORDERID", workOrder.get("WORKORDERID"), "STATUSID", OPEN, "APPR_STATUSID", PENDING);
        return workOrder.getLong("WORKORDERID");
    }

    private static long level(long request, int number, long status) throws Exception {
        return level("Request_ApprovalLevel", request, number, status, null);
    }

    /**
     * The mapping table ties the level to the entity; stage is null for requests and 7 for changes
     * and releases.
     */
    private static long level(String mapping, long entity, int number, long status, Long stage) throws Exception {
        long level = add("ApprovalLevel", "name", "Level " + number, "level", number, "status_id", status).getLong("id");
        add(mapping, "EntityID", entity, "LevelID", level, "StageID", stage);
        return level;
    }

    /**
     * The approver is null for approvals by e-mail; nanoTime keeps each key unique.
     */
    private static long approval(long level, Long approver, String email, long status) throws Exception {
        return add("ApprovalDetails", "approval_level_id", level, "APPROVERID", approver, "EMAIL", email, "STATUSID", status,
                "APPROVAL_KEY", "key-" + System.nanoTime()).getLong("APPROVALID");
    }

    private static long orgRoleApproval(long level, long role, String email) throws Exception {
        long approval = approval(level, null, email, PENDING);
        set("ApprovalDetails", "APPROVALID", approval, "ORG_ROLEID", role);
        return approval;
    }

    /**
     * The key an approval was created with, used for lookups by key.
     */
    private static String key(long approval) throws Exception {
        return (String) values("ApprovalDetails", "APPROVALID", approval, "APPROVAL_KEY").get(0);
    }

    /**
     * Updates only the first row matching the id and writes it back.
     */
    private static void set(String table, String idColumn, Object id, String column, Object value) throws Exception {
        DataObject dataObject = DataAccess.get(table, new Criteria(Column.getColumn(table, idColumn), id, QueryConstants.EQUAL));
        Row row = dataObject.getFirstRow(table);
        row.set(column, value);
        dataObject.updateRow(row);
        DataAccess.update(dataObject);
    }

    /**
     * No matching row gives an empty list, which deletion checks rely on; otherwise one value per
     * column.
     */
    private static List<Object> values(String table, String idColumn, Object id, String... columns) throws Exception {
        Row row = DataAccess.get(table, new Criteria(Column.getColumn(table, idColumn), id, QueryConstants.EQUAL)).getFirstRow(table);
        List<Object> values = new ArrayList<>();
        for (String column : columns) {
            if (row != null) {
                values.add(row.get(column));
            }
        }
        return values;
    }

    /**
     * Values of the column from every row of the table, in the data object's order.
     */
    private static List<Object> column(DataObject dataObject, String table, String column) throws Exception {
        List<Object> values = new ArrayList<>();
        for (Iterator<?> it = dataObject.getRows(table); it.hasNext();) {
            values.add(((Row) it.next()).get(column));
        }
        return values;
    }
}
