package com.adventnet.servicedesk.utils;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.FieldDetail;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;
import com.calvodex.servicedesk.utils.RequestTemplateCacheUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import org.json.JSONObject;

public class WOTemplateUtil {
    private static Logger logger = Logger.getLogger(WOTemplateUtil.class.getName());

      /**
     * To delete template Info for a UDF from all Templates
     */
    public void deleteTemplateInfoForRemovedUDFFromAllTemplates(ArrayList udfIds, ArrayList udfTypes ){
        try {
            ArrayList udf_udfIds = new ArrayList(udfIds.size());
            for(int i=0; i<udfIds.size(); i++) {
                Long udf_id = (Long)udfIds.get(i);
                String udf_type = (String)udfTypes.get(i);
                udf_udfIds.add(getDynamicFieldName(udf_type, udf_id));
            }
            
            // Removes every Form_Customizer row whose FIELD_NAME is one of the derived dynamic
            // names, across all templates at once.
            Criteria crit = new Criteria(Column.getColumn("Form_Customizer", "FIELD_NAME"), udf_udfIds.toArray(), 8);
            ResourcesUtil.getInstance().delete(crit);
            
        } catch (Exception ex) {
            logger.log(Level.SEVERE, ex.getMessage(), ex);
        }
    }

    protected String getUDFTableName(String colName) throws Exception {
        return WorkOrderUtil.getInstance().getCommonUDFTableName(colName, false);
    }
    
    /**
     * Method to get Dynamic field from the Column alias name
     * @param columnName
     * @param tableName
     * @return
     * @throws java.lang.Exception
     */
    public String getDynamicFieldNameFromColumnAliasName(String columnName,String tableName)throws Exception{
        if(tableName !=null) {
            DataObject columnAliasDO = ServiceDeskUtil.getInstance().getUDFDO(tableName);
            Row columnAliasRow = columnAliasDO.getRow("ColumnAliases",new Criteria(Column.getColumn("ColumnAliases", "COLUMNNAME"), columnName, 0));
            Long columnAliasID = (Long)columnAliasRow.get("COLUMNALIASESID");
            String columnFieldType = (String)columnAliasRow.get("FIELD_TYPE");
            return getDynamicFieldName(columnFieldType,columnAliasID); 
        }
        return "";
    }
    
    /**
     * This method looks up the dynamic field name of the column name without a table name
     * @param columnName
     * @return
     * @throws Exception 
     */
    public String getDynamicFieldNameFromColumnAliasName(String columnName) throws Exception {
        return getDynamicFieldNameFromColumnAliasName(columnName, null);
    }
    
    /**
     * This method returns the hashmap of the field name as key and dynamic field name as value in case of UDFs.
     * @return
     */
    public HashMap getDynamicFieldNameMap() {
        HashMap map = new HashMap();
        try {
            String tableNames[] = new String[0];
            DataObject udfDO = ServiceDeskUtil.getInstance().getUDFDO(null);
            
            Criteria nameCrit = new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), tableNames, 8);
            
            if(udfDO != null) {
                Iterator it = udfDO.getRows("ColumnAliases", nameCrit);
                while(it.hasNext()){
                    Row udfRow = (Row) it.next();
                    String dynamicName = getDynamicFieldName((String)udfRow.get("FIELD_TYPE"), (Long)udfRow.get("COLUMNALIASESID"));
                    // Keyed by COLUMNNAME; a later row with the same column name replaces the
                    // earlier entry.
                    map.put((String)udfRow.get("COLUMNNAME"), dynamicName);
                }    
                
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception in getting getDynamicFieldNameMap : {0}", ex);
        }
        
