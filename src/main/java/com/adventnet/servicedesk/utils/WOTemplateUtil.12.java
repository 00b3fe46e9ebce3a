package com.adventnet.servicedesk.utils;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.CacheUtil;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps form-rule data in step with templates: deletes rules whose fields were removed and builds
 * the cached per-event JSON of rules.
 */
public class WOTemplateUtil {

	/**
	 * Prefix of every rules cache key built in getRulesObject.
	 */
	private static final String FIELD_FORM_RULES_CACHE = "FIELD_FORM_RULES_";
	private static Logger logger = Logger
			.getLogger(WOTemplateUtil.class.getName());


    /**
     * Takes field names, not ids: they are matched against RuleFormField.FIELDNAME and mapped to
     * FIELDID values, which are what the rule tables are filtered by.
     */
    public void deleteRuleDetailsForRemovedFieldsForRule(Criteria findTemplateRulesCrit, ArrayList fieldIds) {
        // An empty list returns early, so nothing is read or deleted.
        if(fieldIds.size() == 0) {
            return;
        }

        try {

            ArrayList criteriaRowIds = new ArrayList();

            ArrayList actionFieldRowIds = new ArrayList();

            ArrayList actionRowIds = new ArrayList();

            ArrayList ruleRowIds = new ArrayList();

            Criteria fieldFormCrit = new Criteria(Column.getColumn("RuleFormField", "FIELDNAME"), fieldIds.toArray(), 8);

            Vector fieldIdVec = DBUtilities.getInstance().getResultVector("RuleFormField", fieldFormCrit, "FIELDID");
            //Deleting rules which has removed condition fields from template from cache
            Criteria ruleFieldCrit = getFieldsCriteria(fieldIdVec, "RuleData");

            //Deleteting criterias which has removed fields as criteria from template from cache
            Criteria actionFieldCrit = getFieldsCriteria(fieldIdVec, "RuleActionFieldsMap");

            Criteria criteriaFieldCrit = getFieldsCriteria(fieldIdVec, "RuleCriteriaMap");
            // Everything below is skipped when getFieldsCriteria gives null for RuleData; the
            // other two criteria are not checked.
            if(ruleFieldCrit != null) {
                //Deleting rule criterias when fields are deleted from template form.....
                DataObject templateRulesDO = getRulesDO(findTemplateRulesCrit);

                // Ids are gathered before the deleteRows calls below, because those calls drop the
                // rows from templateRulesDO and the database deletes at the end work only from
                // these id lists.
                Iterator criteriaFieldRows = templateRulesDO.getRows("RuleCriteriaMap", criteriaFieldCrit);
                while(criteriaFieldRows.hasNext()) {
                    Row criteriaRow = (Row)criteriaFieldRows.next();
                    criteriaRowIds.add(criteriaRow.get("RULECRITERIAID"));
                }

                //Deleting rule action fields for the removed field (if field was the salves)
                Iterator actionFieldRows = templateRulesDO.getRows("RuleActionFieldsMap", actionFieldCrit);
                while(actionFieldRows.hasNext()) {
                    Row actionFieldRow = (Row)actionFieldRows.next();
                    actionFieldRowIds.add(actionFieldRow.get("RULEACTIONFIELDSMAPID"));
                }

                //Deleting the onchange focus rules containing the field on which the rule is to be applied
                Iterator ruleFieldRows = templateRulesDO.getRows("RuleData", ruleFieldCrit);
                while(ruleFieldRows.hasNext()) {
                    Row ruleRow = (Row)ruleFieldRows.next();
                    ruleRowIds.add(ruleRow.get("RULEID"));
                }

                // Logs once per affected rule, and each entry carries the whole ruleRowIds list
                // gathered so far, not only that rule's id.
                Iterator onChangeEventTypeRows = templateRulesDO.getRows("RuleData", ruleFieldCrit);
                while(onChangeEventTypeRows.hasNext()){
                    Row ruleRow = (Row)onChangeEventTypeRows.next();
                    String ruleName = (String)ruleRow.get("RULENAME");
                    String module = (String)ruleRow.get("MODULE");
                    Long ruleIdForLog = Long.valueOf(-1);
                    ServiceDeskUtil.getInstance();
                    ServiceDeskUtil.getInstance();
                    this.populateFieldFormRuleSystemLog(module,ruleIdForLog,"Rule deleted",2,3,"due to field on which rule is applied is deleted from template",ruleName,new JSONObject().put("ruleIds",ruleRowIds));
                }

                // Rows are removed from templateRulesDO first so the scan below judges each
                // remaining rule on what is left after the removed fields are gone.
                templateRulesDO.deleteRows("RuleCriteriaMap", criteriaFieldCrit);
                templateRulesDO.deleteRows("RuleActionFieldsMap", actionFieldCrit);
                templateRulesDO.deleteRows("RuleData", ruleFieldCrit);


                // A remaining rule is deleted only when it has no criteria left and every action
                // it has is counted as removed. A rule with no action rows at all counts as 0 of 0
                // removed and so qualifies.
                Iterator templateRules = templateRulesDO.getRows("RuleData");
                while(templateRules.hasNext()) {
                    Row templateRuleRow = (Row)templateRules.next();
                    Long ruleId = (Long)templateRuleRow.get("RULEID");
                    String module = (String)templateRuleRow.get("MODULE");
                    String ruleName = (String)templateRuleRow.get("RULENAME");
                    boolean noActions = false;
                    boolean noCriterias = false;
                    //Checking for rule criterias...admin may delete all rule criterias
                    Criteria findRuleCriterias = new Criteria(Column.getColumn("RuleCriteriaMap", "RULEID"), ruleId, 0);
                    Iterator ruleCriterias = templateRulesDO.getRows("RuleCriteriaMap", findRuleCriterias);
                    if(!ruleCriterias.hasNext()) //No rows left for this rule...no criteria found for this rule
                        noCriterias = true;

                    //Checking for rule actions... admin may delete all actions
                    Criteria findRuleActionsCrit = new Criteria(Column.getColumn("RuleActionsMap", "RULEID"), ruleId, 0);
                    Iterator ruleActions = templateRulesDO.getRows("RuleActionsMap", findRuleActionsCrit);
                    int totalActionCnt = 0; //To maintain the count of total actions for this rule
                    int removedActionCnt = 0; //If both totalActionCnt and removedActionCnt are same then all actions of this rule are deleted
                    while(ruleActions.hasNext()) {
                        Row ruleAction = (Row)ruleActions.next();

                        Long ruleTypeId = (Long)ruleAction.get("RULEACTIONTYPEID");
                        Long ruleActionId = (Long)ruleAction.get("RULEACTIONID");

                        totalActionCnt += 1;
                        //If rule of particular actionType is found check for field conditions(ie. whether fields are present or not)
                        //There are no fields for appending and prepending rules, so excluded them.
                        if(!ruleTypeId.equals(new Long(7))) {
                            Criteria findActionFieldsCrit = new Criteria(Column.getColumn("RuleActionFieldsMap", "RULEACTIONID"), ruleActionId, 0);
                            Iterator actionFields = templateRulesDO.getRows("RuleActionFieldsMap", findActionFieldsCrit);
                            //If no action fields are left then the action is to be removed
                            if(!actionFields.hasNext()) {
                                removedActionCnt += 1;
                                // The action is deleted from the database even when its rule
                                // survives.
                                actionRowIds.add(ruleActionId); //To delete this action form db
                            }
                        }

                    }

                    //If all actions are deleted then remove the rule from DataObject ie.cache
                    if(totalActionCnt == removedActionCnt)
                        noActions = true;

                    // The log carries the growing ruleRowIds list, including rules removed earlier
                    // for their own field.
                    if(noActions && noCriterias) {
                        ruleRowIds.add(ruleId);
                        Long ruleIdForLog = Long.valueOf(-1);
                        ServiceDeskUtil.getInstance();
                        ServiceDeskUtil.getInstance();
                        this.populateFieldFormRuleSystemLog(module,ruleIdForLog,"Rule deleted",2,3,"due to some fields are deleted from template",ruleName,new JSONObject().put("ruleIds",ruleRowIds));
                    }
                }

                // Mapping rows go first, then actions, with RuleData last; any of these lists may
                // be empty.
                deleteRowsFromTableWithRowIds("RuleCriteriaMap", "RULECRITERIAID", criteriaRowIds);
                deleteRowsFromTableWithRowIds("RuleActionFieldsMap", "RULEACTIONFIELDSMAPID", actionFieldRowIds);
                deleteRowsFromTableWithRowIds("RuleActionsMap", "RULEACTIONID", actionRowIds);
                deleteRowsFromTableWithRowIds("RuleData", "RULEID", ruleRowIds);
            }
        }
        catch(Exception e) {
            // Failures are logged and not rethrown, so callers cannot tell whether any deletion
            // took place.
            logger.log(Level.SEVERE, "Exception in removing field from rules which are deleted from template", e);
        }
    }

