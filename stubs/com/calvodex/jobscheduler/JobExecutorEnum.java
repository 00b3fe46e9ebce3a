// Stand-in for the job queue's executor kinds; each names the JobExecutor class that runs its jobs.
package com.calvodex.jobscheduler;

public enum JobExecutorEnum {
    // No executor class of these kinds is in this program yet: their jobs are logged and dropped.
    EXTERNAL_ACTION_JOB(null),
    CHANGE_NOTIFICATION_JOB(null),
    RELEASE_NOTIFICATION_JOB(null);

    private final String executorClass;

    JobExecutorEnum(String executorClass) {
        this.executorClass = executorClass;
    }

    public String getExecutorClass() {
        return executorClass;
    }
}
