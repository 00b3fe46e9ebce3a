package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.ListResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.servicedesk.changes.admin.ChangeAdminODAPIUtil;
import com.calvodex.servicedesk.changes.handler.CMBaseHandler;
import com.calvodex.servicedesk.changes.util.ChangeODAPIUtil;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The handler of the change entity. It hands each change to the stage plug-ins of
 * ChangeODAPIUtil's registry: the handler of the change's stage authorizes the call, each stage's
 * handler scopes the fields of its stage out of what the caller reads, and a stage's operation
 * (close, close_change) runs in that stage's handler.
 */
public class ChangeHandler extends DefaultEntityHandler {

    public ChangeHandler(Entity entity) {
        super(entity);
    }

    @Override
    public APIResult handleOperation(APIRequest apiRequest) throws SDPAPIException, Exception {
        String operation = apiRequest.convenienceOperationName;
        String stage = ChangeODAPIUtil.getStageSpecificConvOps().get(operation);
        CMBaseHandler handler = stage == null ? null : ChangeODAPIUtil.getInstance().getStageHandlers().get(stage);
        APIResult result = handler == null ? null : handler.handleconvenienceOperation(apiRequest, operation);
        return result != null ? result : super.handleOperation(apiRequest);
    }

    /** A change is also checked by the handler of its current stage. */
    @Override
    public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
        boolean authorized = super.isAuthorized(info, definedRoles, eob, apiRequest);
        JSONObject stage = eob == null ? null : eob.optJSONObject("stage");
        if (!authorized || stage == null) {
            return authorized;
        }
        CMBaseHandler handler = ChangeODAPIUtil.getInstance().getStageHandlers().get(stage.optString("internal_name"));
        return handler == null || handler.isAuthorized(info, stage, null, eob, apiRequest);
    }

    @Override
    public APIResult getEntity(Long id, APIRequest apiRequest) {
        APIResult result = super.getEntity(id, apiRequest);
        if (apiRequest.er.getFinalStatus() == MessageType.SUCCESS && !apiRequest.requestPolicy.skipAuthorization) {
            scope(apiRequest, (JSONObject) apiRequest.er.getData(), false);
        }
        return result;
    }

    @Override
    public ListResponse getList(ListInfo listInfo, APIRequest apiRequest) throws Exception {
        ListResponse list = super.getList(listInfo, apiRequest);
        if (!apiRequest.requestPolicy.skipAuthorization && apiRequest.convenienceOperationName == null) {
            for (Object change : (JSONArray) list.getData()) {
                scope(apiRequest, (JSONObject) change, true);
            }
        }
        return list;
    }

    /** Each stage's handler (Approval shares the common one) removes the fields of its stage that the caller may not view. */
    private void scope(APIRequest apiRequest, JSONObject change, boolean forList) {
        try {
            Long changeId = change.getLong("id");
            apiRequest.setTransientValue("PARENT_CHANGE_JSON", null);
            for (Object stage : ChangeAdminODAPIUtil.getInstance().getAllStages()) {
                JSONObject stageJSON = (JSONObject) stage;
                CMBaseHandler handler = ChangeODAPIUtil.getInstance().getStageHandlers().get(stageJSON.getString("internal_name"));
                if (handler == null) {
                    continue;
                }
                if (forList) {
                    handler.scopeListData(apiRequest, stageJSON, change);
                } else {
                    handler.scopeEntityData(stageJSON, apiRequest, changeId, change);
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("The fields of change " + change.opt("id") + " cannot be scoped", e);
        }
    }
}
