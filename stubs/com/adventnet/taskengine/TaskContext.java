// Stand-in for the scheduler's task context: the schedule a run belongs to.
package com.adventnet.taskengine;

public class TaskContext {

    private final Long scheduleID;

    public TaskContext(Long scheduleID) {
        this.scheduleID = scheduleID;
    }

    public Long getScheduleID() {
        return scheduleID;
    }
}
