package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.tasks.TemplateTaskReqUtils;
import com.calvodex.servicedesk.utils.SDPThreadLocal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds the JSON used by the field and form rule editor for request, change and template forms.
 * It also maps field names and field types, and lists template tasks and resource options.
 */
public class WOTemplateUtil {

    private static Logger logger = Logger.getLogger(WOTemplateUtil.class.getName());

    /**
     * Module must be "CHANGE", "CM", "INCIDENT" or "SERVICE" to get any module actions. Any other
     * value yields only the script action. A templateId of -1 leaves out the task and resource
     * actions. On any exception the error is logged and the JSON built so far is returned, so
     * callers can receive an object without "actionData".
     */
    public JSONObject getRuleDetailsJSON(String module, Long templateId) {

        JSONObject ruleDetailsJSON = new JSONObject();

        try {

            Long userId = ServiceDeskUtil.getInstance().getUserId();
            SDResourceBundle bnd = new SDResourceBundle(userId);

            // A request stored under "locale" in the thread local overrides the user-based bundle,
            // so titles follow that request's locale.
            if (SDPThreadLocal.get() != null && SDPThreadLocal.get().containsKey("locale")) {
                bnd = new SDResourceBundle(
                        (HttpServletRequest) SDPThreadLocal.get().get("locale"));
            }

            // conditions operator
            JSONObject conditionOperatorObj = new JSONObject();
            conditionOperatorObj.put("isSelectable", true);

            JSONObject conditionCriteriaObj = new JSONObject();
            conditionCriteriaObj.put("isSelectable", true);

            JSONObject conditionData = new JSONObject();
            conditionData.put("operator", conditionOperatorObj);
            conditionData.put("criteria", conditionCriteriaObj);

            ruleDetailsJSON.put("conditionData", conditionData);

            // actions column
            JSONArray actionColumnData = new JSONArray();

            // Rows come sorted ascending by RULEACTIONTYPEID, and the action list keeps that
            // order.
            DataObject actionRowDO = DBUtilities.getInstance().getRows("RuleActionTypes", null, "RULEACTIONTYPEID", true, -1);
            Iterator actionTypesRow = actionRowDO.getRows("RuleActionTypes");
            Map<String, String> actionTypeMap = new HashMap<>();
            // Titles are keyed by ACTIONNAME. A row whose name is missing here gets no TITLE,
            // because org.json drops a key that is put with a null value.
            actionTypeMap.put("enable_action", bnd.getString("sdp.requests.fieldFormRules.actions.enable_action"));
            actionTypeMap.put("disable_action", bnd.getString("sdp.requests.fieldFormRules.actions.disable_action"));
            actionTypeMap.put("show_action", bnd.getString("sdp.requests.fieldFormRules.actions.show_action"));
            actionTypeMap.put("hide_action", bnd.getString("sdp.requests.fieldFormRules.actions.hide_action"));
            actionTypeMap.put("mandate_action", bnd.getString("sdp.requests.fieldFormRules.actions.mandate_action"));
            actionTypeMap.put("non_mandate_action", bnd.getString("sdp.requests.fieldFormRules.actions.non_mandate_action"));
            actionTypeMap.put("execute_script_action", bnd.getString("sdp.requests.fieldFormRules.actions.execute_script_action"));
            actionTypeMap.put("add_options_action", bnd.getString("sdp.requests.fieldFormRules.actions.add_options"));
            actionTypeMap.put("remove_options_action", bnd.getString("sdp.requests.fieldFormRules.actions.remove_options"));
            actionTypeMap.put("set_field_action", bnd.getString("sdp.requests.fieldFormRules.actions.set_field"));
            actionTypeMap.put("clear_field_action", bnd.getString("sdp.requests.fieldFormRules.actions.clear_fields"));
            actionTypeMap.put("set_task_action", bnd.getString("sdp.requests.fieldFormRules.actions.set_task"));
            actionTypeMap.put("unset_task_action", bnd.getString("sdp.requests.fieldFormRules.actions.unset_task"));
            actionTypeMap.put("show_resource_action", bnd.getString("sdp.requests.fieldFormRules.actions.show_resource"));
            actionTypeMap.put("hide_resource_action", bnd.getString("sdp.requests.fieldFormRules.actions.hide_resource"));
            actionTypeMap.put("show_task_action", bnd.getString("sdp.requests.fieldFormRules.actions.show_task"));
            actionTypeMap.put("hide_task_action", bnd.getString("sdp.requests.fieldFormRules.actions.hide_task"));

            Boolean addScriptAction = false;
            JSONObject scriptActionObj = new JSONObject();

            // The action lists nest: CM and INCIDENT add option, set and clear actions to the
            // CHANGE six. INCIDENT then adds the task actions, and SERVICE adds the resource
            // actions on top of those.
            ArrayList changeModuleActions = new ArrayList();
            changeModuleActions.add("enable_action");
            changeModuleActions.add("disable_action");
            changeModuleActions.add("show_action");
            changeModuleActions.add("hide_action");
            changeModuleActions.add("mandate_action");
            changeModuleActions.add("non_mandate_action");

            ArrayList cm_actions = new ArrayList(changeModuleActions);
            cm_actions.add("add_options_action");
            cm_actions.add("remove_options_action");
            cm_actions.add("set_field_action");
            cm_actions.add("clear_field_action");

            ArrayList incidentModuleActions = new ArrayList(changeModuleActions);
            incidentModuleActions.add("add_options_action");
            incidentModuleActions.add("remove_options_action");
            incidentModuleActions.add("set_field_action");
            incidentModuleActions.add("clear_field_action");

            // templateId is unboxed for this comparison, so a null templateId throws here. The
            // handler then returns only "conditionData".
            if (templateId != -1) {
                incidentModuleActions.add("set_task_action");
                incidentModuleActions.add("unset_task_action");
                incidentModuleActions.add("show_task_action");
                incidentModuleActions.add("hide_task_action");
            }

            ArrayList serviceModuleActions = new ArrayList(incidentModuleActions);

            if (templateId != -1) {
                serviceModuleActions.add("show_resource_action");
                serviceModuleActions.add("hide_resource_action");
            }

            while (actionTypesRow.hasNext()) {

                Row actionTypeRow = (Row) actionTypesRow.next();
                Long actionId = (Long) actionTypeRow.get("RULEACTIONTYPEID");
                String actionType = (String) actionTypeRow.get("ACTIONNAME");
                JSONObject actionObj = new JSONObject();
                actionObj.put("VALUE", actionType);
                actionObj.put("TITLE", actionTypeMap.get(actionType));
                // The script action is held back and appended after the loop, so it is always
                // last. It is added for every module, whether or not the module is listed.
                if (actionType.equals("execute_script_action")) {
                    scriptActionObj.put("TYPE", "script");
                    scriptActionObj.put("VALUE", actionType);
                    scriptActionObj.put("TITLE", actionTypeMap.get(actionType));
                    addScriptAction = true;
                } else if( (actionType.equals("add_options_action") || actionType.equals("remove_options_action") || actionType.equals("set_field_action")) ) {
                    actionObj.put("TYPE", "custom_fafr_two_column");
                } else {
                    actionObj.put("TYPE", "multiselect");
                }

                // A null module throws here and is caught, so the result has no "actionData".
                if (changeModuleActions.contains(actionType) && module.equals("CHANGE")) {
                    actionColumnData.put(actionObj);
                } else if (incidentModuleActions.contains(actionType) && module.equals("INCIDENT")) {
                    actionColumnData.put(actionObj);
                } else if (serviceModuleActions.contains(actionType) && module.equals("SERVICE")) {
                    actionColumnData.put(actionObj);
                } else if (cm_actions.contains(actionType) && module.equals("CM")) {
                    actionColumnData.put(actionObj);
                }
            }

            if (addScriptAction) {
                actionColumnData.put(scriptActionObj);
            }

            JSONObject actionOperatorObj = new JSONObject();
            actionOperatorObj.put("isSelectable", false);

            JSONObject actionDataList = new JSONObject().put("dataList", actionColumnData);

            JSONObject actionCriteriaObj = new JSONObject();
            actionCriteriaObj.put("isSelectable", false);

            JSONObject actionData = new JSONObject();
            actionData.put("operator", actionOperatorObj);
            actionData.put("columnData", actionDataList);
            actionData.put("criteria", actionCriteriaObj);

            ruleDetailsJSON.put("actionData", actionData);
            // Matches the RequestTemplate_List row for this templateId.
            Criteria templateCrit = new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"), templateId, 0);
            
            // Only request modules carry the requester-visibility flag.
            if (module.equals("INCIDENT") || module.equals("SERVICE")) {
                Boolean showToRequester = (Boolean) DBUtilities.getInstance().getResultObject("RequestTemplate_List", templateCrit, "SHOWTOREQUESTER");
                ruleDetailsJSON.put("showToRequester", showToRequester);
            }

        } catch (Exception e) {
            // Logs the template and module at INFO, then the stack trace at SEVERE.
            logger.log(Level.INFO, "Exception in getting rules creation details  for template Id ::{0} of module :: {1}", new Object[]{templateId, module});
            logger.log(Level.SEVERE, e.getMessage(), e);
        }
        return ruleDetailsJSON;
    }

