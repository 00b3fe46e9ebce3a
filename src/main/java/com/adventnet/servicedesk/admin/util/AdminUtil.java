/*
 * Backs the admin list pages and task scheduling. From request parameters it works out which rows
 * of a table model one page shows, and it stores that range, the total and the page-size choices
 * as request attributes. It also reschedules a task-engine task: it rewrites the task's periodic
 * schedule, then creates or re-enables its task input. The class is a lazily created singleton
 * with no state of its own, so its methods can be called in any order.
 */
package com.adventnet.servicedesk.admin.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.model.table.CVTableModelImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import java.sql.Timestamp;
import java.util.Arrays;
import javax.servlet.http.HttpServletRequest;

/**
 * The common work of the admin pages: the range of a list view's rows that a page shows, and the
 * choices of rows per page.
 */
public class AdminUtil {

    /** The choices of rows per page; the second is the default. */
    static final Integer[] VIEW_LENGTHS = {10, 25, 50, 100};

    private static AdminUtil instance;

    protected AdminUtil() {
    }

    public static synchronized AdminUtil getInstance() throws Exception {
        if (instance == null) {
            instance = new AdminUtil();
        }
        return instance;
    }

    /**
     * Sets FROM_INDEX and TO_INDEX (1-based, both 0 for an empty list) of the page asked for by the
     * request parameters FROM_INDEX and VIEW_LENGTH, and TOTAL_RECORDS, the rows of the model.
     */
    public void setListViewRange(HttpServletRequest request, CVTableModelImpl model) {
        int total = model.getRowCount();
        // A missing or non-numeric VIEW_LENGTH falls back to 25, the second choice, and anything
        // below 1 becomes 1.
        int length = Math.max(intParameter(request, "VIEW_LENGTH", VIEW_LENGTHS[1]), 1);
        // FROM_INDEX is clamped to 1..total and is not aligned to a page. With total 0 the min
        // gives 0, so TO_INDEX is 0 too. Example: 40 rows, VIEW_LENGTH 25 and FROM_INDEX 26 give
        // from 26 and TO_INDEX min(50, 40) = 40.
        int from = Math.min(Math.max(intParameter(request, "FROM_INDEX", 1), 1), total);
        request.setAttribute("FROM_INDEX", from);
        request.setAttribute("TO_INDEX", Math.min(from + length - 1, total));
        request.setAttribute("TOTAL_RECORDS", total);
    }

    /** Sets VIEW_OPTIONS, the choices of rows per page. */
    public void setViewOptionsList(HttpServletRequest request) {
        // The list is a fixed-size view over VIEW_LENGTHS itself, so setting one of its elements
        // would change the choices for every later request.
        request.setAttribute("VIEW_OPTIONS", Arrays.asList(VIEW_LENGTHS));
    }

    private static int intParameter(HttpServletRequest request, String name, int defaultValue) {
        String value = request.getParameter(name);
        try {
            // Surrounding spaces are trimmed before parsing; a missing parameter or one that is
            // not an int yields the default.
            return value == null ? defaultValue : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * Runs the template's task again every period of the unit ("Hours", "Minutes", ...): its schedule's
     * Periodic row takes the period, and the task gets an enabled task input from now (the existing one,
     * or a new one in the ServiceDeskCommon pool).
     */
    public void resumeTask(String templateName, Long period, String unit) throws Exception {
        Long taskId = ServiceDeskUtil.getInstance().getIDFromParentTable("TaskEngine_Task", "TASK_NAME", "TASK_ID", templateName);
        Row scheduled = ResourcesUtil.getInstance().get("Scheduled_Task", new Criteria(Column.getColumn("Scheduled_Task", "TASK_ID"), taskId, 0))
                .getFirstRow("Scheduled_Task");
        // Without a Scheduled_Task row there is no schedule to change, so the method stops before
        // writing anything.
        if (scheduled == null) {
            throw new IllegalStateException("The task " + templateName + " has no schedule");
        }
        Long scheduleId = (Long) scheduled.get("SCHEDULE_ID");
        DataObject periodic = ResourcesUtil.getInstance().get("Periodic", new Criteria(Column.getColumn("Periodic", "SCHEDULE_ID"), scheduleId, 0));
        Row periodicRow = periodic.getFirstRow("Periodic");
        // updateRow marks the changed row in the DataObject and update then writes it. The start
        // date is reset to now, and this is saved before the task input is touched.
        periodicRow.set("TIME_PERIOD", period);
        periodicRow.set("UNIT_OF_TIME", unit);
        periodicRow.set("START_DATE", new Timestamp(System.currentTimeMillis()));
        periodic.updateRow(periodicRow);
        ResourcesUtil.getInstance().update(periodic);
        Criteria inputCriteria = new Criteria(Column.getColumn("Task_Input", "SCHEDULE_ID"), scheduleId, 0)
                .and(new Criteria(Column.getColumn("Task_Input", "TASK_ID"), taskId, 0));
        // With no Task_Input for this schedule and task, one empty Task_Input row is built and the
        // task is scheduled under the Schedule's name. Otherwise setScheduledTaskAdminStatus is
        // called on the existing schedule and task.
        if (ResourcesUtil.getInstance().get("Task_Input", inputCriteria).isEmpty()) {
            DataObject taskInput = ResourcesUtil.getInstance().constructDataObject();
            taskInput.addRow(new Row("Task_Input"));
            String scheduleName = (String) ResourcesUtil.getInstance().get("Schedule", new Criteria(Column.getColumn("Schedule", "SCHEDULE_ID"), scheduleId, 0))
                    .getFirstValue("Schedule", "SCHEDULE_NAME");
            ResourcesUtil.getInstance().getTaskEngine().scheduleTask(scheduleName, templateName, taskInput, 2, 500, -1, "ServiceDeskCommon");
        } else {
            ResourcesUtil.getInstance().getTaskEngine().setScheduledTaskAdminStatus(scheduleId, taskId, 3);
        }
    }
}
