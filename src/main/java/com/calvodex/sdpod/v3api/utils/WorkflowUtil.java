package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;

/**
 * Workflows of the modules.
 */
public class WorkflowUtil {

    /** The workflow's id, name and allowed_stages_config; null when there is none. */
    public static EntityBeanObject getPartialDataFromCache(Long workflowId) throws Exception {
        Row row = DataAccessUtil.getInstance().get("Workflow", new Criteria(Column.getColumn("Workflow", "WORKFLOWID"), workflowId, QueryConstants.EQUAL))
                .getRow("Workflow");
        if (row == null) {
            return null;
        }
        EntityBeanObject workflow = new EntityBeanObject();
        workflow.put("id", workflowId).put("name", row.get("NAME")).put("allowed_stages_config", row.get("ALLOWED_STAGES_CONFIG"));
        return workflow;
    }
}
