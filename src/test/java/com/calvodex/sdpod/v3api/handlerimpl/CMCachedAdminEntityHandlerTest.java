/*
 * Drives the change admin entities in process through SDPAPIUtil, not over HTTP, after
 * SDPTestContext.start. Each call returns an APIRequest whose er holds the response status, the
 * messages and the result JSON that the tests check. Some tests also query tables directly through
 * value. The authorization test switches MDHThreadLocal to a requester and restores the
 * administrator in finally, so later tests act as admin again. The closure-rule test relies on
 * seeded rules 1701 to 1703, read back in that order, and ends with all three set to false.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import static com.calvodex.servicedesk.server.SDPTestContext.add;
import static com.calvodex.servicedesk.server.SDPTestContext.unique;
import static com.calvodex.servicedesk.server.SDPTestContext.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.servicedesk.server.SDPTestContext;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The change admin entities (/api/v3/change_statuses, change_stages, cabs, ...) as the handler serves them. */
class CMCachedAdminEntityHandlerTest {

    private static final long ADMIN = SDPTestContext.ADMIN_USER_ID;
    /**
     * Stage id given to every new status these tests add.
     */
    private static final long PLANNING = 3L;

    @BeforeAll
    static void start() throws Exception {
        SDPTestContext.start();
    }

    @Test
    void newChangeStatusCreatesItsNotificationAndWorkflowLink() throws Exception {
        // The unique internal name lets reruns add the status again without clashing; the stage is
        // referenced by id only.
        APIRequest add = SDPAPIUtil.invokeAddAPI("change_status", null,
                new JSONObject().put("name", "On Hold").put("internal_name", unique("On Hold")).put("stage", new JSONObject().put("id", PLANNING)), ADMIN, false);

        // The new status id is read from the response status, not from a query.
        long statusId = add.er.getMessages().getResponseStatus().getLong("id");
        // Looks for the active workflow configuration row for the new status. Its
        // NOTIFICATIONCONTENTID must point at a Change_Status notification whose subject uses the
        // $ChangeID and $Status tokens.
        Object notificationId = value("SELECT NOTIFICATIONCONTENTID FROM changewf_statusconfigurations WHERE STATUSID = ? AND ISACTIVEINWF", statusId);
        assertEquals("Change $ChangeID is $Status", value("SELECT SUBJECT FROM NotificationContent WHERE NOTIFICATIONCONTENTID = ?", notificationId));
        assertEquals("Change_Status", value("SELECT NOTIFICATIONTYPE FROM NotificationContent WHERE NOTIFICATIONCONTENTID = ?", notificationId));
    }

    @Test
    void closureRuleMandatoryFlagsCascade() throws Exception {
        // Setting the item rule (1703) mandatory also makes the subcategory and category
        // mandatory. Clearing the category (1701) clears all three.
        setMandatory(1703L, true);
        assertEquals(List.of(true, true, true), mandatoryFlags());

        setMandatory(1701L, false);
        assertEquals(List.of(false, false, false), mandatoryFlags());

        // Marking the subcategory mandatory sets its parent but leaves the item false. Clearing it
        // then leaves the category true, which gives [true, false, false]. The last call resets
        // everything to false.
        setMandatory(1702L, true);
        assertEquals(List.of(true, true, false), mandatoryFlags());
        setMandatory(1702L, false);
        assertEquals(List.of(true, false, false), mandatoryFlags());
        setMandatory(1701L, false);
    }

