/*
 * Lists, from WorkflowStageStatus rows, the stage ids a workflow has and the status ids it allows
 * within one stage, and tells whether a release's workflow limits the release to its own stages.
 * Each list comes from one query through getIds, which keeps the first occurrence of every id in
 * row order. The stage check loads the workflow through WorkflowUtil.getWorkflow and reads its
 * allowed_stages_config.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.WorkflowBean;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The stages and statuses a release workflow allows (WorkflowStageStatus rows).
 */
public class ReleaseWorkflowUtil {

    private static ReleaseWorkflowUtil releaseWorkflowUtil = null;

    /**
     * Created on first call; the lock keeps two threads from each building an instance.
     */
    public static synchronized ReleaseWorkflowUtil getInstance() {
        if (releaseWorkflowUtil == null) {
            releaseWorkflowUtil = new ReleaseWorkflowUtil();
        }
        return releaseWorkflowUtil;
    }

    /** The ids of the workflow's stages, in the order of its rows. */
    public List<Long> getStages(WorkflowBean workflow) throws Exception {
        // A stage has one row per allowed status, so its id repeats; getIds keeps it once, e.g.
        // rows (stage 1, status 4), (1, 5), (2, 4) give [1, 2].
        return getIds(new Criteria(Column.getColumn("WorkflowStageStatus", "WORKFLOWID"), workflow.getId(), QueryConstants.EQUAL), "STAGEID");
    }

    /** The ids of the statuses the workflow allows in the stage. */
    public List<Long> getStatuses(WorkflowBean workflow, Long stageId) throws Exception {
        // Both conditions must hold, so a stage of another workflow gives an empty list.
        return getIds(new Criteria(Column.getColumn("WorkflowStageStatus", "WORKFLOWID"), workflow.getId(), QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("WorkflowStageStatus", "STAGEID"), stageId, QueryConstants.EQUAL)), "STATUSID");
    }

    /** Whether the release's workflow restricts it to the workflow's own stages (ONLY_WF_STAGES). */
    public boolean isWFDrivenStageEnabled(EntityBeanObject release) throws Exception {
        EntityBeanObject workflow = release.getEntityBeanObject("workflow");
        // A release without a workflow, or with one that has no id, is answered false without any
        // lookup.
        if (workflow == null || workflow.getId() == null) {
            return false;
        }
        WorkflowBean bean = WorkflowUtil.getWorkflow(workflow.getId());
        // A missing workflow or any other config value also gives false.
        return bean != null && "ONLY_WF_STAGES".equals(bean.optString("allowed_stages_config"));
    }

    private static List<Long> getIds(Criteria criteria, String column) throws Exception {
        List<Long> ids = new ArrayList<>();
        Iterator<?> it = DataAccessUtil.getInstance().get("WorkflowStageStatus", criteria).getRows("WorkflowStageStatus");
        while (it.hasNext()) {
            Long id = ((Row) it.next()).getLong(column);
            // Null ids are skipped; a repeated id is kept at its first position.
            if (id != null && !ids.contains(id)) {
                ids.add(id);
            }
        }
        return ids;
    }
}
