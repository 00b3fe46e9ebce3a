// Stand-in for the job queue's executor names: the kind of each queued job.
package com.calvodex.jobscheduler;

public enum JobExecutorEnum {
    CHANGE_NOTIFICATION_JOB
}
