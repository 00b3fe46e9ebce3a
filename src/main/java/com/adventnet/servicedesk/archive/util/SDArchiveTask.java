/*
 * A task-engine task that calls the request clean-up once per run and turns any failure into a
 * TaskExecutionException, keeping the cause.
 */
package com.adventnet.servicedesk.archive.util;

import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;

/**
 * The scheduled request clean-up, bound to the template SDArchiveTemplate: each due run deletes and archives
 * requests as the settings ask.
 */
public class SDArchiveTask implements Task {

    @Override
    public void executeTask(TaskContext context) throws TaskExecutionException {
        try {
            SDArchiveUtil.getInstance().runWorkOrderArchive();
        } catch (Exception e) {
            throw new TaskExecutionException("The request clean-up failed", e);
        }
    }

    /**
     * Does nothing, so a stop request leaves a running clean-up to finish.
     */
    @Override
    public void stopTask() {
    }
}
