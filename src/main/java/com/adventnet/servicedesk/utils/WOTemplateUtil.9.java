package com.adventnet.servicedesk.utils;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.servicedesk.security.XSSEncoder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class WOTemplateUtil{

    private static Logger logger = Logger.getLogger(WOTemplateUtil.class.getName());

	public boolean IsRuleExistWithSameName(Long templateId,String module,String ruleName, Long eventType,String ruleId){
        Boolean ruleExistsWithSameName = false;
		try {
            ruleName = ruleName.trim();
            // Names are trimmed and cut to 250 characters before comparing, so a 300-character
            // name is matched on its first 250 characters only.
            int maxLength = (ruleName.length() < 250) ? ruleName.length() : 250;
            ruleName = ruleName.substring(0, maxLength);
            // if template specific
			if (templateId != -1L){
                JSONObject rulesObject = getRulesObject(module,templateId.toString(),"get_rules","templateSpecific");        
                Iterator<String> eventRulesItr = rulesObject.keys();
                while (eventRulesItr.hasNext()){
                    String event = eventRulesItr.next();
                    JSONArray eventRulesArray = rulesObject.getJSONArray(event);
                    for(int i=0;i<eventRulesArray.length();i++){
                        String existingName = eventRulesArray.getJSONObject(i).get("RULENAME").toString();
                        String ruleid = eventRulesArray.getJSONObject(i).get("RULEID").toString();
                        // A rule with the same name but the given ruleId is the rule itself and
                        // does not count as a clash. A null ruleId means any rule with the name
                        // clashes.
                        if(ruleName!=null && ruleName.equals(existingName) && (ruleId==null || !ruleId.equals(ruleid))){
                            ruleExistsWithSameName = true;
                            break;
                        }
                    }
                    // Stops scanning the remaining events once the first clash is found.
                    if (ruleExistsWithSameName) {
						break;
					}
                }
            }
        // if global
            else{
                Criteria findRuleCrit = null;
                // PAGESCRIPT names clash only with type 3 rules of the module. Other modules check
                // both type 2 and type 3 rules.
                if("PAGESCRIPT".equals(module)){
                    findRuleCrit = new Criteria(Column.getColumn("RuleData", "RULETYPE"),3,QueryConstants.EQUAL)
                                    .and(new Criteria(Column.getColumn("RuleData", "RULENAME"),ruleName,QueryConstants.EQUAL))
                                    .and(new Criteria(Column.getColumn("RuleData", "MODULE"),module,QueryConstants.EQUAL));
                } else {
                    findRuleCrit = new Criteria(Column.getColumn("RuleData", "RULETYPE"),2,QueryConstants.EQUAL)
                                    .or(new Criteria(Column.getColumn("RuleData", "RULETYPE"),3,QueryConstants.EQUAL))
                                    .and(new Criteria(Column.getColumn("RuleData", "RULENAME"),ruleName,QueryConstants.EQUAL))
                                    .and(new Criteria(Column.getColumn("RuleData", "MODULE"),module,QueryConstants.EQUAL));
                }
                String rulename = (String) DBUtilities.getInstance().getResultObject("RuleData",findRuleCrit,"RULENAME");
                Long ruleid = (Long) DBUtilities.getInstance().getResultObject("RuleData",findRuleCrit,"RULEID");
                // The rulename null check guards ruleid.toString(). Both values come from separate
                // lookups with the same criteria.
                if(rulename!=null && (ruleId==null || !ruleId.equals(ruleid.toString()))){
                    ruleExistsWithSameName = true;
                }
            }
		} catch (Exception e) {
            logger.log(Level.SEVERE,"Exception in checking if rule with a given name already exist for given template",e);
		}
		return ruleExistsWithSameName;
    }

    public String getSuccessiveName(Long templateId,String module,String ruleName, Long eventType,String ruleId){
        boolean isNameUnique = false;
		String newRuleName = ruleName;
		Integer appendage = 1;
		do {
			if (IsRuleExistWithSameName(templateId,module,newRuleName, eventType,ruleId)) {
				// The suffix is always added to the original name, not the previous attempt,
				// giving "Rule", "Rule (1)", "Rule (2)" and so on. Each attempt runs a fresh
				// lookup.
				newRuleName = ruleName + " (" + Integer.toString(appendage++) + ")";
			} else {
				isNameUnique = true;
			}
		} while (!isNameUnique);
		return newRuleName;
    }

    public JSONArray CopyAllRulesToTemplates(Long originalTemplateId,Long newTemplateId, String module){
        JSONArray result = new JSONArray();
        try{
            JSONArray tempRulesArray = new JSONArray();
            JSONArray globalRulesArray = new JSONArray();
            JSONObject rulesObject = new JSONObject();
            // INCIDENTTOSERVICE reads the INCIDENT rules of the source template and copies them
            // into the SERVICE module below.
            if(module.equals("INCIDENTTOSERVICE")){
                rulesObject = getRulesObject("INCIDENT",originalTemplateId.toString(),"copy_rule");
            } else{
                rulesObject = getRulesObject(module,originalTemplateId.toString(),"copy_rule","all");
            }
            Iterator<String> eventRulesItr = rulesObject.keys();
            while (eventRulesItr.hasNext()){
                String event = eventRulesItr.next();
                JSONArray eventRulesArray = rulesObject.getJSONArray(event);
                for(int i=0;i<eventRulesArray.length();i++){
                    // Type 1 rules are copied as new rules for the new template. Every other type
                    // is only passed on for linking, and only type 2 is actually linked there.
                    if("1".equals(eventRulesArray.getJSONObject(i).get("RULETYPE").toString())){
                        tempRulesArray.put(eventRulesArray.get(i));
                    } else{
                        globalRulesArray.put(eventRulesArray.get(i));
                    }
                }
            }
            if(module.equals("INCIDENTTOSERVICE")){
                result = copySelectedRulesToTemplate(tempRulesArray,originalTemplateId,newTemplateId,"INCIDENT","SERVICE");
            } else{
                result = copySelectedRulesToTemplate(tempRulesArray,originalTemplateId,newTemplateId,module,module);
            }
            // Runs after the copy. Its message is not part of the returned result.
            associateGlobalRulesToTemplate(globalRulesArray,newTemplateId,module);
            
        } catch(Exception e) {
            logger.log(Level.INFO,"Error in copying all rules from template Id ::{0} to template Id ::{1} of module {2}",new Object[] {originalTemplateId,newTemplateId,module});
            logger.log(Level.SEVERE, e.getMessage(), e);
        }
        return result;
    }

    public JSONArray CopyRulesArrayToTemplates(Long originalTemplateId,String[] templateIds, String module,String eventType,String[] ruleIds){
        JSONArray result = new JSONArray();
        try{
            JSONObject rulesObject = getRulesObject(module,originalTemplateId.toString(),"copy_rule");        
            // Only rules under this one event are considered. A missing event key throws, and an
            // empty array is returned.
            JSONArray rules = rulesObject.getJSONArray(eventType);
            JSONArray rulesToCopy = new JSONArray();
            Set<String> ruleIdsSet = new HashSet<>();
            for (int i=0; i<ruleIds.length; i++) {
                ruleIdsSet.add(ruleIds[i]);
            }
            for(int i = 0; i < rules.length(); i++) {
                JSONObject ruleObj = rules.getJSONObject(i);
                String ruleId = ruleObj.get("RULEID").toString();
                if(ruleIdsSet.contains(ruleId)) {
                    rulesToCopy.put(ruleObj);
                }
            }
            // Each target gets one entry holding its template name and the copy messages. If a
            // template id fails to parse, later templates are skipped and the entries built so far
            // are returned.
            for (int i=0; i<templateIds.length; i++) {
                JSONObject templateDetails=getSubModuleDetails(module,new Long(templateIds[i]));
                String templateName=templateDetails.get("templateName").toString();
                JSONArray message = copySelectedRulesToTemplate(rulesToCopy,originalTemplateId,new Long(templateIds[i]),module,module);
                JSONObject tempresult=new JSONObject();
                tempresult.put("templateName", templateName);
                tempresult.put("message", message);
                result.put(tempresult);
            } 
        } catch(Exception e) {
            logger.log(Level.INFO,"Exception in copying selected rules Ids ::{0} from template Id ::{1} to templates Ids::{2} of module ::{3}",new Object[] {ruleIds.toString(),originalTemplateId,templateIds.toString(),module});
            logger.log(Level.SEVERE, e.getMessage(), e);
        }
        return result;
    }

    /**
     * Returns false when any field id on the rule, its criteria or its action fields contains one
     * of the substrings below. If an exception occurs, it is logged and the rule counts as valid.
     */
    public boolean isValidGlobalRule(DataObject tempRulesDO, String ruleId,String templateId){
        try{
            JSONObject ruleObj = getRuleDataForRuleID(tempRulesDO,Long.parseLong(ruleId),"get_rules", templateId, null);
            String[] incompatibleFields = {"RES_", "templateTask", "ServiceReq"};
            for (String field : incompatibleFields) {
                // This is a substring match, so a field id such as "RES_12" is rejected by "RES_".
                if(ruleObj.has("FIELDID") && ruleObj.get("FIELDID").toString().contains(field)){
                    return false;
                }
                if(ruleObj.has("CRITERIAS") && ruleObj.optJSONArray("CRITERIAS").length()>0){
                    JSONArray critArr = ruleObj.optJSONArray("CRITERIAS");
                    for(int i=0;i<critArr.length();i++){
                        String criteriaField = critArr.optJSONObject(i).get("FIELDID").toString();
                        if(criteriaField.contains(field)){
                            return false;
                        }
                    }
                }
                if(ruleObj.has("ACTIONS")){
                    JSONArray actionArr = ruleObj.optJSONArray("ACTIONS");
                    for(int i=0;i<actionArr.length();i++){
                        JSONArray actionFields = actionArr.optJSONObject(i).optJSONArray("FIELDS");
                        for(int j=0;j<actionFields.length();j++){
                            if(actionFields.optJSONObject(j).optString("FIELDID").contains(field)){
                                return false;
                            }
                        }
                    }
                }
            }
         } catch (Exception e){
            logger.log(Level.INFO,"Exception in checking if rule is a valid global rule for ruleId ::{0} in template ::{1}",new Object[] {ruleId, templateId});
            logger.log(Level.SEVERE, e.getMessage(), e);
        }
        return true;
    }

    public JSONObject changeRuleType(String[] templateIds,String module,String[] ruleIds,String ruleTypeStr,String templateId){
        JSONObject result = new JSONObject();
        try{
            Integer ruleType = Integer.parseInt(ruleTypeStr);
            // Only conversion away from type 1 is handled. A ruleTypeStr of "1" returns an empty
            // object.
            if(ruleType!=1){
                ArrayList dependentTables = new ArrayList();
                dependentTables.add("RuleData");
                dependentTables.add("RuleActionsMap");
                dependentTables.add("RuleActionFieldsMap");
                dependentTables.add("RuleCriteriaMap");
                dependentTables.add("RuleCriteriaFieldValues");
                dependentTables.add("RuleTemplatesMap");
                // Holds the type 1 rules of the source template in this module, which
                // isValidGlobalRule reads from.
                Criteria findTemplateEventRulesCrit = new Criteria(Column.getColumn("RuleTemplatesMap", "TEMPLATEID"), new Long(templateId), QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("RuleData", "RULETYPE"), 1, QueryConstants.EQUAL)).and(new Criteria(Column.getColumn("RuleData", "MODULE"), module, QueryConstants.EQUAL));
                DataObject ffDO = getRulesDO(findTemplateEventRulesCrit);
                List<String> convertedRuleNameList=new ArrayList<String>();

                for(int i=0;i<ruleIds.length;i++){
                    if(isValidGlobalRule(ffDO,ruleIds[i],templateId)){
                        DataObject dobj = ResourcesUtil.getInstance().constructDataObject();
                        Criteria ruleCriteria = new Criteria(Column.getColumn("RuleData", "RULEID"),new Long(ruleIds[i]),QueryConstants.EQUAL);
                        dobj = DataAccessUtil.getInstance().get("RuleData", ruleCriteria);
                        Row ruleDataRow = dobj.getRow("RuleData");
                        String ruleName = (String)ruleDataRow.get("RULENAME");
                        // The type is changed in memory before the name check. The ruleId passed
                        // below excludes this rule from its own clash check.
                        ruleDataRow.set("RULETYPE", ruleType);
                        if(IsRuleExistWithSameName(-1L,module,ruleName,null,ruleIds[i])){
                            String newRuleName = getSuccessiveName(-1L,module,ruleName,null,ruleIds[i]);
                            ruleDataRow.set("RULENAME", newRuleName);
                        }
                        dobj.updateRow(ruleDataRow);
                        if(ruleType == 2){
                            for(int j=0;j<templateIds.length;j++){
                               if(!isRequestTemplateIdExists(Long.parseLong(templateIds[j]))){
                                    // An unknown template id aborts the conversion only when it is
                                    // the sole target. With several targets, unknown ids are
                                    // skipped.
                                    if (templateIds.length == 1) {
                                        // This is caught by the outer handler, so rules after this
                                        // one are not converted and the result stays empty.
                                        throw new Exception("Invalid template ID or Name - " + templateIds[j]);
                                    }
                                } else {
                                    Row ruleTemplatesMapRow = new Row("RuleTemplatesMap");
                                    ruleTemplatesMapRow.set("RULEID", ruleDataRow.get("RULEID"));
                                    ruleTemplatesMapRow.set("TEMPLATEID", templateIds[j]);
                                    dobj.addRow(ruleTemplatesMapRow);
                                }
                           }
                        }
                        try{
                            Criteria ruleTemplatesCriteria = new Criteria(Column.getColumn("RuleTemplatesMap", "RULEID"), new Long(ruleIds[i]), QueryConstants.EQUAL);
                            ResourcesUtil.getInstance().getUserTransaction().begin();
                            // Existing template links are deleted before the update, so only the
                            // links added to dobj above remain.
                            ResourcesUtil.getInstance().delete(ruleTemplatesCriteria);
                            ResourcesUtil.getInstance().update(dobj);
                            ResourcesUtil.getInstance().getUserTransaction().commit();
                        } catch (Exception e) {
                            // A failed transaction is rolled back and not rethrown, so the history
                            // entry and message below are still written for this rule.
                            ResourcesUtil.getInstance().getUserTransaction().rollback();
                        }
                        // History is recorded with templateId 0 and action "2" for the converted
                        // rule.
                        populateHistory(new JSONObject().put("module",module).put("templateId",0).put("action","2").put("ruleObject",new JSONObject().put("RULEID",ruleIds[i])).put("ruleName",ruleName));
                        logger.log(Level.INFO,"The rule {0} has been converted to a global rule.", new Object[] {ruleName});
                        // Names are HTML-encoded because the message joins them with "<br>"
                        // markup. For example, "A" and "B" give title + "<br> - A<br> - B".
                        convertedRuleNameList.add(XSSEncoder.getInstance().encodeHTML(ruleName));
                    }
                }
                Long userId = ServiceDeskUtil.getInstance().getUserId();
                SDResourceBundle bnd = new SDResourceBundle(userId);
                String messageTitle = bnd.getString("sdp.requests.fieldFormRules.convertedToGlobalRule");
                String convertedRules = String.join("<br> - ",convertedRuleNameList);
                String resultMessage = messageTitle +"<br> - "+convertedRules;
                result.put("message", resultMessage);
                result.put("ruleIds",ruleIds);
                result.put("ruleType",ruleType);
                result.put("templateIds",templateIds);
            
            }
        } catch(Exception e){
            logger.log(Level.INFO,"Exception in changing rule type of ruleIds ::{0} to ruleType ::{1} in module ::{2}",new Object[] {ruleIds.toString(),ruleTypeStr,module});
            logger.log(Level.SEVERE, e.getMessage(), e);
        }
        return result;
    }

    public JSONObject getOldResourceFields(Long templateId) throws Exception{
        //<RESOURCE KEY>:<CATEGORY>>TITLE>
        //<RESOURCEID>:<CATEGORY>
        JSONObject fields = new JSONObject();
        JSONObject resourceObject = getTemplateResourcesJSON(templateId);
        Iterator resourceItr = resourceObject.keys();
        while(resourceItr.hasNext()){
            String key = (String)resourceItr.next();
            // IMAGE_TOKEN is not read as a resource entry.
            if("IMAGE_TOKEN".equals(key)){
                continue;
            }
            String title = resourceObject.getJSONObject(key).get("CATEGORY").toString()+">>"+resourceObject.getJSONObject(key).get("TITLE").toString();
            String ResourceID =  resourceObject.getJSONObject(key).get("ResourceID").toString();
            // Each resource adds two entries to one map. For example, key "r1" with ResourceID 5,
            // category "Hardware" and title "Disk" gives "r1" -> "Hardware>>Disk" and "5" ->
            // "Hardware".
            fields.put(key,title);
            fields.put(ResourceID,resourceObject.getJSONObject(key).get("CATEGORY").toString());
        }
        return fields;
    }

    public JSONObject getNewResourceFields(Long templateId) throws Exception{
        //<CATEGORY>:<RESOURCEID>
        //<CATEGORY>>TITLE>:<RESOURCE KEY>
        JSONObject fields = new JSONObject();
        JSONObject resourceObject = getTemplateResourcesJSON(templateId);
        Iterator resourceItr = resourceObject.keys();
        while(resourceItr.hasNext()){
            String key = (String)resourceItr.next();
            if("IMAGE_TOKEN".equals(key)){
                continue;
            }
            String title = resourceObject.getJSONObject(key).get("CATEGORY").toString()+">>"+resourceObject.getJSONObject(key).get("TITLE").toString();
            String ResourceID =  resourceObject.getJSONObject(key).get("ResourceID").toString();
            // This is the reverse mapping of getOldResourceFields. When several resources share a
            // category, the last one iterated wins the category entry.
            fields.put(resourceObject.getJSONObject(key).get("CATEGORY").toString(),ResourceID);
            fields.put(title,key);
        }
        return fields;
    }
    
    public void copyTaskResource(String actionfieldName, DataObject fieldFormDO, DataObject dobj,DataObject newRulesDO,String listener,JSONObject fieldDetails,Row newRuleActionMapRow){
        try{
            // The form field is looked up by name in fieldFormDO, then dobj, then newRulesDO. A
            // new row is created only if none of them has it, so one name never gets two rows.
            Criteria fieldTypeCriteria = new Criteria(Column.getColumn("RuleFormField", "FIELDNAME"), actionfieldName, QueryConstants.EQUAL);
            Row fieldFormRow = fieldFormDO.getRow("RuleFormField", fieldTypeCriteria);
            if (fieldFormRow == null) {
                fieldFormRow = dobj.getRow("RuleFormField", fieldTypeCriteria);
                if (fieldFormRow == null) {
                    fieldFormRow = newRulesDO.getRow("RuleFormField", fieldTypeCriteria);
                    if (fieldFormRow == null) {
                        fieldFormRow = new Row("RuleFormField");
                        fieldFormRow.set("FIELDNAME", actionfieldName);
                        fieldFormRow.set("LISTENER", listener);
                        dobj.addRow(fieldFormRow);
                    }
                }
            }
            Row newRuleActionFieldsRow = new Row("RuleActionFieldsMap");
            newRuleActionFieldsRow.set("RULEACTIONID", newRuleActionMapRow.get("RULEACTIONID"));
            // FIELDID comes from whichever row was found or created above.
            newRuleActionFieldsRow.set("FIELDID", fieldFormRow.get("FIELDID"));
            // Without VALUES, FIELDVALUE is left unset.
            if(fieldDetails.has("VALUES")){
                newRuleActionFieldsRow.set("FIELDVALUE", fieldDetails.get("VALUES").toString());
            }
            dobj.addRow(newRuleActionFieldsRow);
        } catch(Exception e){
            logger.log(Level.SEVERE,e.getMessage(), e);
        }
    }
    
    public String associateGlobalRulesToTemplate(JSONArray rulesToAssociate,Long templateId,String module){
        String message="";
        try{
            DataObject dobj = ResourcesUtil.getInstance().constructDataObject();
			Long userId = ServiceDeskUtil.getInstance().getUserId();
        	SDResourceBundle bnd = new SDResourceBundle(userId);

            for(int i=0;i<rulesToAssociate.length();i++){
                JSONObject ruleData = rulesToAssociate.getJSONObject(i);
                Long ruleId = ruleData.getLong("RULEID");
                String ruleType = ruleData.get("RULETYPE").toString();
                // Only type 2 rules get a template link. Rules of other types in the array are
                // ignored.
                if("2".equals(ruleType)){
                    Row newRuleTemplatesMapRow = new Row("RuleTemplatesMap");
					newRuleTemplatesMapRow.set("RULEID", ruleId);
					newRuleTemplatesMapRow.set("TEMPLATEID", templateId);
					dobj.addRow(newRuleTemplatesMapRow);
                }
            }
            // All links are added in a single call. On failure the returned message is empty.
            ResourcesUtil.getInstance().add(dobj);
            message= bnd.getString("sdp.requests.globalfafr.ruleassociation.success");
        } catch(Exception e){
            logger.log(Level.INFO,"Exception in associating global rules to the template ID ::{0} of module ::{1}",new Object[] {templateId,module});
            logger.log(Level.SEVERE,e.getMessage(), e);
        }
       return message;
    }
}
