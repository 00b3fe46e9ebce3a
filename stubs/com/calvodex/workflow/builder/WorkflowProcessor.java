// Stand-in for the workflow builder's engine: no workflow actions are configured, so after a save it only records the call.
package com.calvodex.workflow.builder;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Runs the workflow's activities that follow a save of an entity.
 */
public class WorkflowProcessor {

    private static Logger logger = Logger.getLogger(WorkflowProcessor.class.getName());
    private static final WorkflowProcessor INSTANCE = new WorkflowProcessor();

    public static WorkflowProcessor getInstance() {
        return INSTANCE;
    }

    public void handleWFPostActivities(APIRequest request, EntityBeanObject bean, Map<String, FieldDiff> differingValues) {
        logger.log(Level.FINE, "Workflow post activities of {0} {1}: changed {2}",
                new Object[] {request.entity, bean.getId(), differingValues == null ? null : differingValues.keySet()});
    }
}
