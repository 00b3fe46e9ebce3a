package com.adventnet.servicedesk.utils;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.servicedesk.utils.CustomModuleUtil;
import com.calvodex.servicedesk.utils.SDPThreadLocal;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class WOTemplateUtil {

private static Logger logger = Logger.getLogger(WOTemplateUtil.class.getName());

/**
 * Loads a whole table as an id-to-name JSON map and caches it under table + "Cache", keyed to that
 * table. If the query fails, nothing is cached and the next call queries again.
 */
public org.json.JSONObject getRuleActionType(String table, String row1, String row2) {
    org.json.JSONObject ffrjson = (org.json.JSONObject) com.adventnet.servicedesk.util.CacheUtil.getFromCache(table+"Cache");
    if (ffrjson == null) {
        try{
        SelectQueryImpl sq = new SelectQueryImpl(new Table(table));
        sq.addSelectColumn(Column.getColumn(table, row1));
        sq.addSelectColumn(Column.getColumn(table, row2));

        DataObject ffrDO = DataAccessUtil.getInstance().get(sq);
        Iterator ffrIter = ffrDO.getRows(table);
        ffrjson = new org.json.JSONObject();
        while (ffrIter.hasNext()) {
            Row ffrRow = (Row) ffrIter.next();
            // The toString calls require both columns to be non-null in every row.
            String id = ffrRow.get(row1).toString();
            String name = ffrRow.get(row2).toString();
            ffrjson.put(id, name);
        }
        ArrayList tableList = new ArrayList();
        tableList.add(table);
        com.adventnet.servicedesk.util.CacheUtil.addToCache(table + "Cache", ffrjson, tableList);
            }
        catch (Exception e){
            }
        }
    return ffrjson;
    }


    /**
     * Fetches matching rules with their templates, actions and criteria in three queries and
     * merges them into one DataObject. The same crit drives both the rule query and the RULEID
     * subquery, so both must refer only to RuleData and RuleTemplatesMap.
     */
    public DataObject getRulesDO(Criteria crit) throws Exception{
        SelectQueryImpl baseCritQuery = new SelectQueryImpl(new Table("RuleData"));
        baseCritQuery.addSelectColumn(Column.getColumn("RuleData", "RULEID"));

        String[] joinbaseCol = {"RULEID"};
        String[] joinrefCol = {"RULEID"};
        Join basejoin = new Join("RuleData", "RuleTemplatesMap", joinbaseCol, joinrefCol, 1);
        baseCritQuery.addJoin(basejoin);
        baseCritQuery.setCriteria(crit);

        SelectQueryImpl sq = new SelectQueryImpl(new Table("RuleData"));
        sq.addSelectColumn(Column.getColumn("RuleData", "*"));
        sq.addSelectColumn(Column.getColumn("RuleTemplatesMap", "*"));
        Column ruleIdCol = Column.getColumn("RuleData","RULENAME");
        SortColumn sc = new SortColumn(ruleIdCol, true);
        sq.addSortColumn(sc);

        String[] joinCol61 = {"RULEID"};
        String[] joinCol62 = {"RULEID"};
        Join join6 = new Join("RuleData", "RuleTemplatesMap",joinCol61,joinCol62, 1);
        sq.addJoin(join6);
        sq.setCriteria(crit);
        DataObject rulesDO = DataAccessUtil.getInstance().get(sq);


        sq = new SelectQueryImpl(new Table("RuleActionsMap"));
        sq.addSelectColumn(Column.getColumn("RuleActionsMap", "*"));
        sq.addSelectColumn(Column.getColumn("RuleActionFieldsMap", "*"));
        String[] joinCol11 = {"RULEACTIONID"};
        String[] joinCol12 = {"RULEACTIONID"};
        Join join1 = new Join("RuleActionsMap", "RuleActionFieldsMap",joinCol11,joinCol12, 1);
        sq.addJoin(join1);
        DerivedColumn derivedColumn = new DerivedColumn("RULEID",baseCritQuery);
        // The subquery limits actions to the RULEIDs that crit selects, so actions and criteria
        // always belong to the same rules as rulesDO without a second lookup.
        sq.setCriteria(new Criteria(Column.getColumn("RuleActionsMap","RULEID"), derivedColumn,8));
        Column actionColumnId = Column.getColumn("RuleActionsMap","RULEACTIONID");
        sc = new SortColumn(actionColumnId, true);
        sq.addSortColumn(sc);

        DataObject actionsMapDO = DataAccessUtil.getInstance().get(sq);


        sq = new SelectQueryImpl(new Table("RuleCriteriaMap"));
        sq.addSelectColumn(Column.getColumn("RuleCriteriaMap", "*"));
        sq.addSelectColumn(Column.getColumn("RuleCriteriaFieldValues", "*"));
        String[] joinCol21 = {"RULECRITERIAID"};
        String[] joinCol22 = {"RULECRITERIAID"};
        Join join2 = new Join("RuleCriteriaMap", "RuleCriteriaFieldValues",joinCol21,joinCol22, 1);
        sq.addJoin(join2);
        sq.setCriteria(new Criteria(Column.getColumn("RuleCriteriaMap", "RULEID"), derivedColumn,8));
        Column criteriaColumnId = Column.getColumn("RuleCriteriaMap","RULECRITERIAID");
         sc = new SortColumn(criteriaColumnId, true);
        sq.addSortColumn(sc);
        Column criteriaFieldValueColumnId = Column.getColumn("RuleCriteriaFieldValues","RULECRITERIAFIELDVALUESID");
        sc = new SortColumn(criteriaFieldValueColumnId, true);
        // Criteria values are ordered within each criteria so their stored order is kept.
        sq.addSortColumn(sc);


        // rulesDO absorbs the action and criteria rows, so the returned object holds all six
        // tables.
        DataObject criteriaMapDO = DataAccessUtil.getInstance().get(sq);
        rulesDO.merge(actionsMapDO);
        rulesDO.merge(criteriaMapDO);

        return rulesDO;
    }

    /**
     * Builds one query joining rules to actions, action fields, criteria, criteria values and
     * templates. It sorts by rule name, then criteria id, action id and criteria value id. If
     * building fails partway, the partly built query is still returned after logging.
     */
    public SelectQueryImpl getRulesSelectQuery()
    {
        SelectQueryImpl sqi = null;

        sqi = new SelectQueryImpl(new Table("RuleData","RuleData"));
        try{

            String joinCol31[] = {"RULEID"};
            String joinCol32[] = {"RULEID"};
            Join join3 = new Join ("RuleData","RuleActionsMap",joinCol31,joinCol32,"RuleData","RuleActionsMap",1);
            sqi.addJoin(join3);

            String joinCol33[] = {"RULEACTIONID"};
            String joinCol34[] = {"RULEACTIONID"};
            Join join31 = new Join ("RuleActionsMap","RuleActionFieldsMap",joinCol33,joinCol34,"RuleActionsMap","RuleActionFieldsMap",1);
            sqi.addJoin(join31);

            String joinCol41[] = {"RULEID"};
            String joinCol42[] = {"RULEID"};
            Join join4 = new Join ("RuleData","RuleCriteriaMap",joinCol41,joinCol42,"RuleData","RuleCriteriaMap",1);
            sqi.addJoin(join4);


            String joinCol43[] = {"RULECRITERIAID"};
            String joinCol44[] = {"RULECRITERIAID"};
            Join join41 = new Join ("RuleCriteriaMap","RuleCriteriaFieldValues",joinCol43,joinCol44,"RuleCriteriaMap","RuleCriteriaFieldValues",1);
            sqi.addJoin(join41);

            String joinCol61[] = {"RULEID"};
            String joinCol62[] = {"RULEID"};
            Join join6 = new Join ("RuleData","RuleTemplatesMap",joinCol61,joinCol62,"RuleData","RuleTemplatesMap",1);
            sqi.addJoin(join6);

            Column ruleId = Column.getColumn("RuleData","RULENAME");
            SortColumn sc = new SortColumn(ruleId, true);
            sqi.addSortColumn(sc);
            Column criteriaColumnId = Column.getColumn("RuleCriteriaMap","RULECRITERIAID");
            sc = new SortColumn(criteriaColumnId, true);
            sqi.addSortColumn(sc);
            Column actionColumnId = Column.getColumn("RuleActionsMap","RULEACTIONID");
            sc = new SortColumn(actionColumnId, true);
            sqi.addSortColumn(sc);

            Column criteriaFieldValueColumnId = Column.getColumn("RuleCriteriaFieldValues","RULECRITERIAFIELDVALUESID");
            sc = new SortColumn(criteriaFieldValueColumnId, true);
            sqi.addSortColumn(sc);
            sqi.addSelectColumn(Column.getColumn("RuleData","*"));
            sqi.addSelectColumn(Column.getColumn("RuleActionsMap","*"));
            sqi.addSelectColumn(Column.getColumn("RuleActionFieldsMap","*"));
            sqi.addSelectColumn(Column.getColumn("RuleCriteriaMap","*"));
            sqi.addSelectColumn(Column.getColumn("RuleCriteriaFieldValues","*"));
            sqi.addSelectColumn(Column.getColumn("RuleTemplatesMap","*"));
        }
        catch(Exception e)
        {
            logger.log(Level.SEVERE,"Exception in getting select query for rules",e);

        }
        return sqi;
    }

 /**
  * Builds one JSON object per action of the given rule, in RULEACTIONID order when ruleListDO came
  * from getRulesDO. Any exception stops the loop and returns the actions built so far; a missing
  * RuleData row for ruleId returns an empty array.
  */
 public JSONArray getActionsOfRule(DataObject ruleListDO, Long ruleId, String fromMode) {
        org.json.JSONObject formFieldJSON = getRuleActionType("RuleFormField", "FIELDID", "FIELDNAME");
        org.json.JSONObject actionTypes = getRuleActionType("RuleActionTypes", "RULEACTIONTYPEID", "ACTIONNAME");
        JSONArray ruleActionArray = new org.json.JSONArray();
        // Stays false outside an API request, so UDF values are then resolved as for a non-mobile
        // client.
        Boolean isMobileApp = false;
       if (APIContext.getAPIRequest() != null) {
           isMobileApp = APIContext.getAPIRequest().isFromMobileClient();
       }
        try {
            Long userId = ServiceDeskUtil.getInstance().getUserId();
            SDResourceBundle bnd = new SDResourceBundle(userId);
            // A request placed under "locale" in the thread-local overrides the user's bundle for
            // the "not specified" label.
            if(SDPThreadLocal.get() != null && SDPThreadLocal.get().containsKey("locale")){
                    bnd = new SDResourceBundle((HttpServletRequest)SDPThreadLocal.get().get("locale"));
            }
            Criteria findRuleActions = new Criteria(Column.getColumn("RuleActionsMap", "RULEID"), ruleId, 0);
            Iterator ruleActions = ruleListDO.getRows("RuleActionsMap", findRuleActions);
            Row moduleRow =  ruleListDO.getRow("RuleData", new Criteria(Column.getColumn("RuleData","RULEID"),ruleId,0));
            String module = (String) moduleRow.get("MODULE");
            while (ruleActions.hasNext()) {
                    JSONObject actionData = new org.json.JSONObject();
                    Row ruleActionRow = (Row) ruleActions.next();
                    String actionTypeId = ruleActionRow.get("RULEACTIONTYPEID").toString();
                    Long ruleActionId = (Long) ruleActionRow.get("RULEACTIONID");
                    Criteria findFieldsCrit = new Criteria(Column.getColumn("RuleActionFieldsMap", "RULEACTIONID"), ruleActionId, 0);
                    Iterator ruleActionFields = ruleListDO.getRows("RuleActionFieldsMap", findFieldsCrit);
                    org.json.JSONArray fieldsArray = new org.json.JSONArray();
                    while (ruleActionFields.hasNext()) {
                        JSONObject fieldDetails = new org.json.JSONObject();
                        Row actionDataRow = (Row) ruleActionFields.next();
                        String fieldFormId = actionDataRow.get("FIELDID").toString();
                        // A FIELDID missing from the RuleFormField map makes JSONObject.get throw,
                        // which ends the whole method through the outer catch.
                        String fieldName = (String) formFieldJSON.get(fieldFormId);
                    fieldDetails.put("FIELDID", fieldName);
                    Object value = actionDataRow.get("FIELDVALUE");
                    if (value != null) {
                         String vals = (String)actionDataRow.get("FIELDVALUE");
                         org.json.JSONArray values = new org.json.JSONArray(vals);
                         org.json.JSONArray valArr = new org.json.JSONArray();
                              // In copy_rule mode the stored ids are kept unresolved, so the copy
                              // holds the same raw values as the source rule.
                              if(!"copy_rule".equals(fromMode)){
                                    String apiKey = fafrKeyConversion(fieldName);
                                  for(int j=0; j < values.length(); j++) {
                                     JSONObject valueObj = new org.json.JSONObject();
                                     valueObj.put("id", values.get(j));
                                    Field udfReferField = com.calvodex.sdpod.v3api.handlerimpl.UDFValueHandler.getDynamicField(EntityFields.getFieldByName(Entity.getByName("request"), "udf_fields"), fieldName);
                                    if("CM".equals(module)){
                                          // Needs a RuleTemplatesMap row for the rule, as every
                                          // rule from getRulesDO has through its join.
                                          Long templateId = (Long) ruleListDO.getRow("RuleTemplatesMap", new Criteria(Column.getColumn("RuleTemplatesMap", "RULEID"), ruleId, 0)).get("TEMPLATEID");
                                          // apiKey.split("[.]")[1] takes the part after the first
                                          // dot, so "user.department" looks up "department" on the
                                          // custom module entity.
                                          if(CustomModuleUtil.getEntityName(templateId) != null && apiKey.indexOf(".") != -1 && EntityFields.getFieldByName(Entity.getByName(CustomModuleUtil.getEntityName(templateId)), apiKey.split("[.]")[1]).getRefEntity() != null) {
                                              JSONObject partialData = APIFrameworkUtil.getRefEntityPartialData(EntityFields.getFieldByName(Entity.getByName(CustomModuleUtil.getEntityName(templateId)), apiKey.split("[.]")[1]).getRefEntity(), Long.valueOf(valueObj.getLong("id")));
                                              if(partialData != null){
                                                   valArr.put(new org.json.JSONObject().put("id",partialData.getLong("id")).put("name", partialData.getString("name")));
                                              }
                                          }
                                  }
                                 else if(!apiKey.equals("group") && !apiKey.equals("site") && !"null".equals(values.getString(j)) && !"0".equals(values.getString(j)) && apiKey.indexOf("udf") == -1 && Entity.getByName("request").getFieldByName(apiKey) != null && Entity.getByName("request").getFieldByName(apiKey).getRefEntity() != null){
                                    try{
                                     EntityBeanObject eobj = ((DefaultEntityHandler)Entity.getByName("request").getFieldByName(apiKey).getRefEntity().getHandlerInstance()).getPartialData(Long.valueOf(values.getLong(j)));
                                     valArr.put(new org.json.JSONObject().put("id",eobj.getLong("id")).put("name", eobj.getString("name")));
                                     }
                                       catch (Exception e) {
                                            logger.log(Level.SEVERE, "FAFR : Exception while getting referEntity", ruleId);
                                        }
                                 }
                                 else if(!isMobileApp && apiKey.indexOf("udf") != -1 && (udfReferField != null && udfReferField.getRefEntity() != null && !"request_option".equalsIgnoreCase(udfReferField.getRefEntity().getName()))){
                                        try{
                                            JSONObject valuObject = APIFrameworkUtil.getRefEntityPartialData(udfReferField.getRefEntity(), Long.valueOf(valueObj.getLong("id")));
                                            if(valuObject != null && !"0".equals(values.getString(j))){
                                            values.put(j, new org.json.JSONObject().put("id", valueObj.get("id")).put("name", (APIFrameworkUtil.getRefEntityPartialData(udfReferField.getRefEntity(),Long.valueOf(valueObj.getLong("id")))).getString("name")));
                                            }
                                            else{
                                            values.put(j, new org.json.JSONObject().put("id", "0").put("name", bnd.getString("sdp.requests.fieldFormRules.rules.notspecified")));
                                            }
                                        }
		                         catch (Exception e) {
		                                logger.log(Level.INFO, "FAFR : Exception while getting referEntity", ruleId);
		                         }
                                }
                                  }
                         }
                        // Once any value resolves into valArr, only the resolved entries are
                        // returned. Otherwise the raw values go out, with UDF entries possibly
                        // rewritten in place below.
                        if(valArr.isEmpty()){
                             fieldDetails.put("VALUES", values);
                        }
                         else{
                             fieldDetails.put("VALUES", valArr);
                        }
                    }
                        fieldsArray.put(fieldDetails);
                    }
                    String actionType = actionTypes.get(actionTypeId).toString();
                    actionData.put("ACTIONTYPE", actionType);
                    actionData.put("FIELDS", fieldsArray);
                     actionData.put("ID", (Long) ruleActionRow.get("RULEACTIONID"));
                    ruleActionArray.put(actionData);
            }
        }catch (Exception e) {
            logger.log(Level.SEVERE,"Exception in getting actions array of rule  Id :: {0}", ruleId);
        }
        return ruleActionArray;
    }

// Maps a form rule field key to the corresponding API field key.
public String fafrKeyConversion (String ffr_key) throws Exception {

    org.json.JSONObject fafrKeys =new org.json.JSONObject();

    fafrKeys.put("SLA", "sla");
    fafrKeys.put("SERVICECATEGORY", "service_category");
    fafrKeys.put("TEMPLATE", "template");
    fafrKeys.put("CREATEDDATE", "created_time");
    fafrKeys.put("DUEBYDATE", "due_by_time");
    fafrKeys.put("STATUS", "status");
    fafrKeys.put("MODE", "mode");
    fafrKeys.put("LEVEL","level");
    fafrKeys.put("PRIORITY", "priority");
    fafrKeys.put("TECHNICIAN", "technician");
    fafrKeys.put("GROUP", "group");
    fafrKeys.put("CATEGORY", "category");
    fafrKeys.put("SUBCATEGORY", "subcategory");
    fafrKeys.put("ITEM", "item");
    fafrKeys.put("SITE", "site");
    fafrKeys.put("DESCRIPTION", "description");
    fafrKeys.put("SUBJECT", "subject");
    fafrKeys.put("EMAILCC", "email_ids_to_notify");
    fafrKeys.put("REQUESTTYPE", "request_type");
    fafrKeys.put("IMPACT", "impact");
    fafrKeys.put("IMPACTDETAILS", "impact_details");
    fafrKeys.put("URGENCY", "urgency");
    fafrKeys.put("EDITOR", "editor");
    fafrKeys.put("APPROVERS", "service_approvers");
    fafrKeys.put("APPROVALSTATUS", "approval_status");
    fafrKeys.put("ASSET", "assets");
    fafrKeys.put("SCHEDULEDSTARTTIME", "scheduled_start_time");
    fafrKeys.put("SCHEDULEDENDTIME", "scheduled_end_time");
    fafrKeys.put("REASON", "update_reason");
    fafrKeys.put("LOGINNAME", "login_name");
    fafrKeys.put("REQUESTER", "user");
    fafrKeys.put("ROLES", "roles");
    fafrKeys.put("REQUESTER.DEPARTMENT", "user.department");
    fafrKeys.put("REQUESTER.JOBTITLE", "user.jobtitle");
    fafrKeys.put("REQUESTER.EMAILID", "user.email_id");
    fafrKeys.put("REQUESTER.ASSETS", "user.assets");
    String apiKey = "";
    if(!fafrKeys.has(ffr_key)) {
        String tableName = "";
        // "RES_12" gives "resource.res_12". "RES_12_X_34" reads question 34 and gives
        // "resource.res_12.qstn_<answerType>_34". Any other part count except two needs at least
        // four parts, or keys[3] throws.
        if(ffr_key.startsWith("RES")) {
            String[] keys = ffr_key.split("_");
            if(keys.length == 2){
                apiKey = "resource.res_"+keys[1];
            }else{
                JSONObject resource = ServiceCatalogUtil.getInstance().getQuestionDetails(new Long(keys[3]));
                String ques_type = resource.getString("answerType");
                // Checkbox questions use the type name "check" only for mobile API requests.
                if("checkbox".equalsIgnoreCase(ques_type) && APIContext.getAPIRequest() != null && APIContext.getAPIRequest().isFromMobileClient()){
                        ques_type = "check";
                }
                apiKey = "resource.res_"+keys[1]+".qstn_"+ques_type+"_"+keys[3];
            }
        }
        else if ((ffr_key.indexOf("UDF") != -1)) {
            // For "T_UDF_CHAR1", tableName is "T" and the key becomes "UDF_CHAR1". GUDF keys keep
            // an empty tableName and are passed through whole.
            if(!ffr_key.startsWith("GUDF")) {
                tableName = ffr_key.split("_UDF_")[0];
                ffr_key = ffr_key.split(tableName+"_")[1];
            }
            apiKey = "udf_fields."+getInstance().getDynamicFieldNameFromColumnAliasName(ffr_key, tableName);
        }
    }
    else {
        apiKey = fafrKeys.getString(ffr_key);
    }

    if(apiKey.length() == 0){
        apiKey = ffr_key;
    }
    return apiKey;
}


}
