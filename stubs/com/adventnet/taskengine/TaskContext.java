// Stand-in for the scheduler's task context: the schedule and task names of a run.
package com.adventnet.taskengine;

public class TaskContext {

    private final String scheduleName;
    private final String taskName;

    public TaskContext(String scheduleName, String taskName) {
        this.scheduleName = scheduleName;
        this.taskName = taskName;
    }

    public String getScheduleName() {
        return scheduleName;
    }

    public String getTaskName() {
        return taskName;
    }
}