    public void deleteRuleDetailsForRemovedUDFFromAllTemplates(String module , Long serviceCategoryId , ArrayList fieldIds){
    }

    /**
     * Builds the field names that deleteRuleDetailsForRemovedFieldsForRule matches, e.g. tableName
     * "T" and field "F" give "T_F".
     */
    public void deleteRuleDetailsForRemovedUDFFromAllTemplates(String module,Long serviceCategoryId,ArrayList fieldIds, String tableName){
        try{
            ArrayList fieldNames = new ArrayList();
            // && binds before ||, so this reads (serviceCategoryId is non-null and 0) or module is
            // "CHANGE". Then the caller's list is passed on unprefixed and as the same object.
            if(serviceCategoryId != null && serviceCategoryId == 0 || module.equals("CHANGE")){
                fieldNames = fieldIds;
            }
            else{
                Iterator fieldIter = fieldIds.iterator();
                while(fieldIter.hasNext()){
                    String field = tableName+"_"+fieldIter.next();
                    fieldNames.add(field);
                }
            }
            deleteRuleDetailsForRemovedFieldFromAllTemplates(module,serviceCategoryId,fieldNames);
        }catch(Exception ex){
            logger.log(Level.SEVERE, ex.getMessage(), ex);
        }

    }
    /**
     * With a service category, rules are limited to catalog templates under it. If that category
     * has no such template, the criteria stays module-wide and rules of every template in the
     * module are processed.
     */
    public void deleteRuleDetailsForRemovedFieldFromAllTemplates(String module , Long serviceCategoryId , ArrayList fieldIds){
       Criteria ruleRowCrit = null;
       Criteria findTemplateRulesCrit = new Criteria(Column.getColumn("RuleData", "MODULE"), module, 0);
       try{
           if(serviceCategoryId != null){
               Criteria templatesCrit = new Criteria(Column.getColumn("RequestTemplate_List", "PARENT_SERVICE"), serviceCategoryId, 0).and(new Criteria(Column.getColumn("RequestTemplate_List", "IS_CATALOG_TEMPLATE"), Boolean.valueOf(true), 0));


               Vector templateIds = DBUtilities.getInstance().getResultVector("RequestTemplate_List", templatesCrit, "TEMPLATEID");
               if(!templateIds.isEmpty()){
                    ruleRowCrit = new Criteria(Column.getColumn("RuleTemplatesMap", "TEMPLATEID"), templateIds.toArray(), 8);
                    if(ruleRowCrit != null){
                        findTemplateRulesCrit = findTemplateRulesCrit.and(ruleRowCrit);
                    }
                }
            }


            deleteRuleDetailsForRemovedFieldsForRule(findTemplateRulesCrit,fieldIds);
        }catch(Exception e){
            logger.log(Level.SEVERE, e.getMessage(), e);
        }
    }

