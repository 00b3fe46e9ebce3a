/*
 * Reads change stages and statuses through v3 API list and get calls, and reads status definitions
 * and template stage fields straight from the database. getAllStages is the base for looking up
 * stages by internal name. That lookup gives the default stage, and the default stage's id picks
 * the default status. Results are JSON shaped like API responses.
 */
package com.calvodex.servicedesk.changes.admin;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The change module's admin data as the v3 API gives it: the stages, the statuses and the stage of
 * each template field.
 */
public class ChangeAdminODAPIUtil {

    private static ChangeAdminODAPIUtil changeAdminODAPIUtil;

    /**
     * Synchronized lazy creation of the single instance.
     */
    public static synchronized ChangeAdminODAPIUtil getInstance() {
        if (changeAdminODAPIUtil == null) {
            changeAdminODAPIUtil = new ChangeAdminODAPIUtil();
        }
        return changeAdminODAPIUtil;
    }

    /** Every stage, in stage order. */
    public JSONArray getAllStages() throws Exception {
        // Fetches one page of at most 100 stages, sorted by stage_index.
        JSONObject listInfo = new JSONObject().put("row_count", 100).put("sort_field", "stage_index");
        return SDPAPIUtil.invokeListAPICall("change_stage", listInfo, null, null, true, false).result.getResultJSON(EntityOperation.GET)
                .getJSONArray("change_stages");
    }

    public JSONObject getChangeStatus(Long statusId) throws Exception {
        return SDPAPIUtil.invokeGetAPI("change_status", statusId, null, null, true).result.getResultJSON(EntityOperation.GET).getJSONObject("change_status");
    }

    /** The stages of the internal names, in stage order. */
    public JSONArray getChangeStagesFromInternalNames(String... internalNames) throws Exception {
        List<String> names = Arrays.asList(internalNames);
        JSONArray stages = new JSONArray();
        // Filters in stage_index order, so the result follows stage order rather than argument
        // order: ("Close", "Submission") gives Submission, then Close. Unknown names add nothing.
        for (Object stage : getAllStages()) {
            if (names.contains(((JSONObject) stage).getString("internal_name"))) {
                stages.put(stage);
            }
        }
        return stages;
    }

    /** A new change's stage: Submission. */
    public Object getDefaultStage(Field field) throws Exception {
        // get(0) throws JSONException when no stage has the internal name Submission.
        return getChangeStagesFromInternalNames("Submission").get(0);
    }

    /** A new change's status: Requested of the Submission stage. */
    public Object getDefaultStatus(Field field) throws Exception {
        Long stageId = ((JSONObject) getDefaultStage(field)).getLong("id");
        Criteria criteria = new Criteria(Column.getColumn("Change_StatusDefinition", "WFSTAGEID"), stageId, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("Change_StatusDefinition", "NAME"), "Requested", QueryConstants.EQUAL));
        // getRow without criteria returns the first fetched row, which is the Requested status of
        // the Submission stage.
        Row status = DataAccessUtil.getInstance().get("Change_StatusDefinition", criteria).getRow("Change_StatusDefinition");
        // The id is returned as a string; name and internal_name come from DISPLAYNAME and NAME.
        return new JSONObject().put("id", status.get("WFSTATUSID").toString()).put("name", status.get("DISPLAYNAME")).put("internal_name", status.get("NAME"));
    }

    /** The additional fields of each stage, by stage internal name, as the templates place them. */
    public JSONObject getStageUDFMappingJson() throws Exception {
        // Fetches the stage fields of every template whose field name matches udf*.
        DataObject fields = DataAccessUtil.getInstance().get("ChangeTemplateStageFields",
                new Criteria(Column.getColumn("ChangeTemplateStageFields", "FIELDNAME"), "udf*", QueryConstants.LIKE));
        JSONObject mapping = new JSONObject();
        Iterator rows = fields.getRows("ChangeTemplateStageFields");
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            String stage = (String) row.get("STAGENAME");
            // Creates a stage's array when its first row arrives.
            if (!mapping.has(stage)) {
                mapping.put(stage, new JSONArray());
            }
            JSONArray stageFields = mapping.getJSONArray(stage);
            // Skips a field the stage already lists, so a field that several templates place in
            // one stage appears there once.
            if (!stageFields.toList().contains(row.get("FIELDNAME"))) {
                stageFields.put(row.get("FIELDNAME"));
            }
        }
        return mapping;
    }
}
