// Stand-in for the scheduler's task contract: a class bound to a template in TaskEngine_Task.CLASS_NAME.
package com.adventnet.taskengine;

public interface Task {

    /** Runs one due instance of the task. */
    void executeTask(TaskContext context) throws TaskExecutionException;

    /** Asks a running task to stop; the scheduler calls it when it shuts down. */
    void stopTask() throws TaskExecutionException;
}
