// Stand-in for the scheduler's task contract: work that a schedule runs.
package com.adventnet.taskengine;

public interface Task {

    void executeTask(TaskContext context) throws TaskExecutionException;
}