    @Test
    void authorization() throws Exception {
        // Deleting status 3 as admin is still refused with status_code 4002, and the COUNT shows
        // the row remains.
        APIRequest delete = SDPAPIUtil.invokeAPICall("change_status", 3L, EntityOperation.DELETE, null, null, null, null, ADMIN, false, false, null);
        assertEquals(4002, delete.er.getMessages().getMessages().get(0).getInt("status_code"));
        assertEquals(1L, value("SELECT COUNT(*) FROM Change_StatusDefinition WHERE WFSTATUSID = 3"));

        // This user has only an AaaUser row and no admin role.
        long requester = ((Number) add("AaaUser", "FIRST_NAME", unique("Requester")).get("USER_ID")).longValue();
        assertEquals(MessageType.SUCCESS, SDPAPIUtil.invokeListAPICall("cab", null, null, ADMIN, false, false).er.getFinalStatus());
        // The thread-local user is set to match the userId passed to the calls below; finally
        // restores ADMIN even if an assertion fails.
        MDHThreadLocal.setUserId(requester);
        try {
            // Listing CABs succeeds for the administrator above but fails for the requester.
            assertEquals(MessageType.FAILED, SDPAPIUtil.invokeListAPICall("cab", null, null, requester, false, false).er.getFinalStatus());
            APIRequest newStatus = SDPAPIUtil.invokeAddAPI("change_status", null, new JSONObject().put("name", "Sneaky").put("stage", new JSONObject().put("id", PLANNING)),
                    requester, false);
            assertEquals(4002, newStatus.er.getMessages().getMessages().get(0).getInt("status_code"), "admin entities are changed by administrators");
            // Closure-rule updates are refused for the requester too, with the same 4002 code.
            APIRequest rule = SDPAPIUtil.invokeUpdateAPI("change_closure_rule", 1701L, null, new JSONObject().put("mandatory", true), requester, false, false, false, false, null, false, false);
            assertEquals(4002, rule.er.getMessages().getMessages().get(0).getInt("status_code"));
        } finally {
            MDHThreadLocal.setUserId(ADMIN);
        }
    }

    @Test
    void allowedChangeStatusesByStagePermission() throws Exception {
        long owner = ((Number) add("AaaUser", "FIRST_NAME", unique("Owner")).get("USER_ID")).longValue();
        // The change belongs to the new owner, so the owner and the administrator can be compared
        // on the same record.
        long changeId = ((Number) add("ChangeDetails", "TITLE", "Swap the core switch", "TECHNICIANID", owner, "WFSTAGEID", 4L, "WFSTATUSID", 5L)
                .get("CHANGEID")).longValue();

        // Both users ask for up to 20 allowed statuses of the same change.
        List<String> forOwner = allowedStatuses(changeId, owner, 20);
        List<String> forAdmin = allowedStatuses(changeId, ADMIN, 20);

        assertTrue(forAdmin.contains("Approved") && forAdmin.contains("Requested"));
        // The owner may move the change to Requested but not to Approved or Rejected, while the
        // administrator may use both Requested and Approved.
        assertFalse(forOwner.contains("Approved") || forOwner.contains("Rejected"));
        assertTrue(forOwner.contains("Requested"));
        // row_count caps the allowed values returned; asking for 3 yields exactly 3.
        assertEquals(3, allowedStatuses(changeId, ADMIN, 3).size(), "as many as list_info.row_count asks");
    }

    @Test
    void stageCustomFieldMapping() throws Exception {
        // Maps udf_sline_7 to the Implementation stage of template 1701.
        add("ChangeTemplateStageFields", "TEMPLATEID", 1701L, "STAGENAME", "Implementation", "FIELDNAME", "udf_sline_7");

        // The "udf_fields" sub-operation on change_stage returns stage_udf_fields, an object of
        // field-name arrays keyed by stage name.
        APIRequest mapping = SDPAPIUtil.invokeAPICall("change_stage", null, EntityOperation.GET, null, null, "udf_fields", null, ADMIN, false, false, null);

        assertEquals("udf_sline_7", mapping.er.getResultJSON(EntityOperation.GET).getJSONObject("stage_udf_fields").getJSONArray("Implementation").getString(0));
    }

    @Test
    void listAndAllowedValueAdjustments() throws Exception {
        // Stages come back ordered, with Submission first and Close last.
        JSONArray stages = list("change_stage", new JSONObject()).getJSONArray("change_stages");
        assertEquals("Submission", stages.getJSONObject(0).getString("internal_name"));
        assertEquals("Close", stages.getJSONObject(stages.length() - 1).getString("internal_name"));

        JSONArray rules = list("change_closure_rule", new JSONObject().put("row_count", 100)).getJSONArray("change_closure_rules");
        // row_count 100 fetches all the rules; no rule may carry an "assets" key.
        assertFalse(rules.toString().contains("\"assets\""));

        // An "is" condition on xpath with one value matches a single role.
        JSONObject xpath = new JSONObject().put("field", "xpath").put("condition", "is").put("value", "change.change_manager");
        JSONArray roles = list("change_role", new JSONObject().put("search_criteria", xpath)).getJSONArray("change_roles");
        assertEquals(1, roles.length());
        assertEquals("ChangeManager", roles.getJSONObject(0).getString("internal_name"));
        // "is not" takes a values array and excludes both CAB and ChangeManager while keeping
        // ChangeOwner.
        JSONObject notTheseTwo = new JSONObject().put("field", "xpath").put("condition", "is not").put("values", new JSONArray().put("change.cabs").put("change.change_manager"));
        String others = list("change_role", new JSONObject().put("row_count", 100).put("search_criteria", notTheseTwo)).getJSONArray("change_roles").toString();
        assertFalse(others.contains("\"CAB\"") || others.contains("\"ChangeManager\""), others);
        assertTrue(others.contains("\"ChangeOwner\""), others);
    }

