// Stand-in for the scheduler's run context: the template and the Task_Input row of the run.
package com.adventnet.taskengine;

import com.adventnet.persistence.Row;

public class TaskContext {

    private final String taskName;
    private final Row taskInput;

    public TaskContext(String taskName, Row taskInput) {
        this.taskName = taskName;
        this.taskInput = taskInput;
    }

    /** The template name (TaskEngine_Task.TASK_NAME). */
    public String getTaskName() {
        return taskName;
    }

    /** The Task_Input row of this run (null for an asynchronous run). */
    public Row getTaskInput() {
        return taskInput;
    }
}
