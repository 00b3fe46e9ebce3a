// Stand-in for the job queue's executor names: each names the class that runs the job.
package com.calvodex.jobscheduler;

/**
 * The kinds of queued jobs, each with the class (a JobQueue.JobExecutor) that runs it.
 */
public enum JobExecutorEnum {
    RELEASE_NOTIFICATION_JOB("com.calvodex.servicedesk.release.utils.ReleaseNotificationJob");

    private final String executorClass;

    JobExecutorEnum(String executorClass) {
        this.executorClass = executorClass;
    }

    public String getExecutorClass() {
        return executorClass;
    }
}
