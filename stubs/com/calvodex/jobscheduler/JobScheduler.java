// Stand-in for the job queue's scheduler: the queue is not started in this program.
package com.calvodex.jobscheduler;

/**
 * Whether the job queue takes jobs.
 */
public class JobScheduler {

    /** False: the job queue is not started here, so callers do their work at once. */
    public static boolean isJobSchedulerRunning() {
        return false;
    }
}
