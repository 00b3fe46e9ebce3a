/*
 * Reads the task templates attached to request templates and the template tasks chosen for
 * maintenance schedules. getTemplateTasks queries TaskTemplateDetails, and
 * getTemplateTasksAsString turns its rows into id strings. getSelectedScheduleRequestTasks reads
 * SWO_Template_Tasks on its own. All reads go through DataAccessUtil.
 */
package com.adventnet.servicedesk.tasks;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * The task templates of request templates: the tasks a request of the template starts with.
 */
public class TemplateTaskReqUtils {

    private static TemplateTaskReqUtils templateTaskReqUtils = null;

    public static synchronized TemplateTaskReqUtils getInstance() {
        if (templateTaskReqUtils == null) {
            templateTaskReqUtils = new TemplateTaskReqUtils();
        }
        return templateTaskReqUtils;
    }

    /** The task templates (TaskTemplateDetails) of a request template, in the order they were added. */
    public DataObject getTemplateTasks(String requestTemplateId) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("TaskTemplateDetails"));
        query.addSelectColumn(Column.getColumn("TaskTemplateDetails", "*"));
        // The id arrives as text, so Long.valueOf throws NumberFormatException for a null or
        // non-numeric string.
        query.setCriteria(new Criteria(Column.getColumn("TaskTemplateDetails", "REQUESTTEMPLATEID"), Long.valueOf(requestTemplateId), QueryConstants.EQUAL));
        // The ascending sort on TEMPLATEID is what fixes the order; without it, rows come in
        // whatever order the database returns them.
        query.addSortColumn(new SortColumn(Column.getColumn("TaskTemplateDetails", "TEMPLATEID"), true));
        return DataAccessUtil.getInstance().get(query);
    }

    /** The ids of the request template's task templates, in order. */
    public String[] getTemplateTasksAsString(String requestTemplateId) throws Exception {
        java.util.List<String> ids = new java.util.ArrayList<>();
        // The rows keep the sort order from getTemplateTasks, so ids 3 and 9 give {"3", "9"}.
        java.util.Iterator rows = getTemplateTasks(requestTemplateId).getRows("TaskTemplateDetails");
        while (rows.hasNext()) {
            ids.add(String.valueOf(((com.adventnet.persistence.Row) rows.next()).get("TEMPLATEID")));
        }
        return ids.toArray(new String[0]);
    }

    /** The template tasks chosen for the maintenance schedule's requests of that template (SWO_Template_Tasks). */
    public ArrayList<Long> getSelectedScheduleRequestTasks(Long scheduleId, Long templateId) throws Exception {
        // Both the schedule, keyed by the WORKORDERID column, and the request template must match.
        Criteria criteria = new Criteria(Column.getColumn("SWO_Template_Tasks", "WORKORDERID"), scheduleId, 0)
                .and(new Criteria(Column.getColumn("SWO_Template_Tasks", "WO_TEMPLATEID"), templateId, 0));
        ArrayList<Long> tasks = new ArrayList<>();
        Iterator rows = DataAccessUtil.getInstance().get("SWO_Template_Tasks", criteria).getRows("SWO_Template_Tasks");
        while (rows.hasNext()) {
            // The cast assumes TEMPLATE_TASKID holds a Long; a schedule with no chosen tasks gives
            // an empty list.
            tasks.add((Long) ((Row) rows.next()).get("TEMPLATE_TASKID"));
        }
        return tasks;
    }
}
