package com.calvodex.sdpod.v3api.handlerimpl;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.notification.request.RequestNotificationAPIUtil;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.workorder.WOConvenienceOpUtil;
import com.calvodex.sdpod.v3api.utils.workorder.WOConvenienceOperations;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil;
import com.calvodex.sdpod.v3api.workflow.WorkFlowTransientObject;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;
import com.calvodex.servicedesk.lucene.util.LuceneIndexUtil;
import com.calvodex.servicedesk.workorder.util.WorkOrderAuthorizationUtil;
import com.calvodex.servicedesk.workorder.util.WorkOrderTransientObject;

import java.util.ArrayList;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONObject;

/*
* This will handle requests which are specific in Get method
*
* This will be used any specific operations of request is needed
* For eg: If something is to done when request view page is loaded, then this will handle that request and
* parse that requirement 
*
*/
public class WorkOrderHandler extends DefaultEntityHandler {

    private static Logger logger = Logger.getLogger(WorkOrderHandler.class.getName());

    public WorkOrderHandler(Entity entity) {
        super(entity);
    }

    /*
     * (non-Javadoc)
     *
     * @see com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler#
     * getEntity(java.lang.Long, com.calvodex.sdpod.v3api.APIRequest)
     *
     * Specific handling of get method for work order entity
     */
    @Override
    public APIResult getEntity(Long id, APIRequest apiRequest) {

        // The base GET result is returned unchanged. Any failure in the post-load actions below is
        // logged and does not affect the response.
        APIResult apiResult = super.getEntity(id, apiRequest);
        try {
            Long userID = apiRequest.userId;

            // Post-load actions are skipped when there is no user, when the caller is the system
            // user, or when the base GET loaded no record, so internal reads never mark a request
            // as read for anyone.
            if (userID != null && !HdServiceDeskUtil.getInstance().getSystemUser().equals(userID) && apiRequest.er.getData() != null) {
                WorkOrder woBean = (WorkOrder) apiRequest.er.getData();
                //For any specific actions when request is loaded, can be performed here
                WorkOrderAPIUtil.getInstance().markIsRead(woBean, userID, apiRequest);

                WorkOrderTransientObject woTransObj = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(apiRequest);
                // Add recent items if from request landing page
                if (woTransObj != null && id != null) {
                    Boolean recentItemsEnabled = woTransObj.getIsAddRecentItemsEnabled();
                    Boolean isFromApproval = woTransObj.getFromApproval();
                    // isFromApproval is true while backend get during approval based submit
                    if (recentItemsEnabled && !isFromApproval) {
                        logger.log(Level.INFO, "Adding recent items enabled in GET API Call");
                        HdServiceDeskUtil.getInstance().updateRecentItemsList(id, "Request", userID, null);
                        logger.log(Level.INFO, "Recent items updated successfully - API Call");
                    }
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error while doing post GET action");
            e.printStackTrace();
        }
        return apiResult;
    }

    /* (non-Javadoc)
     * @see com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler#get(com.calvodex.sdpod.v3api.APIRequest)
     */
    @Override
    public EntityBeanObject get(APIRequest apiRequest) throws Exception {
        // The caller's user id is saved so the finally block can restore it even when super.get
        // throws, so the switch to the system user never outlasts this call.
        Long currentUserID = apiRequest.userId;
        try {
            APIRequest currentAPIRequest = APIContext.getAPIRequest();
            if (currentAPIRequest != null) {
                // This reads the request held in APIContext, not the apiRequest argument, so the
                // workflow flag comes from the outer call in progress.
                final WorkFlowTransientObject workFlowTransientObject = WorkFlowRuleUtil.getWorkFlowTransientObjFromAPIRequest(currentAPIRequest);
                // While a workflow is fetching a value, the record is read as the system user so
                // the workflow sees it regardless of the current user's permissions.
                if (workFlowTransientObject.fetchValueForWorkFlow.isPresent()) {
                    apiRequest.userId = ServiceDeskUtil.getInstance().getSystemUser();
                }
            }
            return super.get(apiRequest);
        } finally {
            apiRequest.userId = currentUserID;
        }
    }

    protected boolean isTrashable() {
        return true;
    }

    /**
     * A null bean is never treated as trashed.
     */
    protected boolean isTrashedInstance(EntityBeanObject ebo) {
        if (ebo == null) {
            return false;
        }
        // When the bean carries is_trashed it is trusted directly. Otherwise the trash state is
        // looked up by id.
        if (ebo.has("is_trashed")) {
            return ((WorkOrder) ebo).getIsTrashed();
        } else if (ebo.getId() != null) {
            try {
                // checkTrash reports whether the record is active, so the value is negated. If the
                // lookup fails, or there is no id, the record counts as not trashed.
                final Boolean isActive = WorkOrderUtil.getInstance().checkTrash(ebo.getId());
                return !isActive;
            } catch (final Exception e) {
                logger.log(Level.SEVERE, "Exception while for isTrashed request");
                e.printStackTrace();
            }
        }
        return false;
    }

    @Override
    public void handleAPICall(APIRequest request) throws Exception {
        // transform from Request v3 new udf format to old format if Old request v3 backward compatibility is enabled
        boolean isCompatibilityRequired = HdServiceDeskUtil.getInstance().getGlobalConfigParamValueAsBooleanLiteral("REQUEST_BACKWARD_COMPATIBILITY", "IS_REQUIRED");
        // Backward compatibility applies only when the global flag is on, the call is not from the
        // mobile client, it is either not from the web client or comes from a custom function, and
        // the accept value does not ask for application/v3.0+json. The from_custom_function cast
        // is evaluated only for web-client calls.
        isCompatibilityRequired = isCompatibilityRequired && !request.isFromMobileClient() && (!request.isFromWebClient() || (boolean) request.getTransientValue("from_custom_function")) && (request.getTransientValue("accept") == null || !request.getTransientValue("accept").toString().contains("application/v3.0+json"));
        if (isCompatibilityRequired && !request.isInternalCall() && request.inputData.getBeanObjectInInput() != null) {
            // The input JSON is cloned and the bean object replaced, so the original input is left
            // as received while the base handler works on the new UDF format.
            JSONObject modifiedJSON = (JSONObject) request.inputData.getBeanObjectInInput().clone();
            WorkOrderAPIUtil.getInstance().transformToNewUDFFormat(modifiedJSON);
            request.inputData.setEntityBeanObject(EntityBeanObject.getNewBeanObject(Entity.getByName("request"), modifiedJSON));
        }
        super.handleAPICall(request);
        // The result is converted back to the old format only after the base handler has built it.
        // Internal calls skip both conversions and always work in the new format.
        if (isCompatibilityRequired && !request.isInternalCall()) {
            // transform from  new v3 + old format to old format
            WorkOrderAPIUtil.getInstance().transformToOldUdfFormat(request.er.getResultJSON(request.operation));
        }

    }

    /* (non-Javadoc)
     * @see com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler#add(com.calvodex.sdpod.v3api.APIRequest)
     */
    @Override
    public void add(APIRequest apiRequest) {
        // The base add runs first so er holds the created record before it is marked read. This
        // applies only to client-originated calls from a non-system user.
        super.add(apiRequest);
        if (apiRequest.requestPolicy.fromClient) {
            try {
                Long userID = apiRequest.userId;
                if (userID != null && !HdServiceDeskUtil.getInstance().getSystemUser().equals(userID) && apiRequest.er.getData() != null) {
				WorkOrder woBean = (WorkOrder) apiRequest.er.getData();
				//For any specific actions when request is loaded, can be performed here
				WorkOrderAPIUtil.getInstance().markIsRead(woBean, userID, apiRequest);
			}
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error while doing post GET action");
            e.printStackTrace();
        }
        }
        // Any pending workflow callback is run once and then cleared, so no later step on this
        // request can run it a second time. A failure here propagates to the caller.
        WorkFlowRuleUtil.getWorkFlowTransientObjFromAPIRequest(apiRequest).transactionFailureFunction.ifPresent(function -> function.apply(null));
        WorkFlowRuleUtil.getWorkFlowTransientObjFromAPIRequest(apiRequest).transactionFailureFunction = Optional.empty();

        try {
            // The work order callback is handled the same way, but failures here are only logged,
            // so the add still completes.
            WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(apiRequest).transactionFailureFunction.ifPresent(function -> function.apply(null));
            WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(apiRequest).transactionFailureFunction = Optional.empty();
        } catch (Exception ex) {
            logger.log(Level.SEVERE, null, ex);
        }
    }

    /* (non-Javadoc)
     * @see com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler#edit(com.calvodex.sdpod.v3api.APIRequest)
     */
    @Override
    public void edit(APIRequest apiRequest) {
        super.edit(apiRequest);
        if (apiRequest.requestPolicy.fromClient) {
            try {
                Long userID = apiRequest.userId;
                if (userID != null && !HdServiceDeskUtil.getInstance().getSystemUser().equals(userID) && apiRequest.er.getData() != null) {
                    WorkOrder data = (WorkOrder) apiRequest.er.getData();
                }
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Error while doing post GET action");
                e.printStackTrace();
            }
        }

        WorkFlowRuleUtil.getWorkFlowTransientObjFromAPIRequest(apiRequest).transactionFailureFunction.ifPresent(function -> function.apply(null));
        WorkFlowRuleUtil.getWorkFlowTransientObjFromAPIRequest(apiRequest).transactionFailureFunction = Optional.empty();

        try {
            WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(apiRequest).transactionFailureFunction.ifPresent(function -> function.apply(null));
            WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(apiRequest).transactionFailureFunction = Optional.empty();
        } catch (Exception ex) {
            logger.log(Level.SEVERE, null, ex);
        }
    }

    /* (non-Javadoc)
     * @see com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler#delete(com.calvodex.sdpod.v3api.APIRequest)
     */
    @Override
    public APIResult delete(APIRequest apiRequest) {
        APIResult result = super.delete(apiRequest);
        // Delete clears only the workflow callback, not the work order one.
        WorkFlowRuleUtil.getWorkFlowTransientObjFromAPIRequest(apiRequest).transactionFailureFunction.ifPresent(function -> function.apply(null));
        WorkFlowRuleUtil.getWorkFlowTransientObjFromAPIRequest(apiRequest).transactionFailureFunction = Optional.empty();
        return result;
    }

    /*
     * Overriding parent classes method
     *
     * Needs specific handling when coming from any convenience operation calls
     *
     */
    @Override
    public APIResult handleOperation(APIRequest apiRequest) throws SDPAPIException, Exception {
        APIResult result = null;
        String convenienceOperationName = apiRequest.convenienceOperationName;

        try {

            // getOperation returns null for operations that are not request-specific, and those
            // fall through to the generic handling in the base class.
            WOConvenienceOperations reqConvenienceOperation = WOConvenienceOperations.getOperation(convenienceOperationName, apiRequest.convenienceOperationParam, apiRequest.operation);
            if (reqConvenienceOperation != null) {
                result = handleRequestConvenienceOperation(reqConvenienceOperation, apiRequest);
            } else {
                // Total count and export apply the lister ACL before the base handler runs, so
                // both only cover requests the user may list.
                if (apiRequest.inputData != null && apiRequest.convenienceOperationName != null && PreDefaultEntityHandler.DefaultOperations.TOTAL_COUNT.equals(PreDefaultEntityHandler.DefaultOperations.getOperation(apiRequest.convenienceOperationName))) {
                    //Setting the constraint for applying lister acl while retrieving the count
                    validateAndProcessGetListInfo(getListInfo(apiRequest), apiRequest);
                } else if (apiRequest.inputData != null && apiRequest.convenienceOperationName != null && "export".equalsIgnoreCase(apiRequest.convenienceOperationName)) {
                    //Setting the constraint for applying lister acl while exporting
                    validateAndProcessGetListInfo(getListInfo(apiRequest), apiRequest);
                    // The export flag is set on the work order transient object of the request
                    // held in APIContext.
                    WorkOrderTransientObject woTransientObj = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(APIContext.getAPIRequest());
                    woTransientObj.setIsExport(true);
                }
                result = super.handleOperation(apiRequest);

            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, e.getMessage(), e);
            // An SDPAPIException keeps its own error code. Any other failure is logged and
            // reported as 4004.
            if (e instanceof SDPAPIException) {
                throw e;
            }
            throw new SDPAPIException(4004);
        }

        if (result != null) {
            // The convenience result is copied back onto the request so later response handling
            // serialises it instead of the earlier er. A null result leaves er unchanged.
            apiRequest.er = result.er;
        }
        return result;
    }

    /*
     * This is for handling certain convenience operation related to Request entity
     *
     * Can make the call to specific methods from here based on the Convenience Operation
     */
    public APIResult handleRequestConvenienceOperation(WOConvenienceOperations reqConvenienceOperation, APIRequest apiRequest) throws SDPAPIException, Exception {

        // entityId is the request id for single-record operations and may be null for list-level
        // ones.
        Long woID = apiRequest.entityId; // To get request id
        // Authorization check for convenience operations
        // Authorize to which portal the requester can view the request
        switch (reqConvenienceOperation) {
            case LINK_REQUESTS:
                // Linked requests and conversations check access to the specific request,
                // differing only in the boolean passed. The other listed cases check permission
                // for the custom operation and fail with 4002.
                WorkOrderAuthorizationUtil.getInstance().authorizeWorkOrder(woID, false); // Linked Requests
                break;
            case MOVE:
                AuthInfo info = APIFrameworkUtil.getAuthInfoForCustomOperation(apiRequest.entity, apiRequest.operation, apiRequest.navigationInfo, apiRequest.convenienceOperationName, false);
                if(!isAuthorized(info,null,null,apiRequest)){
                    throw new SDPAPIException(4002);
                }
                break;
            case CONVERSATIONS: 
                WorkOrderAuthorizationUtil.getInstance().authorizeWorkOrder(woID, true); // Conversations
                break;
            case NEWFORM: // New Form is common throughout
                AuthInfo info2 = APIFrameworkUtil.getAuthInfoForCustomOperation(apiRequest.entity, apiRequest.operation, apiRequest.navigationInfo, apiRequest.convenienceOperationName, false);
                if(!isAuthorized(info2,null,null,apiRequest)){
                    throw new SDPAPIException(4002);
                }
                break;
            case ASSOCIATE_CHECKLISTS:
                AuthInfo info3 = APIFrameworkUtil.getAuthInfoForCustomOperation(apiRequest.entity, apiRequest.operation, apiRequest.navigationInfo, apiRequest.convenienceOperationName, false);
                if(!isAuthorized(info3,null,null,apiRequest)){
                    throw new SDPAPIException(4002);
                }
                break;
            case SUBMIT_FOR_APPROVAL:
                AuthInfo info4 = APIFrameworkUtil.getAuthInfoForCustomOperation(apiRequest.entity, apiRequest.operation, apiRequest.navigationInfo, apiRequest.convenienceOperationName, false);
                if(!isAuthorized(info4,null,null,apiRequest)){
                    throw new SDPAPIException(4002);
                }
                break;
            case GET_APPROVAL_NOTIFICATION_CONTENT: // Notify Approver custom operaiton
                AuthInfo info5 = APIFrameworkUtil.getAuthInfoForCustomOperation(apiRequest.entity, apiRequest.operation, apiRequest.navigationInfo, apiRequest.convenienceOperationName, false);
                if(!isAuthorized(info5,null,null,apiRequest)){
                    throw new SDPAPIException(4002);
                }
                break;
        }

        //Creating Entity Bean Object based on the input data - Request - For EXPORT - Input info not present
        WorkOrder convenienceInputData = (WorkOrder) EntityBeanObject.getNewBeanObject(Entity.getByName("request"));
        if (apiRequest.inputData.getInputJSON() != null && apiRequest.inputData.getInputJSON().has("request")) {
            convenienceInputData = (WorkOrder) apiRequest.inputData.getBeanObjectInInput();
        }
        apiRequest.inputData.setCurrentBeanObject(convenienceInputData);

        try {
            EntityOperation entityOperation = apiRequest.operation;
            // Dispatch is on the entity operation first and then on the convenience operation, so
            // one name can map to different actions. For example, LINK_REQUESTS links on ADD,
            // lists on GET and unlinks on DELETE.
            switch (entityOperation) {
                case ADD:
                    switch (reqConvenienceOperation) {
                        case LINK_REQUESTS:
                            return WOConvenienceOpUtil.getInstance().linkRequests(apiRequest);
                        case ASSOCIATE_CHECKLISTS:
                            return WOConvenienceOpUtil.getInstance().associateChecklists(apiRequest);
                        case SUBMIT_FOR_APPROVAL:
                            return WOConvenienceOpUtil.getInstance().submitForApproval(apiRequest);
                        case RESOLUTIONS:
                            return WOConvenienceOpUtil.getInstance().addResolution(apiRequest);
                        case SEND_FOR_REVIEW:
                            return RequestNotificationAPIUtil.getInstance().sendMailForReview(apiRequest);
                    }
                    break;
                case UPDATE:
                    switch (reqConvenienceOperation) {
                        case MOVE:
                            return WOConvenienceOpUtil.getInstance().moveRequests(apiRequest);
                        case CLOSE:
                            return WOConvenienceOpUtil.getInstance().closeRequest(apiRequest);
                        case ASSIGN:
                            return WOConvenienceOpUtil.getInstance().assignRequest(apiRequest);
                        case PICKUP:
                            return WOConvenienceOpUtil.getInstance().pickUpRequest(apiRequest);
                        case MERGE_REQUESTS:
                            return WOConvenienceOpUtil.getInstance().mergeRequests(apiRequest);
                        case TAG:
                            // After the tag is added, the search index entries for this request id
                            // are refreshed so tag searches reflect the change.
                            APIResult tagResult = WOConvenienceOpUtil.getInstance().addRequestTag(apiRequest);
                            ArrayList woIds4Tag = new ArrayList<>();
                            woIds4Tag.add(woID);
                            LuceneIndexUtil.getInstance().updateTagIndexRecords(woIds4Tag);
                            return tagResult;
                        case EXECUTE_TRANSITION:
                            return WOConvenienceOpUtil.getInstance().executeTransition(apiRequest);
                        case CANCEL:
                            return WOConvenienceOpUtil.getInstance().cancelRequest(apiRequest);
                        case REQUEST_FOR_CANCEL:
                            return WOConvenienceOpUtil.getInstance().requestForCancellation(apiRequest);
                        case REVOKE_CANCEL_REQUESTED:
                            return WOConvenienceOpUtil.getInstance().revokeCancelRequested(apiRequest);
                        case REOPEN:
                            return WOConvenienceOpUtil.getInstance().reopenRequest(apiRequest);

                    }
                    break;
                case GET:
                    switch (reqConvenienceOperation) {
                        case LINK_REQUESTS:
                            return WOConvenienceOpUtil.getInstance().getAllLinkedRequests(apiRequest);
                        case CONVERSATIONS:
                            return RequestNotificationAPIUtil.getInstance().getConversationDetails(apiRequest);
                        case NEWFORM:
                            return WOConvenienceOpUtil.getInstance().getNewFormCombinedResponse(apiRequest);

                        case GET_APPROVAL_NOTIFICATION_CONTENT: // Notify Approval
                            return WOConvenienceOpUtil.getInstance().getApprovalNotificationContent(apiRequest);
                        case RESOLUTIONS:
                            return WOConvenienceOpUtil.getInstance().getResolution(apiRequest);
                        case STATUS_MANDATORY_FIELDS:
                            return WOConvenienceOpUtil.getInstance().getStatusMandatoryFieldsForRequest(apiRequest);
                        case GET_TRANSITIONS:
                            return WOConvenienceOpUtil.getInstance().getTransitions(apiRequest);
                        case GET_CONNECTED_STATUSES:
                            return WOConvenienceOpUtil.getInstance().getConnectedStatuses(apiRequest);
                        case GET_SLA_ESCALATIONS:
                            return WOConvenienceOpUtil.getInstance().getSLAEscalations(apiRequest);
                        // Reply templates and notification templates share one handler.
                        case REPLY_TEMPLATES:
                        case NOTIFICATION_TEMPLATES:
                            return WOConvenienceOpUtil.getInstance().getReplyOrNotificationContent(apiRequest);
                        case GET_REVIEW_MAIL_CONTENT:
                            return WOConvenienceOpUtil.getInstance().getReviewMailContent(apiRequest);
                        case GET_UDF_MAPPING_NAMES:
                            return WOConvenienceOpUtil.getInstance().getUDFMappingNames();
                    }
                    break;
                case DELETE:
                    switch (reqConvenienceOperation) {
                        case LINK_REQUESTS:
                            APIResult result = WOConvenienceOpUtil.getInstance().unlinkRequests(apiRequest);
                            return result;
                    }
                    // A combination with no matching case breaks out here and ends with a null
                    // result.
                    break; // In case cant identify the operation
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, e.getMessage(), e);
            if (e instanceof SDPAPIException) {
                throw e;
            }
            throw new SDPAPIException(4004);
        }

        // A null return tells handleOperation to leave apiRequest.er unchanged.
        return null;
    }
}
