package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.query.util.HdSelectQueryUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.RequestDependencyUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.utils.workorder.RequestNotesAPIUtil;
import com.calvodex.sdpod.v3api.utils.workorder.WOConvenienceOpUtil;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;
import com.calvodex.servicedesk.customfilter.util.CustomFilterUtil;
import com.calvodex.servicedesk.purchase.repository.PurchaseRequestRepository;
import com.calvodex.servicedesk.utils.HdCMDBUtil;
import com.calvodex.servicedesk.utils.TechnicianTimerUtil;
import com.calvodex.servicedesk.utils.WOToPOCommonUtil;
import com.calvodex.servicedesk.utils.WorkOrderToAssetUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.calvodex.servicedesk.workorder.util.WorkOrderTransientObject;
import com.calvodex.servicedesk.workorder.util.WorkOrderValidationUtil;
import com.calvodex.zrmeinteg.recorder.DataRecorder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.tuple.Pair;
import org.json.JSONObject;

public class WorkOrderHandler extends DefaultEntityHandler {

	private static Logger logger = Logger.getLogger(WorkOrderHandler.class.getName());

	@Override
	protected void handleDelete(DataObject entityDO, APIRequest apiRequest, EntityBeanObject entityJSON) throws DataAccessException, Exception {
		Long woID = apiRequest.inputData.getCurrentEntityID();
		WorkOrderTransientObject woTransObj = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(apiRequest);

		Boolean isInternalDirectDelete = woTransObj.getIsInternalScheduleDirectDelete();

		Long userid = HdServiceDeskUtil.getInstance().getUserIdFromAPIContext();
		String userName = null;
		// With no user in the API context, the delete is logged and linked as the system user
		// under the name "System".
		if(userid == null) {
			userid = ServiceDeskUtil.getInstance().getSystemUser();
			userName = "System";
		}
		else {
			userName = HdServiceDeskUtil.getInstance().getUserNameFromAPIContext();
		}

		WorkOrderUtil.getInstance().logDelete(new Long[]{woID}, userName);
		WorkOrderUtil.getInstance().updateLinkInfoOnDelete(new Long[]{woID}, userid);

		boolean hasDepedendency = false;
		Row row = entityDO.getRow("WorkOrder");
		if(row != null) {
			hasDepedendency = (Boolean) row.get("HASDEPENDENCY");
			boolean isActive = (Boolean) row.get("ISPARENT");
			// A parent (ISPARENT) cannot be deleted through the API; only an internal scheduled
			// direct delete may remove it, and every other caller gets SDPAPIException 4017.
			if(!isInternalDirectDelete && isActive){
				throw new SDPAPIException(4017);
			}
		}

		Long statusID = null;
		Long assetID = null;
		Long serviceID = null;
		Boolean isCMDBEnabled = HdServiceDeskUtil.getInstance().isCMDBEnabled();
		DataObject dobj = null;

		if(isCMDBEnabled) {
			Row woRow = entityDO.getRow("WorkOrder");
			Row wosRow = entityDO.getRow("WorkOrderStates");
			statusID = (Long) wosRow.get("STATUSID");
			assetID = (Long) woRow.get("ASSETID");
			serviceID = (Long) woRow.get("SERVICEID");
		}

		WorkOrderUtil.getInstance().removeTrashHistory(woID);
		Long[] purchaseRequestIds = new PurchaseRequestRepository().getAssociatedPurchaseRequests(woID);
		for (Long purchaseRequestId : purchaseRequestIds) {
			WOToPOCommonUtil.getInstance().addEventToPRHistory(purchaseRequestId, "REMOVE_PERMANENTLY", "SERVICEREQUESTID", woID);
		}

		// CMDB counters count only pending requests, so they are decremented only when the deleted
		// request's status is pending; closed requests were never counted.
		if(isCMDBEnabled) {
			if(statusID != null) {
				if(HdServiceDeskUtil.getInstance().getIsPending(statusID)) {
					if(serviceID != null) {
						logger.log(Level.FINE,"Decrementing the counter as request is getting deleted");
						HdCMDBUtil.getInstance().decrementCount(serviceID, "Request", "service");

					}
					if(assetID != null) {
						logger.log(Level.FINE,"Decrementing the counter as request is getting deleted");
						// The asset count is decremented per associated CI, looked up by work
						// order ID, not per ASSETID.
						HdCMDBUtil.getInstance().decrementCount(WorkOrderToAssetUtil.getInstance().getAssociatedCIIDsFromAssets(woID), "Request");
					}
				}
			}
		}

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
		// The row removal runs only after every lookup and cleanup above, because the CMDB values,
		// purchase request IDs and CI IDs are all read by this work order ID first.
		super.handleDelete(entityDO, apiRequest, entityJSON);
        // A failure to record the deletion is logged and swallowed, so it never fails or rolls
        // back a delete that has already run.
        try {
            DataRecorder.getInstance().recordingDeletedEntity(new Long[]{woID}, "Request");
        }catch(Exception e){
            e.printStackTrace();
            logger.log(Level.SEVERE, "Exception in recording deleted entity for zoho reports integration");
        }
	}

