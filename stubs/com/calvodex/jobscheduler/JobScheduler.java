// Stand-in for the job queue's scheduler: in-process; it runs once started.
package com.calvodex.jobscheduler;

/**
 * Whether the job queue takes jobs; until it is started, callers do their work at once.
 */
public class JobScheduler {

    private static volatile boolean running;

    public static boolean isJobSchedulerRunning() {
        return running;
    }

    public static void start() {
        running = true;
    }
}