        return map;
    }
    
    /** 
     * Method to get Column Name for Column Aliases Id
     * @param columnAliasId
     * @return 
     */
    public String getColumnNameForColumnAliasId(Long columnAliasId) throws Exception {
        String column = "";
        try {
            DataObject colAliasDO = RequestTemplateCacheUtil.getInstance().getAllRequestUDFDOFromCache();
            if(colAliasDO.containsTable("ColumnAliases")){
                Criteria crit = new Criteria(Column.getColumn("ColumnAliases","COLUMNALIASESID"), columnAliasId, 0);
                Row colAlisRow = colAliasDO.getRow("ColumnAliases", crit);
                String tableName = (String)colAlisRow.get("TABLENAME");
                String columnName = (String)colAlisRow.get("COLUMNNAME");
                column = tableName + "." + columnName;
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, ex.getMessage(), ex);
        }
        return column;
    }
    
    private boolean isValidTemplateFieldValue(FieldDetail fd , Object value )throws Exception{
        if(value == null )
        {
            return false;
        }
        
        String valueStr = value.toString();
        // Values holding only "&nbsp;" and whitespace count as empty, so HTML-only blanks are not
        // taken as real values.
        if( "".equals( valueStr.replaceAll("&nbsp;", "").trim() ) )
        {
            return false;
        }
        
        // For a UDF of type Date/Time or Pick List, "0" is treated as unset. The same "0" is kept
        // for every other type.
        if ( fd.getIsUDF() && 
                "0".equals(valueStr ) &&
                ( "Date/Time".equals( fd.getType() ) || "Pick List".equals( fd.getType() ) )
            )//if UDF then valueCheck
        {
            return false;
        }
        
        return true;
    }
    
    /**
     * This method is to get the names of the lifecycles which have the passed field in mandatory or optional fields list
     * of their transitions, in their drafts, or which use the given rules in their transitions
     * @param fieldApiName
     * @param ruleIds
     * @return
     * @throws Exception 
     */
    public HashMap<Long, String> getLifeCyclesHavingField(String fieldApiName,ArrayList<Long> ruleIds) throws Exception {
        if(fieldApiName != null) {
            SelectQueryImpl lifeCycleSql = new SelectQueryImpl(Table.getTable("Lifecycle"));
            lifeCycleSql.addSelectColumn(Column.getColumn("Lifecycle", "LIFECYCLEID"));
            lifeCycleSql.addSelectColumn(Column.getColumn("Lifecycle", "NAME"));
            Join lifeCycleTransJoin = new Join("Lifecycle", "Lifecycle_Transition_Map", new String[]{"LIFECYCLEID"}, new String[]{"LIFECYCLEID"}, 1);
            lifeCycleSql.addJoin(lifeCycleTransJoin);
            lifeCycleSql.addSelectColumn(Column.getColumn("Lifecycle_Transition_Map", "TRANSITIONID"));
            
            SelectQueryImpl transitionSQL = new SelectQueryImpl(Table.getTable("Transition"));
            transitionSQL.addSelectColumn(Column.getColumn("Transition", "TRANSITIONID"));
            
            Join mandateFieldsJoin = new Join("Transition", "Transition_Mandatefields", new String[]{"TRANSITIONID"}, new String[]{"TRANSITIONID"}, 1);
            transitionSQL.addJoin(mandateFieldsJoin);
            // The name is wrapped in double quotes inside the pattern, so "status" matches the
            // JSON token "status" but not "status_code".
            Criteria mandatoryFieldsCriteria = new Criteria(Column.getColumn("Transition_Mandatefields", "MANDATORY_FIELDS"), "*\"" + fieldApiName + "\"*", 2);
            mandatoryFieldsCriteria = mandatoryFieldsCriteria.or(new Criteria(Column.getColumn("Transition_Mandatefields", "OPTIONAL_FIELDS"), "*\"" + fieldApiName + "\"*", 2));
            
            // An empty ruleIds skips the rule joins entirely. A null ruleIds throws here, since
            // size() is called without a null check.
            if(ruleIds.size() > 0){ 
                Join beforeRuleJoin = new Join("Transition", "Transition_BeforeRule", new String[]{"TRANSITIONID"}, new String[]{"TRANSITIONID"}, 1);
                transitionSQL.addJoin(beforeRuleJoin);
                Join duringRuleJoin = new Join("Transition", "Transition_PreRule", new String[]{"TRANSITIONID"}, new String[]{"TRANSITIONID"}, 1);
                transitionSQL.addJoin(duringRuleJoin);
                Join afterRuleJoin = new Join("Transition", "Transition_PostRule", new String[]{"TRANSITIONID"}, new String[]{"TRANSITIONID"}, 1);
                transitionSQL.addJoin(afterRuleJoin);

                Criteria ruleCrit = new Criteria(Column.getColumn("Transition_BeforeRule", "RULEID"), ruleIds.toArray(new Long[ruleIds.size()]), 8);
                ruleCrit = ruleCrit.or(new Criteria(Column.getColumn("Transition_PreRule", "RULEID"), ruleIds.toArray(new Long[ruleIds.size()]), 8));
                ruleCrit = ruleCrit.or(new Criteria(Column.getColumn("Transition_PostRule", "RULEID"), ruleIds.toArray(new Long[ruleIds.size()]), 8));
                mandatoryFieldsCriteria = mandatoryFieldsCriteria.or(ruleCrit);
            }


            transitionSQL.setCriteria(mandatoryFieldsCriteria);

            DerivedColumn column = new DerivedColumn("Transition",transitionSQL);          
            Criteria transitionCriteria = new Criteria(Column.getColumn("Lifecycle_Transition_Map", "TRANSITIONID"),column, 8);
            
            
            Join lifeCycleDraftJoin = new Join("Lifecycle", "Lifecycle_Drafts", new String[]{"LIFECYCLEID"}, new String[]{"LIFECYCLEID"}, 1);
            lifeCycleSql.addJoin(lifeCycleDraftJoin);
            lifeCycleSql.addSelectColumn(Column.getColumn("Lifecycle_Drafts", "LIFECYCLEID"));
            Criteria draftCriteria = new Criteria(Column.getColumn("Lifecycle_Drafts", "LIFECYCLEJSON"), "*\"" + fieldApiName + "\"*", 2);
            Criteria activeCriteria = new Criteria(Column.getColumn("Lifecycle", "ISENABLED"),true, 0);
            // A lifecycle must be enabled AND either have a draft mentioning the field or map to a
            // transition from the subquery.
            activeCriteria = activeCriteria.and(draftCriteria.or(transitionCriteria));
            
            lifeCycleSql.setCriteria(activeCriteria);
            DataObject lcDO = DataAccessUtil.getInstance().get(lifeCycleSql);
            
            if(lcDO != null && lcDO.containsTable("Lifecycle")){
                HashMap<Long, String> lcNames = new HashMap();
                Iterator lcRows = lcDO.getRows("Lifecycle");
                while(lcRows.hasNext()) {
                    Row lc = (Row)lcRows.next();
                    // Keyed by LIFECYCLEID, so a lifecycle that comes back once per joined
                    // transition or draft row is listed only once.
                    lcNames.put(lc.getLong("LIFECYCLEID"), lc.get("NAME").toString());
                }
                
                return lcNames;
            }
        }
        
        return null;
    }
    
    /**
     * This method is to get the names of the Rules where a particular field is used
     * @param fieldApiName
     * @return
     * @throws Exception 
     */
    public HashMap<String, HashMap<Long, String>> getRulesUsingThisField(String fieldApiName) throws Exception {
        // Always returns a map, empty when fieldApiName is null or nothing matches.
        HashMap<String, HashMap<Long, String>> fieldUsageMap = new HashMap();
        
        if(fieldApiName != null) {
            SelectQueryImpl ruleSql = new SelectQueryImpl(Table.getTable("WFRule"));
            ruleSql.addSelectColumn(Column.getColumn("WFRule", "RULEID"));
            ruleSql.addSelectColumn(Column.getColumn("WFRule", "NAME"));
            ruleSql.addSelectColumn(Column.getColumn("WFRule", "RULE_TYPE"));
            
            Join join = new Join("WFRule", "WFRule_Action_Map", new String[]{"RULEID"}, new String[]{"RULEID"}, 1);
            ruleSql.addJoin(join);
            
            join = new Join("WFRule_Action_Map", "WFAction", new String[]{"ACTIONID"}, new String[]{"ACTIONID"}, 1);
            ruleSql.addJoin(join);
            
            join = new Join("WFAction", "WFFieldUpdateAction", new String[]{"ACTIONID"}, new String[]{"ACTIONID"}, 1);
            ruleSql.addJoin(join);
            
            Long requestId = WorkFlowRuleUtil.getModuleId("request");
            Long requestNoteId = WorkFlowRuleUtil.getModuleId("request_note");
            Long requestNotificationId = WorkFlowRuleUtil.getModuleId("request_notification");
            Long requestApprovalId = WorkFlowRuleUtil.getModuleId("request_approval");
            Long requestApprovalLevelId = WorkFlowRuleUtil.getModuleId("request_approval_level");
            
            Long modules[] = new Long[4];
            modules[0] = requestNoteId;   
            modules[1] = requestNotificationId;   
            modules[2] = requestApprovalId;   
            modules[3] = requestApprovalLevelId;   
            // Grouped as (module is request OR extended module is one of the four request
            // sub-modules) AND criteria JSON mentions the field. A field-update action naming the
            // field is OR-ed in after, so it matches whatever the rule's module.
            Criteria ruleModCrit = new Criteria(Column.getColumn("WFRule", "MODULEID"), requestId, 0);
            ruleModCrit = ruleModCrit.or(new Criteria(Column.getColumn("WFRule", "EXTENDED_MODULEID"), modules, 8));
            ruleModCrit = ruleModCrit.and( new Criteria(Column.getColumn("WFRule", "CRITERIAJSON"), "*" + fieldApiName + "\"*", 2));
            Criteria ruleActionCrit = new Criteria(Column.getColumn("WFFieldUpdateAction", "FIELD_NAME"), fieldApiName, 0);
            Criteria criteria = ruleModCrit.or(ruleActionCrit);
            
            join = new Join("WFRule_Action_Map", "WFActionSubRule", new String[]{"ACTIONID"}, new String[]{"ACTIONID"}, 1);
            ruleSql.addJoin(join);
            
            // Sub-rules are reached through SUBRULEID and joined under their own aliases, so this
            // second copy of the rule, action and field-update tables does not clash with the
            // first.
            join = new Join("WFActionSubRule", "WFRule", new String[]{"SUBRULEID"}, new String[]{"RULEID"}, "WFActionSubRule", "WFRULE_ALIAS", 1);
            ruleSql.addJoin(join);
            
            join = new Join("WFRule", "WFRule_Action_Map", new String[]{"RULEID"}, new String[]{"RULEID"}, "WFRULE_ALIAS", "WFRULE_ACTION_MAP_ALIAS", 1);
            ruleSql.addJoin(join);
            
            join = new Join("WFRule_Action_Map", "WFAction", new String[]{"ACTIONID"}, new String[]{"ACTIONID"}, "WFRULE_ACTION_MAP_ALIAS", "WFACTION_ALIAS", 1);
            ruleSql.addJoin(join);
            
            join = new Join("WFAction", "WFFieldUpdateAction", new String[]{"ACTIONID"}, new String[]{"ACTIONID"}, "WFACTION_ALIAS", "WFFIELDUPDATEACTION_ALIAS", 1);
            ruleSql.addJoin(join);
            
            ruleModCrit = new Criteria(Column.getColumn("WFRULE_ALIAS", "MODULEID"), requestId, 0);
            ruleModCrit = ruleModCrit.and( new Criteria(Column.getColumn("WFRULE_ALIAS", "CRITERIAJSON"), "*" + fieldApiName + "\"*", 2));
            ruleActionCrit = new Criteria(Column.getColumn("WFFIELDUPDATEACTION_ALIAS", "FIELD_NAME"), fieldApiName, 0);
            ruleModCrit = ruleModCrit.or(ruleActionCrit);
            criteria = criteria.or(ruleModCrit);
            
            // Applied to the outer WFRule only, so sub-rules never appear themselves; a sub-rule
            // that matches surfaces through the top-level rule that calls it.
            criteria = criteria.and(new Criteria(Column.getColumn("WFRule","IS_SUBRULE"),false,0));
            
            ruleSql.setCriteria(criteria);
            DataObject ruleDO = DataAccessUtil.getInstance().get(ruleSql);
            
            if(ruleDO != null && ruleDO.containsTable("WFRule")){
                Iterator ruleRows = ruleDO.getRows("WFRule");
                while(ruleRows.hasNext()) {
                    Row rule = (Row)ruleRows.next();
                    String rule_type = rule.getString("RULE_TYPE");
                    Long ruleId = rule.getLong("RULEID");
                    String ruleName = rule.getString("NAME");
                    // Rules are grouped by RULE_TYPE, then by RULEID. A rule reached through
                    // several joined rows is stored once.
                    if(fieldUsageMap.containsKey(rule_type)) {
                        HashMap<Long, String> ruleMap = fieldUsageMap.get(rule_type);
                        ruleMap.put(ruleId, ruleName);
                        fieldUsageMap.put(rule_type, ruleMap);
                    } else {
                        HashMap<Long, String> ruleMap = new HashMap();
                        ruleMap.put(ruleId, ruleName);
                        fieldUsageMap.put(rule_type, ruleMap);
                    }
                }
            }
        }
        
        return fieldUsageMap;
    }
    /**
     * The request is not used; every site from getAllSite(true) is returned.
     */
    protected Map getSitesToLoadAllowedValues(HttpServletRequest request) throws Exception {
        return HdServiceDeskUtil.getInstance().getAllSite(true);
    }
    
    /**
     * Does nothing here; only a subclass override gives it an effect.
     */
    protected void modifyFieldDetails(FieldDetail fdCloned) throws Exception {}
       
    /**
     * Each key becomes one object with "id" set to the key. For example {"5":"High"} gives
     * [{"id":"5","name":"High"}].
     */
    public ArrayList<JSONObject> getArrayFromObject(JSONObject jObj){
        // A null jObj yields an empty list, never null.
        ArrayList<JSONObject> arrObj = new ArrayList();
        if(jObj !=null){
            Iterator<String> keys = jObj.keys();
            while(keys.hasNext()){
                String key = keys.next();
                Object value = jObj.get(key);
                JSONObject toAdd = new JSONObject();
                toAdd.put("id", key);
                // A nested object's entries are copied flat beside "id"; a nested key named "id"
                // replaces the outer key.
                if(value instanceof JSONObject){
                    JSONObject childObj = (JSONObject) value;
                    Iterator<String> childKeys = childObj.keys();
                    while(childKeys.hasNext()){
                        String childObjectKey = childKeys.next();
                        Object chileObjvalue = childObj.get(childObjectKey);
                            toAdd.put(childObjectKey,chileObjvalue);
                        
                    }
                } else {
                toAdd.put("name", value);
                }
                arrObj.add(toAdd);
        
    }
        }
        return arrObj;
    }
    /**
     * Falls back to returning apiFieldName unchanged when the cache has no ColumnAliases table or
     * any step fails.
     */
    public String getDisplayNameForUdfName(String apiFieldName) throws Exception {
        try {
            // The id is taken from the third "_"-separated part, e.g. "a_b_42" gives 42. Fewer
            // parts, a non-numeric part, or a null name end in the catch block below.
            Long columnAliasesId = Long.parseLong(apiFieldName.split("_")[2]);
            DataObject colAliasDO = RequestTemplateCacheUtil.getInstance().getAllRequestUDFDOFromCache();
            if(!colAliasDO.containsTable("ColumnAliases")){
                return apiFieldName;
            }
            Criteria crit = new Criteria(Column.getColumn("ColumnAliases","COLUMNALIASESID"), columnAliasesId, 0);
            return colAliasDO.getRow("ColumnAliases", crit).getString("ALIASNAME");
        } catch(Exception ex){
            logger.log(Level.SEVERE, ex.getMessage(), ex);
        }
        return apiFieldName;
    }
    
    /**
     * This method is to get the names of the timerActions which has passed field 
     * @param fieldApiName
     * @param ruleIds
     * @return
     * @throws Exception 
     */
    public HashMap<Long, String> getTimerActionsHavingField(String fieldApiName,ArrayList<Long> ruleIds) throws Exception {
        if(fieldApiName != null) {
            SelectQueryImpl timerActionSql = new SelectQueryImpl(Table.getTable("TimerAction"));
            timerActionSql.addSelectColumn(Column.getColumn("TimerAction", "TIMERID"));
            timerActionSql.addSelectColumn(Column.getColumn("TimerAction", "NAME"));
            Join timerStageJoin = new Join("TimerAction", "TimerStages", new String[]{"TIMERID"}, new String[]{"TIMERID"}, 1);
            timerActionSql.addJoin(timerStageJoin);
            timerActionSql.addSelectColumn(Column.getColumn("TimerStages", "ID"));
            
            // Quoted-name pattern as in getLifeCyclesHavingField, matched against the timer's init
            // criteria or any stage's delay config.
            Criteria timerInitCriteria = new Criteria(Column.getColumn("TimerAction", "INIT_CRITERIA"), "*\"" + fieldApiName + "\"*", 2);
            timerInitCriteria = timerInitCriteria.or(new Criteria(Column.getColumn("TimerStages", "INITIAL_DELAY_CONFIG"), "*\"" + fieldApiName + "\"*", 2));

            if(ruleIds.size() > 0) {
                SelectQuery duringRuleQry = new SelectQueryImpl(Table.getTable("TimerStageDuringRuleMap"));
                duringRuleQry.addSelectColumn(Column.getColumn("TimerStageDuringRuleMap", "STAGEID"));
                duringRuleQry.setCriteria(new Criteria(Column.getColumn("TimerStageDuringRuleMap", "RULEID"), ruleIds.toArray(new Long[ruleIds.size()]), 8));
                DerivedColumn column = new DerivedColumn("TimerStages", duringRuleQry);
                Criteria ruleCrit = new Criteria(Column.getColumn("TimerStages", "ID"), column, 9);

                SelectQuery afterRuleQry = new SelectQueryImpl(Table.getTable("TimerStageAfterRuleMap"));
                afterRuleQry.addSelectColumn(Column.getColumn("TimerStageAfterRuleMap", "STAGEID"));
                afterRuleQry.setCriteria(new Criteria(Column.getColumn("TimerStageAfterRuleMap", "RULEID"), ruleIds.toArray(new Long[ruleIds.size()]), 8));
                DerivedColumn column1 = new DerivedColumn("TimerStages", afterRuleQry);
                ruleCrit = ruleCrit.and(new Criteria(Column.getColumn("TimerStages", "ID"), column1, 9));
                timerInitCriteria = timerInitCriteria.and(ruleCrit);
            }
            timerActionSql.setCriteria(timerInitCriteria);
            
            DataObject timerDO = DataAccessUtil.getInstance().get(timerActionSql);
            
            if(timerDO != null && timerDO.containsTable("TimerAction")){
                HashMap<Long, String> timerNames = new HashMap();
                Iterator timerRows = timerDO.getRows("TimerAction");
                while(timerRows.hasNext()) {
                    Row timerRow = (Row)timerRows.next();
                    // Keyed by TIMERID, so a timer joined to several stages is listed once.
                    timerNames.put(timerRow.getLong("TIMERID"), timerRow.get("NAME").toString());
                }
                
                return timerNames;
            }
        }
        
        return null;
    }
    
	/**
	 * Only the media id is returned; no other icon details are looked up.
	 */
	public JSONObject getTemplateIconDetails(Long mediaID) throws Exception {
		return new JSONObject().put("id", mediaID);
	}
}
