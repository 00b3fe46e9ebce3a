/*
 * Counts tasks per change with one grouped query. It joins change-task links to task details and
 * their status definitions, then filters by the given change ids and by whether the status is
 * pending. The result is a map from change id to count, run through SDQueryExecutor and logged at
 * FINE.
 */
package com.adventnet.servicedesk.tasks;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.calvodex.servicedesk.utils.SDQueryExecutor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Task counts of the modules that hold tasks.
 */
public class TaskSummaryUtils {

    private static Logger logger = Logger.getLogger(TaskSummaryUtils.class.getName());
    private static TaskSummaryUtils taskSummaryUtils = null;

    public static synchronized TaskSummaryUtils getInstance() {
        if (taskSummaryUtils == null) {
            taskSummaryUtils = new TaskSummaryUtils();
        }
        return taskSummaryUtils;
    }

    /**
     * The number of completed (status not pending) or of pending tasks of each given change, by change
     * id; a change without such tasks is left out. Changes are the only module asked for, so the ids
     * are always change ids.
     */
    public HashMap getTaskDataCount(ArrayList ids, String module, boolean completed) throws Exception {
        // Whatever module is passed, the query reads ChangeToTaskDetails; the module is only
        // written to the log.
        SelectQueryImpl query = new SelectQueryImpl(Table.getTable("ChangeToTaskDetails"));
        query.addJoin(new Join("ChangeToTaskDetails", "TaskDetails", new String[] {"TASKID"}, new String[] {"TASKID"}, Join.INNER_JOIN));
        // Inner joins drop tasks whose status has no definition, so such tasks count as neither
        // completed nor pending.
        query.addJoin(new Join("TaskDetails", "StatusDefinition", new String[] {"STATUSID"}, new String[] {"STATUSID"}, Join.INNER_JOIN));
        Column changeId = Column.getColumn("ChangeToTaskDetails", "CHANGEID");
        query.addSelectColumn(changeId);
        // COUNT of task ids together with GROUP BY on the change id gives one row per change with
        // its number of tasks.
        query.addSelectColumn(Column.getColumn("ChangeToTaskDetails", "TASKID").count());
        query.addGroupByColumn(changeId);
        Criteria criteria = new Criteria(changeId, ids.toArray(), QueryConstants.IN);
        // ISPENDING is compared with !completed, so completed=true selects statuses that are not
        // pending and completed=false selects pending ones.
        query.setCriteria(criteria.and(new Criteria(Column.getColumn("StatusDefinition", "ISPENDING"), !completed, QueryConstants.EQUAL)));
        HashMap counts = SDQueryExecutor.execQuery(query, ds -> {
            HashMap result = new HashMap();
            while (ds.next()) {
                // Column 1 is the change id and column 2 the count, stored as a Long. For example,
                // change 7 with three matching tasks gives 7 -> 3L.
                result.put(ds.getValue(1), ((Number) ds.getValue(2)).longValue());
            }
            return result;
        });
        logger.log(Level.FINE, "{0} tasks (completed: {1}) of {2}: {3}", new Object[] {module, completed, ids, counts});
        return counts;
    }
}