     /**
      * templateID must parse as a long and isRequester must be non-null. Otherwise the exception
      * ends in the catch block and nothing is deleted.
      */
     public void deleteRuleDetailsForRemovedField(String templateID , String module , ArrayList fieldIds, Boolean isRequester) {


        try {
            Criteria findTemplateRulesCrit = new Criteria(Column.getColumn("RuleTemplatesMap", "TEMPLATEID"), new Long(templateID), 0);
            findTemplateRulesCrit = findTemplateRulesCrit.and(new Criteria(Column.getColumn("RuleData", "MODULE"), module, 0));
            // Only RULETYPE 1 rules are touched here.
            findTemplateRulesCrit = findTemplateRulesCrit.and(new Criteria(Column.getColumn("RuleData", "RULETYPE"), Integer.valueOf(1), 0));
            if(isRequester){
                findTemplateRulesCrit = findTemplateRulesCrit.and(new Criteria(Column.getColumn("RuleData", "USERTYPE"),"Requester" , 0));
            }

            deleteRuleDetailsForRemovedFieldsForRule(findTemplateRulesCrit,fieldIds);
            }
        catch(Exception e){
            logger.log(Level.INFO, "Exception in removing field from rules which are deleted from template of template Id ::{0} and module ::{1}", new Object[]{templateID, module});
            logger.log(Level.SEVERE,e.getMessage(),e);
        }

    }

