/*
 * Tests the Planning stage handler as the change API drives it, with a change placed in Planning
 * and owned and requested by users made for the class. Updates and reads go through SDPAPIUtil
 * under the acting user's id, and show who may edit in Planning and which schedule fields an
 * unrelated user sees in single reads and in lists. The handler is also taken from the stage
 * registry to write history for a change sub-entity and to check the hooks that hand back their
 * input. Users and changes are inserted straight as rows, and the results are read from the API
 * response or by SQL.
 */
package com.calvodex.servicedesk.changes.handler;

import static com.calvodex.servicedesk.server.SDPTestContext.add;
import static com.calvodex.servicedesk.server.SDPTestContext.unique;
import static com.calvodex.servicedesk.server.SDPTestContext.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.servicedesk.changes.util.ChangeODAPIUtil;
import com.calvodex.servicedesk.server.SDPTestContext;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The Planning stage's handler, as the change entity asks the stage registry's handler of a change in Planning. */
class CMPlanningHandlerTest {

    /**
     * The three users are created once in setup and shared; each test makes its own change, so no
     * test sees another test's edits.
     */
    private static final long ADMIN = SDPTestContext.ADMIN_USER_ID;
    private static long requester;
    private static long owner;
    private static long outsider;

    @BeforeAll
    static void start() throws Exception {
        SDPTestContext.start();
        requester = addUser("Requester");
        owner = addUser("Owner");
        outsider = addUser("Outsider");
    }

    @Test
    void authorizeOperationsInPlanning() throws Exception {
        long changeId = addPlanningChange();

        // The same title edit is sent first by the requester and then by the owner, each as the
        // acting user.
        APIRequest byRequester = SDPAPIUtil.invokeUpdateAPI("change", changeId, null, new JSONObject().put("title", "Renamed by the requester"), requester, false, false, false, false, null, false, false);
        APIRequest byOwner = SDPAPIUtil.invokeUpdateAPI("change", changeId, null, new JSONObject().put("title", "Renamed by the owner"), owner, false, false, false, false, null, false, false);

        // The requester's refusal shows only in its status code 4002; the final title alone would
        // not prove it, because the owner's edit comes after it.
        assertEquals(4002, byRequester.er.getMessages().getMessages().get(0).getInt("status_code"));
        assertEquals(MessageType.SUCCESS, byOwner.er.getFinalStatus());
        assertEquals("Renamed by the owner", value("SELECT TITLE FROM ChangeDetails WHERE CHANGEID = ?", changeId));
    }

    @Test
    void scopeOutputFields() throws Exception {
        long changeId = addPlanningChange();

        JSONObject forOwner = (JSONObject) SDPAPIUtil.invokeGetAPI("change", changeId, null, owner, false).er.getData();
        JSONObject forOutsider = (JSONObject) SDPAPIUtil.invokeGetAPI("change", changeId, null, outsider, false).er.getData();

        // The owner sees the scheduled start, while the outsider sees neither scheduled time but
        // still gets the title.
        assertTrue(forOwner.has("scheduled_start_time"));
        assertFalse(forOutsider.has("scheduled_start_time") || forOutsider.has("scheduled_end_time"));
        assertEquals("Plan the cut-over", forOutsider.getString("title"));
        // The search on id limits the list to this one change at index 0, and asking for
        // scheduled_start_time in fields_required still doesn't bring it back for the outsider.
        JSONObject listInfo = new JSONObject().put("fields_required", new JSONArray().put("title").put("scheduled_start_time"))
                .put("search_criteria", new JSONObject().put("field", "id").put("condition", "is").put("value", changeId));
        JSONArray listed = (JSONArray) SDPAPIUtil.invokeListAPICall("change", listInfo, "/changes", outsider, false, false).er.getData();
        assertFalse(listed.getJSONObject(0).has("scheduled_start_time"));
    }

    @Test
    void historyRows() throws Exception {
        long changeId = addPlanningChange();
        // The handler is looked up by stage name in the registry, the same way the change entity
        // finds the handler for a change in Planning.
        CMBaseHandler planning = ChangeODAPIUtil.getInstance().getStageHandlers().get("Planning");
        // The history row is set up as an UPDATE with no description; the downtime row's
        // DESCRIPTION ends up as the ChangeHistory description, which is how the query below finds
        // it.
        DataObject historyDO = ChangeODAPIUtil.getInstance().initializeHistoryDO(changeId, ADMIN, "UPDATE", null);
        DataObject downtime = DataAccessUtil.getInstance().constructDataObject();
        Row row = new Row("Change_DownTimeDetails");
        row.set("DESCRIPTION", "Core switch offline");
        downtime.addRow(row);
        // Of the two diffs, only STARTTIME is recorded, and it is stored as DT_STARTTIME; the
        // count of 1 shows that TITLE is dropped for this sub-entity.
        List<FieldDiff> diffs = List.of(new FieldDiff("STARTTIME", null, 1700000000000L), new FieldDiff("TITLE", "a", "b"));

        planning.addHistoryForChangeSubEntities("change_downtime", "update", "UPDATE", historyDO, downtime, diffs);

        Object historyId = value("SELECT HISTORYID FROM ChangeHistory WHERE CHANGEID = ? AND DESCRIPTION = 'Core switch offline'", changeId);
        assertEquals("DT_STARTTIME", value("SELECT COLUMNNAME FROM ChangeHistoryDiff WHERE HISTORYID = ?", historyId));
        assertEquals(1L, value("SELECT COUNT(*) FROM ChangeHistoryDiff WHERE HISTORYID = ?", historyId));
    }

    @Test
    void hooks() throws Exception {
        CMBaseHandler planning = ChangeODAPIUtil.getInstance().getStageHandlers().get("Planning");
        Criteria base = new Criteria(com.adventnet.ds.query.Column.getColumn("ChangeDetails", "CHANGEID"), 1L, 0);
        JSONArray nonEditable = new JSONArray().put("title");

        // The registry entry is the same singleton that getInstance returns.
        assertSame(CMPlanningHandler.getInstance(), planning);
        assertNull(planning.handleconvenienceOperation(null, "close"));
        // The hooks hand back exactly the objects they got, the same criteria and the same array,
        // and return null for the convenience operation and for the diff.
        assertSame(base, planning.addCriteriaForAllowedValues(base, null, 1L, null, null, null, null, null));
        assertSame(nonEditable, planning.getNonEditableFields(1L, null, "edit", nonEditable));
        assertNull(planning.getDiffForAddingHistory(List.of(), null, null));
    }

    /** A change in the Planning stage whose owner and requester are the users made for the tests. */
    private static long addPlanningChange() throws Exception {
        // The owner goes in TECHNICIANID and the requester in INITIATORID, and the start time is
        // the field that scoping hides; the id is read through Number because get returns an
        // Object.
        return ((Number) add("ChangeDetails", "TITLE", "Plan the cut-over", "WFSTAGEID", 3L, "WFSTATUSID", 4L, "TECHNICIANID", owner, "INITIATORID", requester,
                "SCHEDULEDSTARTTIME", 1700000000000L, "TEMPLATEID", 1701L).get("CHANGEID")).longValue();
    }

    private static long addUser(String name) throws Exception {
        // The first name goes through unique(), and the generated USER_ID is read back in the same
        // way as the change id.
        return ((Number) add("AaaUser", "FIRST_NAME", unique(name)).get("USER_ID")).longValue();
    }
}
