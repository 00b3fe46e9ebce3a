/*
 * Handles the request (work order) entity of the v3 API on top of the default entity handler:
 * single and list reads, add, edit, delete, trash and restore, request-specific convenience
 * operations, authorization, allowed-value criteria, meta info filtering, history building and
 * template-based UDF filtering. Per-request state lives in two transient objects fetched from the
 * API request: WorkOrderTransientObject and WorkFlowTransientObject. validateAndProcessGetListInfo
 * and getFieldsFromSearchCriteria register join tables there, and modifyListQuery later builds the
 * list query from them. On MS SQL, modifyListQuery also stores the selected ids, the id-only query
 * and the original criteria, which converToJSONArray and getTotalCount read back. getMetaInfoFor
 * stores a template field set that includeFieldInMetainfo filters against. addHistoryForOperation
 * leaves its history DataObject on the transient object instead of writing it.
 */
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
import com.calvodex.servicedesk.sdpai.utils.AIUtil;
import com.calvodex.servicedesk.workorder.util.WorkOrderAuthorizationUtil;
import com.calvodex.servicedesk.workorder.util.WorkOrderTransientObject;
import java.util.ArrayList;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONObject;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.StringUtil;
import com.calvodex.mdh.MDHUsers;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.entity.DynamicField;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAddAPIUtil;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderUpdateAPIUtil;
import com.calvodex.servicedesk.utils.ConversationUtil;
import com.calvodex.servicedesk.workorder.approval.util.RequestMLAUtil;
import java.util.Arrays;
import java.util.List;
import org.apache.commons.lang3.tuple.Pair;
import org.json.JSONArray;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.servicedesk.query.util.HdSelectQueryUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.RequestDependencyUtil;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.utils.workorder.RequestNotesAPIUtil;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;
import com.calvodex.servicedesk.customfilter.util.CustomFilterUtil;
import com.calvodex.servicedesk.purchase.repository.PurchaseRequestRepository;
import com.calvodex.servicedesk.utils.HdCMDBUtil;
import com.calvodex.servicedesk.utils.TechnicianTimerUtil;
import com.calvodex.servicedesk.utils.WOToPOCommonUtil;
import com.calvodex.servicedesk.utils.WorkOrderToAssetUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.calvodex.servicedesk.workorder.util.WorkOrderValidationUtil;
import com.calvodex.zrmeinteg.recorder.DataRecorder;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.ListResponse;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.SpaceUtil;
import com.calvodex.sdpod.v3api.utils.workorder.RequestUDFScheduleTaskUtil;
import com.calvodex.sdpod.v3api.utils.workorder.RequestUDFUtil;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowHistory;
import com.calvodex.servicedesk.sdpapi.v3.util.links.LinksAPIUtil;
import java.util.HashMap;
import java.util.HashSet;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.calvodex.sdpod.v3api.SDPMetaDataUtil;
import com.calvodex.servicedesk.customfilter.module.RequestFilterImpl;
import com.calvodex.servicedesk.v3api.utils.APICodes;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.Range;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.servicedesk.tools.ConnectionUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.calvodex.sdpod.v3api.utils.DButilities;
import com.calvodex.sdpod.v3api.workflow.util.RequestWorkFlowRuleUtil;
import com.adventnet.ds.query.SortColumn;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.rule.Rule;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.adventnet.ds.query.GroupByClause;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;
import java.util.Collections;
import java.util.Vector;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.URIParseResult;
import com.adventnet.iam.xss.IAMEncoder;
import com.calvodex.sdpod.v3api.rule.RuleParser;
import com.calvodex.sdpod.v3api.rulevalidator.EntityRuleValidator;
import com.calvodex.sdpod.v3api.utils.TaskUtil;
import com.calvodex.sdpod.v3api.utils.WorklogUtil;
import com.calvodex.servicedesk.mail.bean.RequestMail;
import java.util.LinkedHashMap;

/*
* This will handle requests which are specific in Get method
*
* This will be used any specific operations of request is needed
* For eg: If something is to done when request view page is loaded, then this will handle that request and
* parse that requirement 
*
*/
public class WorkOrderHandler extends DefaultEntityHandler {

    /**
     * Shared by every handler instance; messages carry the class name.
     */
    private static Logger logger = Logger.getLogger(WorkOrderHandler.class.getName());

    /**
     * Passes the entity to the parent handler. Methods below cast its beans to WorkOrder, so the
     * entity's beans must be of that type.
     */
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

