// Stand-in for the job queue's executor contract.
package com.calvodex.jobscheduler;

public interface JobExecutor {

    void execute(JobInput input, JobInputObjectStore objectStore) throws Exception;
}