    /**
     * Removes this template's rules: RULETYPE 1 rules always, RULETYPE 2 rules only when
     * getTemplatesAssociatedToRule reports at most one template, and other types are left alone.
     */
    public void deleteTemplateRules(String templateID , String module){

        try {
            SelectQueryImpl sql = new SelectQueryImpl(new Table("RuleData", "RuleData"));
            String[] joinCol1 = {"RULEID"};
            String[] joinCol2 = {"RULEID"};
            Join join = new Join("RuleData", "RuleTemplatesMap", joinCol1, joinCol2, "RuleData", "RuleTemplatesMap", 1);
            sql.addJoin(join);
            Criteria templateRulesCriteria = new Criteria(Column.getColumn("RuleData", "MODULE"),
                    module,
                    0);
            templateRulesCriteria = templateRulesCriteria.and(new Criteria(Column.getColumn("RuleTemplatesMap", "TEMPLATEID"),
                    new Long(templateID),
                    0));
            sql.setCriteria(templateRulesCriteria);
            sql.addSelectColumn(Column.getColumn("RuleData", "*"));
            sql.addSelectColumn(Column.getColumn("RuleTemplatesMap", "*"));

            DataObject templateRulesDO = ResourcesUtil.getInstance().get(sql);
            ArrayList ruleDataIds = new ArrayList();
            Iterator ruleDataRows = templateRulesDO.getRows("RuleData");
            while(ruleDataRows.hasNext()){
                Row ruleDataRow = (Row)ruleDataRows.next();
                String ruleType = ruleDataRow.get("RULETYPE").toString();
                Long ruleId = Long.parseLong(ruleDataRow.get("RULEID").toString());
                if("1".equals(ruleType)){
                    ruleDataIds.add(ruleDataRow.get("RULEID"));
                }else if("2".equals(ruleType)){
                    ArrayList<String> templatesAssociatedToRule=getTemplatesAssociatedToRule(null,ruleId);
                    if(templatesAssociatedToRule.size()<=1){
                        ruleDataIds.add(ruleId);
                    }
                }

            }
            Criteria ruleTemplatesCriteria = new Criteria(Column.getColumn("RuleTemplatesMap", "TEMPLATEID"),
                    new Long(templateID),
                    0);
            // Limits the mapping deletion to this template and to the rules chosen above.
            ruleTemplatesCriteria= ruleTemplatesCriteria.and(new Criteria(Column.getColumn("RuleTemplatesMap", "RULEID"),
                                    ruleDataIds,
                                    8));

                                    try {

                deleteRowsFromTableWithRowIds("RuleData","RULEID", ruleDataIds);

                ResourcesUtil.getInstance().getUserTransaction().begin();
                // Skipped when no rule was chosen, so the criteria is never run with an empty id
                // list.
                if(ruleDataIds.size() > 0)
                ResourcesUtil.getInstance().delete(ruleTemplatesCriteria);
                ResourcesUtil.getInstance().getUserTransaction().commit();

                // From here on module holds the display label for the system log, and the outer
                // catch logs that label too.
                if(module.equals("INCIDENT")){
                    module = "Request Template";
                }
                else if(module.equals("SERVICE")){
                    module = "Service Template";
                }
                ServiceDeskUtil instance = ServiceDeskUtil.getInstance();
                String message = "All rules of template for template Id: "+templateID+" are deleted";
                ServiceDeskUtil.getInstance();
                ServiceDeskUtil.getInstance();
                instance.populateSystemLog("Admin", module, message, "Template is removed", 2, 3);
            }

            catch(Exception e){
                // The exception is not logged here, only rolled back.
                ResourcesUtil.getInstance().getUserTransaction().rollback();
            }

        }

        catch(Exception e){
            logger.log(Level.INFO, "Exception in deleting all rules from template with template Id :: {0} and module :: {1}", new Object[]{templateID, module});
            logger.log(Level.SEVERE,e.getMessage(),e);
        }
    }


