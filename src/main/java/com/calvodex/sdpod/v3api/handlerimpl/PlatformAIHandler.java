/*
 * Sends the two prediction operations of the platform_ai entity to the AI engine and wraps its
 * answer in a platform_ai response; every other operation goes to the default handler.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.sdpai.builder.QueryParameter;
import com.calvodex.servicedesk.sdpai.utils.ZiaOperationHandler;
import org.json.JSONObject;

/**
 * The platform AI use cases (platform_ai); an operation named after a use case (reopen_prediction,
 * approval_prediction) answers the query text with {query_response} from the AI engine's model of
 * that prediction, or "Unable to predict" without one.
 */
public class PlatformAIHandler extends DefaultEntityHandler {

    public PlatformAIHandler(Entity entity) {
        super(entity);
    }

    @Override
    public APIResult handleOperation(APIRequest apiRequest) throws Exception {
        String useCase = apiRequest.convenienceOperationName;
        if (!"reopen_prediction".equals(useCase) && !"approval_prediction".equals(useCase)) {
            return super.handleOperation(apiRequest);
        }
        // The query must sit at platform_ai.query; org.json's getJSONObject and getString throw
        // JSONException when either key is missing.
        String query = apiRequest.inputData.getInputJSON().getJSONObject("platform_ai").getString("query");
        // The action name is the use case without underscores, so reopen_prediction is sent as
        // reopenprediction.
        QueryParameter qrParameter = new QueryParameter().setActionName(useCase.replace("_", "")).setQueryString(query);
        EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("platform_ai");
        // The engine's answer must carry a prediction string, and only that string is returned,
        // under query_response.
        er.setData(new JSONObject().put("query_response", ZiaOperationHandler.getInstance().queryData(qrParameter).getString("prediction")));
        return new APIResult(er);
    }
}
