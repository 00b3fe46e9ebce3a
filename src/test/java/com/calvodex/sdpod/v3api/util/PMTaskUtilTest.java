/*
 * Calls PMTaskUtil the way a maintenance trigger would, turning a seeded maintenance schedule into
 * a request, and reads the outcome with SQL. A schedule is inserted directly as an SWorkOrder row
 * with a states row, plus optional approver, template task, asset and additional-field rows. The
 * tests check what createReqFromSReq copies into the new request, its suspension of schedules
 * whose requester is not a portal user, its null result when states are missing, the schedule
 * select query, a field-alias lookup and the overridable hooks.
 */
package com.calvodex.sdpod.v3api.util;

import static com.calvodex.servicedesk.server.SDPTestContext.add;
import static com.calvodex.servicedesk.server.SDPTestContext.unique;
import static com.calvodex.servicedesk.server.SDPTestContext.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.server.SDPTestContext;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Maintenance schedules turned into requests, called as the maintenance trigger would call them. */
class PMTaskUtilTest {

    /**
     * One instance from getInstance is shared by every test except editionHooks, which builds its
     * own subclass.
     */
    private static PMTaskUtil util;

    @BeforeAll
    static void start() throws Exception {
        SDPTestContext.start();
        util = PMTaskUtil.getInstance();
    }

    private static Long schedule(String title, Long requester) throws Exception {
        // The description contains an inline image, so the image-key handling can be checked on
        // the created request.
        Long id = (Long) add("SWorkOrder", "TITLE", title, "REQUESTERID", requester, "DESCRIPTION", "<p>Check <img src=\"/api/v3/x.png\"></p>")
                .get("WORKORDERID");
        // The schedule's status 999999 and its CC list with a space after the comma both differ
        // from what the request is expected to get.
        add("SWorkOrderStates", "WORKORDERID", id, "STATUSID", 999999L, "EMAIL_CC", "a@x.example, b@x.example");
        return id;
    }

    @Test
    void createARequestFromAMaintenanceSchedule() throws Exception {
        String title = unique("Monthly UPS check");
        Long scheduleId = schedule(title, SDPTestContext.ADMIN_USER_ID);
        Long requestId = util.createReqFromSReq(scheduleId);
        assertEquals(title, value("SELECT TITLE FROM WorkOrder WHERE WORKORDERID = ?", requestId));
        // Module and schedule id are joined in SQL, so one comparison checks that the link row
        // says "pm_tasks" and points at this schedule.
        assertEquals("pm_tasks/" + scheduleId, value("SELECT COPIED_FROM_MODULE || '/' || MAINTENANCEID FROM WorkOrderToMaintenance WHERE WORKORDERID = ?", requestId));
        assertEquals("a@x.example,b@x.example", value("SELECT EMAIL_CC FROM WorkOrderStates WHERE WORKORDERID = ?", requestId));
        assertEquals("RequestCreated", value("SELECT OPERATION FROM RequestMaintenanceHistory WHERE WORKORDERID = ?", requestId));
        // The request starts in status 1, not in the schedule's 999999.
        assertEquals(1L, value("SELECT STATUSID FROM WorkOrderStates WHERE WORKORDERID = ?", requestId));
        // A key query parameter is appended to the image source, here giving "x.png?key=".
        assertTrue(((String) value("SELECT CAST(FULLDESCRIPTION AS VARCHAR) FROM WorkOrderToDescription WHERE WORKORDERID = ?", requestId)).contains("x.png?key="));
    }

    @Test
    void theSchedulesApproversTemplateTasksAndPickListGoToTheRequest() throws Exception {
        Long scheduleId = schedule(unique("Fire alarm test"), SDPTestContext.ADMIN_USER_ID);
        add("SWorkOrderApprovers", "WORKORDERID", scheduleId, "APPROVERID", SDPTestContext.ADMIN_USER_ID);
        // A template task is created first so that SWO_Template_Tasks can link it to the schedule
        // under template 1.
        Long templateTask = (Long) add("TaskTemplateDetails", "TITLE", "Ring the bell", "REQUESTTEMPLATEID", 1L).get("TEMPLATEID");
        add("SWO_Template_Tasks", "WORKORDERID", scheduleId, "TEMPLATE_TASKID", templateTask, "WO_TEMPLATEID", 1L);
        add("SWorkOrder_Fields", "WORKORDERID", scheduleId, "UDF_CHAR2", "2");
        Long requestId = util.createReqFromSReq(scheduleId);
        // The schedule's approver must reappear in ApprovalDetails under an approval level
        // belonging to the new request.
        assertEquals(SDPTestContext.ADMIN_USER_ID, value("SELECT d.APPROVERID FROM ApprovalDetails d JOIN Request_ApprovalLevel l ON l.LevelID = d.approval_level_id"
                + " WHERE l.EntityID = ?", requestId));
        // The template task must become a TaskDetails row linked to the request.
        assertEquals("Ring the bell", value("SELECT t.TITLE FROM TaskDetails t JOIN WorkOrderToTaskDetails w ON w.TASKID = t.TASKID WHERE w.WORKORDERID = ?", requestId));
        // The value in the schedule's UDF_CHAR2 is carried over unchanged.
        assertEquals("2", value("SELECT UDF_CHAR2 FROM WorkOrder_Fields WHERE WORKORDERID = ?", requestId));
    }

