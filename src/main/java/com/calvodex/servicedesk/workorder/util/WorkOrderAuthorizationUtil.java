/*
 * Decides whether the current user may act on one request, for the request API's get, update and
 * allowed-values calls. Checks on the request itself go through WorkOrderUtil's trash and access
 * lookups. Role checks go through ServiceDeskUtil, using the user id carried on the APIRequest. A
 * failure is an SDPAPIException with code 4002 and a message key for the operation, except in
 * validateAndGetWorkorderDO, which returns null, and authorizeRequestMetaInfo, which returns
 * false. The class keeps no state, so its one shared instance serves every caller.
 */
package com.calvodex.servicedesk.workorder.util;

import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil;

/**
 * Whether the current user may reach a request: a technician with ViewRequests sees every request,
 * a requester the requests he raised or created; a request in the trash only where the trash is asked for.
 */
public class WorkOrderAuthorizationUtil {

    private static WorkOrderAuthorizationUtil workOrderAuthorizationUtil = null;

    /**
     * Built lazily under the class lock, so concurrent first calls still get a single instance.
     */
    public static synchronized WorkOrderAuthorizationUtil getInstance() {
        if (workOrderAuthorizationUtil == null) {
            workOrderAuthorizationUtil = new WorkOrderAuthorizationUtil();
        }
        return workOrderAuthorizationUtil;
    }

    /** True when the user may reach the request (none given: nothing to check); otherwise 4002. */
    public boolean authorizeWorkOrder(Long woId, boolean checkTrashRequests) throws Exception {
        if (woId == null) {
            return true;
        }
        boolean active = WorkOrderUtil.getInstance().checkTrash(woId);
        // When checkTrash gives false, the request passes only if checkTrashRequests is true. The
        // || short-circuits, so when that first part already refuses, checkUserAccessPersmission
        // is never called. Example: checkTrash false with checkTrashRequests false gives 4002
        // whatever the user's access.
        if ((!active && !checkTrashRequests) || !WorkOrderUtil.getInstance().checkUserAccessPersmission(woId)) {
            throw new SDPAPIException("api.validation.request.operation.get.unauthorised", 4002);
        }
        return true;
    }

    /** The request's rows when the user may reach it, else null. */
    public DataObject validateAndGetWorkorderDO(Long woId, boolean checkTrashRequests) throws Exception {
        boolean active = WorkOrderUtil.getInstance().checkTrash(woId);
        // These are the same two tests as in authorizeWorkOrder, but a refusal yields null instead
        // of an exception, so callers must test the result before reading rows from it.
        if ((!active && !checkTrashRequests) || !WorkOrderUtil.getInstance().checkUserAccessPersmission(woId)) {
            return null;
        }
        return WorkOrderUtil.getInstance().getWorkOrderPersonality(woId);
    }

    /** An update needs ModifyRequests, and a closed request EditClosedRequest too; otherwise 4002. */
    public void checkAuthorizationForUpdate(EntityBeanObject bean, APIRequest apiRequest, DataObject personalityDO) throws Exception {
        ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
        // The request id comes from the first WorkOrder row of personalityDO, so that row must be
        // present; the bean argument is not read.
        Long woId = (Long) personalityDO.getFirstValue("WorkOrder", "WORKORDERID");
        // ModifyRequests is tested first, so isRequestClosed is looked up only for users who hold
        // that role.
        if (!sdUtil.isUserContainsRole("ModifyRequests", apiRequest.userId)
                || (WorkOrderAPIUtil.getInstance().isRequestClosed(woId) && !sdUtil.isUserContainsRole("EditClosedRequest", apiRequest.userId))) {
            throw new SDPAPIException("api.validation.request.operation.update.unauthorised", 4002);
        }
    }

    /** A requester may not look up the values of the fields he never reads; otherwise the request must be reachable. */
    public void authorizeAllowedValues(String referringField, String operationKey, APIRequest apiRequest, Long woId, String userType, Boolean authorizeCRUDOp)
            throws Exception {
        // Any userType other than Technician (case ignored), null included, counts as a requester
        // here. Such a caller is refused for a listed field before the request itself is checked.
        if (!"Technician".equalsIgnoreCase(userType) && WorkOrderAPIUtil.getInstance().getFieldsNotAllowedForRequesterGET().contains(referringField)) {
            throw new SDPAPIException("api.validation.request.association.unauthorised", 4002);
        }
        // Requests in the trash are never allowed on this path, and a null woId passes.
        authorizeWorkOrder(woId, false);
    }

    /** The allowed values of a request's fields: a new request needs CreateRequests, an existing one must be reachable. */
    public void authorizeAllowedValuesForFields(APIRequest apiRequest, Long woId, EntityOperation operation) throws Exception {
        // With no woId only CreateRequests is needed, because the later authorizeWorkOrder(null)
        // returns true at once.
        if (woId == null && !ServiceDeskUtil.getInstance().isUserContainsRole("CreateRequests", apiRequest.userId)) {
            throw new SDPAPIException("api.validation.request.operation.add.unauthorised", 4002);
        }
        authorizeWorkOrder(woId, false);
    }

    /** The request's metainfo is for users who may raise or view requests. */
    public boolean authorizeRequestMetaInfo(APIRequest apiRequest, AuthInfo info) {
        ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
        // Unlike the other checks, this one returns false instead of throwing and reads no
        // request; info is not used.
        return sdUtil.isUserContainsRole("ViewRequests", apiRequest.userId) || sdUtil.isUserContainsRole("CreateRequests", apiRequest.userId);
    }
}
