// Stand-in for the job queue's executor kinds; each names the JobExecutor class that runs its jobs.
package com.calvodex.jobscheduler;

public enum JobExecutorEnum {
    // A kind without an executor class in this program has its jobs logged and dropped.
    EXTERNAL_ACTION_JOB(null),
    CHANGE_NOTIFICATION_JOB("com.calvodex.servicedesk.changes.util.ChangeNotificationJob"),
    RELEASE_NOTIFICATION_JOB("com.calvodex.servicedesk.release.utils.ReleaseNotificationJob");

    private final String executorClass;

    JobExecutorEnum(String executorClass) {
        this.executorClass = executorClass;
    }

    public String getExecutorClass() {
        return executorClass;
    }
}
