// PLACEHOLDER: replaced by the reqops branch
package com.calvodex.sdpod.v3api.notification.request;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.SDPAPIException;

public class RequestNotificationAPIUtil {

    private static RequestNotificationAPIUtil requestNotificationAPIUtil = null;

    public static synchronized RequestNotificationAPIUtil getInstance() {
        if (requestNotificationAPIUtil == null) {
            requestNotificationAPIUtil = new RequestNotificationAPIUtil();
        }
        return requestNotificationAPIUtil;
    }

    public APIResult getConversationDetails(APIRequest apiRequest) throws Exception {
        throw new SDPAPIException(4004);
    }

    public APIResult sendMailForReview(APIRequest apiRequest) throws Exception {
        throw new SDPAPIException(4004);
    }
}