    /**
     * Maps rule field keys to column names. INCIDENT, SERVICE and PAGESCRIPT share one map. Any
     * other module gets an empty map. A null module throws, because nothing here catches it.
     * "SERVICE" maps to "SERVICECATEGORY" for requests but is a value for CHANGE, so keys differ
     * per module.
     */
    public Map<String, String> getFieldMapForModule(String module) {
        Map<String, String> fieldMap = new HashMap<>();
        if (module.equals("INCIDENT") || module.equals("SERVICE") || module.equals("PAGESCRIPT")) {
            fieldMap.put("impactDetails", "IMPACTDETAILS");
            fieldMap.put("SUBCATEGORYID", "SUBCATEGORY");
            fieldMap.put("REQUESTTYPEID", "REQUESTTYPE");
            fieldMap.put("SERVICE", "SERVICECATEGORY");
            fieldMap.put("TECHNICIANID", "TECHNICIAN");
            fieldMap.put("PRIORITYID", "PRIORITY");
            fieldMap.put("CATEGORYID", "CATEGORY");
            fieldMap.put("URGENCYID", "URGENCY");
            fieldMap.put("IMPACTID", "IMPACT");
            fieldMap.put("STATUSID", "STATUS");
            fieldMap.put("EMAILCC", "EMAILCC");
            fieldMap.put("TITLE", "SUBJECT");
            fieldMap.put("LEVELID", "LEVEL");
            fieldMap.put("GROUPID", "GROUP");
            fieldMap.put("MODEID", "MODE");
            fieldMap.put("SITEID", "SITE");
            fieldMap.put("ITEMID", "ITEM");
            fieldMap.put("SPACEID", "SPACE");
        } else if (module.equals("CHANGE")) {
            fieldMap.put("INITIATORID", "INITIATOR");
            fieldMap.put("TECHNICIANID", "TECHNICIAN");
            fieldMap.put("CHANGEMANAGERID", "CHANGEMANAGER");
            fieldMap.put("SITEID", "SITE");
            fieldMap.put("GROUPID", "GROUP");
            fieldMap.put("CHANGETYPEID", "CHANGETYPE");
            fieldMap.put("CATEGORYID", "CATEGORY");
            fieldMap.put("SUBCATEGORYID", "SUBCATEGORY");
            fieldMap.put("ITEMID", "ITEM");
            fieldMap.put("IMPACTID", "IMPACT");
            fieldMap.put("URGENCYID", "URGENCY");
            fieldMap.put("PRIORITYID", "PRIORITY");
            fieldMap.put("RISKID", "RISK");
            fieldMap.put("WFSTAGEID", "STAGE");
            fieldMap.put("WFSTATUSID", "STATUS");
            fieldMap.put("SERVICEID", "SERVICE");
            fieldMap.put("ASSETID", "ASSET");
            fieldMap.put("TITLE", "TITLE");
            fieldMap.put("REASONFORCHANGEID", "REASONFORCHANGE");
            fieldMap.put("SCHEDULEDSTARTTIME", "SCHEDULEDSTARTTIME");
            fieldMap.put("SCHEDULEDENDTIME", "SCHEDULEDENDTIME");
            fieldMap.put("CREATEDTIME", "CREATEDTIME");
            fieldMap.put("COMPLETEDTIME", "COMPLETEDTIME");
            fieldMap.put("WORKFLOW", "WORKFLOW");
            fieldMap.put("TEMPLATE", "TEMPLATE");            
            fieldMap.put("ISRETROSPECTIVE", "ISRETROSPECTIVE");
        }
        return fieldMap;
    }

