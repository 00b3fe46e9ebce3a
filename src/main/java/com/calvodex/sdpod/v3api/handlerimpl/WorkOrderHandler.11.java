package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.entity.DynamicField;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.servicedesk.workorder.util.WorkOrderTransientObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import org.json.JSONArray;
import org.json.JSONObject;

public class WorkOrderHandler extends DefaultEntityHandler {

	@Override
	protected Criteria getCriteriaForAllowedValues(Entity referringEntity,
			Field referringField, Long referringEntityId,
			JSONArray thisEntityData, ArrayList<Long> currentValueInDB,
			APIRequest apiRequest) throws Exception {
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

	public boolean isAuthorizedForNonLoginAttachment(AuthInfo parentInfo, EntityBeanObject parentBean, APIRequest apiRequest) {
		return true;
	}

	@Override
	public EntityBeanObject get(Long id, DataObject dobj) throws Exception {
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
							if(!templateId.equals(oldBean.getTemplateID()))
								return new Long[]{templateId, oldBean.getTemplateID()};
						}
						else if(apiRequest.entityId != null){
							requestId = apiRequest.entityId;
						}

						if(requestId != null){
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
				if(woBean.getTemplateID() == null && (woBean.getTemplate() == null || woBean.getTemplate().getName() == null)){
					return new Long[]{WOTemplateUtil.getInstance().getDefaultTemplateID()};
				}
			}
		}
		return null;
	}

}
