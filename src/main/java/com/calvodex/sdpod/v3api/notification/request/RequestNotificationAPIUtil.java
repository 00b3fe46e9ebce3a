// PLACEHOLDER: replaced by the reqops branch
package com.calvodex.sdpod.v3api.notification.request;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.SDPAPIException;
import org.json.JSONArray;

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

    /** A comma-separated address list as the API's array of lower-cased, trimmed addresses. */
    public JSONArray emailIdsFormatter(String addresses) {
        JSONArray list = new JSONArray();
        for (String address : addresses.split(",")) {
            if (!address.trim().isEmpty()) {
                list.put(address.trim().toLowerCase());
            }
        }
        return list;
    }

    /**
     * Whether a technician's mail is a conversation rather than a reply: it is when the technician is
     * the requester, or is not the technician the request is assigned to.
     */
    public boolean checkForPossiblityOfConvType(Long userId, Long requesterId, Long technicianId) {
        return userId.equals(requesterId) || !userId.equals(technicianId);
    }
}