    /**
     * Maps field type labels to editor control types. Lookups are case-sensitive, and a new map is
     * built on each call. "MultiSelect" maps to "multipleselect", which is a different type from
     * "multiselect".
     */
    public Map<String, String> getFieldTypeMap() {
        Map<String, String> fieldType = new HashMap<>();
        fieldType.put("Pick List", "multiselect");
        fieldType.put("Multiple", "multiselect");
        fieldType.put("Chooser", "multiselect");
        fieldType.put("status", "multiselect");
        fieldType.put("mode", "multiselect");
        fieldType.put("level", "multiselect");
        fieldType.put("priority", "multiselect");
        fieldType.put("technician", "multiselect");
        fieldType.put("group", "multiselect");
        fieldType.put("category", "multiselect");
        fieldType.put("subCategory", "multiselect");
        fieldType.put("item", "multiselect");
        fieldType.put("site", "multiselect");
        fieldType.put("emailcc", "multiselect");
        fieldType.put("Boolean", "multiselect");
        fieldType.put("Single Line", "text");
        fieldType.put("Multi Line", "textarea");
        fieldType.put("Description", "textarea");
        fieldType.put("Subject", "text");
        fieldType.put("reason", "textarea");
        fieldType.put("Text", "text");
        fieldType.put("Numeric Field", "number");
        fieldType.put("Numeric", "number");
        fieldType.put("Decimal", "number");
        fieldType.put("Decimal Field", "number");
        fieldType.put("Date/Time Field", "date");
        fieldType.put("Date/Time", "date");
        fieldType.put("createddate", "date");
        fieldType.put("respondeddate", "date");
        fieldType.put("duebydate", "date");
        fieldType.put("completeddate", "date");
        fieldType.put("resolveddate", "date");
        fieldType.put("frduebydate", "date");
        fieldType.put("Not Editable", "text");
        fieldType.put("MultiSelect", "multipleselect");
        fieldType.put("CheckBox", "checkbox");
        fieldType.put("RichText", "textarea");
        fieldType.put("Radio", "radio");
        fieldType.put("Rich Text Area", "textarea");

        return fieldType;
    }

