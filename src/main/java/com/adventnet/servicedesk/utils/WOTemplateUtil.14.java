package com.adventnet.servicedesk.utils;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.common.util.SDModuleDetail;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handlerimpl.UDFValueHandler;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.workorder.RequestUDFUtil;
import com.calvodex.servicedesk.utils.CustomModuleUtil;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;
import com.calvodex.servicedesk.v3api.utils.CustomPermissionUtil;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class WOTemplateUtil
{
    private static Logger logger = Logger.getLogger(WOTemplateUtil.class.getName());
    
    public JSONArray getCriteriasOfRule(DataObject ruleListDO, Long ruleId)
    {
        JSONObject formFieldJSON = getRuleActionType("RuleFormField", "FIELDID", "FIELDNAME");
        JSONArray ruleCriteriasArray = new JSONArray();    
                
        Boolean isMobileApp = Boolean.FALSE;
        if (APIContext.getAPIRequest() != null) {
            isMobileApp = APIContext.getAPIRequest().isFromMobileClient();
        }
        try {
            Criteria findRuleCriterias = new Criteria(Column.getColumn("RuleCriteriaMap", "RULEID"), ruleId, 0) ;
            Iterator ruleCriterias = ruleListDO.getRows("RuleCriteriaMap",findRuleCriterias);
            while (ruleCriterias.hasNext()) {
                JSONObject criteriaObj = new JSONObject();
                Row ruleCriteriaRow = (Row) ruleCriterias.next();
                String condition = (String) ruleCriteriaRow.get("CONDITION_STRING");
                String operator = (String) ruleCriteriaRow.get("OPERATOR_STRING");
                String fieldFormId = ruleCriteriaRow.get("FIELDID").toString();
                String fieldName = formFieldJSON.get(fieldFormId).toString();
                if (fieldName.startsWith("RES_")) {
                    Long questionId = Long.parseLong(fieldName.split("_")[3]);
                    JSONObject questionJSON = ServiceCatalogUtil.getInstance().getQuestionDetails(questionId);
                    criteriaObj.put("ISMANUALOPTION", questionJSON.getLong("referenceBy")==0);
                }
                Long ruleCriteriaRowId = (Long) ruleCriteriaRow.get("RULECRITERIAID");
                Criteria criteriaFieldValuesCrit = new Criteria(Column.getColumn("RuleCriteriaFieldValues", "RULECRITERIAID"), ruleCriteriaRowId, 0);
                Iterator criteriaFieldValues = ruleListDO.getRows("RuleCriteriaFieldValues",criteriaFieldValuesCrit);
                JSONArray fieldValuesArray = new JSONArray();
                while (criteriaFieldValues.hasNext()) {
                    Row criteriaFieldValuesRow= (Row) criteriaFieldValues.next();
                    Field udfReferField = UDFValueHandler.getDynamicField(EntityFields.getFieldByName(Entity.getByName("request"), "udf_fields"), fieldName);
                    if (!isMobileApp && fieldName.indexOf("udf") != -1 && udfReferField != null && udfReferField.getRefEntity() != null && !"request_option".equalsIgnoreCase(udfReferField.getRefEntity().getName())) {
                        try {
                            String fieldVal = criteriaFieldValuesRow.get("FIELDVALUE").toString();
                            Long resId = Long.valueOf(fieldName.substring(fieldName.lastIndexOf("_") + 1));
                            //adding ID and name to fieldValuesArray for V3API calls
                            if (!"resources".equalsIgnoreCase(RequestUDFUtil.getInstance().getRequestDynamicFieldObject(resId).getFieldGroup())) {
                                fieldValuesArray.put(new JSONObject().put("id", fieldVal)
                                        .put("name", APIFrameworkUtil.getRefEntityPartialData(udfReferField.getRefEntity(), Long.valueOf(fieldVal)).getString("name")));
                            }
                            else {
                                fieldValuesArray.put(fieldVal);
                            }
                        }
                        catch (Exception e) {
                            //values that cannot be resolved are skipped
                        }
                    }
                    else {
                        String fieldVal = (String) criteriaFieldValuesRow.get("FIELDVALUE");
                        fieldValuesArray.put(fieldVal);
                    }
                }
                criteriaObj.put("OPERATOR", operator);
                criteriaObj.put("CONDITION", condition);
                criteriaObj.put("FIELDID", fieldName);
                criteriaObj.put("VALUES", fieldValuesArray);
                criteriaObj.put("ID", (Long) ruleCriteriaRow.get("RULECRITERIAID"));
                ruleCriteriasArray.put(criteriaObj);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in getting criterias array of rule Id ::", ruleId);
        }        
        return ruleCriteriasArray;
    }
    
   
    public ArrayList<String> getTemplatesAssociatedToRule(DataObject ruleListDO, Long ruleId)
   {
       ArrayList<String> templateArray = new ArrayList<String>();
       try {
           Criteria findRuleTemplates = new Criteria(Column.getColumn("RuleTemplatesMap", "RULEID"), ruleId, 0);
           Iterator ruleTemplates = null;
           if(ruleListDO != null){
               ruleTemplates = ruleListDO.getRows("RuleTemplatesMap",findRuleTemplates);    
           }
           else
           {
                SelectQueryImpl sql = new SelectQueryImpl(new Table("RuleData", "RuleData"));
                String[] joinCol1 = {"RULEID"};
                String[] joinCol2 = {"RULEID"};
                Join join = new Join("RuleData", "RuleTemplatesMap", joinCol1, joinCol2, "RuleData", "RuleTemplatesMap", 1);
                sql.addJoin(join);            
                Criteria templateRulesCriteria = new Criteria(Column.getColumn("RuleData", "RULEID"), new Long(ruleId) , 0);            
                sql.setCriteria(templateRulesCriteria);
                sql.addSelectColumn(Column.getColumn("RuleData", "*"));
                sql.addSelectColumn(Column.getColumn("RuleTemplatesMap", "*"));
                DataObject ruleTemplatesDO = ResourcesUtil.getInstance().get(sql);
                ruleTemplates = ruleTemplatesDO.getRows("RuleTemplatesMap",findRuleTemplates);

           }
            while (ruleTemplates.hasNext()) {
                Row ruleTemplatesRow = (Row) ruleTemplates.next();
                String template = String.valueOf((Long) ruleTemplatesRow.get("TEMPLATEID"));
                templateArray.add(template);
            }
       } catch (Exception e) {
           logger.log(Level.SEVERE, "Exception in getting templates associated to rule Id ::", ruleId);
       }
       return templateArray;
    }

    public JSONObject getRuleDataForRuleID(DataObject ruleListDO, Long ruleId, String fromMode, String templateId, String rulesRequired)
    {
        JSONObject formFieldJSON = getRuleActionType("RuleFormField", "FIELDID", "FIELDNAME");
        JSONObject eventTypes = getRuleActionType("RuleEventTypes", "RULETYPEID", "RULETYPE");
        JSONObject ruleJson = new JSONObject();
        try {
            Criteria findRule = new Criteria(Column.getColumn("RuleData", "RULEID"), ruleId, 0);
            Row ruleDataRow = ruleListDO.getRow("RuleData",findRule);
            String ruleName = (String) ruleDataRow.get("RULENAME");
            String userType = (String) ruleDataRow.get("USERTYPE");
            Boolean isEnabled = (Boolean) ruleDataRow.get("ISENABLED");
            String operationType = (String) ruleDataRow.get("FORMTYPE");
            String eventType = ruleDataRow.get("RULETYPEID").toString();
            Integer ruleType = (Integer)ruleDataRow.get("RULETYPE");
            String ruleEventType = (String) eventTypes.get(eventType);
            JSONArray actionsArray = getActionsOfRule(ruleListDO, ruleId, fromMode);
            JSONArray criteriasArray = getCriteriasOfRule(ruleListDO, ruleId);
            String scriptCode = (String) ruleDataRow.get("JSCODE");
            ruleJson.put("RULENAME", ruleName);
            ruleJson.put("USERTYPE", userType);
            ruleJson.put("OPERATIONTYPE", operationType);
            ruleJson.put("CRITERIAS", criteriasArray);
            ruleJson.put("ACTIONS", actionsArray);
            ruleJson.put("RULEID", ruleId);
            ruleJson.put("ISENABLED", isEnabled);
            ruleJson.put("EVENTTYPE", ruleEventType);
            ruleJson.put("RULETYPE", ruleType);
            ruleJson.put("MODULE", ruleDataRow.get("MODULE"));

            if(ruleType.intValue() == 2)
            {
                ArrayList templateIds;
                if("-1".equals(templateId)){
                	templateIds = getTemplatesAssociatedToRule(ruleListDO, ruleId);
                }
                else {
                	templateIds = getTemplatesAssociatedToRule(null, ruleId);
                }
                ruleJson.put("TEMPLATEIDS", templateIds);
            }
            if(scriptCode != null && !scriptCode.equals("") && !fromMode.equals("copy_rule"))
            {
                ruleJson.put("JSCODE", (scriptCode.replaceAll("\"","\\\\\"")));
            }
            else if(scriptCode != null && !scriptCode.equals("")) ruleJson.put("JSCODE", scriptCode);
            
            Long fieldId = (Long) ruleDataRow.get("FIELDID");
            String fieldName = null;
            String listener = null;
            if (fieldId != null) {
                fieldName = formFieldJSON.get(fieldId.toString()).toString();
                listener = "change";
                ruleJson.put("FIELDID", fieldName);
                ruleJson.put("LISTENER", listener);
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception in getting rule data of rule Id :: ", ruleId);
            logger.log(Level.SEVERE, e.getMessage(), e);
        }
        return ruleJson;
    }
   
    public JSONObject getTemplateRulesAction(HttpServletRequest request)
    {
    	JSONObject rule = new JSONObject();
        String module = request.getParameter("module");
        Long templateId = Long.parseLong(request.getParameter("templateId"));
        String userType = request.getParameter("sdUserType");
        String operationType = request.getParameter("mode");
        String rulesRequired = "all";
        if (request.getParameter("ruleRequired") != null) {
        	rulesRequired = request.getParameter("ruleRequired");
        }
        try {
        	SDModuleDetail modules = CustomModuleUtil.getModuleDetails(templateId);
			//custom module rules need add or edit permission on the module
        	Boolean userAdd = CustomPermissionUtil.isUserAllowed(modules.getName(), EntityOperation.getOperationForMethod("post"), null,  ServiceDeskUtil.getInstance().getUserId());
			Boolean userUpdate = CustomPermissionUtil.isUserAllowed(modules.getName(), EntityOperation.getOperationForMethod("put"), null,  ServiceDeskUtil.getInstance().getUserId());
			if("CM".equals(module)) {
	           	 if(!userAdd && !userUpdate 
	           			 ) {
	           		rule.put("status", "failure");
	           		rule.put("message", "unauthorised access");
	           		return rule;
	           	 }
	        }
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception in getting Rules JsonObject for custom module :: {0} and template Id:: {1} and rulesRequired:: {2}", new Object[]{module, templateId, rulesRequired});
            logger.log(Level.SEVERE, e.getMessage(), e);
            if ("CM".equals(module)) {
                try {
                    rule.put("status", "failure");
                    rule.put("message", "unauthorised access");
                } catch (Exception ex) {
                    logger.log(Level.SEVERE, ex.getMessage(), ex);
                }
                return rule;
            }
        }
        rule = getTemplateRules(templateId, module, userType, operationType, rulesRequired);
        return rule;
    }
    
    public JSONObject getTemplateRules(Long templateId, String module, String userType, String operationType)
    {
    	return getTemplateRules(templateId, module, userType, operationType, "templateSpecific");
    }
    
    public JSONObject getTemplateRules(Long templateId, String module, String userType, String operationType, String rulesRequired)
    {
    	JSONObject templateRules = new JSONObject();
        logger.log(Level.INFO, "Inside Field Form Rules Action -->> Get Template Allowed Rules For Execution for template Id:: {0},module::  {1} , user:: {2} and operation :: {3}", new Object [] {templateId, module, userType, operationType});
        try {
        
        if(ServiceDeskUtil.isSCPLicense()) {
        	if(((!ServiceDeskUtil.getInstance().isModuleEnabled("AutomationBundle")) && ("INCIDENT".equals(module) || "SERVICE".equals(module))) ||("PAGESCRIPT".equals(module) &&(!ServiceDeskUtil.getInstance().isPageScriptEnabled())) ){
        		return templateRules;
        	}

        }
        JSONObject rulesObject = getRulesObject(module, templateId.toString(), "get_rules", rulesRequired);
        Iterator<String> eventTypeItr = rulesObject.keys();
        
        while(eventTypeItr.hasNext()){
        String event = eventTypeItr.next();
        JSONArray rulesArray = rulesObject.getJSONArray(event);
        JSONArray eventRulesArray = new JSONArray();
        
                for (int i = 0; i < rulesArray.length(); i++) {
                    JSONObject ruleJson = rulesArray.getJSONObject(i);
                    Boolean isEnabled = ruleJson.getBoolean("ISENABLED");
                    String user = ruleJson.get("USERTYPE").toString();
                    String operation = ruleJson.get("OPERATIONTYPE").toString();
                    if (isEnabled && (user.equals(userType) || user.equals("all_users")) && (operation.equals(operationType) || operation.equals("all"))) {                    
                        eventRulesArray.put(ruleJson);
                    }
                }
                if (eventRulesArray.length() != 0) {
                    templateRules.put(event, eventRulesArray);
                }
        }
            
        } catch (Exception e) {
           logger.log(Level.INFO,"Exception in getting rules for excution  for template Id ::{0} of module :: {1} for user :: {2} and form :: {3}",new Object[]{templateId,module,userType,operationType});
           logger.log(Level.SEVERE, e.getMessage(), e);
        }
        return templateRules;
    }
    
    public JSONObject getNoOfTemplateRules(Long templateId, String module)
    {
        JSONObject tempRules = new JSONObject();
        try {
            JSONObject rulesObject = getRulesObject(module, templateId.toString(), "get_rules", "all");
            int totalRulesCount = 0;

            JSONArray onform_load_rules = rulesObject.getJSONArray("onform_load");
            JSONArray onfield_changes_rules = rulesObject.getJSONArray("onfield_change");
            JSONArray onform_submit_rules = rulesObject.getJSONArray("onform_submit");

            int onform_load_rules_count = getEnabledRulesCount(onform_load_rules);
            int onfield_change_rules_count = getEnabledRulesCount(onfield_changes_rules);
            int onform_submit_count = getEnabledRulesCount(onform_submit_rules);
            totalRulesCount = onform_load_rules_count + onfield_change_rules_count + onform_submit_count;
            tempRules.put("total_count", totalRulesCount);
            tempRules.put("on_form_load", onform_load_rules_count);
            tempRules.put("on_form_change", onfield_change_rules_count);
            tempRules.put("on_form_submit", onform_submit_count);

          
        } catch (Exception e) {          
           logger.log(Level.SEVERE, e.getMessage(), e);
        }
        return tempRules;
    }
    public int getEnabledRulesCount(JSONArray setOfRules) throws Exception
    {
        int count = 0;
        for(int k = 0; k < setOfRules.length(); k++ ) {
            JSONObject ruleObj = setOfRules.getJSONObject(k);
            Boolean is_enabled = ruleObj.getBoolean("ISENABLED");
            if(is_enabled) {
                count++;
            }
        }

        return count;
    }
    public String getValidEventType(Long templateId, String module)
    {
    	String event = null;
        try {
            JSONObject rulesObject = getRulesObject(module, templateId.toString(), "get_rules");
            Iterator<String> eventTypeItr = rulesObject.keys();
            //first event type having rules, otherwise the first event type
            while(eventTypeItr.hasNext()){
            String eventType = eventTypeItr.next();
            JSONArray rulesArray = rulesObject.getJSONArray(eventType);
            if (event == null) {
                event = eventType;
            }
            if (rulesArray.length() != 0) {
                     event = eventType;
                     break;
                 }
            }
        } catch (Exception e) {
           logger.log(Level.INFO,"Exception in getting valid event type  for template Id ::{0} of module :: {1}",new Object[]{templateId,module});
           logger.log(Level.SEVERE, e.getMessage(), e);
        }
        
        return event;
    }
   
    public String updateRuleStatus(DataObject rulesDO, boolean status)
    {
        ArrayList rules = new ArrayList();
        try {
            Iterator templatesRules = rulesDO.getRows("RuleData");
            while (templatesRules.hasNext()) {
                Row templateRuleRow = (Row) templatesRules.next();
                rules.add((String) templateRuleRow.get("RULENAME"));
                templateRuleRow.set("ISENABLED", status);
                rulesDO.updateRow(templateRuleRow);
            }
            try {
                    ResourcesUtil.getInstance().getUserTransaction().begin();
                    ResourcesUtil.getInstance().update(rulesDO);
                    ResourcesUtil.getInstance().getUserTransaction().commit();
                    
                    
                }
                catch (Exception e) {
                    ResourcesUtil.getInstance().getUserTransaction().rollback();
                }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in updating rules status enable/disable", e);
        }
        return rules.toString();
    }
    
    public void changeStatusRulesArray(String [] ruleIds, boolean status)
    {
        try{
            if(ruleIds.length >0){
                            Criteria ruleCrit = new Criteria(Column.getColumn("RuleData","RULEID"), ruleIds[0], 0);

                String module = (String) DBUtilities.getInstance().getResultObject("RuleData", ruleCrit, "MODULE");
                    
                
                        Criteria ruleDataCrit = new Criteria(Column.getColumn("RuleData", "RULEID"),ruleIds,8);
                        DataObject rulesDO = DBUtilities.getInstance().getRows("RuleData", ruleDataCrit);
                        String rules = updateRuleStatus(rulesDO, status);
                        String msg = "";
                        Integer ruleType = (Integer)DBUtilities.getInstance().getResultObject("RuleData" , ruleCrit, "RULETYPE");
                        Long  templateId = -1L;
                        if(ruleType.intValue()  == 1)
                        {
                            Criteria ruleTemplateCrit = new Criteria(Column.getColumn("RuleTemplatesMap", "RULEID"), ruleIds[0], 0);
                            
                                templateId = (Long) DBUtilities.getInstance().getResultObject("RuleTemplatesMap", ruleTemplateCrit, "TEMPLATEID");                                        }
                        if (status == false) {
                            msg = "Following rule(s) successfully disabled \n";
                        } else {
                            msg = "Following rule(s) successfully enabled \n";
                        }
                        msg = msg + "Rules : " + rules;
                        
                         if ( module.equals("PAGESCRIPT")){                                 
                                constructPSJSfile();
                              }      
                        populateFieldFormRuleSystemLog( module , templateId, msg , 2, 2, null, null , new JSONObject().put("ruleIds", ruleIds).put("operation", "update").put("enable", status));
            }
        }
		catch (Exception e) {
			logger.log(Level.INFO,"Exception in updating rules status enable/disable  for rule Ids  ::{0} and status :: {1}",new Object[]{ruleIds.toString(),status});
			logger.log(Level.SEVERE, e.getMessage() , e);
			
		}
    }
    

    public boolean updateRuleScript(Long ruleId, String jsCode)
    {
        Boolean result = true;
        try{
                        DataObject ruleDataDO;
                        Criteria findRuleCrit = new Criteria(Column.getColumn("RuleData", "RULEID"), new Long(ruleId), 0);
                        ruleDataDO = DBUtilities.getInstance().getRows("RuleData", findRuleCrit);
                        Row ruleRow = ruleDataDO.getRow("RuleData");
                        String ruleName = (String)ruleRow.get("RULENAME");
                        String module = (String)ruleRow.get("MODULE");
                        Integer ruleType = (Integer)ruleRow.get("RULETYPE");
                            ruleRow.set("JSCODE", jsCode);
                            ruleDataDO.updateRow(ruleRow);
                            Long templateId = -1L;
                           if(ruleType.equals(1))
                            {
                                Criteria ruleTemplateCrit = new Criteria(Column.getColumn("RuleTemplatesMap", "RULEID"), ruleId, 0);
                                
                                    templateId = (Long) DBUtilities.getInstance().getResultObject("RuleTemplatesMap", ruleTemplateCrit, "TEMPLATEID");                                        }
                            try
                            {
                                ResourcesUtil.getInstance().getUserTransaction().begin();
                                ResourcesUtil.getInstance().update(ruleDataDO);
                                ResourcesUtil.getInstance().getUserTransaction().commit();
                                
                           }
                           catch (Exception e)
                            {
                                ResourcesUtil.getInstance().getUserTransaction().rollback();
                            }
                            JSONObject ruleObject = new JSONObject();
                            ruleObject.put("RULEID", ruleId);
                            ruleObject.put("jsCode", jsCode);
                            ruleObject.put("type", "SCRIPT_UPDATE");

                            if ( module.equals("PAGESCRIPT")){

                                   constructPSJSfile();

                            }

                           populateFieldFormRuleSystemLog(module , templateId, "Rule script is updated", 2, 2, null, ruleName, ruleObject);
        }
        catch (Exception e)
        {
            logger.log(Level.SEVERE, "Exception in updating script of rule Id ::", ruleId);
            result = false;
        }
        return result;
    }
}
