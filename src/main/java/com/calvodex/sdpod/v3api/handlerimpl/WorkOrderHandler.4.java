package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.ListResponse;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.SpaceUtil;
import com.calvodex.sdpod.v3api.utils.workorder.RequestUDFScheduleTaskUtil;
import com.calvodex.sdpod.v3api.utils.workorder.RequestUDFUtil;
import com.calvodex.sdpod.v3api.utils.workorder.WOConvenienceOperations;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAddAPIUtil;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderUpdateAPIUtil;
import com.calvodex.sdpod.v3api.workflow.WorkFlowTransientObject;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowHistory;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;
import com.calvodex.servicedesk.sdpapi.v3.util.links.LinksAPIUtil;
import com.calvodex.servicedesk.utils.WorkOrderToAssetUtil;
import com.calvodex.servicedesk.workorder.util.WorkOrderAuthorizationUtil;
import com.calvodex.servicedesk.workorder.util.WorkOrderTransientObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;

/**
 * Request-specific handling of history, links, UDF migration on read, and list validation on top
 * of the default entity handling.
 */
public class WorkOrderHandler extends DefaultEntityHandler {
	private static Logger logger = Logger.getLogger(WorkOrderHandler.class.getName());


	/**
	 * Builds the request history for "add" or "edit" and stores it on the transient object. The
	 * returned list is always empty.
	 */
	@Override
	protected List<FieldDiff> addHistoryForOperation(Object id,String operation, String desc, DataObject newdo, DataObject olddo, NavigationInfo info,EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception{
	List<FieldDiff> returnTo = new ArrayList<FieldDiff>();
   try
   {
	   APIRequest apiRequest = APIContext.getAPIRequest();
	   WorkOrderTransientObject woTransObj = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(apiRequest);

       WorkFlowTransientObject workFlowTransObj = WorkFlowRuleUtil.getWorkFlowTransientObjFromAPIRequest(apiRequest);
       // Workflow history is merged into the operation-specific DO first, so both the add and edit
       // paths pick it up.
       if(workFlowTransObj.workFlowHistory.isPresent())
       {
           woTransObj.mergeToOperationSpecificHistoryDO(((WorkFlowHistory) workFlowTransObj.workFlowHistory.get()).constructHistoryDO(newdo));
       }

	   if("add".equals(operation))
	   {
		   DataObject historyDO = WorkOrderAddAPIUtil.getInstance().handleHistoryForAdd(newdo, woTransObj);

       	   DataObject operationSpecificHistoryDO = woTransObj.getOperationSpecificHistoryDO();
       	   if(operationSpecificHistoryDO != null && !operationSpecificHistoryDO.isEmpty()){
	       	   Long createdTime = (Long) newdo.getFirstValue("WorkOrder", "CREATEDTIME");
	       	   // Sets the workflow and operation-specific entries to one millisecond before the
	       	   // request's CREATEDTIME, so they sort ahead of the add entry. For example, a
	       	   // CREATEDTIME of 1000 gives 999.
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
		   // Edits made by an editor are always logged as INTERMEDIATE_UPDATE, whatever changed.
		   if (woTransObj.getIsLoggedInUserAnEditor()) {
   			historyRow.set("OPERATION", "INTERMEDIATE_UPDATE");
   		   }
   		   else {
			WOConvenienceOperations convenienceOperation = woTransObj.getCurrentConvenienceOperation();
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
				// When a solution is copied from a problem, the entry is attributed to the system
				// user and not to the requester.
				if(workFlowTransObj.entityInternalEvent.isPresent() && WorkOrderAPIUtil.INTERNAL_OPERATIONS.PROBLEM_INCIDENT_COPY_SOLUTION.equals(workFlowTransObj.entityInternalEvent.get())) {
					historyRow.set("OPERATIONOWNERID", ServiceDeskUtil.getInstance().getSystemUser());
				}
			}
			else {
				Long oldStatusID = oldWOBean.getStatusID();
				Long newStatusID = (Long)newdo.getFirstValue("WorkOrderStates", "STATUSID");

				// IS_CANCEL_REQUESTED must be present in newdo, because the value is unboxed into
				// a primitive.
				boolean cancelRequested = (Boolean) newdo.getFirstValue("WorkOrderStates", "IS_CANCEL_REQUESTED");
				boolean cancelRequestedOld = oldWOBean.getIsCancelRequested();

				// A change to a pending status does not count as a status operation. It falls
				// through to the cancel-request checks below.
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
					// If the cancel flag is cleared while the status also changes, neither branch
					// sets OPERATION.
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

		   // The status change comment goes in front of the update reason unless the two are
		   // equal. For example, "Waiting" and "Vendor" become "Waiting Vendor".
		   if((newWOBean.getStatusChangeComments() != null && !newWOBean.getStatusChangeComments().equals("")) && !newWOBean.getStatusChangeComments().equals(description))
			{
				if(description != null) {
					description = newWOBean.getStatusChangeComments() + " "+description;
				}else {
					description = newWOBean.getStatusChangeComments();
				}
			}
		   
		   // A description that is only whitespace is stored as null.
		   if(description!=null && "".equals(description.trim())) {
			   description = null;
		   }
		   historyRow.set("DESCRIPTION", description);
		   historyDO.addRow(historyRow);

		   Map<String,Object> extraDetails = new HashMap<String,Object>();
		   // The old group ID is passed so the update logic can compare it against the new group.
		   extraDetails.put("group",oldWOBean.getGroupID());
		   extraDetails.put("sla_update_comments", newWOBean.getServiceSlaUpdateComments());

		   if (apiRequest.getTransientValue("DESC_HTML_FILE_MISSING") != null) {
			   HashSet<String> fields =  (HashSet<String>) apiRequest.getTransientValue("DESC_HTML_FILE_MISSING");
			   extraDetails.put("DESC_HTML_FILE_MISSING", fields);
		   }
		   WorkOrderUtil.getInstance().getUpdatedData(newdo, historyDO,extraDetails);
		   /* Framing and appending the UDF fields history to the request history. */
		   Field holder = EntityFields.getFieldByName(APIContext.getAPIRequest().entity, "udf_fields");
		   Map<String, Field> udfFieldsMap = UDFValueHandler.getDynamicFields(holder);
		   // History is added here only for multi-select (collection) UDFs. The lambda cannot
		   // throw checked exceptions, so failures are wrapped in a RuntimeException after the
		   // field key is logged.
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

		   if (woTransObj.getIsTechAssignedByTAA()) {
	            Row woHistoryDiffRow = new Row("WorkOrderHistoryDiff");
	            woHistoryDiffRow.set("COLUMNNAME", "TECHAUTOASSIGN");
	            woHistoryDiffRow.set("CURRENT_VALUE", "YES");
	            historyDO.addRow(woHistoryDiffRow);
	       }

		   // Copies the generated HISTORYID onto every history and diff row, which ties the diff
		   // rows to this entry.
		   historyDO.set("WorkOrderHistory", "HISTORYID", historyRow.get("HISTORYID"));
		   historyDO.set("WorkOrderHistoryDiff", "HISTORYID", historyRow.get("HISTORYID"));

		   // If no field produced a diff row, the entry is dropped so that an edit with no change
		   // leaves no empty UPDATE entry.
		   if(!historyDO.containsTable("WorkOrderHistoryDiff")) {
			   historyDO.deleteRow(historyRow);
			}

		   // The set put under this key earlier is a HashSet. A String is found here only when
		   // getUpdatedData has replaced it, and only then is the extra UPDATE_OVER_MISSED_FILE
		   // entry added.
		   if(extraDetails.containsKey("DESC_HTML_FILE_MISSING") && extraDetails.get("DESC_HTML_FILE_MISSING") instanceof String) {
			   Row descHistoryRow = new Row("WorkOrderHistory");
			   descHistoryRow.set("WORKORDERID", newWOBean.getWorkOrderID());
			   descHistoryRow.set("OPERATIONOWNERID", apiRequest.userId);
			   descHistoryRow.set("OPERATIONTIME", Long.valueOf(System.currentTimeMillis()));
			   descHistoryRow.set("OPERATION", "UPDATE_OVER_MISSED_FILE");
			   descHistoryRow.set("DESCRIPTION", extraDetails.get("DESC_HTML_FILE_MISSING"));
			   historyDO.addRow(descHistoryRow);
		   }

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
		   if(woTransObj.getIsFromReqReply()) {
				// The boolean is true only when FCR was set before this edit and is now cleared.
				WorkOrderUpdateAPIUtil.getInstance().updateHistoryRowWrtReplyFlow(historyDO, historyRow.getLong("OPERATIONTIME"), (!newWOBean.getIsFCR() && oldWOBean.getIsFCR()), newWOBean.getWorkOrderID());
				}

			DataObject operationSpecificHistoryDO = woTransObj.getOperationSpecificHistoryDO();
		     if(operationSpecificHistoryDO != null){
                 if(woTransObj.getIsFromReqReply()) {
                     // In the reply flow, the operation-specific entries take the main row's
                     // OPERATIONTIME so that both carry the same time.
                     if(operationSpecificHistoryDO.containsTable("WorkOrderHistory")) operationSpecificHistoryDO.set("WorkOrderHistory","OPERATIONTIME", historyRow.get("OPERATIONTIME"));
                 }
	       	     historyDO.append(operationSpecificHistoryDO);
	       	 }
		     woTransObj.setHistoryDO(historyDO);
	   }
   }
   catch (Exception e)
   {
       logger.log(Level.SEVERE, "Exception occured while handling {0} history modifications {0}{1}",new Object[]{operation,e});
       throw e;
   }
return returnTo;
}

    @Override
    public JSONArray getLinks(Long eid, APIRequest apiRequest, EntityBeanObject eob, boolean forListView, List<String> includeList) throws Exception {

        // Without an entity ID, the links are built only from the user.
        if (eid == null) {
            return LinksAPIUtil.getInstance().getRequestLinksDetails(apiRequest.userId);
        }
        // Loads the work order through the authorization check before any links are built.
        DataObject woDO = WorkOrderAuthorizationUtil.getInstance().validateAndGetWorkorderDO(eid, true);
        return LinksAPIUtil.getInstance().getRequestLinksDetails(eid, HdServiceDeskUtil.getInstance().isTechnicianCheck(apiRequest.userId), apiRequest.userId, woDO, null);
    }
    
    @Override
    public DataObject getEntityDO(Long id) throws Exception {
    	// Requests whose UDF migration is pending or has failed are migrated on read. The DO is
    	// then loaded again so that it reflects the migrated data.
    	DataObject woDo = super.getEntityDO(id);
    	if(woDo.containsTable("RequestUDFMigration")) {
    		Row reqUDFRow = woDo.getFirstRow("RequestUDFMigration");
    		if (reqUDFRow != null) {
    			boolean isMigrated = reqUDFRow.getBoolean("IS_MIGRATED");
    			boolean isErrorOccurred = reqUDFRow.getBoolean("IS_ERROR_OCCURRED");

    			if(!isMigrated || isErrorOccurred) {
    				try{
    					// A failed migration is tried once more. A second failure propagates to
    					// the caller.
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
    				woDo = super.getEntityDO(id);
    			}
    		}
    	}
    	return woDo;
    }

	@Override
	public ListResponse getList(ListInfo input, APIRequest apiRequest) throws Exception {
		// Validation runs for plain list calls with no convenience operation. With allowed-values
		// info, it runs only when the parent entity is one of the supported change or problem
		// associations.
		if((input.getAllowedValuesInfo() == null && apiRequest.convenienceOperationName == null) || (input.getAllowedValuesInfo() != null && isFieldSupportedForAllowedValues(apiRequest))){
			validateAndProcessGetListInfo(input, apiRequest);
		}
		return super.getList(input, apiRequest);
	}

	private Boolean isFieldSupportedForAllowedValues(APIRequest apiRequest) throws Exception {
		if(apiRequest != null) {
			// The parent entity's name is what is matched against the supported associations.
			String referringField = (apiRequest.navigationInfo != null && apiRequest.navigationInfo.getParentEntity() != null) ? apiRequest.navigationInfo.getParentEntity().getName() : null;
			if(referringField != null && ("request_initiated_change".equals(referringField) || "request_caused_by_change".equals(referringField) || "problem_request_association".equals(referringField))){
				return Boolean.TRUE;
			}
		}
		return Boolean.FALSE;
	}

}
