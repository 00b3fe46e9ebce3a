// Stand-in for the job scheduler's state: running once the start has started the job queue.
package com.calvodex.jobscheduler;

public class JobScheduler {

    public static boolean isJobSchedulerRunning() {
        return JobQueue.isRunning();
    }
}
