package com.calvodex.sdpod.v3api.utils.workorder;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.servicedesk.workorder.util.WorkOrderTransientObject;

/**
 * Helpers of the request API.
 */
public class WorkOrderAPIUtil {

    private static WorkOrderAPIUtil workOrderAPIUtil;

    public static synchronized WorkOrderAPIUtil getInstance() {
        if (workOrderAPIUtil == null) {
            workOrderAPIUtil = new WorkOrderAPIUtil();
        }
        return workOrderAPIUtil;
    }

    /** The work order scratch state of the call (shared with its sub-requests), made on first use. */
    public WorkOrderTransientObject getWOTransientObjFromAPIRequest(APIRequest apiRequest) {
        WorkOrderTransientObject transientObject = (WorkOrderTransientObject) apiRequest.getTransientValue("WorkOrderTransientObject");
        if (transientObject == null) {
            transientObject = new WorkOrderTransientObject();
            apiRequest.setTransientValue("WorkOrderTransientObject", transientObject);
        }
        return transientObject;
    }
}
