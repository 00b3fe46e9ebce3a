/*
 * Adds a request's notification through the default handling, with two extra steps when the call
 * carries a mail as its transient object. Before the write, the mail's user is put into the input
 * bean as the sender. After a successful write, the parent request is reopened by a separate
 * request update, but only when the mail allows it and the request's current status is not a
 * pending one.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.notification.NotificationTransientObject;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import org.json.JSONObject;

/**
 * The notifications of a request (/requests/{id}/notifications). A mail added as a conversation comes
 * with its transient settings (notification_transient_object): the mail's user is the sender, and a
 * request that is no longer pending is reopened when the mail may reopen it.
 */
public class RequestNotificationHandler extends DefaultEntityHandler {

    public RequestNotificationHandler(Entity entity) {
        super(entity);
    }

    @Override
    public void handleAPICall(APIRequest request) throws Exception {
        NotificationTransientObject mail = (NotificationTransientObject) request.getTransientValue("notification_transient_object");
        // Without a transient object or without its user id, the sender in the input is left as it
        // was given.
        if (mail != null && mail.fromUserId != null) {
            request.inputData.getBeanObjectInInput().put("sender", new JSONObject().put("id", mail.fromUserId));
        }
        super.handleAPICall(request);
        // Both a true flag and a successful add are needed, so a null reOpenFlag counts as false
        // and a failed add never reopens the request.
        if (mail != null && Boolean.TRUE.equals(mail.reOpenFlag) && request.er.getFinalStatus() == MessageType.SUCCESS) {
            Long woID = request.navigationInfo.getParentId();
            // The status id is read from the request's WorkOrderStates row, and the reopen runs as
            // a request update under the calling user's id.
            if (!HdServiceDeskUtil.getInstance().getIsPending((Long) WorkOrderUtil.getInstance().getRequestValue("WorkOrderStates", "STATUSID", woID, "WORKORDERID"))) {
                SDPAPIUtil.invokeAPICall("request", woID, EntityOperation.UPDATE, null, null, "reopen", null, request.userId, true, false, null);
            }
        }
    }
}
