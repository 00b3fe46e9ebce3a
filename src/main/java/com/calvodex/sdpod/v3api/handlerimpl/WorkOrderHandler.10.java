package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.iam.xss.IAMEncoder;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.query.util.HdSelectQueryUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.SDPMetaDataUtil;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.entity.DynamicField;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.rule.Rule;
import com.calvodex.sdpod.v3api.rule.RuleParser;
import com.calvodex.sdpod.v3api.rulevalidator.EntityRuleValidator;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.TaskUtil;
import com.calvodex.sdpod.v3api.utils.WorklogUtil;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil;
import com.calvodex.sdpod.v3api.workflow.WorkFlowTransientObject;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;
import com.calvodex.servicedesk.customfilter.module.RequestFilterImpl;
import com.calvodex.servicedesk.lucene.util.LuceneIndexUtil;
import com.calvodex.servicedesk.mail.bean.RequestMail;
import com.calvodex.servicedesk.workorder.util.WorkOrderTransientObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Request-specific handler. It layers the request rules for links, $-variable values, child
 * history, search, grouping and inline media copying on top of DefaultEntityHandler.
 */
public class WorkOrderHandler extends DefaultEntityHandler
{
	private static Logger logger = Logger.getLogger(WorkOrderHandler.class.getName());

	@Override
    protected String generateLink(Long woID, String fieldName, EntityBeanObject entityObj) 
    {	
		// A link from the request workflow rules wins. The default link is used when no util
		// exists for "request" or the util returns null.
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
		EntityBeanObject entityBeanObj = entityObj;
		WorkOrder bean = (WorkOrder) entityBeanObj;

		WorkOrderTransientObject transObj = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(APIContext.getAPIRequest());

		// Site columns other than "site" itself are handled here, and only when the request has a
		// site. Site details are loaded once and kept on the request's transient object, so later
		// site columns reuse them.
		if (colName != null && !"site".equals(colName) && colName.startsWith("site") && bean.getSiteID() != null) 
		{
			if (transObj.getSiteDetailsDO() == null && bean.getSiteID() != null) {
				DataObject dob = ServiceDeskUtil.getInstance().getSiteDetails(bean.getSiteID());
				transObj.setSiteDetailsDO(dob);
			}

			WorkFlowRuleUtil.getWorkFlowTransientObjFromAPIRequest(APIContext.getAPIRequest());

			// Only siteAddress is built here. Other site columns fall through to the generic
			// lookup at the end.
			if ("siteAddress".equals(colName) && transObj.getSiteDetailsDO() != null) {
				DataObject siteDetailsDO = transObj.getSiteDetailsDO();
				// DOOR_NO, STREET and LANDMARK are joined by single spaces, skipping null parts.
				// For example, door "12", no street and landmark "Near park" give "12 Near park".
				// With no address row the result is "".
				Row siteAdd = siteDetailsDO.getRow("AaaPostalAddress");
				String siteAddrStr = "";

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

				// Encoding runs once on the joined string, not on each part.
				if(encode){
					return IAMEncoder.encodeHTML(siteAddrStr);
				}

				return siteAddrStr;
			}
		}

		if(colName.startsWith("udf_fields.udf_") && colName.endsWith(".name")) {

			// The value is fetched unencoded so a multi-select JSON array can be parsed first.
			// Each option is then encoded on its own.
			String value = super.getValueToReplace(colName,entityObj,false);

			// strip the "udf_fields." prefix and the ".name" suffix
			String apiKey = colName.substring(11,colName.indexOf(".name"));

			// For example, "udf_fields.udf_sline_5.name" gives the key "udf_sline_5", since
			// "udf_fields." is 11 characters.
			DynamicField dynamicField = (DynamicField) EntityFields.getFieldByName(Entity.getByName("request"), apiKey);

			// Fields that reference a department get the department's site name appended in
			// parentheses.
			boolean isDepartmentAdditionalField = dynamicField != null && "department".equals(dynamicField.getRefEntityName());

			// A multi-select value arrives as a JSON array string and becomes a comma list with no
			// spaces. For example, ["A","B"] gives "A,B", or "A (S1),B" when only A's department
			// has site S1.
			if (colName.contains("udf_multiselect_") && value != null && value.startsWith("[") && value.endsWith("]")) {

				JSONArray udfValuesObj = ((JSONArray) ((WorkOrder) entityObj).getUDFValue(apiKey));
				JSONArray options = new JSONArray(value);

				StringBuilder optionBuilder = new StringBuilder();
				int optionLength = options.length();

				for (int index = 0; index < optionLength; index++) {
					optionBuilder.append(encode ? APIFrameworkUtil.encodeHTML(options.getString(index)) : options.getString(index));

					if (isDepartmentAdditionalField) {
						// The raw UDF array is read by the same index as the display array, so
						// both must list the options in the same order.
						EntityBeanObject optionObj = (EntityBeanObject) udfValuesObj.get(index);

						String siteName = optionObj != null && optionObj.has("site") && !optionObj.isNull("site") ? optionObj.getEntityBeanObject("site").getString("name") : null;

						if (siteName != null) {
							optionBuilder.append(" (").append(encode ? APIFrameworkUtil.encodeHTML(siteName) : siteName).append(")");
						}
					}

					// No separator is added after the last option.
					if (index < optionLength - 1) {
						optionBuilder.append(",");
					}
				}

				value = optionBuilder.toString();
			} else if (!colName.contains("udf_multiselect_") && value != null && !value.isEmpty() && isDepartmentAdditionalField) {

				// For single-select department fields the name and the site are encoded
				// separately, and the site suffix is added after the name is encoded.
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

		// The two resource-summary variables differ only in the Boolean passed, matching their
		// WithCost and WithoutCost names.
		if ("ResourceSummaryWithCost".equals(colName)) {
			return WorkOrderAPIUtil.getInstance().getResourcesSummaryForNotificationOverUDF(bean.getWorkOrderID(),
					bean.getTemplateID(), bean.getServiceCost(), bean.getTotalCost(), Boolean.TRUE, bean);

		}

		if ("ResourceSummaryWithoutCost".equals(colName)) {
			return WorkOrderAPIUtil.getInstance().getResourcesSummaryForNotificationOverUDF(bean.getWorkOrderID(),
					bean.getTemplateID(), bean.getServiceCost(), bean.getTotalCost(), Boolean.FALSE, bean);


		}
		if(colName.contains("udf_mline_")){
			String value = super.getValueToReplace(colName, entityObj, encode);
			// Line breaks are converted after encoding, so the inserted tags are not escaped. The
			// CRLF alternative is tried first, so "a\r\nb" gives "a<br>b" rather than two tags.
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
    		// When the workflow restricts $-variable replacement, fields of this entity hidden
    		// from requesters resolve to null. These are fields on the requester-forbidden list,
    		// or template fields with requester_can_view false. Fields of other entities are not
    		// affected. Any exception is printed, and normal traversal follows.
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
		logger.log(Level.FINE, "addHistoryForChildUpdate ");
		// Workflow history is persisted on every child update, before deciding whether the child
		// gets its own entry. Only worklog children get one, or, in MSP/SCP mode, children
		// accepted by isHistoryNeededForMSPChilds.
		persistWorkFlowHistory(newdo);

		if (childEntity.getName().equals("request_worklog") || (ServiceDeskUtil.isMSPOrSCP() && isHistoryNeededForMSPChilds(childEntity)))
		{
			super.addHistoryForChildUpdate(parentId, childEntity, operationName, desc, differingValues, newdo, entityIDMap, additionalInfo);
		}
	}

	private void persistWorkFlowHistory(DataObject entityDO)
	{
		WorkFlowTransientObject workFlowTransObj = WorkFlowRuleUtil.getWorkFlowTransientObjFromAPIRequest(APIContext.getAPIRequest());

		// Entries are persisted only when a workflow history exists and has an extended module.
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
		String columnName = field.getColumnName();
		String entityName = field.getEntity().getName();

		// Any entity whose name contains "task" is mapped through TaskUtil. Worklog columns keep
		// only their first letter upper case, e.g. "TIME_SPENT" becomes "Time_spent". An empty
		// column name throws here.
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

		if("request_worklog".equals(entityName))
		{
			operationName = TaskUtil.getInstance().transformOperationNameForHistory(operation,entityIDMap);

			// The TaskUtil-transformed operation name always ends in "worklog".
			operationName = operationName+"worklog";
		}

		return operationName;
	}

	@Override
	protected List<FieldDiff> getHistoryDiffValuesForChildOperation(Entity entityObj,EntityBeanObject partialObj, DataObject childDO) throws Exception
	{
		if("request_worklog".equals(entityObj.getName()))
		{
			// Worklog diffs leave out the id and show time_spent as display text. A missing
			// time_spent reads as 0 through optLong.
			partialObj.remove("id");

			Long timeSpentValue = partialObj.optLong("time_spent");

			partialObj.putOpt("time_spent",WorklogUtil.getInstance().getTimeSpentDisplayString(timeSpentValue,entityObj.getFieldByName("time_spent")));
		}

		return super.getHistoryDiffValuesForChildOperation(entityObj,partialObj,childDO);
	}

	@Override
	protected void handleHTMLContent(EntityBeanObject entityJSON, DataObject dobj, APIRequest apiRequest, Map<String, FieldDiff> fieldDiff)throws Exception
	{
		WorkOrderTransientObject woTransObj = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(apiRequest);

		// The base HTML handling runs first. For adds and updates that came from mail, the mail's
		// HTML content is then set to the processed description.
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
		return false;
	}

	@Override
	protected Criteria getGlobalSearchCriteria(ListInfo input, SelectQuery sq) throws Exception
	{
		Criteria toRet = null;

		if (input == null || input.getGlobalSearchString() == null || "".equals(input.getGlobalSearchString()))
		{
			return toRet;
		}

		// The input is "category::text". For example, "notes::disk full" searches notes for "disk
		// full". Text after the first "::" is kept whole, even if it holds more "::".
		String[] globalSearchString = input.getGlobalSearchString().split("::");

		ArrayList<String> gsearchCategory = new ArrayList<String>(Arrays.asList("notes", "resolution", "tags", "worklog"));

		String searchStr = input.getGlobalSearchString().substring((input.getGlobalSearchString().indexOf("::") + 2));

		// Only notes, resolution, tags and worklog become a criteria on the matching work order
		// IDs. Any other search needs Lucene and otherwise fails with code 4001.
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
		SelectQuery sql = super.getSelectQueryWithoutSelectColumns();
		APIRequest apiRequest = APIContext.getAPIRequest();
		if(apiRequest!=null && apiRequest.inputData!=null) {
			ListInfo listInfoObj = apiRequest.inputData.listInfoObj;
			if (listInfoObj != null&&listInfoObj.getGroupByFields() != null) {
				List<String> groupByFields = listInfoObj.getGroupByFields();
				for (int i=0; i<groupByFields.size(); i++ ) {
					String groupName = groupByFields.get(i);
					// Every group-by field containing "ola_group" adds a join to WO_Group_OLA_Info
					// on WORKORDERID.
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
		APIRequest apiRequest = APIContext.getAPIRequest();

		InputData inputData = apiRequest.inputData;

		if(inputData!=null){

			JSONObject apiInputJson =  inputData.getInputJSON();
			if(apiInputJson!=null){
				String forStr = apiInputJson.optString("for");
				// Only list view and advanced search filters are rebuilt here. A copy of the list
				// info is parsed, so the original JSON stays unchanged. Date fields are rewritten
				// first, and an object or array becomes the search rule. Other values leave the
				// rule untouched.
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
		SelectQuery subQuery = null;

		// Technician subqueries span the user tables. The range is cleared so the subquery is not
		// paged.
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

	protected Criteria getCriteriaForTrashFilter()
	{
				// Trash filtering compares WorkOrder.ISPARENT with false.
				Criteria trashCriteria = new Criteria(Column.getColumn("WorkOrder", "ISPARENT"), Boolean.valueOf(false), 0);
				return trashCriteria;
	}

	@Override
	public boolean canCopyInlineMedia(String imageUrl, String destinationReqPath, Long mediaId,Map<String, String> imgSrcVsToken, NavigationInfo mediaNavigationInfo, Long userId) throws Exception {
		logger.log(Level.INFO, "Inside Request canCopyInlineMedia method");
		APIRequest apiRequest = APIContext.getAPIRequest();
		if (apiRequest != null) {
			WorkOrderTransientObject workOrderTransientObject = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(apiRequest);
			WorkOrder workOrder = (WorkOrder) apiRequest.inputData.getCurrentBeanObject();
			// The checks run in order. A workflow-triggered copy needs an already tokenised image.
			// A mail request with HTML content always copies; without it, only tokenised images
			// copy. Moved tickets always copy.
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
			// Images from this request's own template are always copied. Everything else is left
			// to the base rule.
			if ("request_template".equals(mediaNavigationInfo.getParentEntity().getName()) && imageUrl.startsWith("/api/v3/requests/template") && mediaNavigationInfo.getParentId().equals(workOrder.getTemplateID())) {
				return true;
			}
		}
		return super.canCopyInlineMedia(imageUrl, destinationReqPath, mediaId, imgSrcVsToken, mediaNavigationInfo, userId);
	}
	
}
