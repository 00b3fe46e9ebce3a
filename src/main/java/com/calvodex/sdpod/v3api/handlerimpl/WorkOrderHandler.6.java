package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.servicedesk.tools.ConnectionUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.DynamicField;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.DButilities;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil;
import com.calvodex.sdpod.v3api.workflow.util.RequestWorkFlowRuleUtil;
import com.calvodex.servicedesk.workorder.util.WorkOrderTransientObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class WorkOrderHandler extends DefaultEntityHandler {
	private static Logger logger = Logger.getLogger(WorkOrderHandler.class.getName());

    protected SelectQuery modifyListQuery(ListInfo input, SelectQuery origQuery, APIRequest apiRequest) throws Exception {
        // The transient object comes from the request held in APIContext, not the apiRequest
        // argument. It collects join tables, filter fields and list state for this request.
        WorkOrderTransientObject transObj= WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(APIContext.getAPIRequest());
        // The projects join is recorded before the early return below, so it is registered even
        // when the original query is returned unchanged.
        if ("projects".equals(apiRequest.firstTokenInPath)) {
            transObj.addJoinTables("WOToProjects");
        }
        // Allowed-values lookups and convenience operations keep the query built by the caller, as
        // does a null query.
        if (origQuery == null || input.getAllowedValuesInfo() != null || apiRequest.convenienceOperationName != null) {
            return origQuery;
        }
        // applying the one to many join conditions to list api query primary
        // query which returns list of id
        Criteria origCrit = origQuery.getCriteria();//finding criteria from the original query
        // There is one join-type flag per join table. All are left joins, so work orders with no
        // matching row in a joined table stay in the list.
        boolean[] isLeftJoins = new boolean[transObj.getJoinTables().size()];
        Arrays.fill(isLeftJoins, true);//True: left join , False: Inner join

        SelectQuery sql = QueryConstructor.get(transObj.getJoinTables(), isLeftJoins, null);

        //modifying the sort column of the list api
        handleSortField(input, sql);
        if(transObj.getFilterFields().length()>0) {
            addJoinsToSelectQuery(sql, input.getRequiredFields(), transObj.getFilterFields());
        }
        // This drops the columns QueryConstructor selected. Each database branch below adds its
        // own select columns.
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
			// SDUser is joined on WorkOrder.REQUESTERID = USERID only when the table is absent, so
			// the trash view never gets SDUser twice.
			sql.addJoin(new Join("WorkOrder", "SDUser",
					new String[] { "REQUESTERID" }, new String[] { "USERID" },
					1));
		}

        // In mssql, retrieve only the ids first, then retrieve the rows for those ids in the main query.
        if(ConnectionUtil.getActiveDBServer().equals("mssql")) {

            // The first pass selects only WORKORDERID with the original criteria and the page
            // range. The second pass fetches full rows for just those ids.
            sql.addSelectColumn(Column.getColumn("WorkOrder","WORKORDERID"));
            sql.setCriteria(origCrit);
            transObj.setListApiNewQuery(sql);
            ArrayList<Long> workorderIds;
            try {
                String pkColumn = apiRequest.entity.getIdentifierField().getColumnName();
                // Results are keyed by the entity's identifier column, so duplicate rows from the
                // one-to-many joins collapse to one id each.
                Map<Long, Object[]> resultObj = DButilities.getInstance().executeAndGetValueFromDB(sql,pkColumn);
                // Key 0 is dropped so it never reaches the id list.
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
            // The id list is stored even when empty. An empty list leaves the query selecting only
            // WORKORDERID with its original criteria.
            transObj.setWoIdsSelectedInGetAll(workorderIds);
            if(workorderIds.size()>0) {
                sql.removeSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
                addSelectColumnsToSelectQuery(sql, input);
                // This uses the handler's entity field, while the id query above takes the
                // identifier from apiRequest.entity.
                Field idField = EntityFields.getIdentifierField(entity);
                Column pkCol = Column.getColumn(idField.getTableName(), idField.getColumnName());
                // The id criteria replace the filter criteria. The page range has already been
                // applied to the id pass, so this pass only needs the ids.
                Criteria idsCrit = new Criteria(pkCol, workorderIds.toArray(), 8);
                // The criteria are read back after the select columns are added, so they are kept
                // as the list view criteria.
                origCrit = sql.getCriteria();
                sql.setCriteria(idsCrit);
            }
            transObj.setListviewApiCriteria(origCrit);
        }else{
            addSelectColumnsToSelectQuery(sql, input);
            sql.setCriteria(origCrit);
        }

        return sql;
    }

    protected JSONObject getCustomAttributesForField(Field f, boolean includeSubFields, APIRequest apiRequest, NavigationInfo parentInfo) {
        JSONObject finfo = new JSONObject();
        String field_name = f.getName();
        try {
            if (f.isDynamicField()) {
                String field_group = ((DynamicField) f).getFieldGroup();
                if ("resources".equalsIgnoreCase(field_group)) {
                    finfo.put("service_category_name", "Resources");
                    JSONObject additionalConfig = ((DynamicField) f).getAdditionalAttributes();
                    // has_cost is true only when the additional config exists, has enable_cost,
                    // and that value is true. A missing config gives false, not an error.
                    Boolean has_cost = additionalConfig != null && additionalConfig.opt("enable_cost") != null && additionalConfig.optBoolean("enable_cost");
                    finfo.put("has_cost", has_cost);
                    // The image flag is skipped for request_option references and for fields with
                    // no referenced entity.
                    if (f.getRefEntityName() != null && !"request_option".equalsIgnoreCase(f.getRefEntityName())) {
                        Boolean has_image = additionalConfig != null && additionalConfig.opt("enable_image") != null && additionalConfig.optBoolean("enable_image");
                        finfo.put("options_has_image", has_image);
                    }
                }
                String tableName = f.getTableName();
                if (f.getEntity().getName().equals("request_maintenance")) {
                    // For request_maintenance the first character of the table name is dropped
                    // before the PII lookup.
                    tableName = tableName.substring(1);
                }
                finfo.put("fafr_key", field_name);
                // Multi-select, single-line and multi-line UDFs are marked non-sortable. Every
                // other dynamic field is sortable.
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
            // Any failure is only printed. The attributes added so far are still returned.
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
        // The VIP flag is not offered as a user subfield under an SCP license.
        if (!ServiceDeskUtil.isSCPLicense()) {
            userSubFieldsList.add("is_vipuser");
        }
        userSubFieldsList.add("jobtitle");
        userSubFieldsList.add("cost_per_hour");
        // is_technician is offered on every user field except technician itself.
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
            if("list_view_filter".equals(forParam) || "advanced_search_filter".equals(forParam)){
                if("status".equals(f.getName()) && "name".equals(childfield.getName())){
                    return true;
                }else if(f.isDynamicField() && "name".equalsIgnoreCase(childfield.getName())){
                    return true;
                }
            }else if(forStrEnum != null && forStrEnum.isCriteriaMetaInfo()){
                if("requester".equals(f.getName()) || "technician".equals(f.getName()) || "current_user".equals(f.getName()) || "on_behalf_of".equals(f.getName())
                        || "editor".equals(f.getName()) || "created_by".equals(f.getName())){
                    if(userSubFieldsList.contains(childfield.getName())){
                        // cost_per_hour is excluded from timer, pre-rule and post-rule criteria,
                        // but kept for other criteria contexts.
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
                // For criteria metadata, any field with a referenced entity also exposes its name
                // subfield.
                if(f.getRefEntity()!= null &&  "name".equalsIgnoreCase(childfield.getName())){
                    return true;
                }
            }else if(forStrEnum != null && forStrEnum.isLifeCycleMetaInfo()){
                if("group".equals(f.getName()) && "name".equals(childfield.getName())){
                    return true;
                }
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
        // Children not matched above fall back to the default rule.
        return super.includeChildFields(f, childfield, inputData);
    }

    @Override
    protected JSONObject getMetaInfoFor(APIRequest apiRequest) throws Exception {
        Long userId = ServiceDeskUtil.getInstance().getUserIdFromAPIContext();
		SDResourceBundle bnd = new SDResourceBundle(userId);
        HashSet allowedFieldSet = null;
        InputData inputData = apiRequest.inputData;
        JSONObject inputJson = inputData.getInputJSON();
        // optString returns an empty string for a missing for key, so forStr is never null in the
        // string comparisons below.
        String forStr = "";
        Long templateID = null;
        WorkOrderTransientObject transObj = WorkOrderAPIUtil.getInstance()
                .getWOTransientObjFromAPIRequest(apiRequest);
        if (inputJson != null) {
            forStr = inputJson.optString("for");
            if (forStr != null && forStr.equalsIgnoreCase("requestproperties")) {
                allowedFieldSet = new HashSet();
                // Without a template, the allowed fields are looked up with a null template id.
                if (inputJson.has("template")) {
                    templateID = inputJson.getJSONObject("template").getLong("id");
                }
                HashSet templateFields = WorkOrderAPIUtil.getInstance().getAllowedFieldsForRequestTemplate(templateID);
                allowedFieldSet.addAll(templateFields);
            } else {
                // Fields allowed by several templates are merged into one set. A missing or empty
                // templates array leaves the set null.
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
        // The set, possibly null, is stored on the transient object before the parent builds the
        // meta info. The same set is passed to reconstructMetaInfoObj.
        transObj.setTemplateFields(allowedFieldSet);
	    JSONObject meta_info = super.getMetaInfoFor(apiRequest);
        if (meta_info.getJSONObject("fields").has("maintenance")) {
            //marking maintenance non sortable
            meta_info.getJSONObject("fields").getJSONObject("maintenance").put("sortable", false);
        }
        if (meta_info.getJSONObject("fields").has("service_category")) {
            meta_info.getJSONObject("fields").getJSONObject("service_category").put("sortable", false);
        }
        JSONObject metaObj = WorkOrderAPIUtil.getInstance().reconstructMetaInfoObj(meta_info,forStr,allowedFieldSet);
        
        // This applies only when no for value was given or when for is requestproperties.
        if(forStr.equals("") || forStr.equalsIgnoreCase("requestproperties")){
			JSONObject arr = metaObj.getJSONObject("fields");
			Long entityID = inputData.getEntityId();
			if(inputJson != null && inputJson.has("template")){
				templateID = inputJson.getJSONObject("template").getLong("id");
			}else if(entityID != null){
					// For an existing request, the template comes from the work order itself.
					templateID = WOTemplateUtil.getInstance().getTemplateForWorkOrder(Long.toString(entityID));
				}
			
			if(forStr.equalsIgnoreCase("requestproperties")){
					
				// requester field attachments and resolution fields

				JSONObject requesterObj = new JSONObject();
				// Display names come from the caller's resource bundle, so they follow the user's
				// locale.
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
            // A RECIPIENT_EMAIL column paired with TO_CC_BCC counts as one merged field.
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
            if (leftcol.getColumnName().equals("RECIPIENT_EMAIL")) {
                // The TO_CC_BCC values to and cc map to the email_to and email_cc fields. Other
                // values are lowercased and used directly as field names.
                if (rightVal.toString().equalsIgnoreCase("to")) {
                    rightVal = "email_to";
                } else if (rightVal.toString().equalsIgnoreCase("cc")) {
                    rightVal = "email_cc";
                }
                return EntityFields.getFieldByName(entity, String.valueOf(rightVal).toLowerCase());
            }
            return super.getFieldForColumn(leftcol,rightVal);
        }
}
