// Stand-in for the job queue: a one-time job is queued only while the scheduler runs.
package com.calvodex.jobscheduler;

public class JobQueue {

    public static void addOneTimeJobToQueue(JobInput input, JobInputObjectStore objects, JobExecutorEnum executor) {
        if (!JobScheduler.isJobSchedulerRunning()) {
            throw new IllegalStateException("The job scheduler is not running; " + executor + " was not queued");
        }
    }
}
