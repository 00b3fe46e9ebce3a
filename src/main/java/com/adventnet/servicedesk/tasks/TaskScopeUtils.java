/*
 * Decides whether a requester may view a request's tasks. It reads the request's TEMPLATEID
 * through WorkOrderUtil and asks TaskReqUtil for that template's setting.
 */
package com.adventnet.servicedesk.tasks;

import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.sdpod.v3api.utils.TaskReqUtil;

/**
 * Who may see the tasks of a request.
 */
public class TaskScopeUtils {

    private static TaskScopeUtils taskScopeUtils = null;

    public static synchronized TaskScopeUtils getInstance() {
        if (taskScopeUtils == null) {
            taskScopeUtils = new TaskScopeUtils();
        }
        return taskScopeUtils;
    }

    /** Whether the requester may see the tasks of the request: as its template lays down. */
    public boolean canRequesterViewTasks(Long workOrderId) throws Exception {
        Object templateId = WorkOrderUtil.getInstance().getRequestValue("WorkOrder", "TEMPLATEID", workOrderId, "WORKORDERID");
        // A request without a template gives false. The cast assumes TEMPLATEID holds a Long.
        return templateId != null && TaskReqUtil.getInstance().getCanRequesterViewTasksConfig((Long) templateId);
    }
}
