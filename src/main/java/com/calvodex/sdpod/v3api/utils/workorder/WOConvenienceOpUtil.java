// PLACEHOLDER: replaced by the reqops branch
package com.calvodex.sdpod.v3api.utils.workorder;

import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import java.util.Map;
import org.apache.commons.lang3.tuple.Pair;

public class WOConvenienceOpUtil {

    private static WOConvenienceOpUtil woConvenienceOpUtil = null;

    public static synchronized WOConvenienceOpUtil getInstance() {
        if (woConvenienceOpUtil == null) {
            woConvenienceOpUtil = new WOConvenienceOpUtil();
        }
        return woConvenienceOpUtil;
    }

    public APIResult linkRequests(APIRequest apiRequest) throws Exception {
        throw new SDPAPIException(4004);
    }

    public APIResult associateChecklists(APIRequest apiRequest) throws Exception {
        throw new SDPAPIException(4004);
    }

    public APIResult submitForApproval(APIRequest apiRequest) throws Exception {
        throw new SDPAPIException(4004);
    }

    public APIResult addResolution(APIRequest apiRequest) throws Exception {
        throw new SDPAPIException(4004);
    }

    public APIResult moveRequests(APIRequest apiRequest) throws Exception {
        throw new SDPAPIException(4004);
    }

    public APIResult closeRequest(APIRequest apiRequest) throws Exception {
        throw new SDPAPIException(4004);
    }

    public APIResult assignRequest(APIRequest apiRequest) throws Exception {
        throw new SDPAPIException(4004);
    }

    public APIResult pickUpRequest(APIRequest apiRequest) throws Exception {
        throw new SDPAPIException(4004);
    }

    public APIResult mergeRequests(APIRequest apiRequest) throws Exception {
        throw new SDPAPIException(4004);
    }

    public APIResult addRequestTag(APIRequest apiRequest) throws Exception {
        throw new SDPAPIException(4004);
    }

    public APIResult executeTransition(APIRequest apiRequest) throws Exception {
        throw new SDPAPIException(4004);
    }

    public APIResult cancelRequest(APIRequest apiRequest) throws Exception {
        throw new SDPAPIException(4004);
    }

    public APIResult requestForCancellation(APIRequest apiRequest) throws Exception {
        throw new SDPAPIException(4004);
    }

    public APIResult revokeCancelRequested(APIRequest apiRequest) throws Exception {
        throw new SDPAPIException(4004);
    }

    public APIResult reopenRequest(APIRequest apiRequest) throws Exception {
        throw new SDPAPIException(4004);
    }

    public APIResult getAllLinkedRequests(APIRequest apiRequest) throws Exception {
        throw new SDPAPIException(4004);
    }

    public APIResult getNewFormCombinedResponse(APIRequest apiRequest) throws Exception {
        throw new SDPAPIException(4004);
    }

    public APIResult getApprovalNotificationContent(APIRequest apiRequest) throws Exception {
        throw new SDPAPIException(4004);
    }

    public APIResult getResolution(APIRequest apiRequest) throws Exception {
        throw new SDPAPIException(4004);
    }

    public APIResult getStatusMandatoryFieldsForRequest(APIRequest apiRequest) throws Exception {
        throw new SDPAPIException(4004);
    }

    public APIResult getTransitions(APIRequest apiRequest) throws Exception {
        throw new SDPAPIException(4004);
    }

    public APIResult getConnectedStatuses(APIRequest apiRequest) throws Exception {
        throw new SDPAPIException(4004);
    }

    public APIResult getSLAEscalations(APIRequest apiRequest) throws Exception {
        throw new SDPAPIException(4004);
    }

    public APIResult getReplyOrNotificationContent(APIRequest apiRequest) throws Exception {
        throw new SDPAPIException(4004);
    }

    public APIResult getReviewMailContent(APIRequest apiRequest) throws Exception {
        throw new SDPAPIException(4004);
    }

    public APIResult unlinkRequests(APIRequest apiRequest) throws Exception {
        throw new SDPAPIException(4004);
    }

    public APIResult getUDFMappingNames() throws Exception {
        throw new SDPAPIException(4004);
    }

    public void moveToTrash(Map<Long, Pair<EntityBeanObject, DataObject>> entityData, Map<Long, EntityMessages> entityMessages) throws Exception {
        throw new UnsupportedOperationException("moveToTrash");
    }

    public void restoreFromTrash(Map<Long, Pair<EntityBeanObject, DataObject>> entityData, Map<Long, EntityMessages> entityMessages) throws Exception {
        throw new UnsupportedOperationException("restoreFromTrash");
    }
}
