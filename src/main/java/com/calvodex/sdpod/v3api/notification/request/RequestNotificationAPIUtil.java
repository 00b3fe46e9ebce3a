package com.calvodex.sdpod.v3api.notification.request;

import org.json.JSONArray;

/** Helpers of the request notifications (conversations) API. */
public class RequestNotificationAPIUtil {

    private static final RequestNotificationAPIUtil instance = new RequestNotificationAPIUtil();

    public static RequestNotificationAPIUtil getInstance() {
        return instance;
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
