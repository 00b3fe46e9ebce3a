/*
 * Adjusts a cached admin entity handler for change-management admin entities such as change types,
 * CABs, closure rules, statuses, stages and roles, branching on the entity or request name. Most
 * overrides call the superclass first and then change its result for particular entity names.
 * handleOperation can skip the superclass altogether for some requests. The current request is
 * read from APIContext where no request is passed in. The default status-notification template and
 * the closure rules are read through caches. getSearchCriteria builds the criteria for "xpath"
 * search operands, and getCriteriaForField returns null for that field, so the generic field path
 * adds nothing for it.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AllowedValues;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.ListResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.rule.Expression;
import com.calvodex.sdpod.v3api.rule.Operation;
import com.calvodex.sdpod.v3api.rule.Rule;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.ChangeWorkflowUtil;
import com.calvodex.sdpod.v3api.utils.WorkflowUtil;
import com.calvodex.servicedesk.change.auth.AccessTheChange;
import com.calvodex.servicedesk.changes.admin.ChangeAdminODAPIUtil;
import com.calvodex.servicedesk.changes.util.ChangeODAPIUtil;
import com.calvodex.servicedesk.common.ReadOnlyMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class CMCachedAdminEntityHandler  extends CachedEntityHandler {

	private static Logger logger = Logger.getLogger(CMCachedAdminEntityHandler.class.getName());

	public CMCachedAdminEntityHandler(Entity entity) {
		super(entity);
	}

	/**
	 * For change_type the log message is replaced by the bean's full JSON text. For a CAB add or
	 * update that includes "members", the members array is appended to the message, for example
	 * "<message>,members:[...]". A null map from the superclass is returned as is.
	 */
	@Override
	protected HashMap<String, String> getSysLogInfo(EntityBeanObject resultJSON, EntityOperation operation,
			Map<String, FieldDiff> fieldDiff) {
		
		HashMap<String, String> sysLogInfo = super.getSysLogInfo(resultJSON, operation, fieldDiff);
		if(sysLogInfo != null ) {
			if("change_type".equals(resultJSON.getEntityOrRelationName())) {
				sysLogInfo.put("message", resultJSON.toString());
			}
		}
		
		if("cab".equals(resultJSON.getEntityOrRelationName()) && 
		(operation.equals(EntityOperation.ADD) || operation.equals(EntityOperation.UPDATE))
		&& sysLogInfo != null)
		{
			if(resultJSON.has("members")) {
				
				sysLogInfo.put("message", sysLogInfo.get("message")+","+"members"+":"+  resultJSON.getJSONArray("members"));
			}
		}
		
		return sysLogInfo;
	}
	
	@Override
	protected void updateDOForEdit(APIRequest apiRequest, DataObject dobj) throws Exception {
		// The superclass applies the edited values to dobj first, and the closure-rule propagation
		// then adds its row updates to the same DataObject.
		super.updateDOForEdit(apiRequest, dobj);
		if(apiRequest.entity.getName().equals("change_closure_rule")) {
			handleClosureRuleCSIConfig(apiRequest, dobj);
		}
	}
	// Keeps the mandatory flags of category, subcategory and item closure rules consistent with each other
	private void handleClosureRuleCSIConfig(APIRequest apiRequest, DataObject dobj) throws Exception {
		logger.log(Level.INFO,"Handling Closure Rule for CSI Config");
		// The old bean comes from authInfo and must already be filled in by the time the edit is
		// applied, because its mandatory flag is compared with the new one.
		EntityBeanObject oldBean = apiRequest.authInfo.oldBean;
		EntityBeanObject newBean = apiRequest.inputData.getCurrentBeanObject();
		String columnName = newBean.getString("column_name");
		boolean isMandatory = newBean.getBoolean("mandatory");
		boolean wasMandatory = oldBean.getBoolean("mandatory");
		// Nothing changes unless the edited rule is one of the three category columns and its
		// mandatory flag actually flipped, so re-saving an unchanged flag causes no extra updates.
		if(("subcategoryid".equals(columnName) || "itemid".equals(columnName)
			|| "categoryid".equals(columnName)) && isMandatory != wasMandatory ) {
			//Handling C ==>SC->Item
			DataObject closureRulesDO = (DataObject)getFromCache().clone();
			// The rows are looked up in a clone of the cached closure rules. This path relies on
			// rows for all three column names being present there.
			Row categoryRow = closureRulesDO.getRow("ChangeClosureRules", new Criteria(Column.getColumn("ChangeClosureRules", "COLUMNNAME"), "categoryid", QueryConstants.EQUAL));
			Row subCategoryRow = closureRulesDO.getRow("ChangeClosureRules", new Criteria(Column.getColumn("ChangeClosureRules", "COLUMNNAME"), "subcategoryid", QueryConstants.EQUAL));
			Row itemRow = closureRulesDO.getRow("ChangeClosureRules", new Criteria(Column.getColumn("ChangeClosureRules", "COLUMNNAME"), "itemid", QueryConstants.EQUAL));
			// The three rules form a chain, category then subcategory then item, and a lower level
			// stays mandatory only while the levels above it are. For example, item changing from
			// false to true also sets subcategory and category to true. Category changing to false
			// clears subcategory and item. Category becoming mandatory, or item becoming optional,
			// changes nothing else.
			if("categoryid".equals(columnName) && isMandatory == false) {
				subCategoryRow.set("MANDATORY", false);	
				dobj.updateBlindly(subCategoryRow);
				itemRow.set("MANDATORY", false);
				dobj.updateBlindly(itemRow);
				
			}else if("itemid".equals(columnName) && isMandatory) {
				subCategoryRow.set("MANDATORY", true);	
				dobj.updateBlindly(subCategoryRow);
				categoryRow.set("MANDATORY", true);
				dobj.updateBlindly(categoryRow);
			}
			
			else if("subcategoryid".equals(columnName)) {
				if(isMandatory) {
					categoryRow.set("MANDATORY", true);
					dobj.updateBlindly(categoryRow);
				}
				
				else {
					itemRow.set("MANDATORY", false);
					dobj.updateBlindly(itemRow);
				}
			}
			
			
			
		}
	}
	
	@Override
	protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
		// When a status is created, the superclass's DataObject is extended with a notification
		// template row and a workflow status configuration row that points at it.
		DataObject DO = super.convertToDO(apiRequest);
		if("change_status".equals(apiRequest.getEntityOrRelationshipName()))
		{
			Map defaultNotificationContent = getDefaultStatusNotifTempContent();
			
			Row notificationRow = new Row("NotificationContent");
			notificationRow.set("NOTIFICATIONTYPE", "Change_Status");
			notificationRow.set("SUBJECT", defaultNotificationContent.get("subject"));
			notificationRow.set("CONTENT", defaultNotificationContent.get("message"));
			notificationRow.set("ISENABLED", Boolean.TRUE);
			notificationRow.set("MODULE", "change");
			DO.addRow(notificationRow);
			
			Row wfStatusConfig = new Row("changewf_statusconfigurations");
			// The configuration row copies its ids from rows already in DO, so the
			// Change_StatusDefinition row produced by the superclass must be present when this
			// runs.
			wfStatusConfig.set("NOTIFICATIONCONTENTID",notificationRow.get("NOTIFICATIONCONTENTID"));
			wfStatusConfig.set("STATUSID",DO.getRow("Change_StatusDefinition").get("WFSTATUSID"));
			wfStatusConfig.set("ISACTIVEINWF",Boolean.TRUE);
			DO.addRow(wfStatusConfig);
		}
		
		return DO;
	}

	/**
	 * Returns the default subject and message from the cache. On a miss, it reads the
	 * NotificationContent row of type Change_Status_Default, wraps subject and message in a
	 * ReadOnlyMap and stores that under the cache key, tied to the NotificationContent table. The
	 * map is read-only because the same instance is handed to every caller that hits the cache.
	 */
	private ReadOnlyMap<String, String> getDefaultStatusNotifTempContent() throws Exception {

		TreeMap<String,String> map = new TreeMap<String,String>();
		List tableNames = new ArrayList();
		tableNames.add("NotificationContent");
		ReadOnlyMap<String,String> data = (ReadOnlyMap<String, String>) CacheUtil.getFromCache("DEFAULT_NOTIFICATION_CONTENT", tableNames, true);
		
		if(data == null)
		{
			Criteria cri  = new Criteria(Column.getColumn("NotificationContent", "NOTIFICATIONTYPE"), "Change_Status_Default", QueryConstants.EQUAL);
			DataObject dataObject = DataAccessUtil.getInstance().get("NotificationContent", cri);
			// Only the first matching row is read, and its SUBJECT and CONTENT are converted with
			// toString.
			Row row = dataObject.getRow("NotificationContent");
			map.put("subject", row.get("SUBJECT").toString());
			map.put("message", row.get("CONTENT").toString());
			data = new ReadOnlyMap<>(map);
			CacheUtil.addToCache("DEFAULT_NOTIFICATION_CONTENT", data,tableNames);

		}
		return data;
	}

	@Override
	protected String[] getFieldsForAllowedValues() {
		String[] parentAllowedFieldsArray = super.getFieldsForAllowedValues();
		// The choice is made from the request held in APIContext, not from this handler's entity,
		// except in the last branch. Each branch copies the parent's array into a list before
		// adding names, so the parent array is never modified.
		String entityName = APIContext.getAPIRequest().getEntityOrRelationshipName();
		if("change_status".equals(entityName))
		{
			ArrayList<String>  fieldsList = new ArrayList<>(Arrays.asList(parentAllowedFieldsArray));
			fieldsList.add("stage");
			fieldsList.add("prominent");
			fieldsList.add("action_name");
			fieldsList.add("internal_name");
			return fieldsList.toArray(new String[0]);
		}
		else if("change_stage".equals(entityName)) 
		{
			ArrayList<String>  fieldsList = new ArrayList<>(Arrays.asList(parentAllowedFieldsArray));
			fieldsList.add("internal_name");
			fieldsList.add("stage_index");
			return fieldsList.toArray(new String[0]);
		}
		else if("change_type".equals(entityName)) 
		{
			ArrayList<String>  fieldsList = new ArrayList<>(Arrays.asList(parentAllowedFieldsArray));
			fieldsList.add("color");
			return fieldsList.toArray(new String[0]);
		}
		else if("change".equals(entityName) && "change_status".equals(entity.getName()))
		{
			ArrayList<String>  fieldsList = new ArrayList<>(Arrays.asList(parentAllowedFieldsArray));
			fieldsList.add("stage");
			return fieldsList.toArray(new String[0]);
		}
		return parentAllowedFieldsArray;
	}
	
	
	@Override
	public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob,
			APIRequest apiRequest) throws Exception {
		
		// Special cases are combined with the superclass's verdict by AND, except for one status
		// delete, which is refused outright.
		boolean isAuth = super.isAuthorized(info, definedRoles, eob, apiRequest);
		
		if("change_status".equals(apiRequest.entity.getName()) && apiRequest.operation.equals(EntityOperation.DELETE))
		{
			// The status named "Requested" in the "Submission" stage can never be deleted,
			// whatever the superclass decided.
			String stageName = eob.getJSONObject("stage").getString("internal_name");
			String statusName = eob.getString("internal_name");
			if(statusName.equals("Requested") && stageName.equals("Submission"))
			{
				return false;
			}
		}
		else if("cab".equals(apiRequest.entity.getName()))  {
			// Without a user id from ServiceDeskUtil, CAB access depends on the request's user
			// being associated with change 0. Otherwise it depends on access to the change module.
			if(ServiceDeskUtil.getInstance().getUserId() == null) {
				isAuth = isAuth && AccessTheChange.getInstance().isUserAssociatedToChange(0L, apiRequest.userId);
 			} else{
 				isAuth = isAuth && AccessTheChange.getInstance().toAccessChangeModule();
 			}
		}
		
		
		
		
		return isAuth;
	}
	
	@Override
	public APIResult handleOperation(APIRequest apiRequest) throws SDPAPIException, Exception {

		// For any request nested under a change, the parent bean is replaced with the full change
		// JSON before the operation runs, so later steps see the complete parent.
		if (apiRequest.navigationInfo != null
				&& apiRequest.navigationInfo.getParentEntity().getName().equals("change")) {

			apiRequest.navigationInfo.setParentBean((EntityBeanObject) ChangeODAPIUtil.getInstance()
					.getParentChangeJSON(apiRequest, null, true));

		}
		APIResult apiResult ;
		if (apiRequest.entity.getName().equals("change_status")
				&& apiRequest.convenienceOperationName.equals("allowed_values")
				&& apiRequest.navigationInfo != null && apiRequest.navigationInfo.getParentId() != null) {

			// Listing allowed statuses under one change fetches up to 50 rows and then keeps only
			// those the user may move to. The requested row count is used as the limit for the
			// filtered result, with 10 when no list info was sent. For example, with a request for
			// 10, the loop stops at the tenth permitted status. If it stops before the last
			// fetched status, hasMoreRows is true.
			int oldRowCount = 10;
			int newRowcount = 50;
			ListInfo listInfo = apiRequest.inputData.listInfoObj;
			if (listInfo != null) {
				oldRowCount = listInfo.getRowCount();
				listInfo.setRowCount(newRowcount);
			} else {
				listInfo = new ListInfo();
				listInfo.setRowCount(newRowcount);
				apiRequest.inputData.listInfoObj = listInfo;
			}
			apiResult = super.handleOperation(apiRequest);
			JSONObject responseJson = ((AllowedValues) apiResult.er).getResultJSON(EntityOperation.GET);
			boolean hasMoreRows = false;
			JSONArray statuses = responseJson.getJSONArray("status");
			Long changeId = apiRequest.navigationInfo.getParentId();
			Long userId = apiRequest.userId;

			// The return value is not used here. The code then reads the request transient value
			// under a key built from the same change id and user id.
			AccessTheChange.getInstance().getUIPermissionsForAllStages(changeId, userId);
			JSONObject permissionJSON = (JSONObject) apiRequest
					.getTransientValue("StagePermissionsBeforeApplyingWFSetting_" + changeId + "_" + userId);
			
			JSONArray resultArray = new JSONArray();
			boolean allowedForGlobalEdit = AccessTheChange.getInstance().toAllowGlobalEdit(userId, changeId, null);
			int count = 0;
			int curr_ind;
			for (curr_ind = 0; curr_ind < statuses.length() && count != oldRowCount; curr_ind++) {

				JSONObject status = statuses.getJSONObject(curr_ind);
				String stageId = status.getJSONObject("stage").getString("id");
				boolean isProminent = status.getBoolean("prominent");
				// A prominent status needs "approve" on its stage. Any other status needs "edit"
				// on its stage or global edit rights. For example, a non-prominent status in a
				// stage without edit is still kept when allowedForGlobalEdit is true.
				boolean permission = isProminent ? permissionJSON.getJSONObject(stageId).optBoolean("approve")
						: permissionJSON.getJSONObject(stageId).optBoolean("edit") || allowedForGlobalEdit;
				if (permission) {
					resultArray.put(status);
					count++;
				}
			}
			if (curr_ind != statuses.length()) {
				hasMoreRows = true;
			}

			// The response carries the filtered array, the change id as entity id and a new
			// ListInfo, not the one whose row count was raised to 50.
			EntityMessages message = new EntityMessages();
			message.setEntityID(changeId);
			ListResponse response = new ListResponse("status", resultArray, new ListInfo(), message,
					resultArray.length(), hasMoreRows);
			apiResult = new APIResult(response);

		} else if(apiRequest.entity.getName().equals("change_stage") && apiRequest.convenienceOperationName.equals("udf_fields")){
			EntityOrRelationshipResponse er =
					new EntityOrRelationshipResponse("stage_udf_fields");
			JSONObject stageUDFMap = ChangeAdminODAPIUtil.getInstance().getStageUDFMappingJson();
			er.setData(stageUDFMap);
			apiResult = new APIResult(er);
		}
		else {
			apiResult = super.handleOperation(apiRequest);
		}

		return apiResult;
	}

	@Override
	public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception {
		super.applyScopingRulesForSelectQuery(query, apiRequest);
		if(apiRequest != null)
		{
			if(apiRequest.getEntityOrRelationshipName().equals("change_closure_rule")){
				// When the Assets module is off, the "assets" closure rule is hidden as well.
				if(!ServiceDeskUtil.getInstance().isModuleEnabled("Assets")){
					Criteria licenseCrit = new Criteria(Column.getColumn("ChangeClosureRules", "COLUMNNAME"),"assets",QueryConstants.NOT_EQUAL);
					// The assets exclusion is ANDed onto any criteria the superclass scoping
					// already set, or becomes the only criteria.
					query.setCriteria(query.getCriteria() == null ? licenseCrit : query.getCriteria().and(licenseCrit));
				}
			}
		}
	}

	@Override
	protected Criteria getSearchCriteria(ListInfo input, SelectQuery sq) throws Exception {
		// For change_role searches, each rule operation whose left operand is "xpath" is turned
		// into ChangeRoles criteria here, because getCriteriaForField returns null for that field.
		Criteria criteria = super.getSearchCriteria(input, sq);
		if("change_role".equals(APIContext.getAPIRequest().getEntityOrRelationshipName()))
		{
			Rule rule = input.getSearchRule();
			if(rule != null)
			{
				Iterator<Expression> it = rule.getExpressions().iterator(); 
				while(it.hasNext())
				{
					// Every expression in the rule is cast to Operation, so this code expects the
					// rule's expressions to be operations.
					Operation op = (Operation) it.next();
					boolean isArray = false;
					if(op.getLeftOperand().toString().equals("xpath"))
					{
						String rightOp = op.getRightOperand().toString();
						// A list such as "[a, b]" or "[a]" has its brackets stripped and is split
						// into its values. A single value gets a trailing comma so that split yields
						// it as one element, and empty pieces are skipped.
						if((rightOp.contains("[") && rightOp.contains(",")) || (rightOp.startsWith("[") && rightOp.endsWith("]")))
						{
							rightOp = rightOp.replace("[", "");
							rightOp = rightOp.replace("]", "");
							isArray = true;
						}
						else
						{
							rightOp = rightOp + ",";
						}
						// For example, "[change.cabs, change.change_owner]" becomes "change.cabs,
						// change.change_owner" and splits into two values. "change.cabs" becomes
						// "change.cabs," and splits into one value.
						String[] values = rightOp.split(",\\s*");
						Criteria listCriteria = null;
						
						
						for(String xpathValue : values){
							if(! "".equals(xpathValue))
							{
								Column column = null;
								String value = null;
								// The four fixed xpaths map to role names in the NAME column. Any
								// other value is matched on the ID column.
								if(xpathValue.equals("change.cabs"))
								{
									column = Column.getColumn("ChangeRoles", "NAME");
									value = "CAB";
								}
								else if(xpathValue.equals("change.change_manager"))
								{
									column = Column.getColumn("ChangeRoles", "NAME");
									value = "ChangeManager";
								}
								else if(xpathValue.equals("change.change_owner"))
								{
									column = Column.getColumn("ChangeRoles", "NAME");
									value = "ChangeOwner";
								}
								else if(xpathValue.equals("change.change_requester"))
								{
									column = Column.getColumn("ChangeRoles", "NAME");
									value = "ChangeRequester";
								}
								else 
								{
									column = Column.getColumn("ChangeRoles", "ID");
									// The id is the text between the first "==" and the first ")".
									// For example, "x(id==5)" yields "5".
									value = (xpathValue.substring(xpathValue.indexOf("==")+2, xpathValue.indexOf(")")));
								}
								Criteria cri = new Criteria(column,value,QueryConstants.EQUAL);
								String symbol = op.getSymbol();
								if(symbol.equals("!=")) {
									cri = new Criteria(column,value,QueryConstants.NOT_EQUAL);
								}
								// Array values are OR-combined among themselves (AND-combined for
								// "!="), and the list is AND-combined with existing criteria.
								// Single values are AND-combined.
								if(isArray)
								{
									// With "=" and the list [change.cabs, change.change_owner],
									// this builds NAME=CAB OR NAME=ChangeOwner. With "!=" it
									// builds NAME!=CAB AND NAME!=ChangeOwner.
									listCriteria = listCriteria == null ? cri : (symbol.equals("!=") ? listCriteria.and(cri) : listCriteria.or(cri));
								}
								else if(criteria != null)
								{
									criteria = criteria.and(cri);
								}
								else
								{
									criteria = cri;
								}
							}
						}
						if(listCriteria != null)
						{
							// The combined list criteria is ANDed onto the search criteria once,
							// after all values of the operation are processed.
							criteria = criteria == null ? listCriteria : criteria.and(listCriteria);
						}
					}
				}	
			}			
		}
		return criteria;
	}
	
	
	@Override
	protected void handleSortField(ListInfo input, DataObject dobj) throws Exception {
		String sortField = input.getSortField();
		JSONArray sortFields = input.getSortFields();
        // Stages default to sorting by stage_index only when the request gives no sort field, no
        // sort fields array and no sort JSON. The default is set before the superclass runs, so
        // the superclass uses it.
        if(entity.getName().equals("change_stage") && sortField == null && (sortFields == null || sortFields.length() == 0) && input.getSortJSON() == null){
         	input.setSortField("stage_index");
        }
        super.handleSortField(input, dobj);}

	@Override
	protected Criteria getCriteriaForField(Field field, Object val, int comparator) throws Exception {
		if(!field.getName().equals("xpath"))
		{
			return super.getCriteriaForField(field, val, comparator);
		}
		// Returning null keeps "xpath" out of the generic field criteria, because
		// getSearchCriteria handles it for role searches.
		return null;
	}	
	
	@Override
	protected String getNameFieldValueForEntity(Entity entityObj, DataObject dataObject,
			List<FieldDiff> historyDiffValues) throws Exception {
		
		// A role permission record is named in history by the value of its id column, read from
		// the row for that field's table in the given DataObject.
		if(entityObj.getName().equals("change_role_permissions"))
		{
			Field field = EntityFields.getFieldByName(entityObj,"id");
			Row newRow = dataObject.getRow(field.getTableName());
			return newRow.get(field.getColumnName()).toString();
		}
		return super.getNameFieldValueForEntity(entityObj, dataObject, historyDiffValues);	
	}
	

	protected Criteria getBaseCriteriaForAllowedValues(Criteria crit, Entity referringEntity, Field referringField,
			Long referringEntityId, Object thisEntityData, Object currentValueInDB, ArrayList<Join> joins,
			APIRequest apiRequest) throws Exception {

		// Only stage and status allowed values are narrowed. For any other field, the incoming
		// criteria is returned unchanged.
		if ((referringField.getName().equals("stage") || referringField.getName().equals("status"))) {

			JSONObject inputData;
			// While copying a change, the input is wrapped as {"change": ...} so the lookups
			// below, which use the referring entity's name, find it.
			if (apiRequest.getTransientValue("COPY_CHANGE") != null) {
				JSONObject copyInputData = new JSONObject();
				copyInputData.put("change", apiRequest.inputData.getInputJSON());
				inputData = copyInputData;
			} else {
				inputData = apiRequest.inputData.getInputJSON();
			}

			if (inputData != null && (inputData.has("workflow_id") || (inputData.has(referringEntity.getName())
					&& inputData.getJSONObject(referringEntity.getName()).has("workflow") && inputData
							.getJSONObject(referringEntity.getName()).optJSONObject("workflow") != null))) {
				// The workflow id comes from a top-level "workflow_id" if present. Otherwise it
				// comes from the referring entity's "workflow.id". Failing both, the workflow
				// object is resolved through checkAllowedValueAndGetId.
				Long workflowId = null;
				if (inputData.has("workflow_id")) {
					workflowId = inputData.getLong("workflow_id");
				} else if (inputData.getJSONObject(referringEntity.getName()).getJSONObject("workflow")
						.has("id")) {
					workflowId = inputData.getJSONObject(referringEntity.getName()).getJSONObject("workflow")
							.getLong("id");
				} else {
					EntityBeanObject wfObj = EntityBeanObject.getNewBeanObject(Entity.getByName("workflow"),
							inputData.getJSONObject(referringEntity.getName()).getJSONObject("workflow"));
					workflowId = APIFrameworkUtil.checkAllowedValueAndGetId(referringEntity,
							referringEntity.getFieldByName("workflow"), referringEntityId, wfObj, null);
				}
				EntityBeanObject workflow = WorkflowUtil.getPartialDataFromCache(workflowId);
				// Narrowing happens only when the workflow's allowed_stages_config is
				// "ONLY_WF_STAGES". In that case the stage or status criteria for that workflow is
				// ANDed onto crit, and crit is left as is when that criteria is null.
				boolean isOnlyWFStagesEnabled = workflow.getString("allowed_stages_config")
						.equals("ONLY_WF_STAGES");
				if (isOnlyWFStagesEnabled) {
					Criteria stCrit = referringField.getName().equals("stage")
							? ChangeWorkflowUtil.getInstance().getWorkflowStageCriteriaByWorkflowID(workflowId)
							: ChangeWorkflowUtil.getInstance().getWorkflowStatusCriteriaByWorkflowID(workflowId);

					if (stCrit != null) {
						crit = crit.and(stCrit);
					}
				}
			} else if (referringEntityId != null) {
				JSONObject change;
				if (referringEntity.getName().equals("change")
						&& apiRequest.operation.equals(EntityOperation.UPDATE)) {
					change = apiRequest.inputData.getCurrentBeanObject();
				} else {
					change = ChangeODAPIUtil.getInstance().getParentChangeJSON(apiRequest, null, Boolean.TRUE);
				}
				boolean isOnlyWFStagesEnabled = ChangeWorkflowUtil.getInstance()
						.isWFDrivenStageEnabled(change);
				if (isOnlyWFStagesEnabled) {
					// If the change's workflow has no id, optLong yields 0, and that value is
					// passed to the criteria lookup.
					Long workflowId = change.getJSONObject("workflow").optLong("id");
					Criteria stCrit = referringField.getName().equals("stage")
							? ChangeWorkflowUtil.getInstance().getWorkflowStageCriteriaByWorkflowID(workflowId)
							: ChangeWorkflowUtil.getInstance().getWorkflowStatusCriteriaByWorkflowID(workflowId);

					if (stCrit != null) {
						crit = crit.and(stCrit);
					}

				}
			}

		}
		return crit;

	}
}
