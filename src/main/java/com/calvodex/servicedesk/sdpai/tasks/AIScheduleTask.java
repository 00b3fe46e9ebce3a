/*
 * Runs each time an AI schedule fires. It first checks the AI set-up and, if that is missing,
 * switches everything off and stops. If only the approval data is missing, it switches approval
 * predictions off but still runs the schedule's update. Last, it reads the schedule's name and
 * adds the accuracy run only for the daily schedule. Any exception is wrapped in
 * TaskExecutionException.
 */
package com.calvodex.servicedesk.sdpai.tasks;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.servicedesk.sdpai.utils.AIUtil;

/**
 * The task of the AI schedules (AIUpdateSchedule, AIDailyUpdateSchedule): without the AI engine's
 * set-up every prediction is switched off, without the approval data the approval prediction;
 * otherwise the schedule's training update runs, and the daily schedule also measures accuracy.
 */
public class AIScheduleTask implements Task {

    @Override
    public void executeTask(TaskContext context) throws TaskExecutionException {
        try {
            if (!AIUtil.isAIConfigurationsInitialized()) {
                AIUtil.disableAllPredictionsAndNotifyUsers();
                return;
            }
            // Unlike the check above, this one does not return, so the update below still runs
            // with approval predictions off.
            if (!AIUtil.isMLAPInitialized()) {
                AIUtil.disableApprovalPredictionsAndNotifyUsers();
            }
            Long scheduleId = context.getTaskInput().getLong("SCHEDULE_ID");
            AIUtil.handleDailyUpdate(scheduleId);
            String scheduleName = (String) DataAccessUtil.getInstance().get("Schedule", new Criteria(Column.getColumn("Schedule", "SCHEDULE_ID"), scheduleId, 0))
                    .getFirstValue("Schedule", "SCHEDULE_NAME");
            if ("AIDailyUpdateSchedule".equals(scheduleName)) {
                AIUtil.handleDailyAccuracy();
            }
        } catch (Exception e) {
            throw new TaskExecutionException("The AI schedule failed", e);
        }
    }

    @Override
    public void stopTask() {
    }
}
