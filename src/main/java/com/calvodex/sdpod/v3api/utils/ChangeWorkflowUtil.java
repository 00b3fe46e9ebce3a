/*
 * Works out which change stages a change or a workflow covers. It compares the full stage table,
 * in STAGEINDEX order, with the stage ids a workflow lists in WorkflowStageStatus. The workflow
 * filter applies only when the workflow's cached partial data says ONLY_WF_STAGES; otherwise every
 * stage counts. The stage and status criteria helpers reuse the same workflow lookup.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.servicedesk.changes.util.ChangeODAPIUtil;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import org.json.JSONObject;

/**
 * The stages a change passes through. A change whose workflow is set to ONLY_WF_STAGES passes only
 * the workflow's stages (WorkflowStageStatus); any other change passes every stage.
 */
public class ChangeWorkflowUtil {

    private static ChangeWorkflowUtil changeWorkflowUtil;

    /**
     * Creates one shared instance on first use; synchronized so that concurrent first calls do not
     * create two.
     */
    public static synchronized ChangeWorkflowUtil getInstance() {
        if (changeWorkflowUtil == null) {
            changeWorkflowUtil = new ChangeWorkflowUtil();
        }
        return changeWorkflowUtil;
    }

    public boolean isWFDrivenStageEnabled(JSONObject change) throws Exception {
        JSONObject workflow = change == null ? null : change.optJSONObject("workflow");
        // A change without a workflow object, or with a workflow that has no id, uses all stages.
        if (workflow == null || !workflow.has("id")) {
            return false;
        }
        EntityBeanObject bean = WorkflowUtil.getPartialDataFromCache(workflow.getLong("id"));
        return bean != null && "ONLY_WF_STAGES".equals(bean.optString("allowed_stages_config"));
    }

    /** "id": the ids, "name": the internal names of the stages the change passes, in stage order. */
    public Map<String, List> getParticipatingStagesDetailsAsMap(Long changeId, EntityBeanObject changeBean) throws Exception {
        // A null list here stands for no filter, which lets every stage through below.
        List<Long> workflowStages = isWFDrivenStageEnabled(changeBean) ? getWorkflowStageIds(changeBean.getJSONObject("workflow").getLong("id")) : null;
        Map<String, List> details = new HashMap<>();
        details.put("id", new ArrayList<Long>());
        details.put("name", new ArrayList<String>());
        // The "id" and "name" lists are parallel, so the same index always refers to one stage.
        // Both keys exist even when no stage is added.
        for (Row stage : getStagesInOrder()) {
            Long stageId = (Long) stage.get("WFSTAGEID");
            if (workflowStages == null || workflowStages.contains(stageId)) {
                details.get("id").add(stageId);
                details.get("name").add(stage.get("NAME"));
            }
        }
        return details;
    }

    /** "id": the ids, "name": the internal names of the stages that the workflow leaves out. */
    public Map<String, ArrayList> getStagesNotInWorkflow(Long workflowId, Object context) throws Exception {
        List<Long> workflowStages = getWorkflowStageIds(workflowId);
        Map<String, ArrayList> stages = new HashMap<>();
        for (Row stage : getStagesInOrder()) {
            // Unlike the participating map, keys here are created only on the first match. A
            // workflow that covers every stage therefore yields an empty map with neither key.
            if (!workflowStages.contains(stage.get("WFSTAGEID"))) {
                stages.computeIfAbsent("id", key -> new ArrayList<>()).add(stage.get("WFSTAGEID"));
                stages.computeIfAbsent("name", key -> new ArrayList<>()).add(stage.get("NAME"));
            }
        }
        return stages;
    }

    /** Cancels the open tasks of the changes that belong to the stages left out. */
    public void performOperationOnImpactedSubentities(List<Long> changeIds, Map<String, ArrayList> stagesNotInWF) throws Exception {
        for (Long changeId : changeIds) {
            ChangeODAPIUtil.getInstance().cancelTasksAssociatedToChange(changeId);
        }
    }

    public boolean isStageParticipating(Long changeId, String stageName) throws Exception {
        return isStageParticipating(changeId, stageName, null);
    }

    /** Whether the change (the bean given, else the current call's change) passes the stage. */
    public boolean isStageParticipating(Long changeId, String stageName, JSONObject change) throws Exception {
        // The given bean is reused only when it already carries the workflow. Otherwise only the
        // id and workflow are fetched, which is all the stage check needs.
        if (change == null || !change.has("workflow")) {
            change = ChangeODAPIUtil.getInstance().getFilteredChange(changeId, true, Arrays.asList("id", "workflow"));
        }
        // The change must be an EntityBeanObject because of this cast. The stage is matched by its
        // internal name.
        return getParticipatingStagesDetailsAsMap(changeId, (EntityBeanObject) change).get("name").contains(stageName);
    }

    public Criteria getWorkflowStageCriteriaByWorkflowID(Long workflowId) throws Exception {
        // A workflow with no stage rows gives an IN over an empty array.
        return new Criteria(Column.getColumn("Change_StageDefinition", "WFSTAGEID"), getWorkflowStageIds(workflowId).toArray(), QueryConstants.IN);
    }

    public Criteria getWorkflowStatusCriteriaByWorkflowID(Long workflowId) throws Exception {
        return new Criteria(Column.getColumn("Change_StatusDefinition", "WFSTATUSID"), getWorkflowIds(workflowId, "STATUSID").toArray(), QueryConstants.IN);
    }

    private List<Long> getWorkflowStageIds(Long workflowId) throws Exception {
        return getWorkflowIds(workflowId, "STAGEID");
    }

    /** The stage (STAGEID) or status (STATUSID) ids that the workflow allows. */
    private List<Long> getWorkflowIds(Long workflowId, String column) throws Exception {
        // Reads every row of the workflow; each row can hold both a stage id and a status id.
        DataObject rows = DataAccessUtil.getInstance().get("WorkflowStageStatus",
                new Criteria(Column.getColumn("WorkflowStageStatus", "WORKFLOWID"), workflowId, QueryConstants.EQUAL));
        List<Long> ids = new ArrayList<>();
        Iterator it = rows.getRows("WorkflowStageStatus");
        while (it.hasNext()) {
            Long id = (Long) ((Row) it.next()).get(column);
            // Null ids are skipped and repeats are kept once, in first-seen order. Example: stage
            // ids 5, 5, null, 7 give [5, 7].
            if (id != null && !ids.contains(id)) {
                ids.add(id);
            }
        }
        return ids;
    }

    private List<Row> getStagesInOrder() throws Exception {
        // A null criteria reads the whole stage definition table.
        DataObject stages = DataAccessUtil.getInstance().get("Change_StageDefinition", (Criteria) null);
        List<Row> rows = new ArrayList<>();
        stages.getRows("Change_StageDefinition").forEachRemaining(row -> rows.add((Row) row));
        // Sorts ascending by STAGEINDEX, so indexes 3, 1, 2 come out as 1, 2, 3. Every row needs a
        // numeric STAGEINDEX for this comparison.
        rows.sort((a, b) -> Integer.compare(((Number) a.get("STAGEINDEX")).intValue(), ((Number) b.get("STAGEINDEX")).intValue()));
        return rows;
    }
}