	public List<Field> getSubEntitiesWithSaveAsAttachment() {
		ArrayList<Field> subEntitiesField = new ArrayList<>();
		APIRequest apiRequest = APIContext.getAPIRequest();
		// Outside an API request this returns an empty list; otherwise it holds the notifications
		// field of the request's entity.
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
		
		// Only MOVE_TO_TRASH and RESTORE_FROM_TRASH are acted on; any other convenience operation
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
		super.moveToTrash(request);
		// Internal fields are stripped after the base step so the response to the trash operation
		// omits them.
		request.er.removeInternalFields(request.entity);
	}

	@Override
	protected void restoreFromTrash(APIRequest request) {
		super.restoreFromTrash(request);
		request.er.removeInternalFields(request.entity);
	}
	
	@Override
	protected void addSelectColumnsToSelectQuery(SelectQuery query, ListInfo input) throws Exception {
		List<String> requiredFields = null;
		WorkOrderTransientObject woTransientObj = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(APIContext.getAPIRequest());
		
		if (input.getRequiredFields() != null) {
			requiredFields = input.getRequiredFields();
		}
		
		// Exports and requests with no field list keep the requested fields unchanged; only other
		// list calls are rewritten.
		if (!woTransientObj.getIsExport() && requiredFields != null) {
			List<String> modifiedRequiredFields = new ArrayList<String>();
			
			if ( requiredFields != null && !requiredFields.isEmpty() ) {
				for ( String fieldName : requiredFields ) {
					// UDF names are passed through without lookup. Other names are checked by
					// their first dotted segment, so "status.name" is kept when "status" is a
					// field, and unknown names are dropped silently.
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
				modifiedRequiredFields = new ArrayList<String>();
				List<Field> entityFields = EntityFields.getFields(entity);
				for (Field field : entityFields) {
					if ( field.isDefaultFieldInListView() ) {
						modifiedRequiredFields.add(field.getName());
					}
				}
			}
			
			// cancel_requested_is_pending is derived from status and cancel_requested, and
			// is_editing_completed from editing_status, so those source fields are added whenever
			// the derived one is asked for.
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
		
		super.addSelectColumnsToSelectQuery(query, input);
		// Restores the caller's original field list after the query is built, so the added status,
		// template and dependency fields never leak into later steps that read the ListInfo.
		input.setFieldsRequired(requiredFields);
	}

	@Override
	public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception {
		// Requests reached through the projects path get no role scoping here.
		if ("projects".equals(apiRequest.firstTokenInPath)) {
			return;
		}
		
		Boolean applyScopeCriteria = Boolean.TRUE;
		TreeMap filterMap = WorkOrderUtil.getInstance().getDefaultViews(null, false);
		Set<String> defaultViewKeys = filterMap.keySet();
		String filterName = null;
		String forStr = null;
		InputData inputData = apiRequest.inputData;
		if(inputData != null && inputData.getInputJSON() != null && inputData.getInputJSON().has("for")) {
			forStr = inputData.getInputJSON().optString("for");
		}

		if (apiRequest.inputData.listInfoObj.getFilterBy() != null) {
			JSONObject filterBy = new JSONObject(apiRequest.inputData.listInfoObj.getFilterBy());

			// A filter ID is resolved to its internal name only when no name is given; when both
			// are present, the name wins.
			if(filterBy.has("id") && !filterBy.has("name")) {
				filterName = CustomFilterUtil.getInstance().getInternalNameForFilterID("request", filterBy.optLong("id"));
			}
			else if (filterBy.has("name")) {
				filterName = filterBy.getString("name");
			}
		}
		
		ArrayList<String> noScopeFilters = new ArrayList<>();
		noScopeFilters.add("Waiting_Update");
		noScopeFilters.add("Updated_By_Me");
		noScopeFilters.add("Share_Pending");
		noScopeFilters.add("Share_All_Requests");
		
		// These filters skip role scoping entirely.
		if (filterName != null && noScopeFilters.contains(filterName)) {
			applyScopeCriteria = Boolean.FALSE;
		}
		
		if (applyScopeCriteria) {
			Criteria scopeCriteria = HdSelectQueryUtil.getInstance().getRestrictionRoleCriteria("WorkOrder", "WorkOrderStates", "WorkOrder_Queue", filterName, Boolean.valueOf(true));
			
			if ( scopeCriteria != null && ((filterName != null && !defaultViewKeys.stream().anyMatch(filterName::equalsIgnoreCase)) || ((forStr != null) && forStr.equalsIgnoreCase("advanced_search_filter"))) ) { //non-default filters and advanced search also include requests shared with the user
				scopeCriteria = scopeCriteria.or(WorkOrderUtil.getInstance().getShareRequestCriteria(ServiceDeskUtil.getInstance().getUserIdFromAPIContext(), "WorkOrder", Boolean.valueOf(false), Boolean.valueOf(true)));
			}
			
			if ( scopeCriteria != null ) {
				Criteria queryCriteria = query.getCriteria();
				// Scoping is ANDed with any existing criteria, so it can only narrow the result.
				queryCriteria = ( queryCriteria != null ) ? queryCriteria.and(scopeCriteria) : scopeCriteria;
				query.setCriteria(queryCriteria);
			}
		}
		
	}

	@Override
	public SelectQuery getSelectQueryForEntityGet(Long id) throws Exception {
		SelectQuery sql = super.getSelectQueryForEntityGet(id);
		
		WorkOrderTransientObject woTransObj = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(APIContext.getAPIRequest());
		
		// An NMI preview adds a condition on APPR_STATUSID against pending_clarification to the
		// single-entity get.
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
		
		// The migration columns are joined until the global flag reads true; a missing config
		// value defaults to "false", so the join is added.
		Boolean isCompletedForPortal = Boolean.valueOf(GlobalConfigUtil.getInstance().getGlobalConfigValue("IS_COMPLETED_FOR_PORTAL", "RequestUDFMigration", "false"));
		if(!isCompletedForPortal){
			sql.addJoin(new Join("WorkOrder", "RequestUDFMigration", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, 1));
			sql.addSelectColumn(Column.getColumn("RequestUDFMigration", "IS_MIGRATED"));
			sql.addSelectColumn(Column.getColumn("RequestUDFMigration", "WORKORDERID"));
			sql.addSelectColumn(Column.getColumn("RequestUDFMigration", "IS_ERROR_OCCURRED"));
		}
		
		// The ISDELETED filter sits in the join condition rather than in the query criteria.
		Criteria attributeCrit = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), Column.getColumn("Request_UDF_Attributes", "WORKORDERID"), 0);
		attributeCrit = attributeCrit.and(new Criteria(Column.getColumn("Request_UDF_Attributes", "ISDELETED"), Boolean.FALSE, 0));
		sql.addJoin(new Join("WorkOrder", "Request_UDF_Attributes", attributeCrit, 1));
		sql.addSelectColumn(Column.getColumn("Request_UDF_Attributes", "*"));
		
		
		return sql;
	}

