// Stand-in for the scheduler's task failure.
package com.adventnet.taskengine;

public class TaskExecutionException extends Exception {

    public TaskExecutionException(String message, Throwable cause) {
        super(message, cause);
    }
}
