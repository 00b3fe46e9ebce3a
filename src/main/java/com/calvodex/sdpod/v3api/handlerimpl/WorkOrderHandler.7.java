package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.servicedesk.tools.ConnectionUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.SDPMetaDataUtil;
import com.calvodex.sdpod.v3api.entity.DynamicField;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.rule.Rule;
import com.calvodex.sdpod.v3api.utils.workorder.RequestUDFUtil;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.sdpod.v3api.workflow.util.RequestWorkFlowRuleUtil;
import com.calvodex.servicedesk.workorder.util.WorkOrderTransientObject;
import com.calvodex.servicedesk.workorder.util.WorkOrderValidationUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Filters request fields out of meta info by the "for" purpose in the input JSON; fields that pass
 * every check still go through the parent's rules.
 */
public class WorkOrderHandler extends DefaultEntityHandler {
	@Override
	protected boolean includeFieldInMetainfo(Field field, InputData input , NavigationInfo parentInfo)
	{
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
			
			// Stays empty when there is no input JSON, so none of the purpose string checks below
			// match.
			String forString = "";
			RequestWorkFlowRuleUtil.ForEnum forEnum = null;
			if(inputJSON!=null) {
				forString=inputJSON.optString("for");
				forEnum = RequestWorkFlowRuleUtil.ForEnum.getValueForString(forString);
				
				// Order matters: a lifecycle enum wins first, and "requestproperties" and
				// "list_view_filter" are tested before the generic enum branch. Any other value
				// that maps to an enum becomes a workflow rule, so the later string checks are
				// reached only when no enum matches.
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
					// Project association also counts as a request list purpose, so it skips the
					// template check and gets the list view table limit on dynamic fields.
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


				// Separate if rather than else-if, so advanced search can be set alongside another
				// purpose.
				if("advanced_search_filter".equals(forString)){
					isAdvSearch=true;
				}
			}
			if(field.isDynamicField() && "resources".equals(((DynamicField)field).getFieldGroup())) {
				boolean srvcCatalogEnabled = HdServiceDeskUtil.getInstance().isModuleEnabled("ServiceCatalog");
				// Resource fields need Service Catalog enabled and one of these purposes, and they
				// are never offered for incident business rule criteria or field updates.
				boolean allowed = isLifeCycle || isReqProp || isWfRule || isDetailsPageMetaInfo || isTemplateForm || isPreviewTemplate;
				boolean isIncidentBR = isWfRule && ("incident_request_business_rule.criteria".equals(forString) || "incident_request_business_rule.field_update".equals(forString));
				if (!srvcCatalogEnabled || !allowed || isIncidentBR){
					return false;
				}
			}

			if (field.isDynamicField() && isRequest && !RequestUDFUtil.getInstance().getTablesallowedForListView().contains(field.getTableName())){
				return false;
			}

			// Fields not present in the template are excluded, except for the purposes listed here
			if (!isLifeCycle && !isWfRule && !isListDtls && !isAdvSearch && !isTimerInitDelay && !isRequest){
				WorkOrderTransientObject transientObject = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(APIContext.getAPIRequest());
				HashSet templateFields = transientObject.getTemplateFields();
				// UDF holder fields always pass, and a null template field set applies no
				// filtering.
				if (!field.isUDFFieldHolder() && templateFields != null && !templateFields.contains(field.getName())){
					return false;
				}
			}

			if(isLifeCycle)
			{																			// adding templatefields to exclude fields from templates
				ArrayList lifeCycleFields = WorkOrderAPIUtil.getAllowedFields("lifecycle");
				WorkOrderTransientObject transientObject = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(APIContext.getAPIRequest());
				HashSet templateFields = transientObject.getTemplateFields();
				HashMap defaultFieldsInTemplate = WOTemplateUtil.getInstance().getDefaultFieldsMap(true, "view");
				// current_user is always included for lifecycle, before the allowed list is
				// checked.
				if(field.getName().equals("current_user")){
					return true;
				}
				else
				{
					if(lifeCycleFields.contains(field.getName()) || (field.isDynamicField() && lifeCycleFields.contains("udf_fields")))
					{

						// Template membership is enforced only for dynamic fields and default
						// template fields. Other allowed fields pass even when absent from the
						// template.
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
			
			if(isWfRule)
			{
				ArrayList rule=null;
				rule=WorkOrderAPIUtil.getAllowedFieldsForWFRule(forString);
				
				if(rule.contains(field.getName()) || (field.isDynamicField() && rule.contains("udf_fields")))
				{
					// current_user returns true at once only for request lifecycle, or business
					// rule or custom trigger criteria. Otherwise it falls through to the remaining
					// checks.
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
			
			if(isTimerInitDelay)
			{
				// The UDF holder is kept so that date UDFs nested under it can be offered.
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

			if(isListDtls)
			{ 
				// Multi-select UDFs are rejected first, because the "udf_" prefix check below
				// would let them through.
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
		// Adds the request identifier as an extra sort column, skipped when grouping. It is
		// skipped when CREATEDTIME or DUEBYTIME is already sorted or the identifier is already
		// present. Those columns are only inspected when a sort field is set, so without one it is
		// always added.
		super.handleSortField(listInfo, query);
		List<String> groupby = listInfo.getGroupByFields();
		if(groupby == null){
			Column col= getColumn(EntityFields.getIdentifierField(Entity.getByName("request")).getName(), query);
			// The flag is true only when the list has an explicit sort field.
			SortColumn sortcolumn = new SortColumn(col, (listInfo.getSortField() != null));
		    List<SortColumn> sortColList = query.getSortColumns();			
		    Boolean isWorkOrderSortPresent = false;
		    Boolean isWorkOrderSortNeeded = true;
		    if(listInfo.getSortField() != null && sortColList != null) {
		    for(int k=0; k< sortColList.size();k++) {
		    	SortColumn sc = sortColList.get(k);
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
		// Lifecycle criteria are built over every table of the entity, while other purposes use
		// the query without select columns.
		if("life_cycle".equals(requiredFor)){
			sq = getSelectQueryWithAllTables();
		}else{
			sq = getSelectQueryWithoutSelectColumns();
		}
		Criteria cri = getCriteria(rule, sq);
		return cri;
	}
	public Criteria getRuleAsCriteria(Rule rule,SelectQuery sq) throws Exception
	{
		if(sq!=null){
			Criteria cri = getCriteria(rule, sq);
			return cri;
		}
		// No query means no criteria.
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
		SelectQuery query = SDPMetaDataUtil.getSelectQueryWithoutSelectColumns(listViewTables);
		return query;
	}
	
	@Override
	protected JSONArray converToJSONArray(APIRequest apiRequest, SelectQuery query, ListInfo listInfo) throws Exception
	{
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
				// With no selected request ids there is nothing to fetch, so an empty array is
				// returned.
				if(transObj.getWoIdsSelectedInGetAll().isEmpty()){
					return list;
				}
				// The range is cleared so all matching rows are fetched. After conversion, the
				// criteria are replaced with the stored list view criteria, and the range is left
				// cleared.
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
			WorkOrderTransientObject transObj = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(APIContext.getAPIRequest());
			if (transObj != null) {
				// A list query prepared earlier in this request takes precedence for the count.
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
		// Reached only after a non-API exception; it is reported as a fixed API error code.
		throw new SDPAPIException(4004);
	}
	
	public String getTrashFilterName(){
		return "TRASH";
	}
	
	protected Criteria getCriteriaForTrashEntities(boolean excludeTrashCriteria){
		if(excludeTrashCriteria){
			// When trash is excluded, this returns a criterion on WorkOrder.ISPARENT being true
			// instead of the trash filter.
			return new Criteria(Column.getColumn("WorkOrder", "ISPARENT"), Boolean.valueOf(true), 0);
		}
		return getCriteriaForTrashFilter();
	}
}