        // The parent builds the response first. The post-read steps below only touch the bean held
        // in apiRequest.er, and any exception they raise is logged and swallowed, so the GET
        // result is always returned.
        APIResult apiResult = super.getEntity(id, apiRequest);
        try {
            Long userID = apiRequest.userId;

            // Post-read actions are skipped for anonymous calls, for the system user and when the
            // parent produced no data, e.g. an id that matched nothing.
            if (userID != null && !HdServiceDeskUtil.getInstance().getSystemUser().equals(userID) && apiRequest.er.getData() != null) {
                WorkOrder woBean = (WorkOrder) apiRequest.er.getData();
                //For any specific actions when request is loaded, can be performed here
                WorkOrderAPIUtil.getInstance().markIsRead(woBean, userID, apiRequest);
                // Adds zia_recommendation to the bean already in apiRequest.er, so the extra key
                // appears in the response without rebuilding it.
                woBean.put("zia_recommendation", AIUtil.getZiaRecommendation(id));

                WorkOrderTransientObject woTransObj = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(apiRequest);
                // Add recent items if from request landing page
                if (woTransObj != null && id != null) {
                    Boolean recentItemsEnabled = woTransObj.getIsAddRecentItemsEnabled();
                    Boolean isFromApproval = woTransObj.getFromApproval();
                    // isFromApproval is true while backend get during approval based submit
                    if (recentItemsEnabled && !isFromApproval) {
                        logger.log(Level.INFO, "Adding recent items enabled in GET API Call");
                        // Records the request id as a "Request" recent item for the caller.
                        // Approval-driven backend reads are excluded so they do not show up as
                        // user visits.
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
        // Kept so the finally block can restore the caller's id even when the parent get throws;
        // otherwise the system-user swap would leak into the rest of the request.
        Long currentUserID = apiRequest.userId;
        try {
            APIRequest currentAPIRequest = APIContext.getAPIRequest();
            if (currentAPIRequest != null) {
                // The workflow flag is read from the request bound to the current API context,
                // which can be a different object from the apiRequest argument that is modified.
                final WorkFlowTransientObject workFlowTransientObject = WorkFlowRuleUtil.getWorkFlowTransientObjFromAPIRequest(currentAPIRequest);
                if (workFlowTransientObject.fetchValueForWorkFlow.isPresent()) {
                    // While a workflow is fetching values, the read runs as the system user, so it
                    // is not limited by the caller's own access.
                    apiRequest.userId = ServiceDeskUtil.getInstance().getSystemUser();
                }
            }
            return super.get(apiRequest);
        } finally {
            apiRequest.userId = currentUserID;
        }
    }

    /**
     * Requests take part in the trash flows: isTrashedInstance, handleTrash and the trash criteria
     * methods below answer the details.
     */
    protected boolean isTrashable() {
        return true;
    }

    /**
     * Works out whether a bean is trashed. A loaded is_trashed key wins. Otherwise the id is
     * checked in the database, and a null bean, a missing id or a failed lookup all count as not
     * trashed.
     */
    protected boolean isTrashedInstance(EntityBeanObject ebo) {
        if (ebo == null) {
            return false;
        }
        if (ebo.has("is_trashed")) {
            return ((WorkOrder) ebo).getIsTrashed();
        } else if (ebo.getId() != null) {
            try {
                // checkTrash answers whether the request is active, so the result is negated:
                // active means not trashed.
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
        // the accept value does not ask for application/v3.0+json. The from_custom_function value
        // is checked only for web-client calls.
        isCompatibilityRequired = isCompatibilityRequired && !request.isFromMobileClient() && (!request.isFromWebClient() || Boolean.TRUE.equals(request.getTransientValue("from_custom_function"))) && (request.getTransientValue("accept") == null || !request.getTransientValue("accept").toString().contains("application/v3.0+json"));
        // The input is only rewritten for external calls that carry a bean. The JSON is cloned
        // first, so the original input object is left as sent, and a new request bean is built
        // from the transformed copy.
        if (isCompatibilityRequired && !request.isInternalCall() && request.inputData.getBeanObjectInInput() != null) {
            JSONObject modifiedJSON = (JSONObject) request.inputData.getBeanObjectInInput().clone();
            WorkOrderAPIUtil.getInstance().transformToNewUDFFormat(modifiedJSON);
            request.inputData.setEntityBeanObject(EntityBeanObject.getNewBeanObject(Entity.getByName("request"), modifiedJSON));
        }
        // The parent runs the actual operation with the rewritten input.
        super.handleAPICall(request);
        // The output is converted back for every external call that needs compatibility, including
        // calls whose input had no bean to rewrite.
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
        // The parent add runs first, so apiRequest.er holds the created request before it is
        // marked read for the creator.
        super.add(apiRequest);
        // Only client-originated adds by a real, non-system user mark the new request as read.
        // Errors are logged and do not undo the add.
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
        // Any registered workflow transactionFailureFunction is called with null once the parent
        // add returns, then reset to empty, so a later operation on the same request object cannot
        // call it again.
        WorkFlowRuleUtil.getWorkFlowTransientObjFromAPIRequest(apiRequest).transactionFailureFunction.ifPresent(function -> function.apply(null));
        WorkFlowRuleUtil.getWorkFlowTransientObjFromAPIRequest(apiRequest).transactionFailureFunction = Optional.empty();

        try {
            // The same callback on the work-order transient object is run and cleared. Failures
            // here are only logged, so add never throws from this cleanup.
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
        // The parent edit runs first. The cleanup below mirrors add, so callbacks registered
        // during this edit run exactly once.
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

        // Runs and clears the workflow transactionFailureFunction after the parent edit, as in
        // add.
        WorkFlowRuleUtil.getWorkFlowTransientObjFromAPIRequest(apiRequest).transactionFailureFunction.ifPresent(function -> function.apply(null));
        WorkFlowRuleUtil.getWorkFlowTransientObjFromAPIRequest(apiRequest).transactionFailureFunction = Optional.empty();

        try {
            // Runs and clears the work-order transient callback. Exceptions are logged rather than
            // propagated.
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
        // Unlike add and edit, only the workflow transient callback is run and cleared after the
        // parent delete. The work-order transient callback is not touched here.
        APIResult result = super.delete(apiRequest);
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
        // Request-specific convenience operations go to handleRequestConvenienceOperation.
        // Everything else goes to the parent, after preparing total count and export calls.
        APIResult result = null;
        String convenienceOperationName = apiRequest.convenienceOperationName;

        try {

            // Resolves the name, parameter and CRUD operation into a request convenience
            // operation. A null result means the operation is not request-specific.
            WOConvenienceOperations reqConvenienceOperation = WOConvenienceOperations.getOperation(convenienceOperationName, apiRequest.convenienceOperationParam, apiRequest.operation);
            if (reqConvenienceOperation != null) {
                result = handleRequestConvenienceOperation(reqConvenienceOperation, apiRequest);
            } else {
                // Total count goes through validateAndProcessGetListInfo, so its join tables and
                // limits match those of a normal list call before the parent counts.
                if (apiRequest.inputData != null && apiRequest.convenienceOperationName != null && PreDefaultEntityHandler.DefaultOperations.TOTAL_COUNT.equals(PreDefaultEntityHandler.DefaultOperations.getOperation(apiRequest.convenienceOperationName))) {
                    //Setting the constraint for applying lister acl while retrieving the count
                    validateAndProcessGetListInfo(getListInfo(apiRequest), apiRequest);
                } else if (apiRequest.inputData != null && apiRequest.convenienceOperationName != null && "export".equalsIgnoreCase(apiRequest.convenienceOperationName)) {
                    //Setting the constraint for applying lister acl while exporting
                    validateAndProcessGetListInfo(getListInfo(apiRequest), apiRequest);
                    // The export flag is set on the transient object of the context request.
                    // addSelectColumnsToSelectQuery and modifyListQuery read it to keep the
                    // requested fields and to drop the page range.
                    WorkOrderTransientObject woTransientObj = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(APIContext.getAPIRequest());
                    woTransientObj.setIsExport(true);
                }
                result = super.handleOperation(apiRequest);

            }
        } catch (Exception e) {
            // SDPAPIException is rethrown unchanged. Any other exception is logged and replaced by
            // SDPAPIException 4004, so callers only ever see API exceptions.
            logger.log(Level.SEVERE, e.getMessage(), e);
            if (e instanceof SDPAPIException) {
                throw e;
            }
            throw new SDPAPIException(4004);
        }

        // Copies the convenience result's response onto apiRequest, so code reading apiRequest.er
        // afterwards sees this result instead of the earlier one. A null result leaves er as it
        // was.
        if (result != null) {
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

        // The request id comes from the URL and is null for collection-level operations such as
        // NEWFORM.
        Long woID = apiRequest.entityId; // To get request id
        // Authorization check for convenience operations
        // Authorize to which portal the requester can view the request
        switch (reqConvenienceOperation) {
            case LINK_REQUESTS:
                WorkOrderAuthorizationUtil.getInstance().authorizeWorkOrder(woID, false); // Linked Requests
                break;
            case MOVE:
                AuthInfo info = APIFrameworkUtil.getAuthInfoForCustomOperation(apiRequest.entity, apiRequest.operation, apiRequest.navigationInfo, apiRequest.convenienceOperationName, false);
                // isAuthorized is called with no defined roles and no bean, so its checks rely on
                // AuthInfo and apiRequest. A false result becomes SDPAPIException 4002.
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
        // The chosen bean becomes the current bean, which the convenience utilities read as their
        // input.
        apiRequest.inputData.setCurrentBeanObject(convenienceInputData);

        try {
            EntityOperation entityOperation = apiRequest.operation;
            // Dispatches first on the CRUD operation and then on the convenience operation, so one
            // name can mean different actions. LINK_REQUESTS links on ADD, lists on GET and
            // unlinks on DELETE. RESOLUTIONS adds on ADD and reads on GET.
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
                            // The tag is stored first. Then the search index tag records are
                            // refreshed for this one request id before the tag result is returned.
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
                            return WOConvenienceOpUtil.getInstance().unlinkRequests(apiRequest);
                    }
                    break; // In case cant identify the operation
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, e.getMessage(), e);
            if (e instanceof SDPAPIException) {
                throw e;
            }
            throw new SDPAPIException(4004);
        }

        // Reached when the operation and convenience pair matched no case. handleOperation then
        // returns null and leaves apiRequest.er unchanged.
        return null;
    }



	/**
	 * checks the current authentication for all roles specified in this entity by
	 * default. can be overridden by entity handlers
	 * 
	 * @param info         the current AuthInfo
	 * @param definedRoles the defined roles of the current entity
	 * @param eob
	 * @param apiRequest   current apiRequest
	 * 
	 * @return if success, returns true's
	 * @throws Exception same as query methods
	 */
	@Override
	public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception{
        
		// Checklist entities are authorized through their parent request. All other request paths
		// add request-specific checks on top of the parent's role check, unless authorization is
		// skipped or the API context is the system user.
		logger.log(Level.FINE, "Checking authorization");
        // Matches any entity name containing "checklist". Such entities have no role of their own,
        // so access follows the request they belong to.
        if (apiRequest.entity.getName().contains("checklist")) {
            // checklist should have same access as work order
            Long reqId = eob != null && eob.getId() != null ? eob.getId() : apiRequest.entityId;
            // checklist has no SDROLE - Work order should have SDROLE
            if (!WorkOrderAuthorizationUtil.getInstance().authorizeWorkOrder(reqId, false)) {
                WorkOrderAPIUtil.getInstance().logWarningMessage(this, "UPDATE operation is unauthorized");
                throw new SDPAPIException("api.validation.request.operation.update.unauthorised",
                        4002);
            }
            // A closed request is only open to GET, or to users holding EditClosedRequest. UPDATE
            // then needs ModifyRequests and DELETE needs DeleteRequests to return true here. Any
            // other open case falls through to the general checks below.
            if (!WorkOrderAPIUtil.getInstance().isRequestClosed(reqId) || apiRequest.operation.equals(EntityOperation.GET) || ServiceDeskUtil.getInstance().isUserContainsRole("EditClosedRequest", apiRequest.userId)) {
                if (apiRequest.operation.equals(EntityOperation.UPDATE) && ServiceDeskUtil.getInstance().isUserContainsRole("ModifyRequests", apiRequest.userId)) {
                    return true;
                } else if (ServiceDeskUtil.getInstance().isUserContainsRole("DeleteRequests", apiRequest.userId) && apiRequest.operation.equals(EntityOperation.DELETE)) {
                    return true;
                }
            } else {
                return false;
            }
        }
        // The request-specific checks run only when the request policy does not skip authorization
        // and the API context is not the system user. Otherwise access is granted at the final
        // else.
        if (!apiRequest.requestPolicy.skipAuthorization && !HdServiceDeskUtil.getInstance().isSystemUserInAPI()){
	        	// The parent's role check must pass first. A false result stops here without
	        	// running the request checks.
	        	Boolean isAuthorized = super.isAuthorized(info, definedRoles, eob, apiRequest);
	        	if (!isAuthorized) {
	        		return false;
	        	}
	        	// Classifies the call as crud, ALLOWED_VALUES, ALLOWED_VALUES_FOR_FIELDS,
	        	// convenience_operation or sub_entity. The key is only set for sub_entity
	        	// attachment fields.
	        	Pair<String, String> opTypeAndKey = getOperationTypeAndKeyForAuthorization(apiRequest, info);
	        	String operationType = opTypeAndKey.getLeft();
	        	String operationKey = opTypeAndKey.getRight();
	        	// Uses the operation recorded in AuthInfo, which can differ from
	        	// apiRequest.operation. The sub-entity checks below read apiRequest.operation
	        	// instead.
	        	EntityOperation operation = info.originalEntityOperation;
	        	// The id comes from the bean, or from the URL only when the entity is "request"
	        	// itself. It stays null for lists and new requests, which selects the id-less
	        	// branches of the final checks.
	        	Long woID = (eob != null && eob.getId() != null) ? eob.getId(): null;
	        	if (woID == null && apiRequest.entity.getName().equals("request") && apiRequest.entityId != null ) {
	        		woID = apiRequest.entityId;
	        	}
	    		// CRUD role checks run by default. Branches below turn them off when they have
	    		// already decided access, or turn them back on.
	    		Boolean authorizeCRUDOp = true;
	    		// The trash check is requested only for GET and DELETE. The sub-entity branch can
	    		// narrow it for request notes.
	    		Boolean checkTrashRequests = EntityOperation.GET == operation || EntityOperation.DELETE == operation;
	    		// Holders of any of these configuration roles are treated as rule configurers in
	    		// the allowed-values checks.
	    		ArrayList<String> ruleConfigRoles = new ArrayList<String>();
	    		ruleConfigRoles.add("RLCConfig"); ruleConfigRoles.add("CommonRequestConfig"); ruleConfigRoles.add("IncidentBusinessRuleConfig"); ruleConfigRoles.add("ServiceRequestConfig"); 
	    		ruleConfigRoles.add("ServiceLevelAgreementConfig");
	    		
	        	// Allowed values for a referring field: only portal users may ask. The field-level
	        	// authorizer is consulted unless the user is a rule configurer who is not a
	        	// site-admin technician.
	        	if(PreDefaultEntityHandler.DefaultOperations.ALLOWED_VALUES.name().equals(operationType) ) {
	        		
					if(!MDHUsers.getInstance().isPortalUser(apiRequest.userId)) {
						WorkOrderAPIUtil.getInstance().logWarningMessage(this, "operation is unauthorized");
						throw new SDPAPIException("api.validation.request.association.unauthorised",
								4002);
					}
					String referingField = info.referringField.getName();
					String parentEntityName = "";
					if(info.parentInfo != null){
						parentEntityName = info.parentInfo.getParentEntity().getName();
					}
					// Cleared before the field check, so allowed values skip the CRUD role checks
					// unless the user-field case below turns them back on.
					authorizeCRUDOp  = false;
					String[] ruleConfigRolesArr = ruleConfigRoles.toArray(new String[0]);
					if(!HdServiceDeskUtil.getInstance().isUserContainsRole(ruleConfigRolesArr,apiRequest.userId,false) || WorkOrderAPIUtil.getInstance().isSDSiteAdminTech()) {
						WorkOrderAuthorizationUtil.getInstance().authorizeAllowedValues(referingField, operationKey, apiRequest, woID,HdServiceDeskUtil.getInstance().getUserType(apiRequest.userId), authorizeCRUDOp);
					}
					ArrayList<String> requestAssociatedUserEntities = new ArrayList();
					requestAssociatedUserEntities.add("technician"); requestAssociatedUserEntities.add("submitted_by"); requestAssociatedUserEntities.add("on_behalf_of");
					// For technician, submitted_by or on_behalf_of on an existing request, the
					// convenience parameter is parsed as a user id (non-numeric text throws
					// NumberFormatException) and checked against the URL. The CRUD checks then run
					// again for that request.
					if(woID!=null && requestAssociatedUserEntities.contains(referingField) && apiRequest.convenienceOperationParam != null) {
						Long userID = Long.valueOf(apiRequest.convenienceOperationParam);
						APIFrameworkUtil.validateURL(apiRequest.navigationInfo, apiRequest.navigationInfo.getParentEntity(), new Long[]{userID});
						authorizeCRUDOp = true;
					}
					// The "request" field may only be listed under the problem, change and project
					// association parents named here. Anywhere else it is rejected as an
					// unauthorized GET.
					if("request".equals(referingField) && !(parentEntityName.equals("problem_request_association") || parentEntityName.equals("problem_arcrequest_association") || parentEntityName.equals("request_initiated_change") || parentEntityName.equals("request_caused_by_change") || parentEntityName.equals("project_request_association") )){
                        WorkOrderAPIUtil.getInstance().logWarningMessage(this, "GET operation is unauthorized");
                        throw new SDPAPIException("api.validation.request.operation.get.unauthorised",
                                4002);
                    }
					InputData inputData = apiRequest.inputData;
					if(inputData != null && inputData.getInputJSON() != null) {
						String forParam = inputData.getInputJSON().optString("for",null);
						// for=request_share additionally needs the ShareRequest role in the API
						// context.
						if(forParam != null && "request_share".equals(forParam) && !ServiceDeskUtil.getInstance().isUserContainsRoleInAPIContext("ShareRequest") ) {
							WorkOrderAPIUtil.getInstance().logWarningMessage(this, "User doesn't have permission for the specified context param - request_share");
							throw new SDPAPIException("api.validation.request.association.unauthorised",
									4002);
						}
					}
					List<String> allowedEntities = Arrays.asList("request_option","product","software");//entities allowed to perform operations like search
					// A dynamic field with a convenience parameter may only reach the referenced
					// entities in allowedEntities. Any other target returns false rather than
					// throwing.
					if(apiRequest.convenienceOperationParam != null && info.referringField instanceof DynamicField && info.referringField.getRefEntityName()!=null){
						if(!allowedEntities.contains(info.referringField.getRefEntityName())) {
							return false;
						}
					}
	        	} else if (PreDefaultEntityHandler.DefaultOperations.ALLOWED_VALUES_FOR_FIELDS.name().equals(operationType)) {
	        		
		        		if(!MDHUsers.getInstance().isPortalUser(apiRequest.userId)) {
							WorkOrderAPIUtil.getInstance().logWarningMessage(this, "operation is unauthorized");
							throw new SDPAPIException("api.validation.request.association.unauthorised",
									4002);
						}
		        		if(HdServiceDeskUtil.getInstance().isUserContainsRole(ruleConfigRoles.toArray(new String[0]),apiRequest.userId,false)) {
							authorizeCRUDOp  = false;
						} else {
							WorkOrderAuthorizationUtil.getInstance().authorizeAllowedValuesForFields(apiRequest, woID, operation);
						}
		        		
		        } else if("convenience_operation".equals(operationType)){
		        	// Named convenience operations. Restore from trash and metainfo are decided
		        	// here. move, and upload on an existing request, fall back to the CRUD checks.
		        	// Approval actions are delegated.
		        	PreDefaultEntityHandler.DefaultOperations convenienceOp = PreDefaultEntityHandler.DefaultOperations.getOperation(info.operationName); 
		        	if (convenienceOp == PreDefaultEntityHandler.DefaultOperations.RESTORE_FROM_TRASH) {
		        		authorizeCRUDOp = false;
		        		// Restoring needs access to the request with the trash flag set, since the
		        		// request sits in the trash.
		        		if (!WorkOrderAuthorizationUtil.getInstance().authorizeWorkOrder(woID, true)) {
		        			WorkOrderAPIUtil.getInstance().logWarningMessage(this, "UPDATE operation is unauthorized");
		        			throw new SDPAPIException("api.validation.request.operation.update.unauthorised",
		        					4002);
		        		}
		        	} else if(convenienceOp == PreDefaultEntityHandler.DefaultOperations.METAINFO) {
					authorizeCRUDOp = false;
					if(!WorkOrderAuthorizationUtil.getInstance().authorizeRequestMetaInfo(apiRequest,info)){
						WorkOrderAPIUtil.getInstance().logWarningMessage(this, "GET operation is unauthorized");
						throw new SDPAPIException("api.validation.request.operation.get.unauthorised",
								4002);
					}
		        	} else if ("move".equals(info.operationName)) {
		        		authorizeCRUDOp = true; //This will authorize for SDRole
		        	} else if ("upload".equals(info.operationName)) {
		        		// An upload with no request yet, e.g. attaching while creating, only needs
		        		// ViewRequests. An upload to an existing request goes through the CRUD
		        		// checks for that id.
		        		if(woID == null){
	        				if(!ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequests")) {
	        					WorkOrderAPIUtil.getInstance().logWarningMessage(this, "upload operation is unauthorized");
	        					throw new SDPAPIException("sdp.common.noprivilege", 4002);
	        				}
	        				authorizeCRUDOp = false;
	        			} else if(woID != null){
	        				authorizeCRUDOp = true; //This will authorize for SDRole
	        			}
		        	} else if ( "associate_checklists".equals(info.operationName) ) {
		        		authorizeCRUDOp= false;
		        		if ( !WorkOrderAuthorizationUtil.getInstance().authorizeWorkOrder(woID,false) ) {
		        			 WorkOrderAPIUtil.getInstance().logWarningMessage(this, "UPDATE operation is unauthorized");
		        			 throw new SDPAPIException("api.validation.request.operation.update.unauthorised",
		        					 				4002);
		        		}
		        		// Checklists on a closed request also need EditClosedRequest, the same
		        		// rule as the checklist entity check at the top.
		        		if ( 	WorkOrderAPIUtil.getInstance().isRequestClosed(woID) &&
		        				!ServiceDeskUtil.getInstance().isUserContainsRole("EditClosedRequest", apiRequest.userId) ) {
		        			WorkOrderAPIUtil.getInstance().logWarningMessage(this, "UPDATE operation is unauthorized");
		        			throw new SDPAPIException("api.validation.request.operation.update.unauthorised",
        					 				4002);
		        		}
		        	} else if("get_approval_notification_content".equals(info.operationName) || "submit_for_approval".equals(info.operationName)) {
		    		
                        // Approval notification and submit-for-approval are decided by the
                        // approval utility. A refusal returns false instead of throwing.
                        if (!RequestMLAUtil.getInstance().authorizeApprNotificationActions(woID)) {
                              return false;
                        }
		    	}
		    } else if("sub_entity".equals(operationType)){
		    	// Attachment sub-entities use the CRUD checks of the parent request. Deleting a
		    	// resolution attachment is always refused with 4007.
		    	if("attachments".equals(operationKey)){
					authorizeCRUDOp = true; 
				}else if("resolution_attachments".equals(operationKey)){
					authorizeCRUDOp = true; 
					if(EntityOperation.DELETE.equals(apiRequest.operation)){
						WorkOrderAPIUtil.getInstance().logWarningMessage(this, "DELETE operation for Resolution attachment is unauthorized");
						throw new SDPAPIException(4007);
					}else if("sub_entity".equals(operationType)){
						Entity subEntity = apiRequest.entity;
						// Within the resolution-attachment branch, a request_note entity limits
						// the trash check to GET calls.
						if("request_note".equals(subEntity.getName())){
							authorizeCRUDOp = true; 
							checkTrashRequests=(apiRequest.operation == EntityOperation.GET);
						}
					}
				}
			}
			 // image fields of user, technician and request template entities are checked separately
			 if (apiRequest.operation == EntityOperation.GET
						&& info.referringField != null
						&& "media".equals(info.referringField.getRefEntityName())
						&&  ("user".equals(info.referringField.getEntity().getName()) || "technician".equals(info.referringField.getEntity().getName()) || "request_template".equals(info.referringField.getEntity().getName()))){
				 return WorkOrderAPIUtil.getInstance().checkReferEntityImageAccess(apiRequest, woID);
			   }
	    	
			// Final CRUD checks. ADD needs CreateRequests and lists need ViewRequests. With a
			// request id, GET and DELETE need their role plus request access, and UPDATE needs the
			// request DataObject plus the update check. Failures throw 4002 rather than return
			// false.
			if(authorizeCRUDOp){
				logger.log(Level.INFO, "Checking authorization of user : {0} for woID : {1}",new Object[]{apiRequest.userId, woID});
				if(EntityOperation.ADD == operation) {
					if(!ServiceDeskUtil.getInstance().isUserContainsRole("CreateRequests",apiRequest.userId)){
						WorkOrderAPIUtil.getInstance().logWarningMessage(this, "Add operation is unauthorized");
						throw new SDPAPIException("api.validation.request.operation.add.unauthorised",
								4002);
					}
				} else if(info.isGetList){
					if(!ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequests",apiRequest.userId)){
						WorkOrderAPIUtil.getInstance().logWarningMessage(this, "GET ALL operation/alowed values operation is unauthorized");
						throw new SDPAPIException("api.validation.request.operation.get.unauthorised",
								4002);
					}
				}else if(woID != null){
					if(EntityOperation.GET == operation) {
						if(!ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequests",apiRequest.userId)){
							WorkOrderAPIUtil.getInstance().logWarningMessage(this, "GET operation is unauthorized");
							throw new SDPAPIException("api.validation.request.operation.get.unauthorised",
									4002);
						}
						WorkOrderAuthorizationUtil.getInstance().authorizeWorkOrder(woID,checkTrashRequests);
					} else if(EntityOperation.UPDATE == operation){
						// A null DataObject means the request is not visible to the user, with
						// trash taken into account, so the update is refused.
						DataObject personalityDO = WorkOrderAuthorizationUtil.getInstance().validateAndGetWorkorderDO(woID,checkTrashRequests);
						if (personalityDO == null) {
							WorkOrderAPIUtil.getInstance().logWarningMessage(this, "UPDATE operation is unauthorized");
							throw new SDPAPIException("api.validation.request.operation.update.unauthorised",
									4002);
						}
						WorkOrderAuthorizationUtil.getInstance().checkAuthorizationForUpdate(eob, apiRequest, personalityDO);
					} else if(EntityOperation.DELETE == operation){
						if(!ServiceDeskUtil.getInstance().isUserContainsRole("DeleteRequests",apiRequest.userId)){
							WorkOrderAPIUtil.getInstance().logWarningMessage(this, "DELETE operation is unauthorized");
							throw new SDPAPIException("api.validation.request.operation.delete.unauthorised",
									4002);
						}
						WorkOrderAuthorizationUtil.getInstance().authorizeWorkOrder(woID,checkTrashRequests);
					}
				}
			}
			// The parent check has passed by this point, so this returns true unless a branch
			// above already returned or threw.
			return isAuthorized;
        }
		else {
            return true;
        }
    }

	/**
	 * re-checks if the entity's ids are still valid, can be used in the flow points
	 * like: execute
	 * 
	 * @param ids to validate
	 * @return result of validity check, returns true if its valid for api get
	 *         operation
	 * @throws exception same as the source method
	 */
    @Override
    public boolean isValidEntity(Long[] ids) throws Exception {
        // Valid ids pass straight through. A single invalid id is checked for a merge parent.
        // Several invalid ids, or a request that was not merged, give false.
        boolean isValid = super.isValidEntity(ids);
        if (isValid){
            return true;
        }else if (ids.length == 1){
            /* If parent request found then throwing exception*/
            JSONObject mergedObject = new JSONObject();
            // Looks up the request this id was merged into, if any.
            Long parentWoId = ConversationUtil.getInstance().getParentWoId(new Long(ids[0]));
            if (parentWoId != null) {
                String message = ApiInterfaceUtil.getApiInterfaceImpl().getI18nMsg("sdp.notification.request.merge",new String[]{ids[0].toString(), parentWoId.toString()});
                mergedObject.put("message", message);
                JSONObject parent_request = new JSONObject();
                parent_request.put("id", parentWoId);
                mergedObject.put("parent_request", parent_request);
                // A merged request ends the call with 4007 carrying the parent id. For ids {15}
                // merged into 9 the payload is {"message": ..., "parent_request": {"id": 9}}.
                throw new SDPAPIException(4007, mergedObject);

            }
        }
        return false;
    }

    /**
     * Returns true on every call, so the parent handler treats requests as using the new UDF flow.
     */
    protected boolean isNewUDFFlow(){
        return true;
    }

    @Override
    protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
        // Category prediction runs on the input bean before the parent turns that bean into a
        // DataObject.
        WorkOrder woBean = (WorkOrder) apiRequest.inputData.getCurrentBeanObject();
        AIUtil.handleZiaCategoryPrediction(woBean);
        DataObject woDO = super.convertToDO(apiRequest);
        woDO.getRow("WorkOrder");
        woDO.getRow("WorkOrderStates");

        // A queue row with no QUEUEID is dropped, so no empty group mapping is added with the
        // request.
        Row queueRow = woDO.getRow("WorkOrder_Queue");
        if (queueRow != null) {
            Long queueID = (Long) queueRow.get("QUEUEID");
            if (queueID == null) {
                woDO.deleteRow(queueRow);
            }
        }

        // A resolution that is null, empty or only empty HTML is dropped together with every
        // RequestResolver row, so no blank resolution is stored.
        Row resolutionRow = woDO.getRow("RequestResolution");
        if(resolutionRow != null){
            String resolutionContent = (String) resolutionRow.get("RESOLUTION");
            if(resolutionContent == null || resolutionContent.equals("") || StringUtil.getInstance().isHtmlAreaEmpty(resolutionContent)){
                woDO.deleteRow(resolutionRow);
                woDO.deleteRows("RequestResolver", (Criteria) null);
            }
        }
        // LINKEDWORKORDERID is always cleared on the new request's state row.
        woDO.set("WorkOrderStates", "LINKEDWORKORDERID", null);
        // The add-specific changes run after the cleanup, so they work on the pruned DataObject.
        WorkOrderAddAPIUtil.getInstance().invokeAddRequestDOHandling(apiRequest, woBean, woDO);
        logger.log(Level.FINE, "WODO after changes : {0}", woDO);
        return woDO;
    }

	
	/**
	 * update the DO after getting it for edit - after prepareEobForEdit()
	 * 
	 * @param apiRequest the current apirequest
	 * @param woDO       prepared DO, after the getfor edit flow
	 * @throws Exception any exception that's thrown
	 */
    @Override
    protected void updateDOForEdit(APIRequest apiRequest, DataObject woDO) throws Exception {
        // The edit flow reads the new bean from the current bean set by the framework.
        WorkOrder woNewBean = (WorkOrder) apiRequest.inputData.getCurrentBeanObject();
        WorkOrderTransientObject woTransObj = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(apiRequest);
        // A clone is taken before the parent applies the edit. Cloning after super would capture
        // the edited values, and history and validation would lose the pre-edit state.
        woTransObj.setOldDataObject((DataObject) woDO.clone());
        super.updateDOForEdit(apiRequest, woDO);
    	// Update-specific handling runs after the parent has merged the input into woDO.
    	WorkOrderUpdateAPIUtil.getInstance().invokeUpdateRequestDOHandling(apiRequest, woNewBean, woDO);
        AIUtil.deleteZiaNotification(woDO);
    }




	@Override
	protected void handleDelete(DataObject entityDO, APIRequest apiRequest, EntityBeanObject entityJSON) throws DataAccessException, Exception {
		// Deletes a request permanently. A request still outside the trash is refused unless the
		// internal schedule deletes it. Related counters, schedules, timers, images, history files
		// and recent items are cleaned before the parent removes the rows.
		Long woID = apiRequest.inputData.getCurrentEntityID();
		WorkOrderTransientObject woTransObj = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(apiRequest);

		Boolean isInternalDirectDelete = woTransObj.getIsInternalScheduleDirectDelete();

		// Without a user in the API context, the delete is logged under the system user with the
		// name "System".
		Long userid = HdServiceDeskUtil.getInstance().getUserIdFromAPIContext();
		String userName = null;
		if(userid == null) {
			userid = ServiceDeskUtil.getInstance().getSystemUser();
			userName = "System";
		}
		else {
			userName = HdServiceDeskUtil.getInstance().getUserNameFromAPIContext();
		}

		// The delete log and the link cleanup run before the ISPARENT check below, so they have
		// already been executed if that check then throws 4017.
		WorkOrderUtil.getInstance().logDelete(new Long[]{woID}, userName);
		WorkOrderUtil.getInstance().updateLinkInfoOnDelete(new Long[]{woID}, userid);

		boolean hasDepedendency = false;
		Row row = entityDO.getRow("WorkOrder");
		if(row != null) {
			// Both columns are unboxed, so the WorkOrder row must carry them. ISPARENT true marks
			// a request outside the trash, the same column the trash criteria use, and such a
			// request may only be removed by the internal schedule path.
			hasDepedendency = (Boolean) row.get("HASDEPENDENCY");
			boolean isActive = (Boolean) row.get("ISPARENT");
			if(!isInternalDirectDelete && isActive){
				throw new SDPAPIException(4017);
			}
		}

		Long statusID = null;
		Long assetID = null;
		Long serviceID = null;
		Boolean isCMDBEnabled = HdServiceDeskUtil.getInstance().isCMDBEnabled();
		DataObject dobj = null;

		// Status, asset and service are read before any deletion, because the counter updates
		// below need the request's values as they were.
		if(isCMDBEnabled) {
			Row woRow = entityDO.getRow("WorkOrder");
			Row wosRow = entityDO.getRow("WorkOrderStates");
			statusID = (Long) wosRow.get("STATUSID");
			assetID = (Long) woRow.get("ASSETID");
			serviceID = (Long) woRow.get("SERVICEID");
		}

		WorkOrderUtil.getInstance().removeTrashHistory(woID);
		// Every purchase request linked to this request gets a REMOVE_PERMANENTLY history event
		// before the link disappears.
		Long[] purchaseRequestIds = new PurchaseRequestRepository().getAssociatedPurchaseRequests(woID);
		for (Long purchaseRequestId : purchaseRequestIds) {
			WOToPOCommonUtil.getInstance().addEventToPRHistory(purchaseRequestId, "REMOVE_PERMANENTLY", "SERVICEREQUESTID", woID);
		}

		// Service and CI request counters drop only when the request was in a pending status.
		// Asset CIs are looked up through WorkOrderToAsset before the parent delete removes those
		// rows.
		if(isCMDBEnabled) {
			if(statusID != null) {
				if(HdServiceDeskUtil.getInstance().getIsPending(statusID)) {
					if(serviceID != null) {
						logger.log(Level.FINE,"Decrementing the counter as request is getting deleted");
						HdCMDBUtil.getInstance().decrementCount(serviceID, "Request", "service");

					}
					if(assetID != null) {
						logger.log(Level.FINE,"Decrementing the counter as request is getting deleted");
						HdCMDBUtil.getInstance().decrementCount(WorkOrderToAssetUtil.getInstance().getAssociatedCIIDsFromAssets(woID), "Request");
					}
				}
			}
		}

		// Cleanup of the on-hold schedule, dependency group, timers, inline images, history diff
		// files, recent items and old notification descriptions, all before the parent delete at
		// the end.
		WorkOrderUtil.getInstance().removeOnHoldSchedule(woID);
		if(hasDepedendency) {
			RequestDependencyUtil.getInstance().deleteRequestInDependencyGroup(woID);
		}

		TechnicianTimerUtil.getInstance().deleteTimerEntriesForRequest(woID);
		WorkOrderUtil.getInstance().deleteWOInlineImgs(woID);
		RequestNotesAPIUtil.getInstance().deleteWoNotesInlineImages(woID, "WorkOrderNotes");
		WorkOrderUtil.getInstance().deleteHistoryDiffFiles(woID, false, "Request");
		WorkOrderUtil.getInstance().deleteHistoryDiffFiles(woID, false, "Resolution");
		ServiceDeskUtil.getInstance().deleteRecentItems(woID, ServiceDeskUtil.getInstance().getUserIdFromAPIContext(), "Request");
		WorkOrderUtil.getInstance().handleOldNotificationDesc(woID);
		// The parent delete runs last, after every lookup above that needs the request's rows.
		super.handleDelete(entityDO, apiRequest, entityJSON);
        // A failure to record the deleted entity is only logged, so the delete still succeeds.
        try {
            DataRecorder.getInstance().recordingDeletedEntity(new Long[]{woID}, "Request");
        }catch(Exception e){
            e.printStackTrace();
            logger.log(Level.SEVERE, "Exception in recording deleted entity for zoho reports integration");
        }
	}

	/**
	 * Returns the notifications field of the context request's entity. The list is empty when no
	 * API request is bound to the context.
	 */
	public List<Field> getSubEntitiesWithSaveAsAttachment() {
		ArrayList<Field> subEntitiesField = new ArrayList<>();
		APIRequest apiRequest = APIContext.getAPIRequest();
		if ( apiRequest != null ) {
			Entity entity = apiRequest.entity;
			Field notificationField = entity.getFieldByName("notifications");
			subEntitiesField.add(notificationField);
		}
		return subEntitiesField;
	}


	@Override
	protected void handleTrash(Map<Long, Pair<EntityBeanObject, DataObject>> entityData, Map<Long, EntityMessages> entitymesages, APIRequest apiRequest, boolean moveToTrash) throws Exception {
		Long userID = apiRequest.userId;
		int userTypeInt = HdServiceDeskUtil.getInstance().isTechnicianCheck(userID) ? 1 : 2;
		
		// Only MOVE_TO_TRASH and RESTORE_FROM_TRASH do anything here. Any other operation name
		// leaves the entities untouched.
		PreDefaultEntityHandler.DefaultOperations convenienceOp = PreDefaultEntityHandler.DefaultOperations.getOperation(apiRequest.convenienceOperationName);
		
		if (convenienceOp == PreDefaultEntityHandler.DefaultOperations.MOVE_TO_TRASH) {
			WOConvenienceOpUtil.getInstance().moveToTrash(entityData, entitymesages);
		} 
		else if(convenienceOp == PreDefaultEntityHandler.DefaultOperations.RESTORE_FROM_TRASH){
			WOConvenienceOpUtil.getInstance().restoreFromTrash(entityData, entitymesages);
		}
	}
	
	@Override
	protected void moveToTrash(APIRequest request) {
		// After the parent moves the request to the trash, internal fields are stripped from the
		// response.
		super.moveToTrash(request);
		request.er.removeInternalFields(request.entity);
	}

	@Override
	protected void restoreFromTrash(APIRequest request) {
		// Same as moveToTrash: internal fields are removed from the restore response.
		super.restoreFromTrash(request);
		request.er.removeInternalFields(request.entity);
	}
	
	@Override
	protected void addSelectColumnsToSelectQuery(SelectQuery query, ListInfo input) throws Exception {
		// The required-field list is rewritten only for this query build and restored at the end,
		// so the caller's ListInfo keeps what the client sent.
		List<String> requiredFields = null;
		WorkOrderTransientObject woTransientObj = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(APIContext.getAPIRequest());
		
		if (input.getRequiredFields() != null) {
			requiredFields = input.getRequiredFields();
		}
		
		// Exports keep the requested fields as given. Other lists drop unknown fields and add the
		// fields the list view depends on.
		if (!woTransientObj.getIsExport() && requiredFields != null) {
			List<String> modifiedRequiredFields = new ArrayList<String>();
			
			if ( requiredFields != null && !requiredFields.isEmpty() ) {
				// udf_ names are kept as they are. Any other name is kept only if its first dotted
				// segment is a field of the entity. ["subject","foo.bar","udf_sline_1"], where foo
				// is no field, becomes ["subject","udf_sline_1","status","template"].
				for ( String fieldName : requiredFields ) {
					if ( fieldName.startsWith("udf_") ) {
						modifiedRequiredFields.add(fieldName);
					}
					else {
						String[] fNames = fieldName.split("\\.");
						Field field = EntityFields.getFieldByName(entity, fNames[0]);
						if ( field == null ) {
							continue;
						}
						modifiedRequiredFields.add(fieldName);
					}
				}
				
				// Status and template are always fetched, even when not requested
				if ( !modifiedRequiredFields.contains("status") ) {
					modifiedRequiredFields.add("status");
				}
				if ( !modifiedRequiredFields.contains("template") ) {
					modifiedRequiredFields.add("template");
				}
			}
			else if ( requiredFields != null && requiredFields.isEmpty() ) {
				// An empty list means the client wants the default list view, so every field
				// flagged as default in list view is selected.
				modifiedRequiredFields = new ArrayList<String>();
				List<Field> entityFields = EntityFields.getFields(entity);
				for (Field field : entityFields) {
					if ( field.isDefaultFieldInListView() ) {
						modifiedRequiredFields.add(field.getName());
					}
				}
			}
			
			// Derived flags pull in their sources: cancel_requested_is_pending needs status and
			// cancel_requested, and is_editing_completed needs editing_status.
			if(modifiedRequiredFields != null && modifiedRequiredFields.contains("cancel_requested_is_pending") && !modifiedRequiredFields.contains("status")){
				modifiedRequiredFields.add("status");
			}
			if(modifiedRequiredFields != null && modifiedRequiredFields.contains("cancel_requested_is_pending") && !modifiedRequiredFields.contains("cancel_requested")){
				modifiedRequiredFields.add("cancel_requested");
			}
			if(modifiedRequiredFields != null && modifiedRequiredFields.contains("is_editing_completed") && !modifiedRequiredFields.contains("editing_status")){
				modifiedRequiredFields.add("editing_status");
			}
			input.setFieldsRequired(modifiedRequiredFields);
		}
		
		// The parent adds the columns using the rewritten list. The original list, which may be
		// null, is put back right after.
		super.addSelectColumnsToSelectQuery(query, input);
		input.setFieldsRequired(requiredFields);
	}

	@Override
	public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception {
		// Lists reached through a projects path get no role scope criteria.
		if ("projects".equals(apiRequest.firstTokenInPath)) {
			return;
		}
		
		Boolean applyScopeCriteria = Boolean.TRUE;
		// Names of the default views, compared case-insensitively below to tell default filters
		// from custom ones.
		TreeMap filterMap = WorkOrderUtil.getInstance().getDefaultViews(null, false);
		Set<String> defaultViewKeys = filterMap.keySet();
		String filterName = null;
		String forStr = null;
		InputData inputData = apiRequest.inputData;
		if(inputData != null && inputData.getInputJSON() != null && inputData.getInputJSON().has("for")) {
			forStr = inputData.getInputJSON().optString("for");
		}

		// filter_by by id alone is turned into the filter's internal name. When a name is given it
		// is used and the id is ignored.
		if (apiRequest.inputData.listInfoObj.getFilterBy() != null) {
			JSONObject filterBy = new JSONObject(apiRequest.inputData.listInfoObj.getFilterBy());

			if(filterBy.has("id") && !filterBy.has("name")) {
				filterName = CustomFilterUtil.getInstance().getInternalNameForFilterID("request", filterBy.optLong("id"));
			}
			else if (filterBy.has("name")) {
				filterName = filterBy.getString("name");
			}
		}
		
		// These filters carry their own visibility rules, so the role scope criteria are not added
		// for them.
		ArrayList<String> noScopeFilters = new ArrayList<>();
		noScopeFilters.add("Waiting_Update");
		noScopeFilters.add("Updated_By_Me");
		noScopeFilters.add("Share_Pending");
		noScopeFilters.add("Share_All_Requests");
		
		if (filterName != null && noScopeFilters.contains(filterName)) {
			applyScopeCriteria = Boolean.FALSE;
		}
		
		if (applyScopeCriteria) {
			// Scope criteria limit the request to what the user's role restrictions allow for this
			// filter.
			Criteria scopeCriteria = HdSelectQueryUtil.getInstance().getRestrictionRoleCriteria("WorkOrder", "WorkOrderStates", "WorkOrder_Queue", filterName, Boolean.valueOf(true));
			
			if ( scopeCriteria != null && ((filterName != null && !defaultViewKeys.stream().anyMatch(filterName::equalsIgnoreCase)) || ((forStr != null) && forStr.equalsIgnoreCase("advanced_search_filter"))) ) { //non-default filters and advanced search also include requests shared with the user
				scopeCriteria = scopeCriteria.or(WorkOrderUtil.getInstance().getShareRequestCriteria(ServiceDeskUtil.getInstance().getUserIdFromAPIContext(), "WorkOrder", Boolean.valueOf(false), Boolean.valueOf(true)));
			}
			
			if ( scopeCriteria != null ) {
				Criteria queryCriteria = query.getCriteria();
				// The scope criteria are ANDed onto the existing criteria, or become the criteria
				// when the query has none.
				queryCriteria = ( queryCriteria != null ) ? queryCriteria.and(scopeCriteria) : scopeCriteria;
				query.setCriteria(queryCriteria);
			}
		}
		
	}

	@Override
	public SelectQuery getSelectQueryForEntityGet(Long id) throws Exception {
		// Extends the single-request query: NMI previews are limited to requests pending
		// clarification, migration flags are added while the UDF migration is unfinished, and
		// non-deleted UDF attribute rows are joined.
		SelectQuery sql = super.getSelectQueryForEntityGet(id);
		
		WorkOrderTransientObject woTransObj = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(APIContext.getAPIRequest());
		
		// During an NMI preview only a request whose approval status is pending clarification can
		// be read.
		if ( woTransObj != null && woTransObj.isNMIPreview() ) {			
			Criteria existingCrit = sql.getCriteria();

			if ( existingCrit != null ) {
				existingCrit = existingCrit.and(new Criteria(Column.getColumn("WorkOrderStates", "APPR_STATUSID"), MultiLevelApprovalUtil.pending_clarification, 0));	
				sql.setCriteria(existingCrit);
			}
			else {
				sql.setCriteria(new Criteria(Column.getColumn("WorkOrderStates", "APPR_STATUSID"), MultiLevelApprovalUtil.pending_clarification, 0));	
			}
		}
		
		// Until the portal migration is marked complete, the migration table is joined and its
		// flags selected. getEntityDO reads them to migrate the request on demand.
		Boolean isCompletedForPortal = Boolean.valueOf(GlobalConfigUtil.getInstance().getGlobalConfigValue("IS_COMPLETED_FOR_PORTAL", "RequestUDFMigration", "false"));
		if(!isCompletedForPortal){
			sql.addJoin(new Join("WorkOrder", "RequestUDFMigration", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, 1));
			sql.addSelectColumn(Column.getColumn("RequestUDFMigration", "IS_MIGRATED"));
			sql.addSelectColumn(Column.getColumn("RequestUDFMigration", "WORKORDERID"));
			sql.addSelectColumn(Column.getColumn("RequestUDFMigration", "IS_ERROR_OCCURRED"));
		}
		
		// The ISDELETED condition is part of the join criteria, not of the query's criteria.
		Criteria attributeCrit = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), Column.getColumn("Request_UDF_Attributes", "WORKORDERID"), 0);
		attributeCrit = attributeCrit.and(new Criteria(Column.getColumn("Request_UDF_Attributes", "ISDELETED"), Boolean.FALSE, 0));
		sql.addJoin(new Join("WorkOrder", "Request_UDF_Attributes", attributeCrit, 1));
		sql.addSelectColumn(Column.getColumn("Request_UDF_Attributes", "*"));
		
		
		return sql;
	}

	@Override
	protected EntityBeanObject convertToJSON(APIRequest apiRequest, DataObject dobj) throws Exception {
		// The parent builds the bean. The DataObject is kept on the transient object for later
		// steps in the same request.
		WorkOrder woBean = (WorkOrder) super.convertToJSON(apiRequest, dobj);

		WorkOrderTransientObject woTransientObj = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(APIContext.getAPIRequest());
		woTransientObj.setDataObjectOfEntity(dobj);
		boolean skipTransformForInternalGET = false;
	
		// For updates the internal-request flag decides whether the internal GET skips
		// transformation. Other operations take the flag stored on the transient object.
		if(EntityOperation.UPDATE.equals(apiRequest.operation)) {
			skipTransformForInternalGET = apiRequest.isInternalReq;
		} else {
			skipTransformForInternalGET = woTransientObj.getSkipTransformForInternalGET();
		}
		if(woBean.getIsServiceRequest()) {
			WorkOrderAPIUtil.getInstance().addCostDetails(woBean, dobj);
		}
		
		if (dobj.containsTable("WorkOrderStates")) {
			// EMAIL_CC is stored as a string and returned as a JSON array of addresses.
			String emailIds = (String) dobj.getFirstValue("WorkOrderStates", "EMAIL_CC");
			woBean.setEmailIdsToNotify(WorkOrderAPIUtil.getInstance().getJSONArrayFromString(emailIds));
		}
		
		// Technicians and system-user calls get the current OLA violation flag, taken from the OLA
		// row of the request's current group, when the request has a group and an OLA due time.
		if (("Technician".equalsIgnoreCase(ServiceDeskUtil.getInstance().getUserType(APIContext.getLoggedInUserId()))||HdServiceDeskUtil.getInstance().isSystemUserInAPI())&& woBean.getGroupID() != null && woBean.getOLADueTime() != null) {
			Row woGroupOLARow = dobj.getRow("WO_Group_OLA_Info", new Criteria(Column.getColumn("WO_Group_OLA_Info", "QUEUEID"), woBean.getGroupID(), 0));
			
			if (woGroupOLARow != null) {
				Boolean isCurrentOLAViolated = (Boolean) woGroupOLARow.get("IS_VIOLATED");
				woBean.setIsCurrentOLAViolated(isCurrentOLAViolated);
			}
		}
		
		// Template field checks for view run as the calling user. For internal GETs they run from
		// the Technician point of view with no user.
		if(!skipTransformForInternalGET){
			WorkOrderValidationUtil.getInstance().validateTemplateFields(woBean, APIContext.getAPIRequest().userId, "view");
		}
		else{
			WorkOrderValidationUtil.getInstance().validateTemplateFields(woBean, null, "view", "Technician", null);
		}
		
		// Internal GETs drop an empty or non-object udf_fields, so the bean carries no empty UDF
		// holder.
		if(skipTransformForInternalGET && woBean.has("udf_fields") && (woBean.optJSONObject("udf_fields") == null || woBean.optJSONObject("udf_fields").length() == 0)){
			woBean.remove("udf_fields");
		}
		
		// Internal non-system calls whose bean lacks current_user get it set to the API's current
		// user. Failures are printed and the bean is returned without it.
		if ( apiRequest.isInternalReq && !HdServiceDeskUtil.getInstance().isSystemUserInAPI() && woBean.isNull("current_user") ) {
			try {
				Field field = entity.getFieldByName("current_user");
				woBean.setReferEntityID("current_user", field.getRefEntity().getName(), SDPAPIUtil.getCurrentUser());
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}

		return woBean;
	}
	
	



	@Override
	protected List<FieldDiff> addHistoryForOperation(Object id,String operation, String desc, DataObject newdo, DataObject olddo, NavigationInfo info,EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception{
	// Always returns an empty list. The history built here is stored on the transient object with
	// setHistoryDO and is not written by this method.
	List<FieldDiff> returnTo = new ArrayList<FieldDiff>();
   try
   {
	   APIRequest apiRequest = APIContext.getAPIRequest();
	   WorkOrderTransientObject woTransObj = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(apiRequest);

       WorkFlowTransientObject workFlowTransObj = WorkFlowRuleUtil.getWorkFlowTransientObjFromAPIRequest(apiRequest);
       // Workflow history goes into the operation-specific history first, so both add and edit
       // append it below.
       if(workFlowTransObj.workFlowHistory.isPresent())
       {
           woTransObj.mergeToOperationSpecificHistoryDO(((WorkFlowHistory) workFlowTransObj.workFlowHistory.get()).constructHistoryDO(newdo));
       }

	   if("add".equals(operation))
	   {
		   // For an add, the base history comes from the add utility. Operation-specific entries
		   // are appended to it.
		   DataObject historyDO = WorkOrderAddAPIUtil.getInstance().handleHistoryForAdd(newdo, woTransObj);

       	   DataObject operationSpecificHistoryDO = woTransObj.getOperationSpecificHistoryDO();
       	   if(operationSpecificHistoryDO != null && !operationSpecificHistoryDO.isEmpty()){
	       	   Long createdTime = (Long) newdo.getFirstValue("WorkOrder", "CREATEDTIME");
	       	   // Operation-specific entries are stamped one unit before the request's CREATEDTIME,
	       	   // e.g. 1700000000000 becomes 1699999999999, so they sit just before the creation
	       	   // entry.
	       	   operationSpecificHistoryDO.set("WorkOrderHistory","OPERATIONTIME",createdTime-1);
	       	   historyDO.append(operationSpecificHistoryDO);
       	   }
       	   woTransObj.setHistoryDO(historyDO);
	   }
	   if("edit".equals(operation))
	   {
		   WorkOrder newWOBean = (WorkOrder)newBean;
		   WorkOrder oldWOBean = (WorkOrder)oldBean;
		   DataObject historyDO = DataAccessUtil.getInstance().constructDataObject();
		   Row historyRow = new Row("WorkOrderHistory");
		   historyRow.set("WORKORDERID", newWOBean.getWorkOrderID());
		   historyRow.set("OPERATIONOWNERID", apiRequest.userId);
		   historyRow.set("OPERATIONTIME", Long.valueOf(System.currentTimeMillis()));
		   // An editor's save is recorded as INTERMEDIATE_UPDATE whatever changed.
		   if (woTransObj.getIsLoggedInUserAnEditor()) {
   			historyRow.set("OPERATION", "INTERMEDIATE_UPDATE");
   		   }
   		   else {
			WOConvenienceOperations convenienceOperation = woTransObj.getCurrentConvenienceOperation();
			// Resolution saves: no resolution before or after is UPDATE, a first resolution is
			// RESOLUTION ADD, otherwise RESOLUTION UPDATE. A copy from a problem solution is
			// credited to the system user.
			if (convenienceOperation == WOConvenienceOperations.RESOLUTIONS) {
				if (oldWOBean.getResolution() == null && newWOBean.getResolution() == null) {
					historyRow.set("OPERATION", "UPDATE");
				}
				else if (oldWOBean.getResolution() == null) {
					historyRow.set("OPERATION", "RESOLUTION ADD");
				}
				else {
					historyRow.set("OPERATION", "RESOLUTION UPDATE");
				}
				if(workFlowTransObj.entityInternalEvent.isPresent() && WorkOrderAPIUtil.INTERNAL_OPERATIONS.PROBLEM_INCIDENT_COPY_SOLUTION.equals(workFlowTransObj.entityInternalEvent.get())) {
					historyRow.set("OPERATIONOWNERID", ServiceDeskUtil.getInstance().getSystemUser());
				}
			}
			else {
				Long oldStatusID = oldWOBean.getStatusID();
				Long newStatusID = (Long)newdo.getFirstValue("WorkOrderStates", "STATUSID");

				// Unboxed, so the new DataObject must carry IS_CANCEL_REQUESTED.
				boolean cancelRequested = (Boolean) newdo.getFirstValue("WorkOrderStates", "IS_CANCEL_REQUESTED");
				boolean cancelRequestedOld = oldWOBean.getIsCancelRequested();

				// A move to a different, non-pending status becomes CLOSE, CANCELLED, RESOLVED or
				// COMPLETED by the target status. Otherwise a change of the cancel flag sets
				// REQUESTING_CANCEL, or REQUESTING_REVOKE_CANCEL when the status is unchanged.
				// With no flag change the save is UPDATE.
				if (!oldStatusID.equals(newStatusID) && !(HdServiceDeskUtil.getInstance().getIsPending(newStatusID))) {
					if (HdServiceDeskUtil.getInstance().getStatusID("Closed").equals(newStatusID)) {
						historyRow.set("OPERATION", "CLOSE");
					} else if (newStatusID.equals(HdServiceDeskUtil.getInstance().getStatusID("Cancelled"))) {
						historyRow.set("OPERATION", "CANCELLED");
					} else if (HdServiceDeskUtil.getInstance().getStatusID("Resolved").equals(newStatusID)) {
						historyRow.set("OPERATION", "RESOLVED");
					} else {
						historyRow.set("OPERATION", "COMPLETED");
					}
				} else {
					if (cancelRequested != cancelRequestedOld) {
						if (cancelRequested) {
							historyRow.set("OPERATION", "REQUESTING_CANCEL");
						} else if (oldStatusID.equals(newStatusID)) {
							historyRow.set("OPERATION", "REQUESTING_REVOKE_CANCEL");
						}
					} else {
						historyRow.set("OPERATION", "UPDATE");
					}
				}
			}
		   }
		   String description = newWOBean.getUpdateReason() ;

		   // Status change comments go before the update reason unless the two are equal. "Waiting
		   // on vendor" and "Follow-up" give "Waiting on vendor Follow-up". A text that is blank
		   // after trimming becomes null.
		   if((newWOBean.getStatusChangeComments() != null && !newWOBean.getStatusChangeComments().equals("")) && !newWOBean.getStatusChangeComments().equals(description))
			{
				if(description != null) {
					description = newWOBean.getStatusChangeComments() + " "+description;
				}else {
					description = newWOBean.getStatusChangeComments();
				}
			}
		   
		   if(description!=null && "".equals(description.trim())) {
			   description = null;
		   }
		   historyRow.set("DESCRIPTION", description);
		   historyDO.addRow(historyRow);

		   // Extra inputs for the diff builder: the group before the edit, the SLA update comments
		   // and the set of description files found missing.
		   Map<String,Object> extraDetails = new HashMap<String,Object>();
		   extraDetails.put("group",oldWOBean.getGroupID());
		   extraDetails.put("sla_update_comments", newWOBean.getServiceSlaUpdateComments());

		   if (apiRequest.getTransientValue("DESC_HTML_FILE_MISSING") != null) {
			   HashSet<String> fields =  (HashSet<String>) apiRequest.getTransientValue("DESC_HTML_FILE_MISSING");
			   extraDetails.put("DESC_HTML_FILE_MISSING", fields);
		   }
		   // Adds the field diff rows for the edit to historyDO.
		   WorkOrderUtil.getInstance().getUpdatedData(newdo, historyDO,extraDetails);
		   /* Framing and appending the UDF fields history to the request history. */
		   Field holder = EntityFields.getFieldByName(APIContext.getAPIRequest().entity, "udf_fields");
		   Map<String, Field> udfFieldsMap = UDFValueHandler.getDynamicFields(holder);
		   // Multi-select UDFs need their own history. The checked exception is wrapped in a
		   // RuntimeException after logging the field key, because the lambda cannot throw it.
		   udfFieldsMap.entrySet().stream().filter(entry -> entry.getValue().isCollection()).forEach(entry -> {
			   try {
				   RequestUDFUtil.handleMultiSelectHistory(entry.getValue(), olddo, newdo, historyDO);
			   } catch (Exception e) {
				   /*
				    * An exception is thrown while trying to modify the history for the multiselect UDF type.
				    * This exception will be caught to log some additional information and rethrow it.
				    */
				   logger.log(Level.SEVERE, "Error occurred while populating the history for the field {0}", new Object[]{entry.getKey()});
				   throw new RuntimeException(e);
			   }
			});

		   // Auto-assignment by the technician auto-assign feature adds a TECHAUTOASSIGN diff row
		   // with YES.
		   if (woTransObj.getIsTechAssignedByTAA()) {
	            Row woHistoryDiffRow = new Row("WorkOrderHistoryDiff");
	            woHistoryDiffRow.set("COLUMNNAME", "TECHAUTOASSIGN");
	            woHistoryDiffRow.set("CURRENT_VALUE", "YES");
	            historyDO.addRow(woHistoryDiffRow);
	       }

		   // Every header and diff row gets the header row's HISTORYID, linking the diffs to this
		   // header.
		   historyDO.set("WorkOrderHistory", "HISTORYID", historyRow.get("HISTORYID"));
		   historyDO.set("WorkOrderHistoryDiff", "HISTORYID", historyRow.get("HISTORYID"));

		   // An edit that produced no diff rows keeps no header row. Rows added afterwards, such
		   // as the missing-file entry or appended operation history, are still kept.
		   if(!historyDO.containsTable("WorkOrderHistoryDiff")) {
			   historyDO.deleteRow(historyRow);
			}

		   // The value put into extraDetails above is a HashSet, so this branch only runs when
		   // getUpdatedData has replaced it with a String. It then adds an UPDATE_OVER_MISSED_FILE
		   // entry with that text.
		   if(extraDetails.containsKey("DESC_HTML_FILE_MISSING") && extraDetails.get("DESC_HTML_FILE_MISSING") instanceof String) {
			   Row descHistoryRow = new Row("WorkOrderHistory");
			   descHistoryRow.set("WORKORDERID", newWOBean.getWorkOrderID());
			   descHistoryRow.set("OPERATIONOWNERID", apiRequest.userId);
			   descHistoryRow.set("OPERATIONTIME", Long.valueOf(System.currentTimeMillis()));
			   descHistoryRow.set("OPERATION", "UPDATE_OVER_MISSED_FILE");
			   descHistoryRow.set("DESCRIPTION", extraDetails.get("DESC_HTML_FILE_MISSING"));
			   historyDO.addRow(descHistoryRow);
		   }

		   // Asset and space history is built only when the input touched those associations,
		   // comparing the old and new DataObjects.
		   if(newWOBean.getAssets()!=null)
		   {
				Long [] newAssets = WorkOrderToAssetUtil.getInstance().getAssociatedASSETIDs(newdo);
				Long [] oldAssets = WorkOrderToAssetUtil.getInstance().getAssociatedASSETIDs(olddo);
				WorkOrderToAssetUtil.getInstance().updateHistory4WOToAsset(newAssets, oldAssets, newWOBean.getWorkOrderID(), apiRequest.userId, historyDO);

		   }
		   
		   if(newWOBean.getSpaces()!=null)
		   {
			    Long [] newSpaces = SpaceUtil.getAssociatedSpaceIds(newdo);
				Long [] oldSpaces = SpaceUtil.getAssociatedSpaceIds(olddo);
				WorkOrderUtil.getInstance().updateHistory4WOToSpace(newSpaces, oldSpaces, newWOBean.getWorkOrderID(), apiRequest.userId, historyDO);

		   }

		   logger.log(Level.FINE, "History of Request is going to be logged : {0}", historyDO);
		   // For the reply flow, history rows are adjusted with the edit time and whether
		   // first-call resolution was dropped, i.e. true before and false now.
		   if(woTransObj.getIsFromReqReply()) {
				WorkOrderUpdateAPIUtil.getInstance().updateHistoryRowWrtReplyFlow(historyDO, historyRow.getLong("OPERATIONTIME"), (!newWOBean.getIsFCR() && oldWOBean.getIsFCR()), newWOBean.getWorkOrderID());
				}

			DataObject operationSpecificHistoryDO = woTransObj.getOperationSpecificHistoryDO();
		     if(operationSpecificHistoryDO != null){
                 // In the reply flow, operation-specific entries take the edit's operation time so
                 // they line up with the main entry.
                 if(woTransObj.getIsFromReqReply()) {
                     if(operationSpecificHistoryDO.containsTable("WorkOrderHistory")) operationSpecificHistoryDO.set("WorkOrderHistory","OPERATIONTIME", historyRow.get("OPERATIONTIME"));
                 }
	       	     historyDO.append(operationSpecificHistoryDO);
	       	 }
		     woTransObj.setHistoryDO(historyDO);
	   }
   }
   catch (Exception e)
   {
       // Logs and rethrows, so a history failure fails the operation.
       logger.log(Level.SEVERE, "Exception occured while handling {0} history modifications {0}{1}",new Object[]{operation,e});
       throw e;
   }
return returnTo;
}

    @Override
    public JSONArray getLinks(Long eid, APIRequest apiRequest, EntityBeanObject eob, boolean forListView, List<String> includeList) throws Exception {

        // Without an id, only the general request links for the user are returned. With an id, the
        // request is first checked for access, trash included, and its DataObject feeds the link
        // builder.
        if (eid == null) {
            return LinksAPIUtil.getInstance().getRequestLinksDetails(apiRequest.userId);
        }
        DataObject woDO = WorkOrderAuthorizationUtil.getInstance().validateAndGetWorkorderDO(eid, true);
        return LinksAPIUtil.getInstance().getRequestLinksDetails(eid, HdServiceDeskUtil.getInstance().isTechnicianCheck(apiRequest.userId), apiRequest.userId, woDO, null);
    }
    
    @Override
    public DataObject getEntityDO(Long id) throws Exception {
    	// If the migration flags show the request's UDFs were never migrated or migration failed,
    	// the request is migrated now and read again. One retry is made and a second failure
    	// propagates. The flags are only present while getSelectQueryForEntityGet joins the
    	// migration table.
    	DataObject woDo = super.getEntityDO(id);
    	if(woDo.containsTable("RequestUDFMigration")) {
    		Row reqUDFRow = woDo.getFirstRow("RequestUDFMigration");
    		if (reqUDFRow != null) {
    			boolean isMigrated = reqUDFRow.getBoolean("IS_MIGRATED");
    			boolean isErrorOccurred = reqUDFRow.getBoolean("IS_ERROR_OCCURRED");

    			if(!isMigrated || isErrorOccurred) {
    				try{
    					RequestUDFScheduleTaskUtil.getInstance().migrateRequest(id);
    				}
    				catch(Exception e)
    				{
    					logger.log(Level.SEVERE, "Exception occurred while migrating the request {0}",id);
    					e.printStackTrace();
    					logger.log(Level.SEVERE, "Trying the migration of the request ID {0} for the second time ", id);
    					//Trying the migration for the second time
    					RequestUDFScheduleTaskUtil.getInstance().migrateRequest(id);
    				}
    				// Reloaded so the caller sees the migrated data rather than the pre-migration
    				// rows.
    				woDo = super.getEntityDO(id);
    			}
    		}
    	}
    	return woDo;
    }

	@Override
	public ListResponse getList(ListInfo input, APIRequest apiRequest) throws Exception {
		// List validation runs for plain lists (no allowed values, no convenience operation) and
		// for allowed values under the change and problem association parents that
		// isFieldSupportedForAllowedValues accepts.
		if((input.getAllowedValuesInfo() == null && apiRequest.convenienceOperationName == null) || (input.getAllowedValuesInfo() != null && isFieldSupportedForAllowedValues(apiRequest))){
			validateAndProcessGetListInfo(input, apiRequest);
		}
		return super.getList(input, apiRequest);
	}

	/**
	 * True only when the navigation parent is request_initiated_change, request_caused_by_change
	 * or problem_request_association.
	 */
	private Boolean isFieldSupportedForAllowedValues(APIRequest apiRequest) throws Exception {
		if(apiRequest != null) {
			String parentEntityName = (apiRequest.navigationInfo != null && apiRequest.navigationInfo.getParentEntity() != null) ? apiRequest.navigationInfo.getParentEntity().getName() : null;
			if(parentEntityName != null && ("request_initiated_change".equals(parentEntityName) || "request_caused_by_change".equals(parentEntityName) || "problem_request_association".equals(parentEntityName))){
				return Boolean.TRUE;
			}
		}
		return Boolean.FALSE;
	}



    protected void validateAndProcessGetListInfo(ListInfo input, APIRequest apiRequest) throws Exception {
        // Validates the list input and registers every table the list query must join on the
        // transient object. It then validates the used field names together through
        // validateFieldsForGetAll.
        WorkOrderTransientObject woTransientObj = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(APIContext.getAPIRequest());
        List<String> groupby = input.getGroupByFields();
        // At most 10 group_by fields; an 11th is rejected with 4001.
        if(groupby != null && groupby.size() > 10) {
            WorkOrderAPIUtil.getInstance().logWarningMessage(this, "You can add only 10 fields to group_by.");
            throw new SDPAPIException("invalid.inputconditions.groupby.restriction", new String[]{"10"}, 4001, new ArrayList());
        }
        // The base tables are always added first to the join list used by modifyListQuery.
        addDefaultJoinsForNewQuery(woTransientObj);
        JSONObject fieldSetObj = new JSONObject();
        if(input.getRequiredFields() != null) {
            // The limit comes from global configuration and must parse as an integer. A list
            // longer than it is rejected.
            String max_count_fields_required = (String) ServiceDeskUtil.getInstance().getGlobalConfigParamValue("Request_GETALL_fields_required", "request_max_limit");
            Integer max_count=Integer.parseInt(max_count_fields_required);

            int size= input.getRequiredFields().size();
            if(max_count<size){
                WorkOrderAPIUtil.getInstance().logWarningMessage(this, "Maximum allowed values for the field exceeded");
                throw new SDPAPIException("api.max.limit.exceeded",max_count, APICodes.CodeEnum.MAX_LENGTH_EXCEEDED.getCode(),"fields_required");
            }
            ArrayList<String> reqFields = (ArrayList) input.getRequiredFields();
            ArrayList<String> newList= new ArrayList<> ();
            JSONArray fieldsRequiredArray = new JSONArray();
            // Dotted names shrink to their first segment unless they start with udf_,
            // linked_to_request, onhold_scheduler or closure_info. "requester.email_id" becomes
            // "requester", while "udf_fields.udf_sline_1" is kept. The shortened list replaces the
            // ListInfo's fields for the rest of the call.
            for(int i=0; i<reqFields.size(); i++) {
               String field = reqFields.get(i);
               if( !field.startsWith("udf_") && !field.startsWith("linked_to_request") && !field.startsWith("onhold_scheduler")
                       && !field.startsWith("closure_info") &&  field.indexOf(".")>=0) {
                   newList.add(field.substring(0, field.indexOf(".")));
                   fieldsRequiredArray.put(field.substring(0, field.indexOf(".")));
               } else {
                   newList.add(field);
                   fieldsRequiredArray.put(field);
               }
            }
            // In MSP or SCP builds, the contract flags need accountcontract, which is added when
            // not requested.
            if(ServiceDeskUtil.isMSPOrSCP() && !reqFields.contains("accountcontract") && (reqFields.contains("is_active_contract") || reqFields.contains("is_contract_consumed"))) {
                newList.add("accountcontract");
                fieldsRequiredArray.put("accountcontract");
            }
            input.setFieldsRequired(newList);
            if(fieldsRequiredArray.length() > 0) {
                fieldSetObj.put("fields_required",fieldsRequiredArray);
            }
        }
        if(input.getSortField()!=null){
            String sortFieldName = input.getSortField();
            // Non-privileged users listing all requests are forced to sort by id (descending) unless sorting by id or due_by_time
            if (!RequestFilterImpl.isPrivilegedUser(apiRequest.userId)) {
                String filterName = "";
                String filterByString = input.getFilterBy();
                if(filterByString != null && !filterByString.trim().isEmpty()){
                    JSONObject filterBy = new JSONObject(filterByString);
                    if(filterBy.has("id") && !filterBy.has("name")){
                        filterName = CustomFilterUtil.getInstance().getInternalNameForFilterID("request",filterBy.optLong("id"));
                    }
                    else if(filterBy.has("name")){
                        filterName = filterBy.getString("name");
                    }
                    // Example: a non-privileged user listing All_Requests sorted by subject is
                    // switched to sort by id, descending.
                    if(!"id".equals(sortFieldName) && !"due_by_time".equals(sortFieldName) && (filterName.equalsIgnoreCase("All_Requests") || filterName.equalsIgnoreCase("Requests_All"))){
                        sortFieldName = "id";
                        input.setSortField("id");
                        input.setAscending(false);
                    }
                }
            }
            // The sort field is recorded before any UDF prefix is stripped, so validation sees the
            // name the client sent.
            JSONArray sortFieldArray= new JSONArray();
            sortFieldArray.put(sortFieldName);
            fieldSetObj.put("sort_field_name", sortFieldArray);
            // "udf_fields.udf_date_1" and "udf_fields.udf_date_1.value" both resolve to
            // udf_date_1. Its table is joined and used as the sort table.
            if(sortFieldName.startsWith("udf_fields")){
                sortFieldName = sortFieldName.substring(sortFieldName.indexOf(".")+1,sortFieldName.length());
                if(sortFieldName.contains(".")) {
                    sortFieldName = sortFieldName.substring(0,sortFieldName.indexOf("."));
                }
                Field holder = EntityFields.getFieldByName(APIContext.getAPIRequest().entity, "udf_fields");
                Field udfField = UDFValueHandler.getDynamicField(holder,sortFieldName);
                woTransientObj.addJoinTables(udfField.getTableName());
                woTransientObj.setListQuerySortTable(udfField.getTableName());
            } else if(sortFieldName.contains(".")){
                sortFieldName = sortFieldName.substring(0, sortFieldName.indexOf("."));
                Field sort_field = EntityFields.getFieldByName(Entity.getByName("request"), sortFieldName);
                woTransientObj.addJoinTables(sort_field.getTableName());
                woTransientObj.setListQuerySortTable(sort_field.getTableName());
            }else {
                Field sort_field = EntityFields.getFieldByName(Entity.getByName("request"), sortFieldName);
                woTransientObj.setListQuerySortTable(sort_field.getTableName());
            }
        }
        if(input.getSearchInput() != null) {
            JSONArray searchFieldsArray = new JSONArray();
            List searchInputs=input.getSearchInput();
            // The number of search fields is capped by configuration, like fields_required.
            String max_count_search_fields = (String) ServiceDeskUtil.getInstance().getGlobalConfigParamValue("Request_GETALL_Search_fields", "request_max_limit");
            Integer max_count=Integer.parseInt(max_count_search_fields);
            if(searchInputs.size()>max_count){
                WorkOrderAPIUtil.getInstance().logWarningMessage(this, "Maximum allowed values for the field exceeded");
                throw new SDPAPIException("api.max.limit.exceeded",max_count, APICodes.CodeEnum.MAX_LENGTH_EXCEEDED.getCode(),"search_fields");
            }
            for (ListInfo.SearchInput searchInput : input.getSearchInput() ) {
                // A UDF search lists its UDF keys under refEntitySearch. Each key, up to its first
                // dot, is recorded as udf_fields.<key> and its table joined.
                if("udf_fields".equals(searchInput.getFieldName()) && searchInput.getRefEntitySearch() != JSONObject.NULL) {
                        for(Object key : searchInput.getRefEntitySearch().keySet()) {
                            if(key.toString().contains(".")) {
                                key = key.toString().substring(0,key.toString().indexOf("."));
                            }
                            searchFieldsArray.put("udf_fields"+"."+key.toString());
                            Field holder = EntityFields.getFieldByName(APIContext.getAPIRequest().entity, "udf_fields");
                            Field udfField = UDFValueHandler.getDynamicField(holder, (String) key);
                            woTransientObj.addJoinTables(udfField.getTableName());
                        }
                } else {
                    String  fieldName = searchInput.getFieldName();
                    searchFieldsArray.put(fieldName);
                    if(fieldName.contains(".")){
                        fieldName = fieldName.substring(0, fieldName.indexOf("."));
                    }
                    // Other search fields are recorded as sent and joined by the table of their
                    // first segment. Unknown fields add no join.
                    Field inputfield = EntityFields.getFieldByName(Entity.getByName("request"), fieldName);
                    if(inputfield != null){
                        woTransientObj.addJoinTables(inputfield.getTableName());
                    }
                }
                if(searchFieldsArray.length() > 0) {
                    fieldSetObj.put("search_fields", searchFieldsArray);
                }
            }
        } else if(input.getSearchRule() != null && apiRequest.inputData.getInputJSON() != null) {
            JSONArray searchCriteriaFieldsArray = new JSONArray();
            JSONObject inputJson = apiRequest.inputData.getInputJSON().getJSONObject("list_info");
            Object searchObj = inputJson.get("search_criteria");
            if(searchObj instanceof JSONObject) {
                getFieldsFromSearchCriteria((JSONObject) searchObj, woTransientObj, searchCriteriaFieldsArray);
            } else if(searchObj instanceof JSONArray) {
                getFieldsFromSearchCriteria((JSONArray) searchObj, woTransientObj, searchCriteriaFieldsArray);
            }
            if(searchCriteriaFieldsArray.length() > 0) {
                fieldSetObj.put("search_criteria", searchCriteriaFieldsArray);
            }
        }
        // The flag makes getDynamicFields drop resource-group fields while the field names are
        // validated, then it is switched off again.
        apiRequest.setTransientValue("restrictQuestionsInDynamicFields", true);
        WorkOrderValidationUtil.getInstance().validateFieldsForGetAll(fieldSetObj);
        apiRequest.setTransientValue("restrictQuestionsInDynamicFields", false);
    }

    public void getFieldsFromSearchCriteria(JSONObject searchCriteria, WorkOrderTransientObject woTransientObj, JSONArray searchCriteriaFieldsArray) throws Exception {
        // Only nodes with a non-empty "field" count. Their children are walked first, and the
        // field is then recorded and joined. A node without a field is skipped together with its
        // children.
        if(searchCriteria != null && searchCriteria != JSONObject.NULL && searchCriteria.has("field") && !searchCriteria.isNull("field") && !searchCriteria.optString("field").isEmpty()) {
            JSONArray children = searchCriteria.optJSONArray("children");
            if(children != null && children.length() > 0) {
                getFieldsFromSearchCriteria(children, woTransientObj, searchCriteriaFieldsArray);
            }
            String field = searchCriteria.optString("field");
            searchCriteriaFieldsArray.put(field);
            // Request UDFs are joined by their own table. User and technician UDF paths, and under
            // an SCP license account and product UDF paths, take the field route below instead.
            // "udf_fields.udf_pick_3.name" resolves to udf_pick_3.
            if(field.contains("udf_fields") && !field.contains("user_udf_fields") && !field.contains("technician_udf_fields") && woTransientObj != null && (!ServiceDeskUtil.isSCPLicense() || (!field.contains("accountudf_fields") && !field.contains("product.udf_fields")))) {
                Field holder = EntityFields.getFieldByName(APIContext.getAPIRequest().entity, "udf_fields");
                String fieldName = field.substring(field.indexOf(".")+1, field.length());
                if(fieldName.contains(".")) {
                    fieldName = fieldName.substring(0, fieldName.indexOf("."));
                }
                Field udfField = UDFValueHandler.getDynamicField(holder, fieldName);
                woTransientObj.addJoinTables(udfField.getTableName());
            } else if(woTransientObj != null) {
                String fieldName = field;
                if(fieldName.contains(".")) {
                    fieldName = fieldName.substring(0, fieldName.indexOf("."));
                }
                Field inputfield = EntityFields.getFieldByName(Entity.getByName("request"), fieldName);
                // For a group holder field the part after the first dot is looked up as the actual
                // field. The assets field never adds a join.
                if(inputfield != null && inputfield.isGroupHolder()){
                    fieldName = field.substring(field.indexOf(".")+1);
                    inputfield = EntityFields.getFieldByName(Entity.getByName("request"), fieldName);
                }
                if(inputfield != null && !inputfield.getName().equals("assets")) {
                    woTransientObj.addJoinTables(inputfield.getTableName());
                }
            }
        }
    }

    /**
     * Walks every element. Elements that are not objects become null and are skipped by the object
     * overload's null check.
     */
    public void getFieldsFromSearchCriteria(JSONArray searchCriteria, WorkOrderTransientObject woTransientObj, JSONArray searchCriteriaFieldsArray) throws Exception {
        if(searchCriteria != null && searchCriteria.length() > 0) {
            for (int i = 0; i < searchCriteria.length(); i++) {
                JSONObject search =  searchCriteria.optJSONObject(i);
                getFieldsFromSearchCriteria(search, woTransientObj, searchCriteriaFieldsArray);
            }
        }
    }

    @Override
    protected Object getCriteriaForFilter(JSONObject filterBy, String module) throws SDPAPIException {
        // Without filter criteria, privileged users get no criteria and others are limited by
        // created time. Any error there yields null.
        Object filterCriteria = super.getCriteriaForFilter(filterBy, module);
        if(filterCriteria == null) {
            APIRequest apiRequest = APIContext.getAPIRequest();
            try {
                if(RequestFilterImpl.isPrivilegedUser(apiRequest.userId)) {
                    return filterCriteria;
                } else {
                    return RequestFilterImpl.getCreatedTimeCriteria();
                }
            } catch (Exception e) {
                return null;
            }
        }
        WorkOrderTransientObject woTransientObj = null;
        try {
            woTransientObj = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(APIContext.getAPIRequest());
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // Filter fields register their join tables the same way search criteria do. The
            // collected names are discarded.
            if(filterCriteria instanceof JSONObject) {
                getFieldsFromSearchCriteria((JSONObject)filterCriteria, woTransientObj , new JSONArray());
            } else if(filterCriteria instanceof JSONArray) {
                getFieldsFromSearchCriteria((JSONArray)filterCriteria, woTransientObj , new JSONArray());
            }
            // Date field criteria are adjusted before the filter is returned. Any failure becomes
            // 4001 invalid criteria.
            filterCriteria = RequestFilterImpl.getModifiedDateFieldCriteria(filterCriteria, entity, Boolean.FALSE, filterBy);
        } catch (Exception e) {
            e.printStackTrace();
            throw new SDPAPIException("sdp.customfilter.invalid.criteria", 4001);
        }
        return filterCriteria;
    }

    public Criteria reConstructViewCriteria(SelectQuery listViewSQ, Criteria customViewCriteria, SelectQuery customViewSQL, JSONArray filterFields)throws Exception {
        // Rebuilds a custom view criteria tree against the list view query. Leaves go through
        // getModifiedCriteria. Inner nodes are recombined with AND when the operator string is "
        // AND " and with OR otherwise. Field names needing joins collect in filterFields, and null
        // input returns null.
        Criteria finalCriteria=null;
        if(customViewCriteria != null) {
            Criteria left_criteria  = customViewCriteria.getLeftCriteria();
            Criteria right_criteria = customViewCriteria.getRightCriteria();
            if(left_criteria == null && right_criteria == null) {
                return getModifiedCriteria(listViewSQ, customViewCriteria, customViewSQL,filterFields);
            } else {
                String oper=customViewCriteria.getOperator();
                Criteria leftModifiedCriteria = reConstructViewCriteria(listViewSQ, left_criteria, customViewSQL,filterFields);
                Criteria rightModifiedCriteria = reConstructViewCriteria(listViewSQ, right_criteria, customViewSQL,filterFields);
                if (oper.equals(" AND ")) {
                    finalCriteria = leftModifiedCriteria.and(rightModifiedCriteria);
                } else {
                    finalCriteria = leftModifiedCriteria.or(rightModifiedCriteria);
                }
            }
        }
        return finalCriteria;
    }

    public Criteria getModifiedCriteria(SelectQuery listViewSQ, Criteria simpleCriteria, SelectQuery customViewSQ,JSONArray filterFields)throws Exception{
        // Rewrites one leaf by the real table behind its alias. Request tables are used as they
        // are. Description and resolution also record their field for a join. Region is turned
        // into a site subquery. UserAdditionalFields is rejected. Any other table is traced back
        // through its join to the referring request field.
        Criteria crit = null;
        Map<String,Field> fieldMap = EntityFields.getFieldMap(APIContext.getAPIRequest().entity);
        Column criteriaColumn = simpleCriteria.getColumn();
        int comparator = simpleCriteria.getComparator();
        Object value = simpleCriteria.getValue();
        String tableAlias = criteriaColumn.getTableAlias();
        String columnName = criteriaColumn.getColumnName();
        String tableName = customViewSQ.getTableNameForTableAlias(tableAlias);
        if (tableName.equals("WorkOrder") || tableName.equals("WorkOrderStates")) {
            crit = new Criteria(Column.getColumn(tableName, criteriaColumn.getColumnName()), value, comparator, false);
        } else if (tableName.equals("WorkOrderToDescription") || tableName.equals("RequestResolution")) {
            Field field = WorkOrderAPIUtil.getInstance().getFieldFromRelationalMapping(fieldMap,tableName, columnName);
            filterFields.put(field.getName());
            crit = new Criteria(Column.getColumn(tableName, criteriaColumn.getColumnName()), value, comparator, false);
        } else if (tableName.equals("RegionDefinition")){
            // Region criteria is applied through a sub query on the sites belonging to the matching regions
            SelectQuery siteSubQuery = new SelectQueryImpl(Table.getTable("SiteDefinition"));
            siteSubQuery.addSelectColumn(Column.getColumn("SiteDefinition","SITEID"));
            Join regionJoin= new Join("SiteDefinition","RegionDefinition",new String[]{"REGIONID"},new String[]{"REGIONID"},1);
            siteSubQuery.addJoin(regionJoin);
            Criteria regionCriteria = new Criteria(Column.getColumn("RegionDefinition", "REGIONNAME"), value, comparator, false);
            siteSubQuery.setCriteria(regionCriteria);
            DerivedColumn siteColumn = new DerivedColumn("SITEID",siteSubQuery);
            crit = new Criteria(Column.getColumn("WorkOrder","SITEID"),siteColumn,8);
        }else if (tableName.equals("UserAdditionalFields")){
            throw new SDPAPIException("api.customview.invalid.column", 4001);
        }else{
            Join customViewJoin = WorkOrderAPIUtil.getInstance().getCustomViewJoin(customViewSQ, tableAlias, false);
            // User and organization tables sit one join further away, so the join is followed
            // twice to reach the column on the request side.
            if(tableName.equals("AaaUser") || tableName.equals("SDOrganization")){
                customViewJoin = WorkOrderAPIUtil.getInstance().getCustomViewJoin(customViewSQ, customViewJoin.getBaseTableAlias(), false);
            }
            Field field = WorkOrderAPIUtil.getInstance().getFieldFromRelationalMapping(fieldMap,customViewJoin.getBaseTableName(), customViewJoin.getBaseTableColumn(0));
            if(field.getRefEntity() != null) {
                filterFields.put(field.getName());
                // The rewritten column uses the alias <field>_<table>, e.g.
                // category_CategoryDefinition. A field without a referenced entity leaves the
                // criteria null.
                String referencedTableName = field.getName()+"_"+tableName;
                crit = new Criteria(Column.getColumn(referencedTableName, criteriaColumn.getColumnName()), value, comparator, false);
            }
        }
        return crit;
    }

    private void addJoinsToSelectQuery(SelectQuery listViewQuery, List<String> fieldsRequired,JSONArray filterFields) throws Exception {
        // Adds what the filter fields need. Referenced entities get partial data columns unless
        // the data is not cached and the field is already selected by default or on request. Plain
        // fields from resolution or description join that table when missing.
        if (filterFields != null && filterFields.length()>0) {
            List<Field> listViewDefaultFields = EntityFields.getDefaultFieldsForListView(APIContext.getAPIRequest().entity);
            for (int i=0;i<filterFields.length();i++) {
                String fieldName = (String) filterFields.get(i);
                Field fieldObj = EntityFields.getFieldByName(APIContext.getAPIRequest().entity, fieldName);
                Entity refEntity = fieldObj.getRefEntity();
                if (refEntity != null) {
                    if((!APIFrameworkUtil.isEntityDataCached(refEntity)) && (listViewDefaultFields.contains(fieldObj) || (fieldsRequired !=null && fieldsRequired.contains(fieldObj.getName())))){
                        continue;
                    }
                    try {
                        // Partial column failures reported as IllegalArgumentException are
                        // ignored, leaving that field without extra columns.
                        addPartialDataColumnsForRefEntity(listViewQuery, refEntity, fieldObj);
                    } catch (IllegalArgumentException ignored){}
                } else {
                    if (fieldObj.getTableName() != null && !listViewQuery.getTableList().contains(Table.getTable(fieldObj.getTableName()))){
                        if(fieldObj.getTableName().equals("RequestResolution")){
                            Join j= new Join(Table.getTable("WorkOrder"), Table.getTable("RequestResolution"), new String[]{"WORKORDERID"},new String[]{"REQUESTID"}, 1);
                            listViewQuery.addJoin(j);
                        } else if(fieldObj.getTableName().equals("WorkOrderToDescription")){
                            Join j= new Join(Table.getTable("WorkOrder"), Table.getTable("WorkOrderToDescription"), new String[]{"WORKORDERID"},new String[]{"WORKORDERID"}, 1);
                            listViewQuery.addJoin(j);
                        }
                    }
                }
            }
            listViewQuery = SDPMetaDataUtil.removeSelectColumns(listViewQuery);
        }
    }


    protected SelectQuery modifyListQuery(ListInfo input, SelectQuery origQuery, APIRequest apiRequest) throws Exception {
        // Builds the list query from the join tables collected during validation instead of the
        // original query, keeping only the original criteria. Allowed-values and convenience calls
        // return the original query unchanged.
        WorkOrderTransientObject transObj= WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(APIContext.getAPIRequest());
        if ("projects".equals(apiRequest.firstTokenInPath)) {
            transObj.addJoinTables("WOToProjects");
        }
        if (origQuery == null || input.getAllowedValuesInfo() != null || apiRequest.convenienceOperationName != null) {
            return origQuery;
        }
        // applying the one to many join conditions to list api query primary
        // query which returns list of id
        Criteria origCrit = origQuery.getCriteria();//finding criteria from the original query
        // Every collected table is left-joined (true per the comment below), so a request with no
        // row in a joined table is still listed.
        boolean[] isLeftJoins = new boolean[transObj.getJoinTables().size()];
        Arrays.fill(isLeftJoins, true);//True: left join , False: Inner join

        SelectQuery sql = QueryConstructor.get(transObj.getJoinTables(), isLeftJoins, null);

        //modifying the sort column of the list api
        handleSortField(input, sql);
        if(transObj.getFilterFields().length()>0) {
            addJoinsToSelectQuery(sql, input.getRequiredFields(), transObj.getFilterFields());
        }
        List<Column> cols = sql.getSelectColumns();
        for(Column column : cols){
            sql.removeSelectColumn(column);
        }
	//excel/csv exports are not limited by a range
        if(!transObj.getIsExport()){
            // modify range
            Range range = getRange(input,true);
            sql.setRange(range);
        }

		// For the trash view in MSP/SCP, join SDUser on the requester
		// if the query does not already contain it

		if (ServiceDeskUtil.isMSPOrSCP() && input != null && input.getFilterBy() != null
				&& input.getFilterName() != null && input.getFilterName().equalsIgnoreCase("TRASH") && sql != null
				&& !sql.getTableList().contains(new Table("SDUser"))) {
			sql.addJoin(new Join("WorkOrder", "SDUser",
					new String[] { "REQUESTERID" }, new String[] { "USERID" },
					1));
		}

        // In mssql, retrieve only the ids first, then retrieve the rows for those ids in the main query.
        if(ConnectionUtil.getActiveDBServer().equals("mssql")) {

            // MS SQL: an id-only query with the original criteria is stored as the new list query,
            // which getTotalCount counts with, and is run at once to get this page's ids.
            sql.addSelectColumn(Column.getColumn("WorkOrder","WORKORDERID"));
            sql.setCriteria(origCrit);
            transObj.setListApiNewQuery(sql);
            ArrayList<Long> workorderIds;
            try {
                String pkColumn = apiRequest.entity.getIdentifierField().getColumnName();
                Map<Long, Object[]> resultObj = DButilities.getInstance().executeAndGetValueFromDB(sql,pkColumn);
                // An id of 0 is removed from the result map before the ids are kept.
                resultObj.remove(0L);
                workorderIds = new ArrayList<Long>(resultObj.keySet());

            } catch (QueryConstructionException qex) {
                logger.log(Level.SEVERE,qex.getMessage(),qex);
                String errormsg = qex.getMessage();
                //if filter parameter value is a string, not in long format
                if(errormsg.contains("Improper value")){
                    throw new SDPAPIException(4001);
                }else{
                    throw new SDPAPIException(4004);
                }
            }
            transObj.setWoIdsSelectedInGetAll(workorderIds);
            // With ids found, the real columns are added and the criteria replaced by an IN list
            // of those ids. The original criteria are saved, and converToJSONArray puts them back
            // after fetching.
            if(workorderIds.size()>0) {
                sql.removeSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
                addSelectColumnsToSelectQuery(sql, input);
                Field idField = EntityFields.getIdentifierField(entity);
                Column pkCol = Column.getColumn(idField.getTableName(), idField.getColumnName());
                Criteria idsCrit = new Criteria(pkCol, workorderIds.toArray(), 8);
                origCrit = sql.getCriteria();
                sql.setCriteria(idsCrit);
            }
            transObj.setListviewApiCriteria(origCrit);
        }else{
            // Other databases run one query: full columns with the original criteria.
            addSelectColumnsToSelectQuery(sql, input);
            sql.setCriteria(origCrit);
        }

        return sql;
    }

    protected JSONObject getCustomAttributesForField(Field f, boolean includeSubFields, APIRequest apiRequest, NavigationInfo parentInfo) {
        // Builds extra meta attributes for one field: resource settings, the FAFR key, sortability
        // and PII for UDFs, plus depends_on or criteria extras chosen by the "for" parameter. An
        // error is printed and the attributes built so far are returned.
        JSONObject finfo = new JSONObject();
        String field_name = f.getName();
        try {
            if (f.isDynamicField()) {
                String field_group = ((DynamicField) f).getFieldGroup();
                // Resource-group UDFs report their category, whether cost is on and, for
                // references other than request_option, whether options carry images. A missing
                // config counts as false.
                if ("resources".equalsIgnoreCase(field_group)) {
                    finfo.put("service_category_name", "Resources");
                    JSONObject additionalConfig = ((DynamicField) f).getAdditionalAttributes();
                    Boolean has_cost = additionalConfig != null && additionalConfig.opt("enable_cost") != null && additionalConfig.optBoolean("enable_cost");
                    finfo.put("has_cost", has_cost);
                    if (f.getRefEntityName() != null && !"request_option".equalsIgnoreCase(f.getRefEntityName())) {
                        Boolean has_image = additionalConfig != null && additionalConfig.opt("enable_image") != null && additionalConfig.optBoolean("enable_image");
                        finfo.put("options_has_image", has_image);
                    }
                }
                String tableName = f.getTableName();
                if (f.getEntity().getName().equals("request_maintenance")) {
                    // Maintenance fields drop the first character of their table name before the
                    // PII lookup.
                    tableName = tableName.substring(1);
                }
                finfo.put("fafr_key", field_name);
                // Multi-select, single-line and multi-line UDFs are marked unsortable; every other
                // UDF is sortable.
                if (field_name.startsWith("udf_multiselect_") || field_name.startsWith("udf_sline_") || field_name.startsWith("udf_mline_")) {
                    finfo.put("sortable", false);
                } else {
                    finfo.put("sortable", true);
                }
                boolean is_pii = WorkOrderAPIUtil.getInstance().getUDFPIIinfo(field_name, tableName);
                finfo.put("is_pii", is_pii);
            } else if (WorkOrderAPIUtil.getFAFRKeys().containsKey(field_name)) {
                finfo.put("fafr_key", WorkOrderAPIUtil.getFAFRKeys().get(field_name));
            }
            if (apiRequest != null) {
                InputData inputData = apiRequest.inputData;
                JSONObject inputJson = inputData.getInputJSON();
                if (inputJson != null) {
                    String forStr = inputJson.optString("for");
                    RequestWorkFlowRuleUtil.ForEnum forStrEnum = RequestWorkFlowRuleUtil.ForEnum.getValueForString(forStr);
                    // Field-update meta info chains the category hierarchy: subcategory depends on
                    // category and item on subcategory.
                    if (forStrEnum != null && forStrEnum.module.equals("request") && forStrEnum.isFieldUpdateMetaInfo()) {
                        if ("subcategory".equals(f.getName())) {
                            finfo.put("depends_on", "category");
                        } else if ("item".equals(f.getName())) {
                            finfo.put("depends_on", "subcategory");
                        }
                    } else if (forStrEnum != null && forStrEnum.module.equals("request") && forStrEnum.isCriteriaMetaInfo()) {
                        WorkOrderAPIUtil.getInstance().appendSpecialCriteriaConditionsInMeta(f, finfo, forStr, parentInfo != null ? parentInfo.getRefField() : null);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return finfo;

    }

    @Override
    protected boolean includeChildFields(Field f, Field childfield, InputData inputData) {
        ArrayList<String> userSubFieldsList = new ArrayList<>();
        userSubFieldsList.add("employee_id");
        userSubFieldsList.add("email_id");
        userSubFieldsList.add("secondary_emailids");
        // is_vipuser is left out under an SCP license, and is_technician is left out for the
        // technician field itself.
        if (!ServiceDeskUtil.isSCPLicense()) {
            userSubFieldsList.add("is_vipuser");
        }
        userSubFieldsList.add("jobtitle");
        userSubFieldsList.add("cost_per_hour");
        if (!"technician".equals(f.getName())) {
            userSubFieldsList.add("is_technician");
        }

        ArrayList<String> siteSubFieldsList = new ArrayList<>();
        siteSubFieldsList.add("name");
        siteSubFieldsList.add("description");
        siteSubFieldsList.add("city");
        siteSubFieldsList.add("state");
        siteSubFieldsList.add("postal_code");
        siteSubFieldsList.add("country");
        siteSubFieldsList.add("region");

        if(inputData!=null && inputData.getInputJSON()!=null && inputData.getInputJSON().has("for")){
            String forParam = inputData.getInputJSON().optString("for");
            RequestWorkFlowRuleUtil.ForEnum forStrEnum = RequestWorkFlowRuleUtil.ForEnum.getValueForString(forParam);
            // List view and advanced search filters only need status name and the name of dynamic
            // reference fields.
            if("list_view_filter".equals(forParam) || "advanced_search_filter".equals(forParam)){
                if("status".equals(f.getName()) && "name".equals(childfield.getName())){
                    return true;
                }else if(f.isDynamicField() && "name".equalsIgnoreCase(childfield.getName())){
                    return true;
                }
            }else if(forStrEnum != null && forStrEnum.isCriteriaMetaInfo()){
                // Criteria meta info shows user sub-fields for the user-like fields, except
                // cost_per_hour in timer, pre-rule and post-rule criteria. It also shows status
                // in_progress and stop_timer, site address parts, and the name of any reference.
                if("requester".equals(f.getName()) || "technician".equals(f.getName()) || "current_user".equals(f.getName()) || "on_behalf_of".equals(f.getName())
                        || "editor".equals(f.getName()) || "created_by".equals(f.getName())){
                    if(userSubFieldsList.contains(childfield.getName())){
                        if("cost_per_hour".equalsIgnoreCase(childfield.getName()) && (("request_timer.criteria".equals(forParam) || "request_pre_rule.criteria".equals(forParam) || "request_post_rule.criteria".equals(forParam)))){
                            return false;
                        }
                        return true;
                    }
                }else if("status".equals(f.getName())){
                    if("in_progress".equals(childfield.getName()) || "stop_timer".equals(childfield.getName())){
                        return true;
                    }
                }else if("site".equals(f.getName())){
                    if(siteSubFieldsList.contains(childfield.getName())){
                        return true;
                    }
                }
                if(f.getRefEntity()!= null &&  "name".equalsIgnoreCase(childfield.getName())){
                    return true;
                }
            }else if(forStrEnum != null && forStrEnum.isLifeCycleMetaInfo()){
                if("group".equals(f.getName()) && "name".equals(childfield.getName())){
                    return true;
                }
                // Life-cycle meta info shows group name, user sub-fields of user or technician
                // references, site address parts, and names of dynamic references.
                if(("user".equals(f.getRefEntityName()) || "technician".equals(f.getRefEntityName()))
                        && userSubFieldsList.contains(childfield.getName())){
                    return true;
                }
                if("site".equals(f.getName())){
                    if(siteSubFieldsList.contains(childfield.getName())){
                        return true;
                    }
                }else if(f.isDynamicField() && "name".equalsIgnoreCase(childfield.getName())){
                    return true;
                }
            }else if(forStrEnum != null && forStrEnum.forStr.equals("request_pre_rule.field_update")) {
                //updating group field
                if ("group".equals(f.getName()) && "name".equals(childfield.getName())) {
                    return true;
                }
            }
        }
        return super.includeChildFields(f, childfield, inputData);
    }

    @Override
    protected JSONObject getMetaInfoFor(APIRequest apiRequest) throws Exception {
        // Sets the allowed template fields before calling the parent, because
        // includeFieldInMetainfo reads them from the transient object while the parent builds
        // fields. A null set means no template limit.
        Long userId = ServiceDeskUtil.getInstance().getUserIdFromAPIContext();
		SDResourceBundle bnd = new SDResourceBundle(userId);
        HashSet allowedFieldSet = null;
        InputData inputData = apiRequest.inputData;
        JSONObject inputJson = inputData.getInputJSON();
        String forStr = "";
        Long templateID = null;
        WorkOrderTransientObject transObj = WorkOrderAPIUtil.getInstance()
                .getWOTransientObjFromAPIRequest(apiRequest);
        if (inputJson != null) {
            forStr = inputJson.optString("for");
            // requestproperties uses one template: the given one, or a null id when none is sent.
            // Other calls take the union of the fields of every listed template.
            if (forStr != null && forStr.equalsIgnoreCase("requestproperties")) {
                allowedFieldSet = new HashSet();
                if (inputJson.has("template")) {
                    templateID = inputJson.getJSONObject("template").getLong("id");
                }
                HashSet templateFields = WorkOrderAPIUtil.getInstance().getAllowedFieldsForRequestTemplate(templateID);
                allowedFieldSet.addAll(templateFields);
            } else {
                JSONArray templates = inputJson.optJSONArray("templates");
                if (templates != null && templates.length() > 0) {
                    allowedFieldSet = new HashSet();
                    for (int i = 0; i < templates.length(); i++) {
                        Long templateId = templates.getJSONObject(i).getLong("id");
                        HashSet templateFields = WorkOrderAPIUtil.getInstance().getAllowedFieldsForRequestTemplate(templateId);
                        allowedFieldSet.addAll(templateFields);
                    }
                }
            }
        }
        transObj.setTemplateFields(allowedFieldSet);
	    JSONObject meta_info = super.getMetaInfoFor(apiRequest);
        // maintenance and service_category are marked unsortable in the result.
        if (meta_info.getJSONObject("fields").has("maintenance")) {
            //marking maintenance non sortable
            meta_info.getJSONObject("fields").getJSONObject("maintenance").put("sortable", false);
        }
        if (meta_info.getJSONObject("fields").has("service_category")) {
            meta_info.getJSONObject("fields").getJSONObject("service_category").put("sortable", false);
        }
        // The final meta object is rebuilt from the parent's output for the "for" string and the
        // allowed field set.
        JSONObject metaObj = WorkOrderAPIUtil.getInstance().reconstructMetaInfoObj(meta_info,forStr,allowedFieldSet);
        
        if(forStr.equals("") || forStr.equalsIgnoreCase("requestproperties")){
			JSONObject arr = metaObj.getJSONObject("fields");
			Long entityID = inputData.getEntityId();
			if(inputJson != null && inputJson.has("template")){
				templateID = inputJson.getJSONObject("template").getLong("id");
			}else if(entityID != null){
					templateID = WOTemplateUtil.getInstance().getTemplateForWorkOrder(Long.toString(entityID));
				}
			
			// Request properties add display-only entries for requester, attachments and
			// resolution, with labels in the user's language.
			if(forStr.equalsIgnoreCase("requestproperties")){
					
				// requester field attachments and resolution fields

				JSONObject requesterObj = new JSONObject();
				requesterObj.put("display_name",bnd.getString("sdp.requests.common.reqname"));
				arr.put("requester",requesterObj);
				
				JSONObject attachmentsObj = new JSONObject();
				attachmentsObj.put("display_name",bnd.getString("sdp.common.attachments"));
				arr.put("attachments",attachmentsObj); 
				
				JSONObject resolutionObj = new JSONObject();
				resolutionObj.put("display_name",bnd.getString("sdp.requests.viewrequest.tabtitle2"));
				arr.put("resolution",resolutionObj);
			}
		    metaObj.put("fields",arr);
		}
        return metaObj;

    }
	
        @Override
        protected boolean isMergedField(Column leftCol, Column rightCol) {
            // Treats the pair RECIPIENT_EMAIL and TO_CC_BCC as one merged field; any other pair is
            // left to the parent.
            if (leftCol != null && rightCol != null && leftCol.getColumnName().equals("RECIPIENT_EMAIL") && rightCol.getColumnName().equals("TO_CC_BCC")) {
                return true;
            }
            return super.isMergedField(leftCol, rightCol);
        }

        @Override
        protected Field getFieldForColumn(Column leftcol, Object rightVal) {
            if (leftcol == null) {
                return null;
            }
            // For RECIPIENT_EMAIL the type value picks the field: "to" gives email_to, "cc" gives
            // email_cc, and any other value is lowercased, e.g. "BCC" gives bcc.
            if (leftcol.getColumnName().equals("RECIPIENT_EMAIL")) {
                if (rightVal.toString().equalsIgnoreCase("to")) {
                    rightVal = "email_to";
                } else if (rightVal.toString().equalsIgnoreCase("cc")) {
                    rightVal = "email_cc";
                }
                return EntityFields.getFieldByName(entity, String.valueOf(rightVal).toLowerCase());
            }
            return super.getFieldForColumn(leftcol,rightVal);
        }

	@Override
	protected boolean includeFieldInMetainfo(Field field, InputData input , NavigationInfo parentInfo)
	{
		// Decides whether a field appears in meta info for the "for" context. Fields barred for
		// the installed product are always excluded. An exception is printed and the parent
		// decides.
		try
		{
			//Check whether the field is allowed in the current installed product
			ArrayList invalidFields = WorkOrderValidationUtil.getInstance().getInvalidFieldsBasedOnModule();
			if(invalidFields!=null && invalidFields.contains(field.getName()))
			{
				return false;
			}
			
			
			// return false incase need to exclude a field from metainfo
			boolean isLifeCycle = false;
			boolean isReqProp = false;
			boolean isListDtls = false;
			boolean isWfRule = false;
			boolean isAdvSearch=false;
			boolean isTimerInitDelay=false;
			boolean isBulkEdit=false;
			boolean isProjectAssociation=false;
			boolean isRequest=false;
			boolean isDetailsPageMetaInfo=false;
			boolean isTemplateForm=false;
			boolean isPreviewTemplate=false;
			
			
			JSONObject inputJSON = input.getInputJSON();
			
			String forString = "";
			RequestWorkFlowRuleUtil.ForEnum forEnum = null;
			if(inputJSON!=null) {
				forString=inputJSON.optString("for");
				forEnum = RequestWorkFlowRuleUtil.ForEnum.getValueForString(forString);
				
				// Only the first matching context flag is set. Any "for" with a ForEnum that is
				// not life-cycle counts as a workflow rule, so the later names are only matched
				// when they have no ForEnum. Advanced search is checked separately.
				if(forEnum!=null && forEnum.isLifeCycleMetaInfo()){
					isLifeCycle=true;
				}
				else if("requestproperties".equals(forString)){
					isReqProp=true;
				}else if("list_view_filter".equals(forString)){
					isListDtls=true;
				}else if(forEnum!=null && !forEnum.isLifeCycleMetaInfo() ){
					isWfRule=true;
				}else if ("request_timer.initial_delay_configuration".equals(forString)){
					isTimerInitDelay=true;
				}
				else if ("association_project".equals(forString)){
					isProjectAssociation=true;
					isRequest=true;
				}else if ("request_bulk_edit".equals(forString)){
					isBulkEdit=true;
				}
				else if("request_list_view".equals(forString)){
					isRequest=true;
				}
				else if("details_page".equals(forString)){
					isDetailsPageMetaInfo=true;
				}

				else if("request_new_form".equals(forString) ) {
						isTemplateForm = true;
				}
				else if("preview_template".equals(forString) ) {
					isPreviewTemplate = true;
				}


				if("advanced_search_filter".equals(forString)){
					isAdvSearch=true;
				}
			}
			// Resource-group fields need the ServiceCatalog module and one of the listed contexts.
			// They are never shown for incident business rule criteria or field updates.
			if(field.isDynamicField() && "resources".equals(((DynamicField)field).getFieldGroup())) {
				boolean srvcCatalogEnabled = HdServiceDeskUtil.getInstance().isModuleEnabled("ServiceCatalog");
				boolean allowed = isLifeCycle || isReqProp || isWfRule || isDetailsPageMetaInfo || isTemplateForm || isPreviewTemplate;
				boolean isIncidentBR = isWfRule && ("incident_request_business_rule.criteria".equals(forString) || "incident_request_business_rule.field_update".equals(forString));
				if (!srvcCatalogEnabled || !allowed || isIncidentBR){
					return false;
				}
			}

			// In request list contexts, dynamic fields are limited to the UDF tables allowed in
			// list view.
			if (field.isDynamicField() && isRequest && !RequestUDFUtil.getInstance().getTablesallowedForListView().contains(field.getTableName())){
				return false;
			}

			// Fields not present in the template are excluded, except for the purposes listed here
			if (!isLifeCycle && !isWfRule && !isListDtls && !isAdvSearch && !isTimerInitDelay && !isRequest){
				WorkOrderTransientObject transientObject = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(APIContext.getAPIRequest());
				HashSet templateFields = transientObject.getTemplateFields();
				if (!field.isUDFFieldHolder() && templateFields != null && !templateFields.contains(field.getName())){
					return false;
				}
			}

			// Life-cycle contexts show current_user, plus fields in the life-cycle list. Among
			// those, dynamic fields and template default fields must also be in the template set
			// when one is present.
			if(isLifeCycle)
			{																			// adding templatefields to exclude fields from templates
				ArrayList lifeCycleFields = WorkOrderAPIUtil.getAllowedFields("lifecycle");
				WorkOrderTransientObject transientObject = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(APIContext.getAPIRequest());
				HashSet templateFields = transientObject.getTemplateFields();
				HashMap defaultFieldsInTemplate = WOTemplateUtil.getInstance().getDefaultFieldsMap(true, "view");
				if(field.getName().equals("current_user")){
					return true;
				}
				else
				{
					if(lifeCycleFields.contains(field.getName()) || (field.isDynamicField() && lifeCycleFields.contains("udf_fields")))
					{

						if (!field.isUDFFieldHolder() && templateFields != null && (field.isDynamicField() || (defaultFieldsInTemplate != null && defaultFieldsInTemplate.containsKey(field.getName()))) && !templateFields.contains(field.getName())){
							return false;
						}
					}
					else
					{
						return false;
					}
				}

			}
			
			// Workflow rules show only fields in the rule's allowed list. For request life-cycle
			// contexts and business-rule or custom-trigger criteria, current_user returns true at
			// once without the parent's check.
			if(isWfRule)
			{
				ArrayList rule=null;
				rule=WorkOrderAPIUtil.getAllowedFieldsForWFRule(forString);
				
				if(rule.contains(field.getName()) || (field.isDynamicField() && rule.contains("udf_fields")))
				{
					if(field.getName().equals("current_user") && forEnum!=null && forEnum.module.equals("request")){
						if(forEnum.isLifeCycleMetaInfo() || 
							 ((forEnum.workFlowType.equals(WorkFlowConfig.WorkFlowType.BUSINESS_RULES) || forEnum.workFlowType.equals(WorkFlowConfig.WorkFlowType.CUSTOM_TRIGGER)) && forEnum.isCriteriaMetaInfo()) ){
							return true;
						}
					}
				}
				else
				{
					return false;
				}
			}
			
			if(isReqProp)
			{
				ArrayList rule=WorkOrderAPIUtil.getAllowedFields("requestproperties");
				
				if(!rule.contains(field.getName()) && (!field.isDynamicField() || !rule.contains("udf_fields")))
				{
					return false;
				}
			}
			
			// Initial delay criteria only take date fields: the fixed system date fields and DATE
			// or DATETIME UDFs. The UDF holder itself is always shown.
			if(isTimerInitDelay)
			{
				if("udf_fields".equals(field.getName())){
					return true;
				}
				ArrayList initialDelayDateFields = new ArrayList()
				{{
					add("due_by_time");
					add("created_time");
					add("completed_time");
					add("resolved_time");
					add("scheduled_start_time");
					add("scheduled_end_time");
					add("responded_time");
					add("ola_due_by_time");
				}};

				//Only date & datetime udf fields are allowed in initial delay user criteria
				if(( field.isDynamicField() && (field.getFieldType() != FieldType.DATE && field.getFieldType() != FieldType.DATETIME )) || (!field.isDynamicField() && !initialDelayDateFields.contains(field.getName()))) {
					return false ;
				}
			}

			// List view filters and advanced search hide multi-select UDFs. Other UDFs pass, and
			// non-UDF fields must be in that context's allowed list.
			if(isListDtls)
			{ 
				if(field.getName().startsWith("udf_multiselect")){
					return false;
				}
				ArrayList rule=WorkOrderAPIUtil.getAllowedFields("list_view_filter");
				
				if(!field.getName().startsWith("udf_") && !rule.contains(field.getName()) )
				{
					return false;
				}
			}
			
			if(isAdvSearch)
			{
				if(field.getName().startsWith("udf_multiselect")){
					return false;
				}
				ArrayList rule=WorkOrderAPIUtil.getAllowedFields("advanced_search_filter");
				
				if(!field.getName().startsWith("udf_") && !rule.contains(field.getName()) )
				{
					return false;
				}
			}
			
			if(isProjectAssociation)
			{
				ArrayList rule=WorkOrderAPIUtil.getAllowedFields("association_project");
				
				if(!field.getName().startsWith("udf_") && !rule.contains(field.getName()) )
				{
					return false;
				}
			}
		}catch(Exception e)
		{e.printStackTrace();}
		return super.includeFieldInMetainfo(field, input , parentInfo);
	}
	
	@Override
	protected void handleSortField(ListInfo listInfo, SelectQuery query) throws Exception
	{
		// Without group by, the request id is added as a sort column unless it is already sorted
		// on, or a created-time or due-by sort is present. With no sort field the id sort is
		// always added.
		super.handleSortField(listInfo, query);
		List<String> groupby = listInfo.getGroupByFields();
		if(groupby == null){
			Column col= getColumn(EntityFields.getIdentifierField(Entity.getByName("request")).getName(), query);
			SortColumn sortcolumn = new SortColumn(col, (listInfo.getSortField() != null));
		    List<SortColumn> sortColList = query.getSortColumns();			
		    Boolean isWorkOrderSortPresent = false;
		    Boolean isWorkOrderSortNeeded = true;
		    if(listInfo.getSortField() != null && sortColList != null) {
		    for(int k=0; k< sortColList.size();k++) {
		    	SortColumn sc = sortColList.get(k);
		    	// The existing sorts are only inspected when a sort field was given. E.g. sorting
		    	// by subject appends the id sort, while sorting by created time does not.
		    	if(sc.getColumnName().equalsIgnoreCase("CREATEDTIME") || sc.getColumnName().equalsIgnoreCase("DUEBYTIME")) {
		    		isWorkOrderSortNeeded = false;
		    	}
		    	if(sc.getColumn().equals(col)) {
		    		isWorkOrderSortPresent = true;
		    	}
		    }
		    }
		    if(!isWorkOrderSortPresent && isWorkOrderSortNeeded) {
		   query.addSortColumn(sortcolumn);
		    }
		}
	}

	public Criteria getRuleAsCriteria(Rule rule, String requiredFor) throws Exception
	{
		SelectQuery sq = null;
		if("life_cycle".equals(requiredFor)){
			sq = getSelectQueryWithAllTables();
		}else{
			sq = getSelectQueryWithoutSelectColumns();
		}
		return getCriteria(rule, sq);
	}
	public Criteria getRuleAsCriteria(Rule rule,SelectQuery sq) throws Exception
	{
		// A null query gives null criteria rather than building one.
		if(sq!=null){
			return getCriteria(rule, sq);
		}
		return null;
	}

	/**
	 * Builds a select query without select columns, using the entity's list view
	 * personality when present, otherwise all tables of the entity.
	 */
	private SelectQuery getSelectQueryWithAllTables() throws Exception{
		String personalityName=entity.getListviewPersonalityName();
		if(personalityName!=null){
			return SDPMetaDataUtil.getSelectQueryWithoutSelectColumns(entity,personalityName);
		}
		List listViewTables = entity.getAllTables();
		return SDPMetaDataUtil.getSelectQueryWithoutSelectColumns(listViewTables);
	}
	
	@Override
	protected JSONArray converToJSONArray(APIRequest apiRequest, SelectQuery query, ListInfo listInfo) throws Exception
	{
		// Allowed-values and convenience calls use the parent as is. Plain lists on MS SQL use the
		// id-filtered query prepared by modifyListQuery.
		JSONArray list = new JSONArray();
		if(listInfo.getAllowedValuesInfo()!=null || apiRequest.convenienceOperationName!=null)
		{
			list = super.converToJSONArray(apiRequest, query, listInfo);
		}
		else
		{
			Boolean mssqlDB=ConnectionUtil.getActiveDBServer().equals("mssql");
			if(mssqlDB) {
				WorkOrderTransientObject transObj = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(APIContext.getAPIRequest());
				// No ids were selected for this page, so an empty array is returned without
				// running the query.
				if(transObj.getWoIdsSelectedInGetAll().isEmpty()){
					return list;
				}
				// The range is cleared because the id list already holds just this page. After the
				// fetch, the saved filter criteria replace the id IN list on the query.
				query.setRange(null);
				list=super.converToJSONArray(apiRequest, query, listInfo);
				query.setCriteria(transObj.getListviewApiCriteria());
			}
			else {
				list = super.converToJSONArray(apiRequest, query, listInfo);
			}
		}
		return list;
	}
	@Override
	public long getTotalCount(SelectQuery sq) throws SDPAPIException { 
		try {
			// When modifyListQuery stored an id-only query, the count runs on that query instead
			// of the paged one. SDPAPIException passes through, and any other error becomes 4004.
			WorkOrderTransientObject transObj = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(APIContext.getAPIRequest());
			if (transObj != null) {
				if (transObj.getListApiNewQuery() != null) {
					return super.getTotalCount(transObj.getListApiNewQuery());
				}
			}
			return super.getTotalCount(sq);
		}catch (SDPAPIException e) {
			throw e;
		}catch (Exception e) {
			e.printStackTrace();
		}
		throw new SDPAPIException(4004);
	}
	
	/**
	 * Name of the filter that shows trashed requests.
	 */
	public String getTrashFilterName(){
		return "TRASH";
	}
	
	protected Criteria getCriteriaForTrashEntities(boolean excludeTrashCriteria){
		// Non-trashed requests have ISPARENT true. Trashed ones, through
		// getCriteriaForTrashFilter, have ISPARENT false.
		if(excludeTrashCriteria){
			return new Criteria(Column.getColumn("WorkOrder", "ISPARENT"), Boolean.valueOf(true), 0);
		}
		return getCriteriaForTrashFilter();
	}


	

	@Override
	protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria baseCrit, Entity referEnt, Long referringEntityId, Field referringField, JSONObject referEntJSON, ArrayList<Long> currentValueInDB, APIRequest apiRequest)throws Exception{
		// Adjusts the allowed-value criteria of a reference field. A supported "for" context is
		// checked first and can return early. Then rules run per field: user fields, status,
		// assets, group, site, SLA and technician.
		Criteria returnCrit = baseCrit;
		String refname = referringField.getName();
		//Checks the roles and its corresponding types defined for allowed values
		InputData inputData = apiRequest.inputData;
		if(inputData != null && inputData.getInputJSON() != null && inputData.getInputJSON().has("for")){
			String forParam = inputData.getInputJSON().optString("for");
			if(forParam != null && !"".equals(forParam)){
				ArrayList allowedForAttributes = WorkOrderAPIUtil.getInstance().getSupportedForParamForAllowedValues();
				// Supported "for" values need a matching role, else 4001 on "for". For fields with
				// special handling, the result is returned here and the per-field rules below are
				// skipped.
				if(allowedForAttributes != null && allowedForAttributes.contains(forParam)){
					ArrayList<String> typeSpecificRoles = WorkOrderAPIUtil.getInstance().getRolesBasedOnTypeForAllowedValues(forParam);
					if(typeSpecificRoles != null && typeSpecificRoles.size() > 0){
						//Authorizing user to check for the 'forParam' passed in input
						Boolean isRoleAuthorizedForType = WorkOrderAPIUtil.getInstance().authorizeRoleForType(typeSpecificRoles,forParam,apiRequest.userId);
						if(!isRoleAuthorizedForType){
							WorkOrderAPIUtil.getInstance().logWarningMessage(this, "User doesn't have permission for the specified context param");
							throw new SDPAPIException(4001,"for");
						}
						ArrayList splFieldsForAllowedValues = WorkOrderAPIUtil.getInstance().getFieldsForSeparateAllowedValuesHandling(forParam);
						if(splFieldsForAllowedValues != null && splFieldsForAllowedValues.contains(refname)){
							if("on_behalf_of".equals(refname)){
								returnCrit = returnCrit.and(WorkOrderAPIUtil.getInstance().getCritfrReqstrOnly());
							}
							else if("template".equals(refname)){
								return WorkOrderAPIUtil.getInstance().getTemplateAllowedValuesCriteriaForRules();
							}
							else if("request_business_rule_unique_group".equals(forParam)){
								final SelectQuery subQuery = new SelectQueryImpl(Table.getTable("QueueDefinition"));
								subQuery.addSelectColumn(Column.getColumn("QueueDefinition", "QUEUEID").minimum());
								subQuery.setCriteria(returnCrit);
								subQuery.setGroupByClause(new GroupByClause(Collections.singletonList(Column.getColumn("QueueDefinition", "QUEUENAME"))));
								MDHSettings.getInstance().updateHelpdeskCriteria(subQuery);
								final DerivedColumn derivedColumn = new DerivedColumn("QUEUEID", subQuery);
								return new Criteria(Column.getColumn("QueueDefinition", "QUEUEID"), (Object)derivedColumn, 8);
							}
							return returnCrit;
						}
					}
				}
				else{
					
					// A system-user migration call that is not from a client limits template to
					// criteria on TEMPLATENAME with Default Service Item. Any other field gets
					// null, so no criteria apply.
					if("request_custom_filter_migration".equals(forParam) && HdServiceDeskUtil.getInstance().getSystemUser().equals(apiRequest.userId) &&
							!apiRequest.requestPolicy.fromClient){
						if("template".equals(refname)){
							return new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATENAME"), "Default Service Item", 1);
						}
						return null;
					}
					else if("operational_hours".equals(forParam) && (HdServiceDeskUtil.getInstance().isUserContainsRoleInAPIContext("SDSiteAdmin") || HdServiceDeskUtil.getInstance().isUserContainsRoleInAPIContext("SDAdmin"))){
						return WorkOrderAPIUtil.getInstance().getCriteriaForOperHrsSite(returnCrit, apiRequest);
					}
					else if("request_share".equals(forParam) && "group".equals(refname)){
						return new Criteria(Column.getColumn("QueueDefinition", "ISDELETED"), false, 0, false);
					}
				}
			}
		}
		// Requester, on_behalf_of and editor start from the requester-only criteria and pick
		// further criteria by user type and configuration, ANDed onto the base.
		if("requester".equals(refname) || "on_behalf_of".equals(refname) || "editor".equals(refname)){
			Criteria onlyRequesterCriteria = WorkOrderAPIUtil.getInstance().getCritfrReqstrOnly();
			Criteria moduleCriteriaForUser = null;
			if(refname.equals("on_behalf_of")){
				// Technicians may pick any requester for on_behalf_of. Other users are further
				// limited by the SHOW_OBOUSERS configuration.
				if("technician".equalsIgnoreCase(HdServiceDeskUtil.getInstance().getUserType(apiRequest.userId))){
					moduleCriteriaForUser = onlyRequesterCriteria;
				}else{
					moduleCriteriaForUser = onlyRequesterCriteria.and(getCriteriaforOBOConfig(apiRequest.userId));
				}
			}else if(refname.equals("requester")){
				Criteria siteCriteria = null;
				String requesterSearchConfig = GlobalConfigUtil.getInstance().getGlobalConfigValue("RequesterSearch", "RequesterFeatures");
				Boolean canIncludeTechAsRequester = false;
				WorkOrderTransientObject woTransObj = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(apiRequest);
				if(woTransObj != null){
					canIncludeTechAsRequester = woTransObj.getCanIncludeTechnicianAsRequester();
					// An internal call that sets the system user as requester needs no limit, so
					// null is returned.
					if(woTransObj.getIsInternalAPICall() && woTransObj.getIsSystemUserAsRequester()){
						return null;
					}
				}
				// A null or "All" RequesterSearch setting, or the transient flag, lets technicians
				// appear as requesters, so the base criteria are kept. Otherwise only requesters
				// plus the logged-in user are offered.
				boolean showTechniciansAsRequester = (requesterSearchConfig == null || requesterSearchConfig.equals("All") || canIncludeTechAsRequester);
				if(showTechniciansAsRequester){
					return returnCrit;
				}
				else{
					moduleCriteriaForUser = onlyRequesterCriteria.or(new Criteria(Column.getColumn("SDUser", "USERID"),APIContext.getLoggedInUserId(),0));
				}
			}
			else if("editor".equals(refname)){
				if(ServiceDeskUtil.getInstance().isTechnicianCheck(apiRequest.userId) || HdServiceDeskUtil.getInstance().isSystemUserInAPI()){
					String searchReqConfig = GlobalConfigUtil.getInstance().getGlobalConfigValue("RequesterSearch", "RequesterFeatures");
					if("RequesterOnly".equals(searchReqConfig)){
						moduleCriteriaForUser = onlyRequesterCriteria;
					}
				}
				else{
					// Non-technicians choose editors by ShowRequesters. With EditorFeature "All"
					// those criteria are used alone; otherwise they are also limited to
					// requesters.
					String editorConfig = GlobalConfigUtil.getInstance().getGlobalConfigValue("ShowRequesters", "RequestFeatures");
					Criteria editorCrit = WorkOrderAPIUtil.getInstance().getRequesterCriteriaForConfig(editorConfig,apiRequest.userId);
					String editorConfigForRequesters = GlobalConfigUtil.getInstance().getGlobalConfigValue("RequesterSearch", "EditorFeature");
					if(editorConfigForRequesters.equalsIgnoreCase("All")){
						moduleCriteriaForUser = editorCrit;
					}
					else{
						moduleCriteriaForUser = onlyRequesterCriteria.and(editorCrit);
					}
				}
			}
			returnCrit = returnCrit.and(moduleCriteriaForUser);
		}
		else if(("submitted_by".equals(refname) || "created_by".equals(refname)) && !EntityOperation.GET.equals(apiRequest.operation)){
			Long userId = null; 
			if(referEntJSON.has("id")){
				if (referEntJSON.get("id") instanceof Long)
					userId = (Long) referEntJSON.get("id");
				else
					userId = new Long(referEntJSON.get("id").toString());
			}
			else if(referEntJSON.has("name")){
				String name = referEntJSON.optString("name");
				if(name != null){
					userId = ServiceDeskUtil.getInstance().getUserID(name);
				}
			}
			if(userId != null && userId.equals(ServiceDeskUtil.getInstance().getSystemUser())){
				return null;
			}
		}
		else if("change_to_status".equals(refname)){
			// change_to_status offers only pending statuses whose STATUSSTOPCLOCK is false.
			Criteria scheduleCrit = new Criteria(Column.getColumn("StatusDefinition", "ISPENDING"), true, 0);
			scheduleCrit = scheduleCrit.and(new Criteria(Column.getColumn("StatusDefinition", "STATUSSTOPCLOCK"), false, 0));
			returnCrit = returnCrit == null ? scheduleCrit : returnCrit.and(scheduleCrit);
		}
		else if(refname.equalsIgnoreCase("status")){
			Long currValInDB = null;
			if(currentValueInDB != null && currentValueInDB.size() > 0) {
				currValInDB = currentValueInDB.get(0);
			}
			// Status criteria come from the validation utility, which is given the first current
			// value from the database.
			returnCrit = WorkOrderValidationUtil.getInstance().getCriteriaForStatusField(referringField, referringEntityId, referEntJSON, currValInDB, apiRequest, returnCrit);
		}
		else if(refname.equalsIgnoreCase("assets")){
			Criteria userCriteria = null;
			if(!ServiceDeskUtil.getInstance().getSystemUser().equals(apiRequest.userId) && 
					"Requester".equalsIgnoreCase(ServiceDeskUtil.getInstance().getUserType(APIContext.getLoggedInUserId()))){
				// With SHOWWSOFREQINSS on, requesters only see assets owned by the on-behalf-of
				// user or by themselves. The OBO user is taken from input id, email or name, then
				// from the old bean on update, then from list input validation.
				boolean defaultConfigVal = (Boolean)HdServiceDeskUtil.getInstance().getDefaultConfigValue("SHOWWSOFREQINSS");
				if(defaultConfigVal){
					Long oboId = null;
					if(apiRequest.operation.equals(EntityOperation.ADD) || apiRequest.operation.equals(EntityOperation.UPDATE)){
						JSONObject input = apiRequest.inputData.getInputJSON();
						JSONObject reqInput = input.optJSONObject("request");
						if(reqInput.has("on_behalf_of")){
							JSONObject oboJSON = reqInput.optJSONObject("on_behalf_of");
							if(oboJSON != null){
								if(oboJSON.has("id")){
									oboId =	oboJSON.optLong("id");								
								} else if(oboJSON.opt("email_id") != null && !oboJSON.opt("email_id").equals("")){
									oboId = ServiceDeskUtil.getInstance().getUserIdForMail(oboJSON.optString("email_id"));
								} else if(oboJSON.has("name")){
									String name =	oboJSON.optString("name");
									if(name != null){
										oboId = ServiceDeskUtil.getInstance().getUserID(name);
									}
								}
							}
						}
						else if(apiRequest.operation.equals(EntityOperation.UPDATE)){
							WorkOrder oldBean = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(apiRequest).getOldWOBeanForValidation();
							if(oldBean != null){
								oboId = oldBean.getOBOUserId();
							}
						}
					}
					else if(apiRequest.inputData.getInputJSON() != null && apiRequest.inputData.listInfoObj != null){
						oboId = WorkOrderValidationUtil.getInstance().validateInputForAssetAllowedValues(apiRequest.inputData.listInfoObj.getListInfo(), apiRequest.userId);
					}
					if(oboId != null){
						userCriteria = new Criteria(Column.getColumn("ResourceOwner", "USERID"), oboId, 0);
					}
					else{
						userCriteria = new Criteria(Column.getColumn("ResourceOwner", "USERID"), apiRequest.userId, 0);
					}
				}
			}
			if(returnCrit != null){
				returnCrit = userCriteria == null ? returnCrit : returnCrit.and(userCriteria);
			}
			else if(userCriteria != null){
				returnCrit = userCriteria;
			}
		}
		
		if("group".equals(referringField.getName())){
			
			// Group criteria first get their site part adjusted when list input is present.
			if(apiRequest.inputData.getInputJSON() != null && apiRequest.inputData.listInfoObj != null){
				WorkOrderAPIUtil.getInstance().modifySiteCriteriaForGroupAllowedValues(apiRequest, referEnt);
			}
			
			try{
				// A restricted technician reading with a template that is available to them also
				// gets the template's group ORed in, so it can be picked.
				if(ServiceDeskUtil.getInstance().isTechnicianCheck(apiRequest.userId) && ServiceDeskUtil.getInstance().isRestrictedAccess("SDP_REQUEST") && apiRequest.operation == EntityOperation.GET && inputData != null && inputData.getInputJSON() != null && inputData.getInputJSON().has("template")){
					Long templateId = inputData.getInputJSON().getJSONObject("template").optLong("id");
					if(templateId != 0 && ServiceCatalogUtil.getInstance().checkTemplateAvailability4User(templateId)){
						Map<String, Long> templateSGT = WorkOrderAPIUtil.getInstance().getTemplateSiteGroupTech(templateId);
						if(templateSGT.containsKey("group") && templateSGT.get("group") != null){
							
							Criteria templateGroupCriteria = new Criteria(Column.getColumn("QueueDefinition", "QUEUEID"), templateSGT.get("group"), 0);
							
							if(returnCrit != null){
								returnCrit = returnCrit.or(templateGroupCriteria);	
							}else{
								returnCrit = templateGroupCriteria;
							}
						}
					}
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		
		//Criteria for site or organization
		if("site".equals(referringField.getName())){
			
			WorkOrderTransientObject woTransObj = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(apiRequest);
			// Restricted technicians are limited to their mapped sites. The template site is added
			// for every ADD, and for an UPDATE only when the template changed, since && binds
			// before ||.
			if(ServiceDeskUtil.getInstance().isTechnicianCheck(apiRequest.userId)){
				if(ServiceDeskUtil.getInstance().isRestrictedAccess("SDP_REQUEST")){
					SelectQueryImpl siteSq = new SelectQueryImpl(Table.getTable("UserSiteMapping"));
					Criteria userCri = new Criteria(Column.getColumn("UserSiteMapping","USERID"),apiRequest.userId,0);
					siteSq.setCriteria(userCri);
					siteSq.addSelectColumn(Column.getColumn("UserSiteMapping", "SITEID"));
					final DerivedColumn column = new DerivedColumn("SITEID", siteSq);
					MDHSettings.getInstance().updateHelpdeskCriteria(siteSq);
					Criteria siteCrit = new Criteria(Column.getColumn("SDOrganization", "ORG_ID"), (Object)column, 8);
					
					Long templateSiteId = (Long) apiRequest.getTransientValue("requestTemplateSite");
					Boolean isTemplateChanged = apiRequest.getTransientValue("isRequestTemplateChanged") != null ? (Boolean) apiRequest.getTransientValue("isRequestTemplateChanged") : false;
					if (templateSiteId != null && (apiRequest.operation == EntityOperation.ADD || apiRequest.operation == EntityOperation.UPDATE && isTemplateChanged)) {
						siteCrit = siteCrit.or(new Criteria(Column.getColumn("SDOrganization", "ORG_ID"), templateSiteId, 0));
					} 
					
					if(returnCrit != null){
						returnCrit = returnCrit.and(siteCrit);
					}
					else{
						returnCrit = siteCrit;
					}
				}
			}
			else if(!woTransObj.getIsFromMail() && !woTransObj.getIsFromPMTask() && !ServiceDeskUtil.getInstance().isSystemUserInAPI()){
			
				String forParam = "";
				if(inputData != null && inputData.getInputJSON() != null && inputData.getInputJSON().has("for")){
					forParam = inputData.getInputJSON().optString("for");
				}
				
				boolean defaultConfigVal = (Boolean)HdServiceDeskUtil.getInstance().getDefaultConfigValue("SHOWWSOFREQINSS");
				if(!"assetpopup".equals(forParam) || defaultConfigVal){
				
					ArrayList<Long> allowedSiteIDS = new ArrayList<Long>();
					allowedSiteIDS = getUsersAllowedSiteIDS(allowedSiteIDS, apiRequest);
					
					if((apiRequest.operation == EntityOperation.ADD || apiRequest.operation == EntityOperation.UPDATE) && inputData.getInputJSON() != null && inputData.getInputJSON().has("request")){
						WorkOrder woBean = (WorkOrder)apiRequest.inputData.getBeanObjectInInput();
						if(woBean.getTemplateID()!=null)
							allowedSiteIDS.add(WorkOrderAddAPIUtil.getInstance().getTemplateSite(woBean.getTemplateID()));
					}
					
					Criteria siteCrit = new Criteria(Column.getColumn("SDOrganization", "ORG_ID"), allowedSiteIDS.toArray(), 8);
					if(returnCrit != null){
						returnCrit = returnCrit.and(siteCrit);
					}
					else{
						returnCrit = siteCrit;
					}
				}
				
			}
			
			try{
				
				// As for groups, a restricted technician reading with an available template also
				// gets the template's site ORed in.
				if(ServiceDeskUtil.getInstance().isTechnicianCheck(apiRequest.userId) && ServiceDeskUtil.getInstance().isRestrictedAccess("SDP_REQUEST") && apiRequest.operation == EntityOperation.GET && inputData != null && inputData.getInputJSON() != null && inputData.getInputJSON().has("template")){
					Long templateId = inputData.getInputJSON().getJSONObject("template").optLong("id");
					if(templateId != 0 && ServiceCatalogUtil.getInstance().checkTemplateAvailability4User(templateId)){
						Map<String, Long> templateSGT = WorkOrderAPIUtil.getInstance().getTemplateSiteGroupTech(templateId);
						if(templateSGT.containsKey("site") && templateSGT.get("site") != null){
							
							Criteria templateSiteCriteria = new Criteria(Column.getColumn("SDOrganization", "ORG_ID"), templateSGT.get("site"), 0);
							
							if(returnCrit != null){
								returnCrit = returnCrit.or(templateSiteCriteria);	
							}else{
								returnCrit = templateSiteCriteria;
							}
						}
					}
				}
				
				
			}catch(Exception e){
				e.printStackTrace();
			}
			
			
		}
		else if("sla".equals(referringField.getName())){
			Criteria slaCriteria = null;
			// Restricted technicians see service SLAs, plus incident SLAs in their sites. Those
			// with ViewRequestsNotInAnySite also see incident SLAs with no site.
			if(ServiceDeskUtil.getInstance().isTechnicianCheck(apiRequest.userId)){
				if(ServiceDeskUtil.getInstance().isRestrictedAccess("SDP_REQUEST", apiRequest.userId)){
					slaCriteria = new Criteria(Column.getColumn("SLADefinition", "ISSERVICESLA"), true, 0);
					Vector techSites = HdServiceDeskUtil.getInstance().getSites(apiRequest.userId,"SDP_REQUEST",false);
					Criteria incidentSLACriteria = null;
					if(techSites.size()>0){
						incidentSLACriteria = new Criteria(Column.getColumn("SLADefinition", "SITEID"),techSites.toArray(),8);	
					}
					if(ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequestsNotInAnySite", apiRequest.userId))
					{
						Criteria noSiteCriteria = new Criteria(Column.getColumn("SLADefinition", "SITEID"),null,0);
						incidentSLACriteria = (incidentSLACriteria != null)?(incidentSLACriteria.or(noSiteCriteria)):(noSiteCriteria);
					}
					if(incidentSLACriteria != null){
						incidentSLACriteria = incidentSLACriteria
								.and(new Criteria(Column.getColumn("SLADefinition", "ISSERVICESLA"), false, 0));
						slaCriteria = slaCriteria.or(incidentSLACriteria);
					}
				}
				returnCrit = slaCriteria != null ? returnCrit.and(slaCriteria) : returnCrit;
			}
		}
		
		if("technician".equals(referringField.getName())){
			if(ServiceDeskUtil.getInstance().isTechnicianCheck(apiRequest.userId) && ServiceDeskUtil.getInstance().isRestrictedAccess("SDP_REQUEST")){
				Long templateTechId = (Long) apiRequest.getTransientValue("requestTemplateTech");
				Boolean isTemplateChanged = apiRequest.getTransientValue("isRequestTemplateChanged") != null ? (Boolean) apiRequest.getTransientValue("isRequestTemplateChanged") : false;
				// The active template technician is ORed in for ADD, and for UPDATE when the
				// template changed.
				if (templateTechId != null && (apiRequest.operation == EntityOperation.ADD || apiRequest.operation == EntityOperation.UPDATE && isTemplateChanged)) {
					Criteria techCrit = new Criteria(Column.getColumn("PortalUsers", "USERID"), templateTechId, 0);
					techCrit = techCrit.and(new Criteria(Column.getColumn("PortalUsers", "STATUS"), "ACTIVE", 0));
					returnCrit = returnCrit.or(techCrit);
				}
			} 
			
			try{
				// A restricted technician reading with an available template also gets the
				// template's technician ORed in.
				if(ServiceDeskUtil.getInstance().isTechnicianCheck(apiRequest.userId) && ServiceDeskUtil.getInstance().isRestrictedAccess("SDP_REQUEST") && apiRequest.operation == EntityOperation.GET && inputData != null && inputData.getInputJSON() != null && inputData.getInputJSON().has("template")){
					Long templateId = inputData.getInputJSON().getJSONObject("template").optLong("id");
					if(templateId != 0 && ServiceCatalogUtil.getInstance().checkTemplateAvailability4User(templateId)){
						Map<String, Long> templateSGT = WorkOrderAPIUtil.getInstance().getTemplateSiteGroupTech(templateId);
						if(templateSGT.containsKey("technician") && templateSGT.get("technician") != null){
							
							Criteria templateTechCriteria = new Criteria(Column.getColumn("PortalUsers", "USERID"), templateSGT.get("technician"), 0);
							
							if(returnCrit != null){
								returnCrit = returnCrit.or(templateTechCriteria);	
							}else{
								returnCrit = templateTechCriteria;
							}
						}
					}
				}
				
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		
		if("technician".equals(referringField.getName()) && ServiceDeskUtil.getInstance().isTechnicianCheck(apiRequest.userId) && ServiceDeskUtil.getInstance().isRestrictedAccess("SDP_REQUEST")){
			Long templateTechId = (Long) apiRequest.getTransientValue("requestTemplateTech");
			Boolean isTemplateChanged = apiRequest.getTransientValue("isRequestTemplateChanged") != null ? (Boolean) apiRequest.getTransientValue("isRequestTemplateChanged") : false;
			if (templateTechId != null && (apiRequest.operation == EntityOperation.ADD || apiRequest.operation == EntityOperation.UPDATE && isTemplateChanged)) {
				Criteria techCrit = new Criteria(Column.getColumn("PortalUsers", "USERID"), templateTechId, 0);
				techCrit = techCrit.and(new Criteria(Column.getColumn("PortalUsers", "STATUS"), "ACTIVE", 0));
				returnCrit = returnCrit.or(techCrit);	
			}
		} 
		return returnCrit;
	}


	




    /**
     * Starts from the given list and adds the user's own site. Subclasses may widen it.
     */
    protected ArrayList<Long> getUsersAllowedSiteIDS(ArrayList<Long> allowedSiteIDS, APIRequest apiRequest) throws Exception {
        allowedSiteIDS.add(ServiceDeskUtil.getInstance().getUserSite(apiRequest.userId));
        return allowedSiteIDS;
    }
    private Criteria getCriteriaforOBOConfig(Long loggedInUserID) throws Exception {
        // Starts from a criteria on the logged-in user's USERID and ANDs the requester criteria
        // chosen by the SHOW_OBOUSERS setting.
        Criteria criteria = new Criteria(Column.getColumn("SDUser", "USERID"),loggedInUserID, 1);
        String userType = GlobalConfigUtil.getInstance().getGlobalConfigValue("SHOW_OBOUSERS", "RequesterFeatures");
        criteria = criteria.and(WorkOrderAPIUtil.getInstance().getRequesterCriteriaForConfig(userType, loggedInUserID));
        return criteria;
    }
    @Override
    protected List<Field> getFieldListToGenerateAllowedValues(EntityBeanObject requestBeanObject, Long userId) {
        List<Field> allowedFieldsToReturn = new ArrayList<>();
        try {
            Long templateId = null;
            Long entityId = APIContext.getAPIRequest().entityId;
            if (entityId != null) {
                // The template comes from the stored request when there is an id, else from a
                // "template" search input, whose value must parse as a number.
                templateId = (Long) WorkOrderUtil.getInstance().getRequestValue("WorkOrder", "TEMPLATEID", entityId, "WORKORDERID");
            }
            if (templateId == null) {
                InputData inputData = APIContext.getAPIRequest().inputData;
                if (inputData != null && inputData.listInfoObj != null) {
                    ListInfo listInfoObj = inputData.listInfoObj;
                    if (listInfoObj.getSearchInput() != null) {
                        List<ListInfo.SearchInput> listSearchInput = listInfoObj.getSearchInput();
                        for (ListInfo.SearchInput searchInput : listInfoObj.getSearchInput()) {
                            if ("template".equals(searchInput.getFieldName())) {
                                templateId = new Long(searchInput.getFieldValue());
                                break;
                            }
                        }
                    }
                }
            }
            if (templateId == null) {
                return allowedFieldsToReturn;
            }
            String userType = ServiceDeskUtil.getInstance().getUserType(APIContext.getLoggedInUserId());
            JSONObject templateFormvalue = WOTemplateUtil.getInstance().getTemplateFieldsJSON(templateId, "add", userType);
            Set<String> fieldInTemplate = new HashSet<>(templateFormvalue.keySet());
            List<Field> fields = super.getFieldListToGenerateAllowedValues(requestBeanObject, userId);
            if (fields != null) {
                for (Field field : fields) {
                    if (!fieldInTemplate.contains(field.getName()) && !field.isUDFFieldHolder()) {
                        continue;
                    }
                    allowedFieldsToReturn.add(field);
                }
            }
            return allowedFieldsToReturn;
        }catch(Exception e) {
            e.printStackTrace();
        }
        return allowedFieldsToReturn;
    }
    /**
     * Precedence: ALLOWED_VALUES, then ALLOWED_VALUES_FOR_FIELDS, then any named operation, then
     * attachment sub-entities. Anything else is "crud" with an empty key.
     */
    public Pair<String,String> getOperationTypeAndKeyForAuthorization(APIRequest apiRequest, AuthInfo authInfo) throws Exception {
        String operationType = "crud";
        String operationKey = "";
        if(apiRequest.convenienceOperationName!= null && PreDefaultEntityHandler.DefaultOperations.getOperation(apiRequest.convenienceOperationName) == PreDefaultEntityHandler.DefaultOperations.ALLOWED_VALUES){
            operationType = PreDefaultEntityHandler.DefaultOperations.ALLOWED_VALUES.name();
        }
        else if(apiRequest.convenienceOperationName!= null && PreDefaultEntityHandler.DefaultOperations.getOperation(apiRequest.convenienceOperationName) == PreDefaultEntityHandler.DefaultOperations.ALLOWED_VALUES_FOR_FIELDS){
            operationType = PreDefaultEntityHandler.DefaultOperations.ALLOWED_VALUES_FOR_FIELDS.name();
        }
        else if(authInfo.operationName != null){
            operationType = "convenience_operation";
        }
        else if( authInfo.referringField != null){
            String fieldName = authInfo.referringField.getName();
            if("attachments".equals(fieldName) || "resolution_attachments".equals(fieldName)){
                operationType = "sub_entity";
                operationKey = fieldName;
            }
        }
        return Pair.of(operationType,operationKey);
    }


    /**
     * The request, state and queue tables head every list join list, so the list query always has
     * them.
     */
    protected void addDefaultJoinsForNewQuery(WorkOrderTransientObject woTransObject) {

        woTransObject.addJoinTables("WorkOrder");
        woTransObject.addJoinTables("WorkOrderStates");
        woTransObject.addJoinTables("WorkOrder_Queue");
    }
    @Override
    protected void addHistoryForChildOperation(Long parentId, Entity childEntity, final String opDetails, String opName, EntityBeanObject parentBeanObject, DataObject childDataObject, Map<String, Long> nameVsIdMap) throws Exception {
        // Workflow history is saved first for every child operation, whatever history follows.
        this.persistWorkFlowHistory(childDataObject);

        URIParseResult uriParseResult = APIContext.getURIContext();
        // Uploads, and deletes of an attachment, add their own entry to the request history under
        // the navigation's reference field.
        if(uriParseResult != null && ("upload".equals(uriParseResult.convenienceOperationName) || ("attachment".equals(uriParseResult.entity.getName()) && "attachment_delete".equals(opDetails)))){
            Field refField = APIContext.getAPIRequest().navigationInfo.getRefField();
            WorkOrderAPIUtil.getInstance().addHistoryForChild(parentId,childEntity,childDataObject,opDetails,refField.getName(),parentBeanObject);
        }
        String entityName = childEntity.getName();
        // Tasks and worklogs, plus MSP or SCP worklog cost items, use the parent's history.
        // Notifications use the notification history. Other children get none here.
        if (entityName.equals("request_task") || entityName.equals("request_worklog") || (ServiceDeskUtil.isMSPOrSCP() && entityName.equals("worklog_additional_cost_items"))) {
            super.addHistoryForChildOperation(parentId, childEntity, opDetails, opName, parentBeanObject, childDataObject, nameVsIdMap);
        }
        else if ("request_notification".equals(entityName)) {
            WorkOrderAPIUtil.getInstance().addHistoryForNotification(parentBeanObject,parentId,childDataObject);
        }
    }

    // Intentionally does not propagate history to the parent; only logs the call.
    @Override
    protected void propagateHistoryToParent(Object parentId, String opDetails, String opName, DataObject childDataObject, NavigationInfo navigationInfo, List<FieldDiff> fieldDiffs, EntityBeanObject parentBeanObject, Map<String, Long> nameVsIdMap, JSONObject oldRequestFieldValues) throws Exception
    {
        // Propagation to the parent is replaced by a log line, so child history never reaches the
        // request through this path.
        logger.log(Level.FINE,"propagateHistoryToParent Dummy call to avoid NPE");
    }
    @Override
    protected Criteria handleOldFormat(Criteria criteria) throws Exception {
        // Turns old-format criteria, identified by column and table aliases such as "qd" or "ti",
        // into field-based criteria through getCriteriaForField. The helpdesk id is cleared while
        // criteria are built and restored before every return.
        Column column = criteria.getColumn();
        String columnName = column.getColumnAlias() ==null ? "" :column.getColumnAlias();
        String tableName  = column.getTableAlias() == null ? "" : column.getTableAlias() ;
        String fieldName = null;
        Long helpdeskId = MDHThreadLocal.getHelpdesk();
        MDHThreadLocal.setHelpdeskId(null);
        String colName = column.getColumnName();
        // The first three cases match the real column name; the rest match the column alias
        // together with the table alias.
        if(colName.equals("DEPTNAME") ){
            fieldName = "department";
            column = Column.getColumn("DepartmentDefinition", colName);
            criteria = new Criteria(column,criteria.getValue(),criteria.getComparator());
            criteria = getCriteriaForField(EntityFields.getFieldByName(entity,fieldName),criteria, 8);
        }
        else if(colName.equals("EMAILID")){
            fieldName = "requester";
            MDHThreadLocal.setHelpdeskId(helpdeskId);
            // Spam filter calls build "requester IN (subquery on the email criteria)" with the
            // helpdesk id already restored. Other calls wrap the email criteria through the
            // requester field.
            Object isForReqSpamFilter = MDHThreadLocal.getAdditionalInfo("isForReqSpamFilter");
            if(isForReqSpamFilter != null) {
                Field field = EntityFields.getFieldByName(entity, fieldName);
                Field identifierField = EntityFields.getIdentifierField(field.getRefEntity());
                SelectQuery query = getSubQueryForRefEntity(field.getRefEntity());
                query.addSelectColumn(Column.getColumn(identifierField.getTableName(), identifierField.getColumnName()));
                query.setCriteria(criteria);
                DerivedColumn dcForEmailID = new DerivedColumn(identifierField.getColumnName(), query);
                criteria = new Criteria(getCriteriaColumnForField(field), dcForEmailID, 8);

            }else
            {
                column = Column.getColumn("AaaContactInfo", colName);
                criteria = new Criteria(column,criteria.getValue(),criteria.getComparator());
                criteria = getCriteriaForField(EntityFields.getFieldByName(entity,fieldName),criteria, 8);
            }
        }
        else if(colName.equals("ISVIPUSER"))
        {
            fieldName = "requester";
            column = Column.getColumn("SDUser",colName);
            criteria = new Criteria(column,criteria.getValue(),criteria.getComparator());
            criteria = getCriteriaForField(EntityFields.getFieldByName(entity,fieldName),criteria, 8);
        }
        else if(columnName.equals("FIRST_NAME") && tableName.equals("cri")){
            fieldName = "created_by";
            column = Column.getColumn("AaaUser", colName);
            criteria = new Criteria(column,criteria.getValue(),criteria.getComparator());
            criteria = getCriteriaForField(EntityFields.getFieldByName(entity,fieldName),criteria, 8);
        }
        else if(columnName.equals("MODENAME") && tableName.equals("mdd")){
            fieldName = "mode";
            column = Column.getColumn("ModeDefinition",colName);
            criteria = new Criteria(column,criteria.getValue(),criteria.getComparator());
            criteria = getCriteriaForField(EntityFields.getFieldByName(entity,fieldName),criteria, 8);
        }
        else if(columnName.equals("QUEUENAME") && tableName.equals("qd")){
            fieldName = "group";
            column = Column.getColumn("QueueDefinition", colName);
            criteria = new Criteria(column,criteria.getValue(),criteria.getComparator());
            criteria = getCriteriaForField(EntityFields.getFieldByName(entity,fieldName), criteria, 8);
        }
        else if(columnName.equals("QUEUENAME") && tableName.equals("qdsla")){
            fieldName = "sla_violated_group";
            column = Column.getColumn("QueueDefinition", colName);
            criteria = new Criteria(column,criteria.getValue(),criteria.getComparator());
            criteria = getCriteriaForField(EntityFields.getFieldByName(entity,fieldName),criteria, 8);
        }
        else if(columnName.equals("QUEUENAME") && tableName.equals("qdfrsla")){
            fieldName = "fr_sla_violated_group";
            column = Column.getColumn("QueueDefinition", colName);
            criteria = new Criteria(column,criteria.getValue(),criteria.getComparator());
            criteria = getCriteriaForField(EntityFields.getFieldByName(entity,fieldName),criteria, 8);
        }
        else if(columnName.equals("FIRST_NAME") && tableName.equals("aau")){
            fieldName = "requester";
            column = Column.getColumn("AaaUser", colName);
            criteria = new Criteria(column,criteria.getValue(),criteria.getComparator());
            criteria = getCriteriaForField(EntityFields.getFieldByName(entity,fieldName), criteria, 8);
        }
        else if(columnName.equals("FIRST_NAME") && tableName.equals("tisla")){
            fieldName = "sla_violated_technician";
            column = Column.getColumn("AaaUser", colName);
            criteria = new Criteria(column,criteria.getValue(),criteria.getComparator());
            criteria = getCriteriaForField(EntityFields.getFieldByName(entity,fieldName), criteria, 8);
        }
        else if(columnName.equals("FIRST_NAME") && tableName.equals("tifrsla")){
            fieldName = "fr_sla_violated_technician";
            column = Column.getColumn("AaaUser", colName);
            criteria = new Criteria(column,criteria.getValue(),criteria.getComparator());
            criteria = getCriteriaForField(EntityFields.getFieldByName(entity,fieldName), criteria, 8);
        }
        else if(columnName.equals("FIRST_NAME") && tableName.equals("ti")){
            fieldName = "technician";
            column = Column.getColumn("AaaUser", colName);
            criteria = new Criteria(column,criteria.getValue(),criteria.getComparator());
            criteria = getCriteriaForField(EntityFields.getFieldByName(entity,fieldName), criteria, 8);
        }
        else if(columnName.equals("DEPTNAME") && tableName.equals("dpt")){
            fieldName = "department";
            column = Column.getColumn("DepartmentDefinition", colName);
            criteria = new Criteria(column,criteria.getValue(),criteria.getComparator());
            criteria = getCriteriaForField(EntityFields.getFieldByName(entity,fieldName), criteria, 8);
        }

        else if(columnName.equals("CATEGORYNAME") && tableName.equals("cd")){
            fieldName = "category";
            column = Column.getColumn("CategoryDefinition",colName);
            criteria = new Criteria(column,criteria.getValue(),criteria.getComparator());
            criteria = getCriteriaForField(EntityFields.getFieldByName(entity,fieldName), criteria, 8);
        }
        else if(columnName.equals("NAME") && tableName.equals("scd")){
            fieldName = "subcategory";
            column = Column.getColumn("SubCategoryDefinition",colName);
            criteria = new Criteria(column,criteria.getValue(),criteria.getComparator());
            criteria = getCriteriaForField(EntityFields.getFieldByName(entity,fieldName), criteria, 8);
        }
        else if(columnName.equals("NAME") && tableName.equals("icd")){
            fieldName = "item";
            column = Column.getColumn("ItemDefinition",colName);
            criteria = new Criteria(column,criteria.getValue(),criteria.getComparator());
            criteria = getCriteriaForField(EntityFields.getFieldByName(entity,fieldName), criteria, 8);
        }
        else if(columnName.equals("NAME") && tableName.equals("rtdef")){
            fieldName = "request_type";
            column = Column.getColumn("RequestTypeDefinition",colName);
            criteria = new Criteria(column,criteria.getValue(),criteria.getComparator());
            criteria = getCriteriaForField(EntityFields.getFieldByName(entity,fieldName), criteria, 8);
        }
        else if(columnName.equals("NAME") && tableName.equals("urgdef")){
            fieldName = "urgency";
            column = Column.getColumn("UrgencyDefinition",colName);
            criteria = new Criteria(column,criteria.getValue(),criteria.getComparator());
            criteria = getCriteriaForField(EntityFields.getFieldByName(entity,fieldName), criteria, 8);
        }
        else if(columnName.equals("NAME") && tableName.equals("impdef")){
            fieldName = "impact";
            column = Column.getColumn("ImpactDefinition",colName);

            criteria = new Criteria(column,criteria.getValue(),criteria.getComparator());
            criteria = getCriteriaForField(EntityFields.getFieldByName(entity,fieldName), criteria,8);
        }
        else if(columnName.equals("NAME") && tableName.equals("sdo")){
            fieldName = "site";
            column = Column.getColumn("SDOrganization",colName);

            criteria = new Criteria(column,criteria.getValue(),criteria.getComparator());
            criteria = getCriteriaForField(EntityFields.getFieldByName(entity,fieldName), criteria,8);
        }
        else if(columnName.equals("NAME") && tableName.equals("serdef")){
            fieldName = "service_category";
            column = Column.getColumn("ServiceDefinition",colName);

            criteria = new Criteria(column,criteria.getValue(),criteria.getComparator());
            criteria = getCriteriaForField(EntityFields.getFieldByName(entity,fieldName), criteria,8);
        }

        else if(columnName.equals("STATUSNAME") && tableName.equals("appStDef")){
            fieldName = "approval_status";
            column = Column.getColumn("ApprovalStatusDefinition",colName);

            criteria = new Criteria(column,criteria.getValue(),criteria.getComparator());
            criteria = getCriteriaForField(EntityFields.getFieldByName(entity,fieldName), criteria,8);
        }
        else if(columnName.equals("CINAME") && tableName.equals("ci")){
            // CI names become "asset IN (resources with that name)", returned at once after
            // restoring the helpdesk id.
            column = criteria.getColumn();
            String fieldTableName = "Resources";
            column = Column.getColumn(fieldTableName, "RESOURCENAME");
            criteria = new Criteria(column,criteria.getValue(),criteria.getComparator());
            SelectQuery subQueryToFetchResourceIds =new SelectQueryImpl(Table.getTable(fieldTableName));
            subQueryToFetchResourceIds.addSelectColumn(Column.getColumn(fieldTableName,"RESOURCEID"));
            subQueryToFetchResourceIds.setCriteria(criteria);
            MDHSettings.getInstance().updateHelpdeskCriteria(subQueryToFetchResourceIds);

            DerivedColumn derivedColumn = new DerivedColumn("RESOURCEID", subQueryToFetchResourceIds);
            MDHThreadLocal.setHelpdeskId(helpdeskId);
            return new Criteria(Column.getColumn("WorkOrderToAsset","ASSETID"), derivedColumn, 8);
        }
        else if(columnName.equals("REGIONNAME") && tableName.equals("regionDef")){

            column = criteria.getColumn();

            // Region names pass through two levels, site's region and then the request's site.
            String fieldTableName = column.getDefinition().getTableName();
            column = Column.getColumn(fieldTableName, column.getColumnName());
            criteria = new Criteria(column,criteria.getValue(),criteria.getComparator());

            Entity siteEntity = Entity.getByName("site");
            criteria = getCriteriaForField(siteEntity.getFieldByName("region"), criteria,8);
            criteria = getCriteriaForField(entity.getFieldByName("site"), criteria,8);
        }
        else if(columnName.equals("PRIORITYNAME") && tableName.equals("pd")){
            fieldName = "priority";
            column = Column.getColumn("PriorityDefinition", colName);
            criteria = new Criteria(column,criteria.getValue(),criteria.getComparator());
            criteria = getCriteriaForField(EntityFields.getFieldByName(entity,fieldName), criteria, 8);
        }
        else if(columnName.equals("LEVELNAME") && tableName.equals("lvd")){
            fieldName = "level";
            column = Column.getColumn("LevelDefinition",colName);
            criteria = new Criteria(column,criteria.getValue(),criteria.getComparator());
            criteria = getCriteriaForField(EntityFields.getFieldByName(entity,fieldName), criteria, 8);
        }
        else if ((columnName.equals("FIRST_NAME")) && tableName.equals("oboau")) {
            fieldName = "on_behalf_of";
            column = Column.getColumn("AaaUser", colName);
            criteria = new Criteria(column, criteria.getValue(), criteria.getComparator());
            criteria = getCriteriaForField(EntityFields.getFieldByName(entity, fieldName), criteria, 8);
        }
        else if(columnName.equals("ISPENDING") && tableName.equals("std")){
            fieldName = "status";
            column = Column.getColumn("StatusDefinition", colName);
            criteria = new Criteria(column,criteria.getValue(),criteria.getComparator());
            criteria = getCriteriaForField(EntityFields.getFieldByName(entity,fieldName), criteria, 8);
        }
        else if(columnName.equals("SLANAME") && tableName.equals("slad")){
            fieldName = "sla";
            column = Column.getColumn("SLADefinition", colName);
            criteria = new Criteria(column,criteria.getValue(),criteria.getComparator());
            criteria = getCriteriaForField(EntityFields.getFieldByName(entity,fieldName), criteria, 8);
        }
        else if(columnName.equals("TEMPLATENAME") && tableName.equals("rtl")){
            fieldName = "template";
            column = Column.getColumn("RequestTemplate_List", colName);
            criteria = new Criteria(column,criteria.getValue(),criteria.getComparator());
            criteria = getCriteriaForField(EntityFields.getFieldByName(entity,fieldName), criteria, 8);
        }
        else if(columnName.equals("NAME") && tableName.equals("rcode")){
            fieldName = "closure_code";
            column = Column.getColumn("RequestClosureCode", colName);
            criteria = new Criteria(column,criteria.getValue(),criteria.getComparator());
            criteria = getCriteriaForField(EntityFields.getFieldByName(entity,fieldName), criteria, 8);
        }
        else if(columnName.equals("STATUSNAME") && tableName.equals("std")){
            fieldName = "status";
            column = Column.getColumn("StatusDefinition", colName);
            criteria = new Criteria(column,criteria.getValue(),criteria.getComparator());
            criteria = getCriteriaForField(EntityFields.getFieldByName(entity,fieldName), criteria, 8);
        }
        else if(columnName.equals("ISVIPUSER") && tableName.equals("SDUser")){
            fieldName = "requester";
            column = Column.getColumn("SDUser",colName);
            criteria = new Criteria(column,criteria.getValue(),criteria.getComparator());
            criteria = getCriteriaForField(EntityFields.getFieldByName(entity,fieldName), criteria, 8);
        }
        else if("techuaf".equals(tableName) && columnName.contains("UDF_")){
            fieldName = "technician";
            column = Column.getColumn("UserAdditionalFields",colName);
            criteria = new Criteria(column,criteria.getValue(),criteria.getComparator());
            criteria = getCriteriaForField(EntityFields.getFieldByName(entity,fieldName), criteria, 8);
        }
        else if("requaf".equals(tableName) && columnName.contains("UDF_")){
            fieldName = "requester";
            column = Column.getColumn("UserAdditionalFields",colName);
            criteria = new Criteria(column,criteria.getValue(),criteria.getComparator());
            criteria = getCriteriaForField(EntityFields.getFieldByName(entity,fieldName), criteria, 8);
        }
        else if("techAddFds".equals(tableName) && columnName.contains("UDF_")){
            fieldName = "technician";
            column = Column.getColumn("UserAdditionalFields",colName);
            criteria = new Criteria(column,criteria.getValue(),criteria.getComparator());
            criteria = getCriteriaForField(EntityFields.getFieldByName(entity,fieldName), criteria, 8);
        }
        else if("userAddFds".equals(tableName) && columnName.contains("UDF_")){
            fieldName = "requester";
            column = Column.getColumn("UserAdditionalFields",colName);
            criteria = new Criteria(column,criteria.getValue(),criteria.getComparator());
            criteria = getCriteriaForField(EntityFields.getFieldByName(entity,fieldName), criteria, 8);
        }
        // Restores the helpdesk id before the parent finishes the criteria.
        MDHThreadLocal.setHelpdeskId(helpdeskId);
        return super.handleOldFormat(criteria);
    }



	@Override
    protected String generateLink(Long woID, String fieldName, EntityBeanObject entityObj) 
    {	
		// A workflow link for the field wins when the request workflow utility gives one;
		// otherwise the parent builds the link.
		Optional<WorkFlowRuleUtil> util = WorkFlowRuleUtil.getInstance("request");

		if(util.isPresent()) 
		{
			String value = util.get().getLinkToReplace(fieldName, entityObj);

			if(value != null)
			{
				return value;
			}
		}
		
    	return super.generateLink(woID, fieldName, entityObj);
    }

    @Override
	protected String getValueToReplace(String colName, EntityBeanObject entityObj, boolean encode) throws Exception 
	{
		// Supplies request-specific values for variable replacement: site address, UDF display
		// names with department sites, resource summaries and multi-line UDFs. Everything else
		// goes to the parent.
		EntityBeanObject entityBeanObj = entityObj;
		WorkOrder bean = (WorkOrder) entityBeanObj;

		WorkOrderTransientObject transObj = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(APIContext.getAPIRequest());

		// Site details are fetched once per request and cached on the transient object. Only
		// siteAddress is built here; other site* names go to the parent.
		if (colName != null && !"site".equals(colName) && colName.startsWith("site") && bean.getSiteID() != null) 
		{
			if (transObj.getSiteDetailsDO() == null && bean.getSiteID() != null) {
				DataObject dob = ServiceDeskUtil.getInstance().getSiteDetails(bean.getSiteID());
				transObj.setSiteDetailsDO(dob);
			}

			WorkFlowRuleUtil.getWorkFlowTransientObjFromAPIRequest(APIContext.getAPIRequest());

			if ("siteAddress".equals(colName) && transObj.getSiteDetailsDO() != null) {
				DataObject siteDetailsDO = transObj.getSiteDetailsDO();
				Row siteAdd = siteDetailsDO.getRow("AaaPostalAddress");
				String siteAddrStr = "";

				// Door number, street and landmark are joined with single spaces, skipping nulls.
				// "12", null and "Near Park" give "12 Near Park". The result is HTML-encoded on
				// request.
				if (siteAdd != null) {
					if (siteAdd.get("DOOR_NO") != null) {
						siteAddrStr = (String) siteAdd.get("DOOR_NO");
					}

					if (siteAdd.get("STREET") != null) {
						siteAddrStr = siteAddrStr.isEmpty() ? (String) siteAdd.get("STREET") : siteAddrStr + " " + (String) siteAdd.get("STREET");
					}

					if (siteAdd.get("LANDMARK") != null) {
						siteAddrStr = siteAddrStr.isEmpty() ? (String) siteAdd.get("LANDMARK") : siteAddrStr + " " + (String) siteAdd.get("LANDMARK");
					}
				}

				if(encode){
					return IAMEncoder.encodeHTML(siteAddrStr);
				}

				return siteAddrStr;
			}
		}

		// For "udf_fields.<key>.name" the value is read unencoded and encoded per piece below.
		if(colName.startsWith("udf_fields.udf_") && colName.endsWith(".name")) {

			String value = super.getValueToReplace(colName,entityObj,false);

			// strip the "udf_fields." prefix and the ".name" suffix
			String apiKey = colName.substring(11,colName.indexOf(".name"));

			DynamicField dynamicField = (DynamicField) EntityFields.getFieldByName(Entity.getByName("request"), apiKey);

			boolean isDepartmentAdditionalField = dynamicField != null && "department".equals(dynamicField.getRefEntityName());

			// A multi-select value is a JSON array, joined with commas. For department UDFs each
			// option gets its site, so ["HR","IT"] with sites A and B gives "HR (A),IT (B)".
			if (colName.contains("udf_multiselect_") && value != null && value.startsWith("[") && value.endsWith("]")) {

				JSONArray udfValuesObj = ((JSONArray) ((WorkOrder) entityObj).getUDFValue(apiKey));
				JSONArray options = new JSONArray(value);

				StringBuilder optionBuilder = new StringBuilder();
				int optionLength = options.length();

				for (int index = 0; index < optionLength; index++) {
					optionBuilder.append(encode ? APIFrameworkUtil.encodeHTML(options.getString(index)) : options.getString(index));

					if (isDepartmentAdditionalField) {
						EntityBeanObject optionObj = (EntityBeanObject) udfValuesObj.get(index);

						String siteName = optionObj != null && optionObj.has("site") && !optionObj.isNull("site") ? optionObj.getEntityBeanObject("site").getString("name") : null;

						if (siteName != null) {
							optionBuilder.append(" (").append(encode ? APIFrameworkUtil.encodeHTML(siteName) : siteName).append(")");
						}
					}

					if (index < optionLength - 1) {
						optionBuilder.append(",");
					}
				}

				value = optionBuilder.toString();
			} else if (!colName.contains("udf_multiselect_") && value != null && !value.isEmpty() && isDepartmentAdditionalField) {

				value = encode ? APIFrameworkUtil.encodeHTML(value) : value;

				EntityBeanObject optionBeanObj = (EntityBeanObject) ((WorkOrder) entityObj).getUDFValue(apiKey);

				if (optionBeanObj.has("site") && !optionBeanObj.isNull("site")) {
					
					String siteName = optionBeanObj.getEntityBeanObject("site").getString("name");
					
					value = value + " (" +(encode ? APIFrameworkUtil.encodeHTML(siteName) : siteName) + ")";
				}
			}  else if (value != null && !value.isEmpty() && encode) {
				value = APIFrameworkUtil.encodeHTML(value);
			}

			return value;
		}



		Boolean showCostDetails = null;

		// The two resource summaries differ only in the cost flag passed to the utility.
		if ("ResourceSummaryWithCost".equals(colName)) {
			return WorkOrderAPIUtil.getInstance().getResourcesSummaryForNotificationOverUDF(bean.getWorkOrderID(),
					bean.getTemplateID(), bean.getServiceCost(), bean.getTotalCost(), Boolean.TRUE, bean);

		}

		if ("ResourceSummaryWithoutCost".equals(colName)) {
			return WorkOrderAPIUtil.getInstance().getResourcesSummaryForNotificationOverUDF(bean.getWorkOrderID(),
					bean.getTemplateID(), bean.getServiceCost(), bean.getTotalCost(), Boolean.FALSE, bean);


		}
		// Multi-line UDFs get every CRLF, CR or LF turned into <br> after the parent's encoding,
		// so "a\r\nb" becomes "a<br>b".
		if(colName.contains("udf_mline_")){
			String value = super.getValueToReplace(colName, entityObj, encode);
			value = value.replaceAll("(\\r\\n)|(\\r)|(\\n)", "<br>");
			return value;

        }

		return super.getValueToReplace(colName, entityObj, encode);


	}
    
    @Override
    protected Object traverse(String[] path, int pos, Field field, JSONObject obj) 
    {
    	try 
    	{
    		if (field != null && obj instanceof WorkOrder)
			{
				WorkFlowTransientObject wfTransObj = WorkFlowRuleUtil.getWorkFlowTransientObjFromAPIRequest(APIContext.getAPIRequest());

				if (wfTransObj.restrictedDollarVariableReplacement.isPresent() && (Boolean) wfTransObj.restrictedDollarVariableReplacement.get())
				{
					JSONObject templateFields = WOTemplateUtil.getInstance().getTemplateFieldsJSON(((WorkOrder)obj).getTemplateID(), "view", "Requester");
					ArrayList<String> nonTemplateFieldsForTech = WorkOrderAPIUtil.getInstance().getFieldsNotAllowedForRequesterGET();

					String fieldName = field.getName();

					if (field.getEntity().equals(entity)) 
					{
						if (nonTemplateFieldsForTech.contains(fieldName) || (templateFields.has(fieldName) && !((Boolean) ((JSONObject)templateFields.get(fieldName)).get("requester_can_view")))) 
						{
							return null;
						}
					}
				}
			}
    	} 
    	catch (Exception e) 
    	{
    		e.printStackTrace();
    	}

    	return super.traverse(path, pos, field, obj);
    }

	@Override
	public String replaceVariables(Long eid, String toReplace, EntityBeanObject entityObj, boolean encode) throws Exception
	{
		WorkOrderTransientObject transObj = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(APIContext.getAPIRequest());

		if (transObj == null)
		{
			transObj = new WorkOrderTransientObject();
		}

		return super.replaceVariables(eid, toReplace, entityObj, encode);
	}

	@Override
	protected void addHistoryForChildUpdate(Long parentId, Entity childEntity, String operationName, String desc, List<FieldDiff> differingValues, DataObject newdo, Map<String, Long> entityIDMap, JSONObject additionalInfo) throws Exception
	{
		// Workflow history is saved for every child update. The parent history is added only for
		// worklogs, or for MSP or SCP children approved by isHistoryNeededForMSPChilds.
		logger.log(Level.FINE, "addHistoryForChildUpdate ");
		persistWorkFlowHistory(newdo);

		if (childEntity.getName().equals("request_worklog") || (ServiceDeskUtil.isMSPOrSCP() && isHistoryNeededForMSPChilds(childEntity)))
		{
			super.addHistoryForChildUpdate(parentId, childEntity, operationName, desc, differingValues, newdo, entityIDMap, additionalInfo);
		}
	}

	private void persistWorkFlowHistory(DataObject entityDO)
	{
		// Saves the workflow history only when present and tied to an extended module.
		WorkFlowTransientObject workFlowTransObj = WorkFlowRuleUtil.getWorkFlowTransientObjFromAPIRequest(APIContext.getAPIRequest());

		workFlowTransObj.workFlowHistory.ifPresent(wfHistory ->
		{
			if (wfHistory.getExtendedModule() != null)
			{
				wfHistory.persistHistoryEntries(entityDO);
			}
		});
	}

	@Override
	public String getColumnNameForHistoryDiff(Field field)
	{
		// Task columns map through the task attribute keys. Worklog columns are capitalized, e.g.
		// "TIMESPENT" becomes "Timespent".
		String columnName = field.getColumnName();
		String entityName = field.getEntity().getName();

		if(entityName.contains("task"))
		{
			columnName = TaskUtil.getInstance().getTaskAttributeToKey(columnName);
		}
		else if ("request_worklog".equals(entityName))
		{
			columnName = columnName.substring(0, 1).toUpperCase() + columnName.substring(1).toLowerCase();
		}

		return columnName;
	}

	@Override
	protected String getOperationNameForHistory(Entity entityObj,String operation, Map<String, Long> entityIDMap)
	{
		String entityName = entityObj.getName();

		String operationName = operation;

		// Worklog operation names are transformed by the task utility and get "worklog" appended.
		if("request_worklog".equals(entityName))
		{
			operationName = TaskUtil.getInstance().transformOperationNameForHistory(operation,entityIDMap);

			operationName = operationName+"worklog";
		}

		return operationName;
	}

	@Override
	protected List<FieldDiff> getHistoryDiffValuesForChildOperation(Entity entityObj,EntityBeanObject partialObj, DataObject childDO) throws Exception
	{
		// Worklog diffs drop the id and show time_spent as a display string. A missing time_spent
		// is read as 0.
		if("request_worklog".equals(entityObj.getName()))
		{
			partialObj.remove("id");

			Long timeSpentValue = partialObj.optLong("time_spent");

			partialObj.putOpt("time_spent",WorklogUtil.getInstance().getTimeSpentDisplayString(timeSpentValue,entityObj.getFieldByName("time_spent")));
		}

		return super.getHistoryDiffValuesForChildOperation(entityObj,partialObj,childDO);
	}

	@Override
	protected void handleHTMLContent(EntityBeanObject entityJSON, DataObject dobj, APIRequest apiRequest, Map<String, FieldDiff> fieldDiff)throws Exception
	{
		// After the parent processes HTML, adds and updates that came from mail copy the
		// description into the RequestMail. canCopyInlineMedia checks that HTML content later.
		WorkOrderTransientObject woTransObj = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(apiRequest);

		super.handleHTMLContent(entityJSON, dobj, apiRequest, fieldDiff);

		if(apiRequest.operation.equals(EntityOperation.ADD) || apiRequest.operation.equals(EntityOperation.UPDATE))
		{
			WorkOrder woBean = (WorkOrder)entityJSON;

			if(woTransObj.getIsFromMail())
			{
				RequestMail requestMail = woTransObj.getRequestMail();

				requestMail.setHTMLContent(woBean.getDescription());
			}
		}
	}

	protected boolean isHistoryNeededForMSPChilds(Entity childEntity)
	{
		// No MSP child gets parent history by default; subclasses may override.
		return false;
	}

	@Override
	protected Criteria getGlobalSearchCriteria(ListInfo input, SelectQuery sq) throws Exception
	{
		// "notes::printer" style input searches the named category (notes, resolution, tags or
		// worklog) and matches the returned request ids. Other input needs the search index, else
		// 4001.
		Criteria toRet = null;

		if (input == null || input.getGlobalSearchString() == null || "".equals(input.getGlobalSearchString()))
		{
			return toRet;
		}

		String[] globalSearchString = input.getGlobalSearchString().split("::");

		ArrayList<String> gsearchCategory = new ArrayList<String>(Arrays.asList("notes", "resolution", "tags", "worklog"));

		String searchStr = input.getGlobalSearchString().substring((input.getGlobalSearchString().indexOf("::") + 2));

		if (globalSearchString.length > 1 && gsearchCategory.contains(globalSearchString[0]))
		{
			ArrayList woID = HdSelectQueryUtil.getInstance().doAppropriateAdditionsToSQuery(globalSearchString[0], searchStr);
			toRet = new Criteria(new Column("WorkOrder", "WORKORDERID"), woID.toArray(), 8);
		}
		else
		{
			boolean isEnableLucene = LuceneIndexUtil.getInstance().isLuceneSearchEnabled();

			if (isEnableLucene)
			{
				return super.getGlobalSearchCriteria(input, sq);
			}
			else
			{
				throw new SDPAPIException("Search will be applied only when lucene is enabled", 4001);
			}
		}
		return toRet;
	}

	@Override
	protected SelectQuery getSelectQueryWithoutSelectColumns()
			throws Exception {
		// Group by on an OLA group field joins WO_Group_OLA_Info, once for each such field.
		SelectQuery sql = super.getSelectQueryWithoutSelectColumns();
		APIRequest apiRequest = APIContext.getAPIRequest();
		if(apiRequest!=null && apiRequest.inputData!=null) {
			ListInfo listInfoObj = apiRequest.inputData.listInfoObj;
			if (listInfoObj != null&&listInfoObj.getGroupByFields() != null) {
				List<String> groupByFields = listInfoObj.getGroupByFields();
				for (int i=0; i<groupByFields.size(); i++ ) {
					String groupName = groupByFields.get(i);
					if (groupName.contains("ola_group")) {
						Join wo_group_ola_Join = new Join("WorkOrder", "WO_Group_OLA_Info", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, 1);
						sql.addJoin(wo_group_ola_Join);
					}
				}
			}
		}
		return sql;
	}

	@Override
	protected Criteria getSearchCriteria(ListInfo input,SelectQuery sq) throws Exception 
	{
		// List view and advanced search filters turn their search_criteria into a Rule after
		// adjusting date fields. A copy of list_info is used, so the original JSON stays as sent,
		// and the parent then builds the criteria.
		APIRequest apiRequest = APIContext.getAPIRequest();

		InputData inputData = apiRequest.inputData;

		if(inputData!=null){

			JSONObject apiInputJson =  inputData.getInputJSON();
			if(apiInputJson!=null){
				String forStr = apiInputJson.optString("for");
				if(input!=null && input.getListInfo()!=null&&(forStr.equals("list_view_filter") || forStr.equals("advanced_search_filter"))){
					JSONObject listInfoObj = input.getListInfo();
					JSONObject clonedinput=new JSONObject(listInfoObj.toString());
					if(clonedinput.has("search_criteria"))
					{

						Object searchObj = clonedinput.get("search_criteria");

						searchObj = RequestFilterImpl.getModifiedDateFieldCriteria(searchObj,entity,Boolean.TRUE,null);
						Rule searchRule = null;

						if(searchObj instanceof JSONObject)
						{
							searchRule = RuleParser.getRule((JSONObject) searchObj, new EntityRuleValidator(entity,null));
							input.setSearchRule(searchRule);
						}
						else if(searchObj instanceof JSONArray)
						{
							searchRule = RuleParser.getRule((JSONArray) searchObj, new EntityRuleValidator(entity,null));
							input.setSearchRule(searchRule);
						}
					}
				}
			}
		}

	
		return super.getSearchCriteria(input, sq);
	}
	
	@Override
	protected SelectQuery getSubQueryForRefEntity(Entity refEntity) throws Exception {
		// Technician sub-queries use fixed user tables with no row range. Other entities use the
		// parent's sub-query.
		SelectQuery subQuery = null;

		if ("technician".equals(refEntity.getName())) {
			List listViewTables = new ArrayList<>();
			listViewTables.add("AaaUser");
			listViewTables.add("AaaUserContactInfo");
			listViewTables.add("AaaContactInfo");
			listViewTables.add("SDUser");
			listViewTables.add("UserAdditionalFields");
			subQuery = SDPMetaDataUtil.getSelectQueryWithoutSelectColumns(listViewTables);
			subQuery.setRange(null);
		}
		else {
			subQuery = super.getSubQueryForRefEntity(refEntity);
		}
		return subQuery;
	}

	/**
	 * Trash view: ISPARENT false.
	 */
	protected Criteria getCriteriaForTrashFilter()
	{
				return new Criteria(Column.getColumn("WorkOrder", "ISPARENT"), Boolean.valueOf(false), 0);
	}

	@Override
	public boolean canCopyInlineMedia(String imageUrl, String destinationReqPath, Long mediaId,Map<String, String> imgSrcVsToken, NavigationInfo mediaNavigationInfo, Long userId) throws Exception {
		// Workflow runs only copy images listed in imgSrcVsToken. Mail requests copy all images
		// once HTML content is set, else only listed ones. Moved tickets copy everything. Images
		// from the request's own template are allowed.
		logger.log(Level.INFO, "Inside Request canCopyInlineMedia method");
		APIRequest apiRequest = APIContext.getAPIRequest();
		if (apiRequest != null) {
			WorkOrderTransientObject workOrderTransientObject = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(apiRequest);
			WorkOrder workOrder = (WorkOrder) apiRequest.inputData.getCurrentBeanObject();
			if (workOrderTransientObject != null) {
				WorkFlowTransientObject wfTransObj = WorkFlowRuleUtil.getWorkFlowTransientObjFromAPIRequest(apiRequest);
				boolean isInvokedFromWorkFlow = (wfTransObj != null) && wfTransObj.getInvokedFromPostDBWorkFlow();
				if (isInvokedFromWorkFlow && !imgSrcVsToken.containsKey(imageUrl)) {
					return false;
				}
				RequestMail requestMail = workOrderTransientObject.getRequestMail();
				if (workOrderTransientObject.getIsFromMail()) {
					if (requestMail.getHTMLContent() != null) {
						return true;
					}
					else if (!imgSrcVsToken.containsKey(imageUrl)) {
						return false;
					}
				}
				else if (workOrderTransientObject.getForMoveTicket()) {
					return true;
				}
			}
			// Reads the current bean's template id, so a bean must be present when the parent is
			// the request template.
			if ("request_template".equals(mediaNavigationInfo.getParentEntity().getName()) && imageUrl.startsWith("/api/v3/requests/template") && mediaNavigationInfo.getParentId().equals(workOrder.getTemplateID())) {
				return true;
			}
		}
		return super.canCopyInlineMedia(imageUrl, destinationReqPath, mediaId, imgSrcVsToken, mediaNavigationInfo, userId);
	}
	


	@Override
	protected Criteria getCriteriaForAllowedValues(Entity referringEntity,
			Field referringField, Long referringEntityId,
			JSONArray thisEntityData, ArrayList<Long> currentValueInDB,
			APIRequest apiRequest) throws Exception {
		// The "request" field under problem links excludes catalog requests and those already tied
		// to a problem. Under projects, only requests without a project are offered. Under changes
		// a subquery applies.
		Criteria criteria = super.getCriteriaForAllowedValues(referringEntity, referringField, referringEntityId, thisEntityData, currentValueInDB, apiRequest);
		if(referringField.getName().equals("request") && apiRequest.navigationInfo!=null)
		{
			if(apiRequest.navigationInfo.getParentEntity().getName().equals("problem_request_association") || apiRequest.navigationInfo.getParentEntity().getName().equals("problem_arcrequest_association"))
			{
				Criteria serviceCrit = new Criteria(Column.getColumn("WorkOrder", "IS_CATALOG_TEMPLATE"), false, 0);
				Criteria crit = serviceCrit.and(new Criteria(Column.getColumn("WorkOrder", "HASPROBLEM"), false, 0));
				if(criteria==null) {
					criteria = crit;
				} else {
					criteria = criteria.and(crit);	
				}
			}
			else if(apiRequest.navigationInfo.getParentEntity().getName().equals("project_request_association"))
			{
				return new Criteria(Column.getColumn("WorkOrder", "HASPROJECT"), false, 0);
			}
			else if(apiRequest.navigationInfo.getParentEntity().getName().equals("request_initiated_change"))
			{
				// Requests not yet linked as initiating a change, and either caused by this change or by none
				Long changeId = apiRequest.navigationInfo.getGrandParentInfo().getParentId();
				// The subquery's ids are matched with WORKORDERID IN, replacing the base criteria.
				SelectQuery subQuery = new SelectQueryImpl(Table.getTable("WorkOrder"));
				subQuery.addJoin(new Join("WorkOrder", "IncidentToChangeMapping", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, 1));
				subQuery.addJoin(new Join("WorkOrder", "IncidentCausedByChange", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, 1));
				criteria = new Criteria(Column.getColumn("IncidentToChangeMapping", "CHANGEID"), null, 0);
				criteria = criteria.and(new Criteria(Column.getColumn("IncidentCausedByChange", "CHANGEID"), changeId, 1).or(new Criteria(Column.getColumn("IncidentCausedByChange", "CHANGEID"), null, 0)));
				subQuery.setCriteria(criteria);
				subQuery.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"), 0);
				DerivedColumn column=new DerivedColumn("WORKORDERID", subQuery);
				criteria = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), column, 8);
			}
			else if(apiRequest.navigationInfo.getParentEntity().getName().equals("request_caused_by_change"))
			{
				// Requests not yet linked as caused by a change, and either initiating this change or none
				Long changeId = apiRequest.navigationInfo.getGrandParentInfo().getParentId();
				SelectQuery subQuery = new SelectQueryImpl(Table.getTable("WorkOrder"));
				subQuery.addJoin(new Join("WorkOrder", "IncidentCausedByChange", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, 1));
				subQuery.addJoin(new Join("WorkOrder", "IncidentToChangeMapping", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, 1));
				criteria = new Criteria(Column.getColumn("IncidentCausedByChange", "CHANGEID"), null, 0);
				criteria = criteria.and(new Criteria(Column.getColumn("IncidentToChangeMapping", "CHANGEID"), changeId, 1).or(new Criteria(Column.getColumn("IncidentToChangeMapping", "CHANGEID"), null, 0)));
				subQuery.setCriteria(criteria);
				subQuery.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"), 0);
				DerivedColumn column=new DerivedColumn("WORKORDERID", subQuery);
				criteria = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), column, 8);
			}
		}
		return criteria;
	}
	
	@Override
	public boolean isSubReqErrorMsgNeeded(){
		return true;
	}

	/**
	 * Always true for requests.
	 */
	public boolean isAuthorizedForNonLoginAttachment(AuthInfo parentInfo, EntityBeanObject parentBean, APIRequest apiRequest) {
		return true;
	}

	@Override
	public EntityBeanObject get(Long id, DataObject dobj) throws Exception {
		// During import only a bean holding the id as a string is returned, without converting the
		// DataObject.
		APIRequest apiRequest = APIContext.getAPIRequest();
		if(apiRequest.requestPolicy.isImport == true){
			WorkOrder entityJSON = (WorkOrder) (this.entity.getNewBeanObject());
			entityJSON.put("id",id.toString());
			return entityJSON;
		}
		else {
			return super.get(id,dobj);
		}
	}

	@Override
	public Map<String, Field> getDynamicFields(Field udfHolder) throws Exception {

		// Request list calls, and validation with the restrict flag, drop resource-group fields
		// from a copy, leaving the parent's map untouched. Workflow, template preview and bulk
		// edit get every field. Otherwise fields are limited by template.
		APIRequest apiRequest = APIContext.getAPIRequest();

		boolean isRequestGetListCall = apiRequest != null && apiRequest.authInfo != null 
											&& apiRequest.authInfo.isGetList
											&& ("request".equals(apiRequest.entity.getName()) || "request_maintenance".equals(apiRequest.entity.getName()));

		boolean restrictQuestions =	apiRequest != null
				&& Boolean.TRUE.equals(apiRequest.getTransientValue("restrictQuestionsInDynamicFields"));

		if(isRequestGetListCall || restrictQuestions)
		{
			Map<String, Field> dynamicFields = super.getDynamicFields(udfHolder);

			Map<String, Field> dynamicFieldsClone = new LinkedHashMap<>(dynamicFields);

			dynamicFields.forEach((key, value) -> {
				DynamicField dynamicField = (DynamicField) value;
				if (dynamicField != null && "resources".equals(dynamicField.getFieldGroup())) {
					dynamicFieldsClone.remove(key);
				}
			});
			return dynamicFieldsClone;
		}

		Map<String, Field> dynamicField = super.getDynamicFields(udfHolder);

		boolean isTemplatePreview = apiRequest != null && "metainfo".equals(apiRequest.convenienceOperationName) && apiRequest.inputData != null && "preview_template".equals(apiRequest.inputData.getContextParam());

		boolean isWorkFlowContext = apiRequest != null && apiRequest.getTransientValue("WORKORDER_TRANSIENT_OBJECT") != null && ((WorkOrderTransientObject) apiRequest.getTransientValue("WORKORDER_TRANSIENT_OBJECT")).isWorkflowContext();

		boolean isBulkEdit = apiRequest != null && apiRequest.isBulkOperation() && EntityOperation.UPDATE.equals(apiRequest.operation) && Entity.getByName("request").equals(apiRequest.entity);

		if(isWorkFlowContext || isTemplatePreview || isBulkEdit){
			return dynamicField;
		}

		// With a template known, only UDFs on the current template are kept, plus those on the
		// previous one when the update changed it. A template listing no fields gives an empty
		// map.
		Long[] templateIds = getTemplateIdFromApiRequest(apiRequest);

		if(templateIds != null){
			// Keep only the fields present in the current (and, if changed, the previous) template
			Map<String, Field> dynamicFieldsClone = new LinkedHashMap<>();
			JSONObject templateFields = WOTemplateUtil.getInstance().getTemplateFieldsJSON(templateIds[0], "view", "Technician");
			if(!templateFields.isEmpty()) {
				Set<String> fields = templateFields.keySet();
				for (String field : fields) {
					if (dynamicField.containsKey(field)) {
						dynamicFieldsClone.put(field, dynamicField.get(field));
					}
				}
			}

			if(templateIds.length > 1){
				JSONObject oldTemplateFields = WOTemplateUtil.getInstance().getTemplateFieldsJSON(templateIds[1], "view", "Technician");
				if(!oldTemplateFields.isEmpty()) {
					Set<String> fields = oldTemplateFields.keySet();
					for (String field : fields) {
						if (dynamicField.containsKey(field)) {
							dynamicFieldsClone.put(field, dynamicField.get(field));
						}
					}
				}
			}

			return dynamicFieldsClone;
		}
		return dynamicField;

	}

	/**
	 * Returns {new, old} when an update changes the template, else the single template id.
	 * Sources, in order: the current bean, the input template, the old bean, the stored request
	 * (cached per id in a transient map), then the default template for adds without one.
	 */
	private Long[] getTemplateIdFromApiRequest(APIRequest apiRequest) throws Exception{
		if(apiRequest != null && (Entity.getByName("request").equals(apiRequest.entity) || Entity.getByName("request_maintenance").equals(apiRequest.entity))) {
			String REQUEST_TEMPLATE_MAPPING_FOR_DYNAMIC_FIELDS = "request".equals(apiRequest.entity.getName()) ? "REQUEST_TEMPLATE_MAPPING_FOR_DYNAMIC_FIELDS" : "REQUEST_MAINTENANCE_TEMPLATE_MAPPING_FOR_DYNAMIC_FIELDS";

			if(
					(EntityOperation.ADD.equals(apiRequest.operation) || EntityOperation.UPDATE.equals(apiRequest.operation))
					&& "request".equals(apiRequest.entity.getName())
					&& apiRequest.inputData != null
					&& apiRequest.inputData.getCurrentBeanObject() != null
			){
				WorkOrder woBean = (WorkOrder) apiRequest.inputData.getCurrentBeanObject();

				Long templateId = woBean.getTemplateID() != null
						? woBean.getTemplateID()
						: woBean.getTemplate() != null && woBean.getTemplate().getName() != null
						? WOTemplateUtil.getInstance().getTemplateId(woBean.getTemplate().getName())
						: null;

				if(templateId != null){
					if(EntityOperation.UPDATE.equals(apiRequest.operation)){

						Long requestId = null;

						if( apiRequest.authInfo != null && apiRequest.authInfo.oldBean != null){
							WorkOrder oldBean = (WorkOrder) apiRequest.authInfo.oldBean;
							// An update switching template 4 to 7 returns {7, 4}, so fields of
							// both stay visible.
							if(!templateId.equals(oldBean.getTemplateID()))
								return new Long[]{templateId, oldBean.getTemplateID()};
						}
						else if(apiRequest.entityId != null){
							requestId = apiRequest.entityId;
						}

						if(requestId != null){
							// The stored template id is cached per request id for the duration of
							// the API request, so repeated calls skip the lookup.
							HashMap<Long, Long> requestTemplateIdMapping = (HashMap<Long, Long>) apiRequest.getTransientValue(REQUEST_TEMPLATE_MAPPING_FOR_DYNAMIC_FIELDS);
							if(requestTemplateIdMapping == null || requestTemplateIdMapping.get(requestId) == null) {
								requestTemplateIdMapping = requestTemplateIdMapping == null ? new HashMap<>() : requestTemplateIdMapping;
								requestTemplateIdMapping.put(requestId, WOTemplateUtil.getInstance().getTemplateForWorkOrder(requestId.toString()));
								apiRequest.setTransientValue(REQUEST_TEMPLATE_MAPPING_FOR_DYNAMIC_FIELDS, requestTemplateIdMapping);
							}

							if(!templateId.equals(requestTemplateIdMapping.get(requestId)))
								return new Long[]{templateId, requestTemplateIdMapping.get(requestId)};
						}
					}
					return new Long[]{templateId};
				}
			}

			if(apiRequest.inputData != null && apiRequest.inputData.getInputJSON() != null){
				JSONObject inputJSON = apiRequest.inputData.getInputJSON();
				if(inputJSON.has("template") && inputJSON.get("template") instanceof JSONObject){
					return new Long[]{Long.valueOf(inputJSON.getJSONObject("template").get("id").toString())};
				}
			}

			if(EntityOperation.UPDATE.equals(apiRequest.operation) && apiRequest.authInfo != null){
				EntityBeanObject oldBean = apiRequest.authInfo.oldBean;
				if(oldBean != null && oldBean.has("template") && oldBean.get("template") instanceof JSONObject && oldBean.getJSONObject("template").has("id")){
					String templateId = (String) oldBean.getJSONObject("template").get("id");
					if(templateId != null){
						return new Long[]{Long.valueOf(templateId)};
					}
				}
			}

			if(apiRequest.entityId != null) {
				HashMap<Long, Long> requestTemplateIdMapping = (HashMap<Long, Long>) apiRequest.getTransientValue(REQUEST_TEMPLATE_MAPPING_FOR_DYNAMIC_FIELDS);
				if(requestTemplateIdMapping == null || requestTemplateIdMapping.get(apiRequest.entityId) == null) {
					requestTemplateIdMapping = requestTemplateIdMapping == null ? new HashMap<>() : requestTemplateIdMapping;
					Long templateId =
							"request".equals(apiRequest.entity.getName())
									? WOTemplateUtil.getInstance().getTemplateForWorkOrder(apiRequest.entityId.toString())
									: (Long) WorkOrderUtil.getInstance().getRequestValue("SWorkOrder", "TEMPLATEID", apiRequest.entityId, "WORKORDERID");
					requestTemplateIdMapping.put(apiRequest.entityId, templateId);
					apiRequest.setTransientValue(REQUEST_TEMPLATE_MAPPING_FOR_DYNAMIC_FIELDS, requestTemplateIdMapping);
				}
				return new Long[]{requestTemplateIdMapping.get(apiRequest.entityId)};
			}

			if(EntityOperation.ADD.equals(apiRequest.operation) && "request".equals(apiRequest.entity.getName())
					&& apiRequest.inputData != null
					&& apiRequest.inputData.getCurrentBeanObject() != null){
				WorkOrder woBean = (WorkOrder) apiRequest.inputData.getCurrentBeanObject();
				// A new request with no template id or name uses the default template.
				if(woBean.getTemplateID() == null && (woBean.getTemplate() == null || woBean.getTemplate().getName() == null)){
					return new Long[]{WOTemplateUtil.getInstance().getDefaultTemplateID()};
				}
			}
		}
		return null;
	}

}