    /**
     * Returns task TEMPLATEID as a string, mapped to its title. A repeated id keeps the last
     * title. If the table is absent, or on any exception, the result is empty or partial.
     */
    public JSONObject getTemplateTaskJSON(Long templateId) {
        JSONObject tasksJson = new JSONObject();
        try {
            DataObject templateTaskDO = TemplateTaskReqUtils.getInstance().getTemplateTasks(templateId.toString());
            if (templateTaskDO.containsTable("TaskTemplateDetails")) {
                Iterator iter = templateTaskDO.getRows("TaskTemplateDetails");
                while (iter.hasNext()) {
                    Row taskRow = (Row) iter.next();
                    Long taskId = (Long) taskRow.get("TEMPLATEID");
                    String taskTitle = (String) taskRow.get("TITLE");
                    tasksJson.put(taskId.toString(), taskTitle);
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, e.getMessage(), e);
        }
        return tasksJson;
    }

    public JSONObject getResourceAllowedValues(JSONArray options,boolean isManualOptions){
        JSONObject allowedOptions = new JSONObject();
        try{
            int len =options.length();
            for(int i =0;i< len;i++){
                JSONObject option=options.getJSONObject(i);
                // Keys use toString, so numeric and string ids both work. A repeated id overwrites
                // the earlier option.
                String key =option.get("id").toString(); 
                JSONObject newOption=new JSONObject();
                newOption.put("value", option.get("name"));
                if(option.has("cost")){
                    newOption.put("cost", option.get("cost"));
                }
                if(option.has("images")){
                    newOption.put("images", option.getJSONArray("images"));
                }
                if(option.getString("id") != null){
                    newOption.put("id",option.getString("id"));
                }
                // sort_index is the 1-based position in the input array, for example the third
                // option gets 3.
                newOption.put("sort_index",i+1);
                allowedOptions.put(key, newOption);
            }
        } catch(Exception e){
            // A failure partway leaves the options before it in the result.
            logger.log(Level.SEVERE, e.getMessage(), e);
        }
        return allowedOptions;
    }
    
    /**
     * Appends to the caller's allowedOptions and returns that same array. Nothing is caught, so a
     * malformed option propagates and leaves the earlier options already appended.
     */
    public JSONArray getResourceAllowedValuesAsArray(JSONArray options,boolean isManualOptions, JSONArray allowedOptions){
        
        int len =options.length();
        for(int i =0;i< len;i++){
            JSONObject option=options.getJSONObject(i);
            String key = "";
            // Manual options are keyed by name, others by id.
            if(isManualOptions){
                key =option.get("name").toString(); 
            } else {
                key =option.get("id").toString(); 
            }
            JSONObject newOption=new JSONObject();
            newOption.put("value", option.get("name"));
            if(option.has("cost")){
                newOption.put("cost", option.get("cost"));
            }
            if(option.has("images")){
                newOption.put("images", option.getJSONArray("images"));
            }
            if(option.getString("id") != null){
                newOption.put("id",option.getString("id"));
            }
            // sort_index restarts at 1 on each call, even when allowedOptions already has entries.
            newOption.put("sort_index",i+1);
            allowedOptions.put(newOption);
        }
        return allowedOptions;
    }
    
    /**
     * woID takes precedence over templateId, and only the woID path checks the user's access.
     * requiredFormat "array" in any letter case selects the array format. A non-numeric id throws,
     * which is logged, and an empty object is returned.
     */
    public JSONObject getResourcesJsonAction(HttpServletRequest request){
               JSONObject resourceJson=new JSONObject();
        try{
            String woIDstr = request.getParameter("woID");
            String requiredFormat=request.getParameter("requiredFormat");
            boolean isArrayFormat = requiredFormat != null && "array".equalsIgnoreCase(requiredFormat);
            if (null != woIDstr) {
                Long woID = Long.parseLong(woIDstr);
                Boolean isUserAllowedForAccess = WorkOrderUtil.getInstance().checkUserAccessPersmission(woID);
                // Returns early with a localized failure message and no resources.
                if(!isUserAllowedForAccess){
                    resourceJson.put("status", "failure");
                    SDResourceBundle bnd=new SDResourceBundle(request);
                    resourceJson.put("message",bnd.getString("sdp.common.noprivilege"));
                    return resourceJson;
                }
                // Resolves the template the work order was created from.
                Long templateID= getInstance().getTemplateForWorkOrder(woID.toString());
                resourceJson = getTemplateResourcesJSON(templateID, isArrayFormat); // No I18N
            } else if (request.getParameter("templateId") != null) {
                Long templateID = Long.parseLong(request.getParameter("templateId"));
                resourceJson = getTemplateResourcesJSON(templateID, isArrayFormat); // No I18N
            } else {
                // Reached when neither woID nor templateId is given.
                resourceJson.put("status", "failure");
                resourceJson.put("message", "woID is missing");
            }
        }catch(Exception e){
             logger.log (Level.SEVERE , e.getMessage(), e);
        }
        return resourceJson;
    }



    /**
     * Defaults to the object format.
     */
    public JSONObject getTemplateResourcesJSON(Long templateId) {
        return getTemplateResourcesJSON(templateId, false);
    }



}
