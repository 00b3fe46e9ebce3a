/*
 * Turns the approve and reject operations on a request approval into an approval action on its
 * level and request, and returns the response that action builds; every other operation goes to
 * the default handler.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.servicedesk.workorder.approval.util.RequestMLAUtil;
import org.json.JSONObject;

/**
 * The approvals of a request's approval level (/requests/{id}/approval_levels/{level}/approvals/{id}):
 * besides the default operations, approve and reject, which the approver takes with comments.
 */
public class RequestApprovalHandler extends DefaultEntityHandler {

    public RequestApprovalHandler(Entity entity) {
        super(entity);
    }

    @Override
    public APIResult handleOperation(APIRequest apiRequest) throws Exception {
        String action = apiRequest.convenienceOperationName;
        // Names are matched ignoring case, and the action is passed on exactly as given, so
        // Approve stays Approve.
        if (!"approve".equalsIgnoreCase(action) && !"reject".equalsIgnoreCase(action)) {
            return super.handleOperation(apiRequest);
        }
        NavigationInfo level = apiRequest.navigationInfo;
        // A call with no body is treated as an empty object, so no comments are sent.
        JSONObject input = apiRequest.inputData.getInputJSON() == null ? new JSONObject() : apiRequest.inputData.getInputJSON();
        // The comments may sit at the top level, under the entity's name, under approval, or under
        // both in that order; the innermost object found is the one read.
        JSONObject approval = input.optJSONObject(apiRequest.entity.getName()) != null ? input.getJSONObject(apiRequest.entity.getName()) : input;
        approval = approval.optJSONObject("approval") != null ? approval.getJSONObject("approval") : approval;
        // The request id is the grandparent's parent id and the level id is this navigation's
        // parent id; the other flags are passed as fixed values.
        APIRequest actionRequest = RequestMLAUtil.getInstance().takeApprovalAction(level.getGrandParentInfo().getParentId(), level.getParentId(),
                apiRequest.entityId, action, approval.optString("comments", null), true, apiRequest.userId, false, false, null);
        // The result wraps the response of the request that the approval action returns, not one
        // built here.
        return new APIResult(actionRequest.er);
    }
}
