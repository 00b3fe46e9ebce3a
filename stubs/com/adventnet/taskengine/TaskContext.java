// Stand-in for the scheduler's run context: the Task_Input row of the run.
package com.adventnet.taskengine;

import com.adventnet.persistence.Row;

public class TaskContext {

    private final Row taskInput;

    public TaskContext(Row taskInput) {
        this.taskInput = taskInput;
    }

    /** The Task_Input row of this run (null for an asynchronous run). */
    public Row getTaskInput() {
        return taskInput;
    }
}
