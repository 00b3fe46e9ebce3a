/*
 * Turns one close request into a series of UPDATE sub-requests, one per change id, and runs each
 * through APIRequestProcessor. It first resolves the input, then flags the request, then builds
 * each change's update, using getDescriptiveFields when closure details are given. Each outcome is
 * collected into the response.
 */
package com.calvodex.servicedesk.changes.handler;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIRequestProcessor;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.servicedesk.change.ChangeAdminUtil;
import com.calvodex.servicedesk.changes.util.ChangeODAPIUtil;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stage handler of the Close stage of a change. Its operation close (or close_change) closes the
 * changes of the input's ids in one call: each change moves to the Close stage's Completed status
 * (or the status given), and the closure details given are written into each change's close_details
 * descriptive field (its other descriptive fields kept), as sub-requests of this call marked as a bulk
 * close.
 */
public class CMCloseHandler implements CMBaseHandler {

    private static final Logger LOGGER = Logger.getLogger(CMCloseHandler.class.getName());
    private static CMCloseHandler closeHandler;

    /**
     * Private, so the instance from getInstance is the only one.
     */
    private CMCloseHandler() {
    }

    public static synchronized CMCloseHandler getInstance() {
        if (closeHandler == null) {
            closeHandler = new CMCloseHandler();
        }
        return closeHandler;
    }

    /** Input: {"ids": [...], "change": {"status": {...}, "close_details": {"description", "attachments"}}}; the change id of the path if no ids. */
    @Override
    public APIResult handleconvenienceOperation(APIRequest apiRequest, String convenienceOperatiton) throws Exception {
        // A missing input body is treated as an empty object, which sends the ids lookup to the
        // path's entity id.
        JSONObject input = apiRequest.inputData.getInputJSON() == null ? new JSONObject() : apiRequest.inputData.getInputJSON();
        JSONArray ids = input.optJSONArray("ids");
        if (ids == null) {
            if (apiRequest.entityId == null) {
                // With neither ids nor a path id, the call fails before any change is touched.
                throw new SDPAPIException(4001, "ids");
            }
            ids = new JSONArray().put(apiRequest.entityId);
        }
        JSONObject change = input.optJSONObject("change") == null ? new JSONObject() : input.getJSONObject("change");
        JSONObject closeDetails = change.optJSONObject("close_details");
        JSONObject status = change.optJSONObject("status");
        if (status == null) {
            ChangeAdminUtil admin = ChangeAdminUtil.getInstance();
            // Only the id is set: the Completed status of the Close stage, looked up by name.
            status = new JSONObject().put("id", admin.getStatusId(admin.getStageId("Close"), "Completed"));
        }
        // Set on the parent request before any sub-request is built from it.
        apiRequest.setTransientValue("fromChangeBulkClose", Boolean.TRUE);
        // copyAttachments is set only when close_details carries an attachments array.
        if (closeDetails != null && closeDetails.optJSONArray("attachments") != null) {
            apiRequest.setTransientValue("copyAttachments", Boolean.TRUE);
        }
        JSONArray results = new JSONArray();
        for (int i = 0; i < ids.length(); i++) {
            // getLong accepts numbers or numeric strings. Any other value throws JSONException and
            // ends the loop, and the changes already updated stay updated.
            Long changeId = ids.getLong(i);
            JSONObject update = new JSONObject().put("status", status).put("stage", new JSONObject().put("id", ChangeAdminUtil.getInstance().getStageId("Close")));
            if (closeDetails != null) {
                update.put("descriptive_fields", getDescriptiveFields(changeId, closeDetails));
            }
            // Each sub-request is an UPDATE of one change; for example, id 42 gets the path
            // /changes/42 and the input {"change": update}.
            APIRequest.SubApiRequest closeRequest = new APIRequest.SubApiRequest(apiRequest);
            closeRequest.entity = apiRequest.entity;
            closeRequest.operation = EntityOperation.UPDATE;
            closeRequest.entityId = changeId;
            closeRequest.reqPath = "/changes/" + changeId;
            closeRequest.inputData = new InputData(new JSONObject().put("change", update), apiRequest.entity, new Long[] {changeId});
            APIRequestProcessor.process(closeRequest);
            // The response_status of each change is logged and returned next to its id.
            JSONObject outcome = closeRequest.er.getResultJSON(EntityOperation.UPDATE).getJSONObject("response_status");
            LOGGER.log(Level.INFO, "Bulk close of change {0}: {1}", new Object[] {changeId, outcome});
            results.put(new JSONObject().put("id", changeId).put("response_status", outcome));
        }
        // The collected results form the changes response.
        EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("changes");
        er.setData(results);
        return new APIResult(er);
    }

    /** The change's descriptive fields as they are, with the closure details put into close_details (added if the change has none). */
    private JSONArray getDescriptiveFields(Long changeId, JSONObject closeDetails) throws Exception {
        JSONArray fields = new JSONArray();
        // Copied through its string form, so adding name here leaves the caller's closeDetails
        // untouched across iterations.
        JSONObject close = new JSONObject(closeDetails.toString()).put("name", "close_details");
        for (Object field : ChangeODAPIUtil.getInstance().getChangePlan(changeId, null, true).getJSONArray("descriptive_fields")) {
            JSONObject existing = (JSONObject) field;
            // An existing close_details lends its id so that the update targets it; every other
            // field keeps only its id and name.
            if ("close_details".equals(existing.optString("name"))) {
                close.put("id", existing.get("id"));
            } else {
                fields.put(new JSONObject().put("id", existing.get("id")).put("name", existing.optString("name")));
            }
        }
        // For example, existing [{id 5, rollout}, {id 7, close_details}] gives [{id 5, rollout},
        // closure details with id 7]. Without an existing close_details, the closure details are
        // appended with no id.
        return fields.put(close);
    }
}
