// Stand-in for the scheduler's failure of a task run.
package com.adventnet.taskengine;

public class TaskExecutionException extends Exception {

    public TaskExecutionException(Throwable cause) {
        super(cause);
    }
}
