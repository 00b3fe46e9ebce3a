// Stand-in for the job queue: one-time jobs run on an in-process thread pool.
package com.calvodex.jobscheduler;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Runs queued jobs with the executor class of their kind.
 */
public class JobQueue {

    private static Logger logger = Logger.getLogger(JobQueue.class.getName());
    private static final ExecutorService POOL = Executors.newFixedThreadPool(2);

    /** What runs a job of a kind. */
    public interface JobExecutor {
        void execute(JobInput input, JobInputObjectStore objectStore) throws Exception;
    }

    public static void addOneTimeJobToQueue(JobInput input, JobInputObjectStore objectStore, JobExecutorEnum executor) {
        POOL.submit(() -> {
            try {
                ((JobExecutor) Class.forName(executor.getExecutorClass()).getConstructor().newInstance()).execute(input, objectStore);
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Job " + executor + " failed", e);
            }
        });
    }
}