    /**
     * Defaults to the template-specific rule set.
     */
    public JSONObject getRulesObject(String module ,String templateID, String fromMode) {
        return getRulesObject(module, templateID, fromMode, "templateSpecific");
    }

         public JSONObject getRulesObject(String module , String templateID, String fromMode, String rulesRequired){

             JSONObject rulesObject = new JSONObject();
                         try{

             // Key examples for module "INCIDENT" and templateID "5":
             // "FIELD_FORM_RULES_INCIDENT_5_tempSpec", "..._global", or "..._all" for any other
             // rulesRequired value.
             String cacheName = FIELD_FORM_RULES_CACHE+module+"_"+templateID+"_all";
             if("global".equals(rulesRequired))
             {			     cacheName = FIELD_FORM_RULES_CACHE+module+"_"+templateID+"_global";			}
             else if("templateSpecific".equals(rulesRequired))
             {		     cacheName = FIELD_FORM_RULES_CACHE+module+"_"+templateID+"_tempSpec";			}
                     

              // Under an MSP license, subclasses may change the key, the dependent tables and the
              // criteria; the hooks in this class return their input unchanged.
              if(ServiceDeskUtil.isMSPLicense()) {
                  cacheName = getModifiedCacheName(cacheName, templateID, module, rulesRequired);
              }
                         // "copy_rule" skips the cache read, but the rebuilt object is still
                         // stored under cacheName below. A null fromMode throws here.
                         if(fromMode.equals("copy_rule")){
                               rulesObject = null;
                         }
                         else{
                               rulesObject = (JSONObject)CacheUtil.getFromCache(cacheName);
                         }
             if(rulesObject == null){
                     ArrayList dependentTables = new ArrayList();
                     dependentTables.add("RuleData");
                     dependentTables.add("RuleActionsMap");
                     dependentTables.add("RuleActionFieldsMap");
                     dependentTables.add("RuleCriteriaMap");
                     dependentTables.add("RuleCriteriaFieldValues");
                     dependentTables.add("RuleTemplatesMap");

                     if(ServiceDeskUtil.isMSPLicense()) {
                         modifyDependentTables(dependentTables, cacheName);
                     }

                    Criteria findTemplateEventRulesCrit;
                    // Each and/or wraps everything built so far. Here that gives (type 2 or type
                    // 3) and module, or just type 3 and module for PAGESCRIPT.
                    if("-1".equals(templateID)){
                        if(module.equals("PAGESCRIPT")) {
                            findTemplateEventRulesCrit = new Criteria(Column.getColumn("RuleData", "RULETYPE"), Integer.valueOf(3), 0);
                            findTemplateEventRulesCrit = findTemplateEventRulesCrit.and(new Criteria(Column.getColumn("RuleData", "MODULE"), module, 0));
                         } else {
                            findTemplateEventRulesCrit = new Criteria(Column.getColumn("RuleData", "RULETYPE"), Integer.valueOf(2), 0);
                            findTemplateEventRulesCrit = findTemplateEventRulesCrit.or(new Criteria(Column.getColumn("RuleData", "RULETYPE"), Integer.valueOf(3), 0));
                            findTemplateEventRulesCrit = findTemplateEventRulesCrit.and(new Criteria(Column.getColumn("RuleData", "MODULE"), module, 0));
                         }
                    }
                    else if("templateSpecific".equals(rulesRequired))
                    {	findTemplateEventRulesCrit = new Criteria(Column.getColumn("RuleTemplatesMap", "TEMPLATEID"), new Long(templateID), 0);
                        findTemplateEventRulesCrit = findTemplateEventRulesCrit.and(new Criteria(Column.getColumn("RuleData", "RULETYPE"), Integer.valueOf(1), 0));
                        findTemplateEventRulesCrit = findTemplateEventRulesCrit.and(new Criteria(Column.getColumn("RuleData", "MODULE"), module, 0));
                    }
                    else if("global".equals(rulesRequired)){
                        findTemplateEventRulesCrit = new Criteria(Column.getColumn("RuleTemplatesMap", "TEMPLATEID"), new Long(templateID), 0);
                        findTemplateEventRulesCrit = findTemplateEventRulesCrit.and(new Criteria(Column.getColumn("RuleData", "RULETYPE"), Integer.valueOf(2), 0));
                        // This gives ((template and type 2) or type 3) and module, so type 3 rules
                        // of the module are taken whatever template they map to.
                        findTemplateEventRulesCrit = findTemplateEventRulesCrit.or(new Criteria(Column.getColumn("RuleData", "RULETYPE"), Integer.valueOf(3), 0));
                        findTemplateEventRulesCrit = findTemplateEventRulesCrit.and(new Criteria(Column.getColumn("RuleData", "MODULE"), module, 0));
                    }
                    else
                    {	findTemplateEventRulesCrit = new Criteria(Column.getColumn("RuleTemplatesMap", "TEMPLATEID"), new Long(templateID), 0);
                        // This gives (template or type 3) and module.
                        findTemplateEventRulesCrit = findTemplateEventRulesCrit.or(new Criteria(Column.getColumn("RuleData", "RULETYPE"), Integer.valueOf(3), 0));
                        findTemplateEventRulesCrit = findTemplateEventRulesCrit.and(new Criteria(Column.getColumn("RuleData", "MODULE"), module, 0));
                    }

                     if(ServiceDeskUtil.isMSPLicense()) {
                         findTemplateEventRulesCrit = modifyTemplateEventRulesCriteria(cacheName, findTemplateEventRulesCrit);
                     }

                     DataObject ffDO = getRulesDO(findTemplateEventRulesCrit);
                     rulesObject = new JSONObject();
                     if(ffDO != null){
                         DataObject eventDO = (DataObject)CacheUtil.getFromCache("FAFR_RULEEVENT_TYPE");
                         if(eventDO == null) {
                               eventDO = DataAccessUtil.getInstance().get("RuleEventTypes",(Criteria)null);
                               CacheUtil.addToCache("FAFR_RULEEVENT_TYPE", eventDO,Arrays.asList("RuleEventTypes"));
                         }
                         JSONObject eventTypes = getRuleActionType("RuleEventTypes", "RULETYPEID", "RULETYPE");
                      // Loop on event types
                         Iterator eventIter = eventTypes.keys();
                         while(eventIter.hasNext()){
                            String eventType = eventIter.next().toString();
                            String event = (String)eventTypes.get(eventType);
                            // The event type id is compared as the string key from eventTypes.
                            Criteria ruleEventCriteria = new Criteria(Column.getColumn("RuleData","RULETYPEID"),eventType ,0);
                            // Rules go into each event's array by RULETYPE in the order 3, 2, 1,
                            // and the array order is kept in the cached JSON.
                            Integer ruleExecutionOrder[] = {Integer.valueOf(3),Integer.valueOf(2),Integer.valueOf(1)};
                            JSONArray rulesArray = new JSONArray();
                            // Loop on rule types in execution order
                            for(int i = 0; i < ruleExecutionOrder.length; i++){
                                Criteria ruleTypeCriteria = new Criteria(Column.getColumn("RuleData","RULETYPE"),ruleExecutionOrder[i],0);
                                Criteria ruleCriteria = ruleEventCriteria.and(ruleTypeCriteria);

                                Iterator rulesIterator = ffDO.getRows("RuleData",ruleCriteria);
                                while(rulesIterator.hasNext()){
                                    Row ruleRow = (Row)rulesIterator.next();
                                    Long ruleId = (Long)ruleRow.get("RULEID");
                                    JSONObject ruleObject = this.getRuleDataForRuleID(ffDO,ruleId,fromMode,templateID, rulesRequired);
                                    rulesArray.put(ruleObject);
                                }
                            }
                            // Every event type gets an entry, an empty array when it has no rules.
                            rulesObject.put(event,rulesArray);
                         }
                         CacheUtil.addToCache(cacheName,rulesObject,dependentTables);
                  }
            }
            }
            catch (Exception e) {
                logger.log(Level.INFO, "Exception in getting Rules JsonObject for module :: {0} and template Id:: {1} and rulesRequired:: {2}", new Object[]{module, templateID, rulesRequired});
                logger.log(Level.SEVERE,e.getMessage(),e);
            }
           // On failure this returns whatever rulesObject held: empty, partly filled, or null in
           // copy_rule mode if the failure came before it was rebuilt.
           return rulesObject;
    }