	@Override
	protected EntityBeanObject convertToJSON(APIRequest apiRequest, DataObject dobj) throws Exception {
		WorkOrder woBean = (WorkOrder) super.convertToJSON(apiRequest, dobj);

		WorkOrderTransientObject woTransientObj = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(APIContext.getAPIRequest());
		// The fetched DataObject is kept on the transient object so later steps in this request
		// can reuse it.
		woTransientObj.setDataObjectOfEntity(dobj);
		boolean skipTransformForInternalGET = false;
	
		// For updates, the skip flag follows whether the request is internal; for every other
		// operation it comes from the transient object.
		if(EntityOperation.UPDATE.equals(apiRequest.operation)) {
			skipTransformForInternalGET = apiRequest.isInternalReq;
		} else {
			skipTransformForInternalGET = woTransientObj.getSkipTransformForInternalGET();
		}
		if(woBean.getIsServiceRequest()) {
			WorkOrderAPIUtil.getInstance().addCostDetails(woBean, dobj);
		}
		
		if (dobj.containsTable("WorkOrderStates")) {
			String emailIds = (String) dobj.getFirstValue("WorkOrderStates", "EMAIL_CC");
			woBean.setEmailIdsToNotify(WorkOrderAPIUtil.getInstance().getJSONArrayFromString(emailIds));
		}
		
		// The current OLA violation flag is set only for technicians or the system user, and only
		// when the request has both a group and an OLA due time; the OLA row is matched by that
		// group's queue ID.
		if (("Technician".equalsIgnoreCase(ServiceDeskUtil.getInstance().getUserType(APIContext.getLoggedInUserId()))||HdServiceDeskUtil.getInstance().isSystemUserInAPI())&& woBean.getGroupID() != null && woBean.getOLADueTime() != null) {
			Row woGroupOLARow = dobj.getRow("WO_Group_OLA_Info", new Criteria(Column.getColumn("WO_Group_OLA_Info", "QUEUEID"), woBean.getGroupID(), 0));
			
			if (woGroupOLARow != null) {
				Boolean isCurrentOLAViolated = (Boolean) woGroupOLARow.get("IS_VIOLATED");
				woBean.setIsCurrentOLAViolated(isCurrentOLAViolated);
			}
		}
		
		if(!skipTransformForInternalGET){
			WorkOrderValidationUtil.getInstance().validateTemplateFields(woBean, APIContext.getAPIRequest().userId, "view");
		}
		else{
			// Without a transform, template fields are validated with no user and in the
			// technician view.
			WorkOrderValidationUtil.getInstance().validateTemplateFields(woBean, null, "view", "Technician", null);
		}
		
		// Internal gets drop an absent or empty udf_fields object instead of returning it empty.
		if(skipTransformForInternalGET && woBean.has("udf_fields") && (woBean.optJSONObject("udf_fields") == null || woBean.optJSONObject("udf_fields").length() == 0)){
			woBean.remove("udf_fields");
		}
		
		// Internal calls by a real user fill current_user when it is null; any failure is printed
		// and the bean is returned without it.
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
	
	
}
