/*
 * Formats a worklog's time spent for display.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.sdpod.v3api.entity.Field;

/**
 * Worklogs: how the time spent is shown.
 */
public class WorklogUtil {

    private static WorklogUtil worklogUtil = null;

    public static synchronized WorklogUtil getInstance() {
        if (worklogUtil == null) {
            worklogUtil = new WorklogUtil();
        }
        return worklogUtil;
    }

    /** Milliseconds as hours and minutes, e.g. 5400000 gives "1 hrs 30 min". */
    public String getTimeSpentDisplayString(Long timeSpent, Field field) {
        // The text comes entirely from WorkOrderUtil.getDisplayTime on the milliseconds.
        return WorkOrderUtil.getDisplayTime(timeSpent);
    }
}
