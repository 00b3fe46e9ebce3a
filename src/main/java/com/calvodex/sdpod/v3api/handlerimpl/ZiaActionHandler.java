/*
 * Dispatches the AI operations of the zia_action entity by the call's convenience operation name.
 * Each branch reads the input bean, calls the AI utilities and wraps what they return in a
 * ziaaction response. Any other name falls through to the default handling. The suggestion branch
 * first reads the request through a GET API call as the same user, then fills the input with it
 * before predicting.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.bean.SDPAIEntity;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.servicedesk.sdpai.utils.AIQueryUtil;
import com.calvodex.servicedesk.sdpai.utils.AIUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import org.json.JSONObject;

/**
 * The zia_action entity (the AI actions of the modules) and its operations: templateprediction and
 * categoryprediction predict from a text; suggestion gives the full suggestion for a request
 * (its workorder), discard and apply record what the user did with it; action_list and properties
 * give the AI settings; wizard reads (GET) or saves and trains (POST) the reopen custom dataset;
 * verify writes a verification to the entity's history; approval_notifications and
 * reopen_notifications list the unverified predictions.
 */
public class ZiaActionHandler extends DefaultEntityHandler {

    public ZiaActionHandler(Entity entity) {
        super(entity);
    }

    @Override
    public APIResult handleOperation(APIRequest apiRequest) throws Exception {
        String operation = apiRequest.convenienceOperationName;
        Object data;
        // The three prediction operations share one input bean, and only suggestion needs the
        // stored request's own data.
        if ("templateprediction".equals(operation) || "categoryprediction".equals(operation) || "suggestion".equals(operation)) {
            SDPAIEntity input = (SDPAIEntity) apiRequest.inputData.getBeanObjectInInput();
            if ("suggestion".equals(operation)) {
                APIRequest woRequest = SDPAPIUtil.invokeGetAPI("request", input.getWorkOrder(), null, apiRequest.userId, false);
                // A failed read of the request ends the call with that read's own result, so its
                // messages reach the caller and no prediction runs.
                if (woRequest.er.getFinalStatus() != MessageType.SUCCESS) {
                    return woRequest.result;
                }
                WorkOrder woBean = (WorkOrder) woRequest.er.getData();
                // The whole request goes into the input under wobean, wrapped as {request: ...}.
                // Its subject and description replace any text that was given, and a missing
                // description becomes an empty string through optString.
                input.put("wobean", new JSONObject().put("request", woBean));
                input.setSubject(woBean.getSubject());
                input.setContent(woBean.optString("description"));
                data = AIQueryUtil.getInstance().getAllPredictions(input);
            } else {
                data = AIQueryUtil.getInstance().getZiaPrediction(input, operation);
            }
        } else if ("action_list".equals(operation)) {
            data = AIUtil.getZIAActionList();
        } else if ("properties".equals(operation)) {
            data = AIUtil.getAIProperties();
        } else if ("wizard".equals(operation)) {
            SDPAIEntity input = (SDPAIEntity) apiRequest.inputData.getBeanObjectInInput();
            // A GET returns the wizard content for the input's action, which getString requires to
            // be present. Any other method saves the input and answers {trained: ...} with the
            // result of processing it.
            data = apiRequest.operation == EntityOperation.GET ? AIUtil.getWizardContent(input.getString("action"))
                    : new JSONObject().put("trained", AIUtil.processDataFromWizard(input));
        } else if ("discard".equals(operation) || "apply".equals(operation)) {
            SDPAIEntity input = (SDPAIEntity) apiRequest.inputData.getBeanObjectInInput();
            if ("discard".equals(operation)) {
                // action_name is required by getString for both operations, while the template is
                // optional for discard and is null when absent. The input bean itself is echoed
                // back as the data.
                AIUtil.discardAISuggestion(input.getWorkOrder(), input.getString("action_name"), input.optString("template", null));
            } else {
                AIUtil.applyAISuggestion(input.getWorkOrder(), input.getString("action_name"));
            }
            data = input;
        } else if ("verify".equals(operation)) {
            // The same input bean is written to the history and then returned as the response
            // data.
            AIUtil.updateVerificationHistory(apiRequest.inputData.getBeanObjectInInput());
            data = apiRequest.inputData.getBeanObjectInInput();
        } else if ("approval_notifications".equals(operation)) {
            data = AIQueryUtil.getInstance().getApprovalNotification(apiRequest);
        } else if ("reopen_notifications".equals(operation)) {
            data = AIQueryUtil.getInstance().getReopenNotification(apiRequest);
        } else {
            // Unknown operation names are left to the default handling, which builds its own
            // result.
            return super.handleOperation(apiRequest);
        }
        // Every branch handled here answers under the ziaaction name with whatever data that
        // branch produced.
        EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("ziaaction");
        er.setData(data);
        return new APIResult(er);
    }
}
