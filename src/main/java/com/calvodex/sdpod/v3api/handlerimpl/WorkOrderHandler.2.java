package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHUsers;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.entity.DynamicField;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAddAPIUtil;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderUpdateAPIUtil;
import com.calvodex.servicedesk.utils.ConversationUtil;
import com.calvodex.servicedesk.workorder.approval.util.RequestMLAUtil;
import com.calvodex.servicedesk.workorder.util.WorkOrderAuthorizationUtil;
import com.calvodex.servicedesk.workorder.util.WorkOrderTransientObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.tuple.Pair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * API handler for request (work order) records. It adds request-specific authorization,
 * merged-request validity reporting and data object preparation for add and edit.
 */
public class WorkOrderHandler extends DefaultEntityHandler
{

	private static Logger logger = Logger.getLogger(WorkOrderHandler.class.getName());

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
        
		logger.log(Level.FINE, "Checking authorization");
        // Checklist entities borrow the work order's access, so the id comes from the bean or,
        // failing that, the URL entity id.
        if (apiRequest.entity.getName().contains("checklist")) {
            // checklist should have same access as work order
            Long reqId = eob != null && eob.getId() != null ? eob.getId() : apiRequest.entityId;
            // checklist has no SDROLE - Work order should have SDROLE
            if (!WorkOrderAuthorizationUtil.getInstance().authorizeWorkOrder(reqId, false)) {
                WorkOrderAPIUtil.getInstance().logWarningMessage(this, "UPDATE operation is unauthorized");
                throw new SDPAPIException("api.validation.request.operation.update.unauthorised",
                        4002);
            }
            // A closed request is open to checklist access only for GET or for users holding
            // EditClosedRequest; any other operation on it returns false. When this check passes
            // but the operation and role pairs below do not match, control falls through to the
            // general checks.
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
        // Requests that skip authorization and the system API user get true without any of the
        // checks below.
        if (!apiRequest.requestPolicy.skipAuthorization && !HdServiceDeskUtil.getInstance().isSystemUserInAPI()){
	        	Boolean isAuthorized = super.isAuthorized(info, definedRoles, eob, apiRequest);
	        	if (!isAuthorized) {
	        		return false;
	        	}
	        	Pair<String, String> opTypeAndKey = getOperationTypeAndKeyForAuthorization(apiRequest, info);
	        	String operationType = opTypeAndKey.getLeft();
	        	String operationKey = opTypeAndKey.getRight();
	        	EntityOperation operation = info.originalEntityOperation;
	        	// The URL entity id is used as the work order id only when the entity is
	        	// "request"; other sub-entities rely on the bean id and may leave woID null.
	        	Long woID = (eob != null && eob.getId() != null) ? eob.getId(): null;
	        	if (woID == null && apiRequest.entity.getName().equals("request") && apiRequest.entityId != null ) {
	        		woID = apiRequest.entityId;
	        	}
	    		// Branches that do their own check set this to false, which skips the role checks
	    		// for CRUD operations at the end.
	    		Boolean authorizeCRUDOp = true;
	    		// Only GET and DELETE pass the trash flag on, so those two can reach requests in
	    		// trash.
	    		Boolean checkTrashRequests = EntityOperation.GET == operation || EntityOperation.DELETE == operation;
	    		ArrayList<String> ruleConfigRoles = new ArrayList<String>();
	    		// Users holding any of these configuration roles get no per-request narrowing of
	    		// allowed values or fields.
	    		ruleConfigRoles.add("RLCConfig"); ruleConfigRoles.add("CommonRequestConfig"); ruleConfigRoles.add("IncidentBusinessRuleConfig"); ruleConfigRoles.add("ServiceRequestConfig"); 
	    		ruleConfigRoles.add("ServiceLevelAgreementConfig");
	    		
	        	// Allowed-values lookups are open only to users for whom isPortalUser is true;
	        	// everyone else gets 4002.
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
					authorizeCRUDOp  = false;
					String[] ruleConfigRolesArr = ruleConfigRoles.toArray(new String[0]);
					// A site admin technician is narrowed even when holding a configuration role.
					if(!HdServiceDeskUtil.getInstance().isUserContainsRole(ruleConfigRolesArr,apiRequest.userId,false) || WorkOrderAPIUtil.getInstance().isSDSiteAdminTech()) {
						WorkOrderAuthorizationUtil.getInstance().authorizeAllowedValues(referingField, operationKey, apiRequest, woID,HdServiceDeskUtil.getInstance().getUserType(apiRequest.userId), authorizeCRUDOp);
					}
					ArrayList<String> requestAssociatedUserEntities = new ArrayList();
					requestAssociatedUserEntities.add("technician"); requestAssociatedUserEntities.add("submitted_by"); requestAssociatedUserEntities.add("on_behalf_of");
					// A user-type field with a convenience parameter restores the CRUD check. The
					// parameter must be numeric, or Long.valueOf throws NumberFormatException.
					if(woID!=null && requestAssociatedUserEntities.contains(referingField) && apiRequest.convenienceOperationParam != null) {
						Long userID = Long.valueOf(apiRequest.convenienceOperationParam);
						APIFrameworkUtil.validateURL(apiRequest.navigationInfo, apiRequest.navigationInfo.getParentEntity(), new Long[]{userID});
						authorizeCRUDOp = true;
					}
					// Looking up requests as allowed values is accepted only under these
					// association parents; anywhere else it is rejected with 4002.
					if("request".equals(referingField) && !(parentEntityName.equals("problem_request_association") || parentEntityName.equals("problem_arcrequest_association") || parentEntityName.equals("request_initiated_change") || parentEntityName.equals("request_caused_by_change") || parentEntityName.equals("project_request_association") )){
                        WorkOrderAPIUtil.getInstance().logWarningMessage(this, "GET operation is unauthorized");
                        throw new SDPAPIException("api.validation.request.operation.get.unauthorised",
                                4002);
                    }
					InputData inputData = apiRequest.inputData;
					if(inputData != null && inputData.getInputJSON() != null) {
						String forParam = inputData.getInputJSON().optString("for",null);
						// The "for" value "request_share" needs the ShareRequest role.
						if(forParam != null && "request_share".equals(forParam) && !ServiceDeskUtil.getInstance().isUserContainsRoleInAPIContext("ShareRequest") ) {
							WorkOrderAPIUtil.getInstance().logWarningMessage(this, "User doesn't have permission for the specified context param - request_share");
							throw new SDPAPIException("api.validation.request.association.unauthorised",
									4002);
						}
					}
					List<String> allowedEntities = Arrays.asList("request_option","product","software");//entities allowed to perform operations like search
					// Convenience operations such as search on dynamic fields are limited to the
					// listed referenced entities; any other returns false without an exception.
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
		        		// Configuration role holders skip both the field-level check and the final
		        		// CRUD role checks.
		        		if(HdServiceDeskUtil.getInstance().isUserContainsRole(ruleConfigRoles.toArray(new String[0]),apiRequest.userId,false)) {
							authorizeCRUDOp  = false;
						} else {
							WorkOrderAuthorizationUtil.getInstance().authorizeAllowedValuesForFields(apiRequest, woID, operation);
						}
		        		
		        } else if("convenience_operation".equals(operationType)){
		        	PreDefaultEntityHandler.DefaultOperations convenienceOp = PreDefaultEntityHandler.DefaultOperations.getOperation(info.operationName); 
		        	if (convenienceOp == PreDefaultEntityHandler.DefaultOperations.RESTORE_FROM_TRASH) {
		        		authorizeCRUDOp = false;
		        		// Restoring passes true for the trash flag, so a request already in trash
		        		// can be authorized.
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
		        		// Move keeps the CRUD check, so the work order's own access rules apply.
		        		authorizeCRUDOp = true; //This will authorize for SDRole
		        	} else if ("upload".equals(info.operationName)) {
		        		if(woID == null){
	        				// An upload with no request id yet needs only ViewRequests; with an id
	        				// it goes through the CRUD check.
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
		        		// The checklist is associated only after access is granted, and a closed
		        		// request further needs EditClosedRequest.
		        		if ( 	WorkOrderAPIUtil.getInstance().isRequestClosed(woID) &&
		        				!ServiceDeskUtil.getInstance().isUserContainsRole("EditClosedRequest", apiRequest.userId) ) {
		        			WorkOrderAPIUtil.getInstance().logWarningMessage(this, "UPDATE operation is unauthorized");
		        			throw new SDPAPIException("api.validation.request.operation.update.unauthorised",
        					 				4002);
		        		}
		        	} else if("get_approval_notification_content".equals(info.operationName) || "submit_for_approval".equals(info.operationName)) {
		    		
                        // A failed approval notification check returns false rather than throwing.
                        if (!RequestMLAUtil.getInstance().authorizeApprNotificationActions(woID)) {
                              return false;
                        }
		    	}
		    } else if("sub_entity".equals(operationType)){
		    	if("attachments".equals(operationKey)){
					authorizeCRUDOp = true; 
				}else if("resolution_attachments".equals(operationKey)){
					authorizeCRUDOp = true; 
					// Resolution attachments cannot be deleted through this path, which rejects
					// the attempt with 4007 instead of 4002.
					if(EntityOperation.DELETE.equals(apiRequest.operation)){
						WorkOrderAPIUtil.getInstance().logWarningMessage(this, "DELETE operation for Resolution attachment is unauthorized");
						throw new SDPAPIException(4007);
					}else if("sub_entity".equals(operationType)){
						Entity subEntity = apiRequest.entity;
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
				 // Image references return this result directly and skip the CRUD role checks
				 // below.
				 return WorkOrderAPIUtil.getInstance().checkReferEntityImageAccess(apiRequest, woID);
			   }
	    	
			// ADD needs CreateRequests and a list needs ViewRequests. A single-record check runs
			// only when woID is known; with no id, no further role is checked.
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
						// A null DO means the record could not be validated for update, and the
						// same DO is then used for the field-level update check.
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
			// isAuthorized is always true here, since a false base result already returned at the
			// start of this block; denials past that point surface as SDPAPIException instead.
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
        // On a failed base check with exactly one id, a merged request is reported as 4007 with
        // its parent. For example, ids [5] merged into 3 give a body with "message" and
        // "parent_request": {"id": 3}. Several ids, or no parent, return false.
        boolean isValid = super.isValidEntity(ids);
        if (isValid){
            return true;
        }else if (ids.length == 1){
            /* If parent request found then throwing exception*/
            JSONObject mergedObject = new JSONObject();
            Long parentWoId = ConversationUtil.getInstance().getParentWoId(new Long(ids[0]));
            if (parentWoId != null) {
                String message = ApiInterfaceUtil.getApiInterfaceImpl().getI18nMsg("sdp.notification.request.merge",new String[]{ids[0].toString(), parentWoId.toString()});
                mergedObject.put("message", message);
                JSONObject parent_request = new JSONObject();
                parent_request.put("id", parentWoId);
                mergedObject.put("parent_request", parent_request);
                throw new SDPAPIException(4007, mergedObject);

            }
        }
        return false;
    }

    protected boolean isNewUDFFlow(){
        return true;
    }

    @Override
    protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
        WorkOrder woBean = (WorkOrder) apiRequest.inputData.getCurrentBeanObject();
        DataObject woDO = super.convertToDO(apiRequest);
        woDO.getRow("WorkOrder");
        woDO.getRow("WorkOrderStates");

        // A queue row with no QUEUEID is dropped, so the add does not write an empty queue link.
        Row queueRow = woDO.getRow("WorkOrder_Queue");
        if (queueRow != null) {
            Long queueID = (Long) queueRow.get("QUEUEID");
            if (queueID == null) {
                woDO.deleteRow(queueRow);
            }
        }

        Row resolutionRow = woDO.getRow("RequestResolution");
        if(resolutionRow != null){
            String resolutionContent = (String) resolutionRow.get("RESOLUTION");
            // A resolution that is null, empty or blank HTML is removed together with every
            // RequestResolver row, so no resolver is stored without a resolution.
            if(resolutionContent == null || resolutionContent.equals("") || StringUtil.getInstance().isHtmlAreaEmpty(resolutionContent)){
                woDO.deleteRow(resolutionRow);
                woDO.deleteRows("RequestResolver", (Criteria) null);
            }
        }
        // The linked work order id is always cleared on add.
        woDO.set("WorkOrderStates", "LINKEDWORKORDERID", null);
        // Add handling runs after the pruning above, so it sees only the rows that will be stored.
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
        WorkOrder woNewBean = (WorkOrder) apiRequest.inputData.getCurrentBeanObject();
        WorkOrderTransientObject woTransObj = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(apiRequest);
        // The clone must be taken before super.updateDOForEdit changes woDO, so the transient
        // object keeps the record as it was before this edit.
        woTransObj.setOldDataObject((DataObject) woDO.clone());
        super.updateDOForEdit(apiRequest, woDO);
    	WorkOrderUpdateAPIUtil.getInstance().invokeUpdateRequestDOHandling(apiRequest, woNewBean, woDO);
    }

}
