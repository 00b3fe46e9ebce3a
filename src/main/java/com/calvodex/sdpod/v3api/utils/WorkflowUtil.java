/*
 * Loads workflows by id through the workflow entity's handler.
 */
package com.calvodex.sdpod.v3api.utils;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.WorkflowBean;
import com.calvodex.sdpod.v3api.entity.Entity;

/**
 * Workflows of the v3 API.
 */
public class WorkflowUtil {

    /** The workflow of that id (name and allowed_stages_config), or null. */
    public static WorkflowBean getWorkflow(Long workflowId) throws Exception {
        // The handler's partial data is cast to WorkflowBean, so it must return that type or null.
        return (WorkflowBean) Entity.getByName("workflow").getHandlerInstance().getPartialData(workflowId);
    }

    /** The workflow's partial data (name, allowed_stages_config), or null. */
    public static EntityBeanObject getPartialDataFromCache(Long workflowId) throws Exception {
        // Same lookup as getWorkflow, returned as its base type.
        return getWorkflow(workflowId);
    }
}
