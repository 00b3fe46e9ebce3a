// Stand-in for the job queue's scheduler: whether queued jobs are run. Nothing here starts it, so callers run their work directly.
package com.calvodex.jobscheduler;

public class JobScheduler {

    private static volatile boolean running;

    public static boolean isJobSchedulerRunning() {
        return running;
    }
}
