/*
 * Reads one template-level task setting through WorkOrderUtil.getRequestValue.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.servicedesk.utils.WorkOrderUtil;

/**
 * The task settings of request templates (TemplateTaskConfig).
 */
public class TaskReqUtil {

    private static TaskReqUtil taskReqUtil = null;

    public static synchronized TaskReqUtil getInstance() {
        if (taskReqUtil == null) {
            taskReqUtil = new TaskReqUtil();
        }
        return taskReqUtil;
    }

    /** Whether requesters see the tasks of the template's requests; false when the template sets nothing. */
    public boolean getCanRequesterViewTasksConfig(Long templateId) throws Exception {
        // The value is looked up in TemplateTaskConfig by TEMPLATEID; only a Boolean true counts,
        // so null or any other value gives false.
        return Boolean.TRUE.equals(WorkOrderUtil.getInstance().getRequestValue("TemplateTaskConfig", "REQUESTER_CAN_VIEW", templateId, "TEMPLATEID"));
    }
}
