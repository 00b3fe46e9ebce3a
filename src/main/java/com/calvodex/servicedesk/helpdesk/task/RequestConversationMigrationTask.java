/*
 * Runs the additional-field migration one portal at a time within a time budget. Each portal not
 * yet marked done is migrated and then cleaned up, and the shared tables are dropped only once
 * every portal is done. The thread's current portal is switched for each portal and restored at
 * the end, and isTimeLimitExceeded decides when to stop.
 */
package com.calvodex.servicedesk.helpdesk.task;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.utils.workorder.RequestUDFScheduleTaskUtil;
import java.util.ArrayList;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The task of the template RequestConversationMigrationTemplate: moves the requests' additional
 * fields to the new tables, a portal at a time, within an hour a run. A portal whose requests are
 * all moved gets its old columns and tables dropped (GlobalConfig RequestUDFMigration /
 * IS_COMPLETED_FOR_PORTAL becomes true), and once every portal is done the shared old tables go
 * too (RequestUDFMigration / IS_COMPLETED). What fails is mailed to the system error contact.
 */
public class RequestConversationMigrationTask implements Task {

    private static Logger logger = Logger.getLogger(RequestConversationMigrationTask.class.getName());
    /**
     * One hour: 60 × 60 × 1000 = 3,600,000 ms.
     */
    private static final long TIME_LIMIT = 60L * 60 * 1000;

    /**
     * This is reset at each executeTask, so the hour counts from the start of the run, not from
     * when the object was built.
     */
    private long startTime = System.currentTimeMillis();
    /**
     * Volatile so that a stop set by another thread is seen by the running loop.
     */
    private volatile boolean stopped;

    @Override
    public void executeTask(TaskContext context) throws TaskExecutionException {
        startTime = System.currentTimeMillis();
        // Cleared so that a stop from an earlier run cannot end this one.
        stopped = false;
        // Saved so that the caller's portal is restored in finally, even after an early return or
        // a failure.
        Long currentHelpdesk = MDHThreadLocal.getHelpdesk();
        try {
            RequestUDFScheduleTaskUtil util = RequestUDFScheduleTaskUtil.getInstance();
            for (Map.Entry<Long, String> portal : MDHSettings.getInstance().getHelpdeskDetails().entrySet()) {
                // Checked before each portal; returning here still passes through finally.
                if (isTimeLimitExceeded()) {
                    return;
                }
                MDHThreadLocal.setHelpdeskId(portal.getKey());
                // Any value other than "false" counts as done, and the default "false" makes a
                // portal with no setting run.
                if (!"false".equals(GlobalConfigUtil.getInstance().getGlobalConfigValue("IS_COMPLETED_FOR_PORTAL", "RequestUDFMigration", "false"))) {
                    continue;
                }
                util.migrateRequestUDF(this);
                // Cleanup is skipped when the migration used up the hour. The portal stays
                // unmarked and is picked up again on a later run.
                if (!isTimeLimitExceeded()) {
                    cleanUp(util, portal.getKey(), portal.getValue());
                }
            }
            if (util.isMigrationCompletedForAllportals() && !isTimeLimitExceeded()) {
                // Called with no portal id, unlike the per-portal call in cleanUp.
                ArrayList<String> failedTables = util.dropOldUDFTables(null, new ArrayList<>());
                util.notifySystemErrorIfPresent(failedTables, null, null);
                // The flag is set only when the drop returned an empty list. A null result, or any
                // failed table, leaves IS_COMPLETED unset, so a later run tries again.
                if (failedTables != null && failedTables.isEmpty()) {
                    GlobalConfigUtil.getInstance().updateGlobalConfigValue("IS_COMPLETED", "RequestUDFMigration", "true");
                }
            }
        } catch (Exception e) {
            // Any failure is logged and rethrown as TaskExecutionException, so the task engine
            // sees that the run failed.
            logger.log(Level.SEVERE, "The additional-field migration failed", e);
            throw new TaskExecutionException("The additional-field migration failed", e);
        } finally {
            MDHThreadLocal.setHelpdeskId(currentHelpdesk);
        }
    }

    /** A portal whose requests are all moved: its old columns and tables are dropped and what failed is mailed. */
    private void cleanUp(RequestUDFScheduleTaskUtil util, Long helpdeskId, String portalName) throws Exception {
        ArrayList<String> failedTables = new ArrayList<>();
        // Tables are altered only when no error was recorded for the portal. The old tables are
        // dropped either way, and any alter failures are carried into the same list.
        if (!util.isAnyErrorOccurred(helpdeskId)) {
            util.alterExistingTableAndColumns(failedTables);
        }
        failedTables = util.dropOldUDFTables(helpdeskId, failedTables);
        util.notifySystemErrorIfPresent(failedTables, portalName, helpdeskId);
        // Example: if the drop reports one failed table, the flag stays false and the portal is
        // handled again on the next run.
        if (failedTables != null && failedTables.isEmpty()) {
            GlobalConfigUtil.getInstance().updateGlobalConfigValue("IS_COMPLETED_FOR_PORTAL", "RequestUDFMigration", "true");
        }
    }

    /** Whether the run has used its hour, or was asked to stop. */
    public boolean isTimeLimitExceeded() {
        // With startTime 0, a check at 3,600,001 ms returns true, while a check at exactly
        // 3,600,000 still returns false.
        return stopped || System.currentTimeMillis() - startTime > TIME_LIMIT;
    }

    @Override
    public void stopTask() throws TaskExecutionException {
        stopped = true;
    }
}