    protected Criteria modifyTemplateEventRulesCriteria(String cacheName, Criteria findTemplateEventRulesCrit) {

        return findTemplateEventRulesCrit;
    }

    protected void modifyDependentTables(ArrayList dependentTables, String cacheName) {

    }

    protected String getModifiedCacheName(String cacheKey, String templateID, String module, String rulesRequired) {

        return cacheKey;
    }

    /**
     * Same selection as getRulesObject builds, but on the RULEDATA_ALIAS and
     * RULETEMPLATESMAP_ALIAS columns, so both must change together. A non-numeric templateID
     * throws out of this method.
     */
    public Criteria getTemplateRuleCrit(String cacheName, String templateID, String module, String rulesRequired, SelectQueryImpl sql) {

        Criteria findTemplateEventRulesCrit;
        if("-1".equals(templateID))
        {	
            if(module.equals("PAGESCRIPT")) {
                findTemplateEventRulesCrit = new Criteria(Column.getColumn("RULEDATA_ALIAS","RULETYPE"),Integer.valueOf(3),0);
                findTemplateEventRulesCrit = findTemplateEventRulesCrit.and(new Criteria(Column.getColumn("RULEDATA_ALIAS","MODULE"),module,0));
             }
             else {
                findTemplateEventRulesCrit = new Criteria(Column.getColumn("RULEDATA_ALIAS","RULETYPE"),Integer.valueOf(2),0);
                findTemplateEventRulesCrit = findTemplateEventRulesCrit.or(new Criteria(Column.getColumn("RULEDATA_ALIAS","RULETYPE"),Integer.valueOf(3),0));
                findTemplateEventRulesCrit = findTemplateEventRulesCrit.and(new Criteria(Column.getColumn("RULEDATA_ALIAS","MODULE"),module,0));
             }
        }
        else if("templateSpecific".equals(rulesRequired))
        {	findTemplateEventRulesCrit = new Criteria(Column.getColumn("RULETEMPLATESMAP_ALIAS","TEMPLATEID"),new Long(templateID),0);
            findTemplateEventRulesCrit = findTemplateEventRulesCrit.and(new Criteria(Column.getColumn("RULEDATA_ALIAS","RULETYPE"),Integer.valueOf(1),0));
            findTemplateEventRulesCrit = findTemplateEventRulesCrit.and(new Criteria(Column.getColumn("RULEDATA_ALIAS","MODULE"),module,0));
        }
        else if("global".equals(rulesRequired))
        {	findTemplateEventRulesCrit = new Criteria(Column.getColumn("RULETEMPLATESMAP_ALIAS","TEMPLATEID"),new Long(templateID),0);
            findTemplateEventRulesCrit = findTemplateEventRulesCrit.and(new Criteria(Column.getColumn("RULEDATA_ALIAS","RULETYPE"),Integer.valueOf(2),0));
            findTemplateEventRulesCrit = findTemplateEventRulesCrit.or(new Criteria(Column.getColumn("RULEDATA_ALIAS","RULETYPE"),Integer.valueOf(3),0));
            findTemplateEventRulesCrit = findTemplateEventRulesCrit.and(new Criteria(Column.getColumn("RULEDATA_ALIAS","MODULE"),module,0));
        }
        else
        {	findTemplateEventRulesCrit = new Criteria(Column.getColumn("RULETEMPLATESMAP_ALIAS","TEMPLATEID"),new Long(templateID),0);
            findTemplateEventRulesCrit = findTemplateEventRulesCrit.or(new Criteria(Column.getColumn("RULEDATA_ALIAS","RULETYPE"),Integer.valueOf(3),0));
            findTemplateEventRulesCrit = findTemplateEventRulesCrit.and(new Criteria(Column.getColumn("RULEDATA_ALIAS","MODULE"),module,0));
        }
        return findTemplateEventRulesCrit;
    }




}
