// Stand-in for the job queue: one-time jobs run in turn on a thread, each handed to its kind's executor.
package com.calvodex.jobscheduler;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

public class JobQueue {

    private static Logger logger = Logger.getLogger(JobQueue.class.getName());
    private static ExecutorService worker;

    /** Starts the queue's thread. */
    public static synchronized void start() {
        if (worker == null) {
            worker = Executors.newSingleThreadExecutor(runnable -> {
                Thread thread = new Thread(runnable, "JobQueue");
                thread.setDaemon(true);
                return thread;
            });
        }
    }

    public static synchronized void stop() {
        if (worker != null) {
            worker.shutdownNow();
            worker = null;
        }
    }

    static synchronized boolean isRunning() {
        return worker != null;
    }

    /** Queues the job; it runs on the queue's thread with the executor class of its kind. */
    public static synchronized void addOneTimeJobToQueue(JobInput input, JobInputObjectStore objectStore, JobExecutorEnum kind) {
        if (worker == null) {
            throw new IllegalStateException("The job queue is not running");
        }
        worker.submit(() -> {
            if (kind.getExecutorClass() == null) {
                logger.log(Level.INFO, "No {0} executor in this program; job dropped: {1}", new Object[] {kind, input.getJSON()});
                return;
            }
            try {
                ((JobExecutor) Class.forName(kind.getExecutorClass()).getDeclaredConstructor().newInstance()).execute(input, objectStore);
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Job " + input.getJSON() + " failed", e);
            }
        });
    }
}