    @Test
    void aRequesterWhoIsNoPortalUserSuspendsTheSchedule() throws Exception {
        Long scheduleId = schedule(unique("Filter change"), 999999L);
        // The call throws error code 10005 instead of creating a request, and it also marks the
        // schedule itself.
        ServiceDeskException refused = assertThrows(ServiceDeskException.class, () -> util.createReqFromSReq(scheduleId));
        assertEquals(10005, refused.getErrorCode());
        // Suspension flag and reason are joined in SQL so that one comparison checks both.
        assertEquals("TRUE/Invalid User is selected as a Requester",
                value("SELECT IS_SUSPENDED || '/' || SUSPEND_REASON FROM SWorkOrder WHERE WORKORDERID = ?", scheduleId));
    }

    @Test
    void theScheduleQuery() throws Exception {
        Long scheduleId = schedule(unique("Generator test"), SDPTestContext.ADMIN_USER_ID);
        add("SWorkOrderToAsset", "WORKORDERID", scheduleId, "ASSETID", 501L);
        add("SWorkOrderToAsset", "WORKORDERID", scheduleId, "ASSETID", 502L);
        // The select query must fetch the schedule together with its related rows: both asset
        // links and its single states row.
        DataObject scheduleDO = DataAccessUtil.getInstance().get(util.getSReqSelectQuery(scheduleId));
        assertEquals(2, count(scheduleDO.getRows("SWorkOrderToAsset")));
        assertEquals(1, count(scheduleDO.getRows("SWorkOrderStates")));
        Long withoutStates = (Long) add("SWorkOrder", "TITLE", unique("No states"), "REQUESTERID", 2L).get("WORKORDERID");
        // A schedule with no states row gives null from createReqFromSReq rather than an
        // exception.
        assertNull(util.createReqFromSReq(withoutStates));
    }

    @Test
    void additionalFieldHelpers() throws Exception {
        DataObject aliases = ServiceDeskUtil.getInstance().getUDFDO("WorkOrder_Fields");
        // The column UDF_CHAR1 maps to the alias udf_sline_1 in the field definitions; a column
        // that is not defined gives null.
        assertEquals("udf_sline_1", util.getUdfFieldName(aliases, "UDF_CHAR1"));
        assertNull(util.getUdfFieldName(aliases, "UDF_NONE"));
    }

    @Test
    void editionHooks() throws Exception {
        // The override throws, so a successful run shows that createReqFromSReq did not call this
        // hook for this schedule.
        PMTaskUtil edition = new PMTaskUtil() {
            @Override
            protected void getModifiedBeanForSReq(DataObject sReqDO, com.calvodex.sdpod.v3api.bean.WorkOrder woBean, org.json.JSONObject templateFields) {
                throw new IllegalStateException("an edition hook ran without its licence");
            }
        };
        Long requestId = edition.createReqFromSReq(schedule(unique("Fire drill"), SDPTestContext.ADMIN_USER_ID));
        assertEquals(1L, value("SELECT COUNT(*) FROM WorkOrder WHERE WORKORDERID = ?", requestId));
        // For these arguments, the message is returned unchanged.
        assertEquals("as identified", edition.getErrorLogMessage(requestId, 10001, "as identified"));
    }

    private static int count(java.util.Iterator<?> rows) {
        int count = 0;
        // The iterator is advanced in the update step, so each row is counted exactly once and the
        // iterator is used up.
        for (; rows.hasNext(); rows.next()) {
            count++;
        }
        return count;
    }
}