    @Test
    void auditText() throws Exception {
        List<String> audits = new ArrayList<>();
        // Captures the third parameter of every CachedEntityHandler log record whose message
        // starts with "Audit of". It is removed in finally so it never collects records from other
        // tests.
        Handler capture = new Handler() {
            @Override
            public void publish(LogRecord record) {
                if (record.getMessage().startsWith("Audit of")) {
                    audits.add(String.valueOf(record.getParameters()[2]));
                }
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        Logger logger = Logger.getLogger(CachedEntityHandler.class.getName());
        logger.addHandler(capture);
        try {
            SDPAPIUtil.invokeAddAPI("change_type", null, new JSONObject().put("name", "Minor").put("color", "#00ff00"), ADMIN, false);
            SDPAPIUtil.invokeAddAPI("cab", null, new JSONObject().put("name", "Network CAB").put("members", new JSONArray().put(new JSONObject().put("id", ADMIN))),
                    ADMIN, false);
        } finally {
            logger.removeHandler(capture);
        }
        // The first audit entry is the change type as parseable JSON carrying its color.
        assertTrue(new JSONObject(audits.get(0)).getString("color").equals("#00ff00"));
        // The CAB audit ends with the members list; the expected id 2 matches only if
        // ADMIN_USER_ID is 2.
        assertTrue(audits.get(1).endsWith(",members:[{\"id\":2}]"));
    }

    private static void setMandatory(long ruleId, boolean mandatory) {
        // Every update must succeed, so a failed cascade step stops the test at the call instead
        // of at the flags.
        APIRequest update = SDPAPIUtil.invokeUpdateAPI("change_closure_rule", ruleId, null, new JSONObject().put("mandatory", mandatory), ADMIN, false, false, false, false, null, false, false);
        assertEquals(MessageType.SUCCESS, update.er.getFinalStatus());
    }

    /** The mandatory flags of the category, subcategory and item closure rules. */
    private static List<Boolean> mandatoryFlags() throws Exception {
        List<Boolean> flags = new ArrayList<>();
        // Reads the rules in id order, matching the order of the lists the test compares against.
        for (long id = 1701L; id <= 1703L; id++) {
            flags.add((Boolean) value("SELECT MANDATORY FROM ChangeClosureRules WHERE ID = ?", id));
        }
        return flags;
    }

    private static List<String> allowedStatuses(long changeId, long userId, int rowCount) {
        // Only list_info.row_count is sent; navigation to /changes/<id>/status scopes the allowed
        // values to that change.
        JSONObject input = new JSONObject().put("list_info", new JSONObject().put("row_count", rowCount));
        APIRequest allowed = SDPAPIUtil.invokeAPICall("change_status", null, EntityOperation.GET, input, SDPAPIUtil.getNavigationInfo("/changes/" + changeId + "/status"),
                "allowed_values", null, userId, false, false, null);
        List<String> names = new ArrayList<>();
        // The allowed statuses arrive under "status", and each is reduced to its internal_name.
        for (Object status : allowed.er.getResultJSON(EntityOperation.GET).getJSONArray("status")) {
            names.add(((JSONObject) status).getString("internal_name"));
        }
        return names;
    }

    private static JSONObject list(String entity, JSONObject listInfo) {
        // Lists as the administrator and returns the result JSON, which holds the entity's plural
        // key, such as change_stages.
        return SDPAPIUtil.invokeListAPICall(entity, listInfo, null, ADMIN, false, false).er.getResultJSON(EntityOperation.GET);
    }
}
