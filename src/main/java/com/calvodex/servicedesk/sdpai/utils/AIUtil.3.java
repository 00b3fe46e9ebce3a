package com.calvodex.servicedesk.sdpai.utils;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.DateTime;
import com.adventnet.servicedesk.common.FieldDetail;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.sdpai.dao.ZIAModelDAO;
import com.calvodex.servicedesk.utils.RebrandUtil;
import com.calvodex.servicedesk.utils.RequestTemplateCacheUtil;
import com.calvodex.servicedesk.utils.RequestTemplateQueryUtil;
import com.calvodex.servicedesk.utils.ServiceTemplateUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class AIUtil {

    private static Logger logger = Logger.getLogger(AIUtil.class.getName());

    public static boolean canProceedAISuggestion(long woId,String action,boolean isInternalCall, Long loggedInUser) throws Exception{
        boolean canProceed = true;
        boolean isUserDiscarded = false;
        boolean isTechDiscarded = false;
        boolean isRecommended = false;
        boolean isApplied = false;

        // When the status, role or approval check fails, the discard records are never read.
        boolean statusRoleCheckForSuggestion = getStatusRoleCheckForZia(woId,isInternalCall, loggedInUser); //Check the status and role based checks
        if(statusRoleCheckForSuggestion){
            String associatedRole = getAssociatedUserRole(woId);
            // Only "categoryprediction" (any case) maps to "category"; every other action,
            // including an unknown one, is checked as "template". action must not be null.
            if(action.equalsIgnoreCase("categoryprediction")){
                action = "category";
            }else{
                action = "template";
            }
            JSONArray children = new JSONArray().put(new JSONObject().put("field","action").put("condition","=").put("value",action).put("logical_operator","AND"));
            JSONObject search_cri = new JSONObject().put("field","workorder").put("condition","=").put("value",woId);
            search_cri.put("children",children);
            JSONObject list_info = new JSONObject();
            list_info.put("search_criteria",search_cri);

            JSONArray result = SDPAPIUtil.getJSONArrayForEntity("zia_wo_discarddetail",list_info,null,true,false);
            // The flags are read only when exactly one discard record exists; with zero or several
            // records all flags stay false and the suggestion may proceed.
            if(result.length() == 1){
                JSONObject discardDetails = result.optJSONObject(0);
                logger.log(Level.INFO, "discard details::{0}",discardDetails);
                isUserDiscarded = (Boolean) discardDetails.get("is_user_discarded");
                isTechDiscarded = (Boolean) discardDetails.get("is_tech_discarded");
                isRecommended = (Boolean) discardDetails.get("is_recommended");
                isApplied = (Boolean) discardDetails.get("is_applied");
            }

            // An applied or recommended suggestion is never offered again, whatever the role; a
            // user discard blocks only when the associated role is "requester", while a technician
            // discard blocks for every role.
            if(isApplied || isRecommended){
                canProceed = false;
            }else if("requester".equals(associatedRole) && isUserDiscarded){
                canProceed = false;
            }else if(isTechDiscarded){
                canProceed = false;
            }
        }else{
            logger.log(Level.INFO, "Zia prediction is stopped based on its current status / approval status / Role");
            canProceed = false;
        }
        return canProceed;
    }

    /**
     * The AI_Module rows are cached under "ZIA_MODULE_DO" and tied to that table.
     */
    public static DataObject getZIAModuleDO() throws Exception{
        List tableNames = new ArrayList();
        tableNames.add("AI_Module");
        DataObject moduleDO = (DataObject) CacheUtil.getFromCache("ZIA_MODULE_DO");
        if(moduleDO==null)
        {
            SelectQuery sql = new SelectQueryImpl(Table.getTable("AI_Module"));
            sql.addSelectColumn(Column.getColumn("AI_Module", "*"));
            moduleDO = ResourcesUtil.getInstance().get(sql);
            // Under rebrand the rows are switched off in memory before caching, so every reader of
            // the cached object sees training and action disabled. As a result,
            // getZiaSuggestionList returns an empty list and canZiaSuggests returns false.
            if(RebrandUtil.getInstance().isRebrand()){
                Iterator iter = moduleDO.getRows("AI_Module");
                while(iter.hasNext())
                {
                    Row row = (Row) iter.next();
                    row.set("TRAINING_ENABLED", false);
                    row.set("ACTION_ENABLED", false);
                }
            }
            CacheUtil.addToCache("ZIA_MODULE_DO", moduleDO, tableNames);
        }
        return moduleDO;
    }
    
    /**
     * Builds a map keyed by module name, where each value is an array of single-key objects of the
     * form {actionname: properties}. Modules sharing a name are collected in one array in MODULEID
     * order. The result is cached under all six tables it reads.
     */
    public static JSONObject getZIAActionList() throws Exception{
        List tableNames = new ArrayList();
        tableNames.add("AI_Module");
        tableNames.add("AI_TrainingDetail");
        tableNames.add("AI_TrainingJob");
        tableNames.add("AI_ZIAModel");
        tableNames.add("ZIA_CumulativeAccuracy");
        tableNames.add("AI_AccuracyDetails");
        JSONObject moduleObj = (JSONObject) CacheUtil.getFromCache("ZIA_MODULE_JSON");
        if(moduleObj==null)
        {
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("AI_Module"));
            sql.addSelectColumn(Column.getColumn("AI_Module", "*"));
            sql.addSelectColumn(Column.getColumn("AI_TrainingJob", "*"));
            sql.addSelectColumn(Column.getColumn("AI_TrainingDetail", "*"));
            sql.addSelectColumn(Column.getColumn("AI_ZIAModel", "*"));
            SortColumn sc = new SortColumn(Column.getColumn("AI_Module", "MODULEID"), true);
            sql.addSortColumn(sc);
            Join join1 = new Join("AI_Module", "AI_TrainingJob",
                                        new String[]{"MODULEID"}, new String[]{"MODULEID"},
                                        1);
            sql.addJoin(join1);
            Join join2 = new Join("AI_TrainingJob", "AI_TrainingDetail",
                                        new String[]{"JOBID"}, new String[]{"JOBID"},
                                        1);
            sql.addJoin(join2);
            Join join3 = new Join("AI_Module", "AI_ZIAModel",
                                        new String[]{"MODULEID"}, new String[]{"MODULEID"},
                                        1);
            sql.addJoin(join3);
            
            DataObject moduleDO = ResourcesUtil.getInstance().get(sql);
            moduleObj = new JSONObject();
            JSONObject propertyObj = null;
            String moduleName = null;
            JSONArray proparray = null;
            if(!moduleDO.isEmpty() && moduleDO.containsTable("AI_Module")){
                Iterator moduleItr = moduleDO.getRows("AI_Module");
                while(moduleItr.hasNext()){
                    JSONObject propObject =  new JSONObject();
                    String actionname = null;
                    Row modRow = (Row) moduleItr.next();
                    Long moduleId = (Long) modRow.get("MODULEID");
                    moduleName = (String) modRow.get("MODULENAME");
                    propertyObj = new JSONObject();
                    if(moduleObj.has(moduleName)){
                        proparray = moduleObj.getJSONArray(moduleName);
                    }
                    else{
                        proparray = new JSONArray();
                    }
                    actionname = (String) modRow.get("ACTIONNAME");
                    propertyObj.put("actionname",(String) modRow.get("ACTIONNAME"));
                    propertyObj.put("displayname", (String) modRow.get("DISPLAYNAME"));
                    propertyObj.put("is_training_enabled",(Boolean) modRow.get("TRAINING_ENABLED"));
                    propertyObj.put("is_action_enabled", (Boolean) modRow.get("ACTION_ENABLED"));
                    propertyObj.put("is_default_training", (Boolean) modRow.get("IS_DEFAULT_TRAINING"));

                    Long trainingId = null;
                    if(moduleDO.containsTable("AI_ZIAModel")){
                        Criteria modelCri = new Criteria(Column.getColumn("AI_ZIAModel", "ENABLED"), true, 0);
                        modelCri = modelCri.and(new Criteria(Column.getColumn("AI_ZIAModel", "MODULEID"), moduleId, 0));
                        // Only the first enabled model row for the module supplies trainingId and
                        // the trained-on and trained-by values.
                        Row modelRow = moduleDO.getRow("AI_ZIAModel", modelCri);
                        if(modelRow != null){
                            trainingId = (Long) modelRow.get("TRAININGID");
                            Long lastupdatetime = (Long) modelRow.get("LASTUPDATETIME");
                            Long lastupdatedby = (Long) modelRow.get("LASTUPDATEDBY");
                            String userName = HdServiceDeskUtil.getInstance().getUserName(new Long(lastupdatedby));
                            String timeToDisplay = DateTime.longdateToString(lastupdatetime, "yyyy-MM-dd HH:mm:ss");
                            propertyObj.put("trainedon",timeToDisplay);
                            propertyObj.put("trainedby",userName);
                        }
                    }

                    if(moduleDO.containsTable("AI_TrainingDetail")){
                        // trainingId comes from the enabled model above, so the status shown
                        // belongs to that model's training.
                        Criteria trCri = new Criteria(Column.getColumn("AI_TrainingDetail", "TRAININGID"), trainingId, 0);
                        Row trRow = moduleDO.getRow("AI_TrainingDetail", trCri);
                        if(trRow != null){
                            String status = (String) trRow.get("STATUS");
                            propertyObj.put("trainingstatus", status);
                        }
                    }
                    String accuracyTable = "ZIA_CumulativeAccuracy";
                    String moduleIdColumn = "MODULEID";
                    String accuracyOnColumn = "ACCURACY_ON";
                    String accuracyColumn = "ACCURACY";
                    // The two prediction actions read their accuracy from AI_AccuracyDetails and
                    // all others from ZIA_CumulativeAccuracy. The column names are the same in
                    // both tables.
                    if(actionname.equalsIgnoreCase("categoryprediction") || actionname.equalsIgnoreCase("templateprediction")){
                        accuracyTable = "AI_AccuracyDetails";
                        moduleIdColumn = "MODULEID";
                        accuracyOnColumn = "ACCURACY_ON";
                        accuracyColumn = "ACCURACY";
                    }

                    SelectQueryImpl accsql = new SelectQueryImpl(Table.getTable(accuracyTable));
                    accsql.addSelectColumn(Column.getColumn(accuracyTable, "*"));
                    Criteria accuracyCri = new Criteria(Column.getColumn(accuracyTable, moduleIdColumn), moduleId, 0);
                    accsql.setCriteria(accuracyCri);
                    // Sorted newest first, so the first row holds the latest accuracy.
                    SortColumn accsc = new SortColumn(Column.getColumn(accuracyTable, accuracyOnColumn), false);
                    accsql.addSortColumn(accsc);
                    DataObject accDO = ResourcesUtil.getInstance().get(accsql);
                    Integer accuracy = 0;
                    // "accuracy" is added only when accuracy rows exist; it stays 0 if no row of
                    // the chosen table is returned.
                    if(!accDO.isEmpty()){
                        Row accuracyRow = accDO.getFirstRow(accuracyTable);
                        if(accuracyRow != null){
                            accuracy = (Integer) accuracyRow.get(accuracyColumn);
                        }
                        propertyObj.put("accuracy",accuracy);
                    }
                    propObject.put(actionname,propertyObj);
                    proparray.put(propObject);
                    moduleObj.put(moduleName, proparray);
                }
            }
            CacheUtil.addToCache("ZIA_MODULE_JSON",moduleObj,tableNames);
        }
        return moduleObj;
    }

    /**
     * Returns the action names of modules that are action-enabled, are not default-training, and
     * have a default model id. This list is rebuilt, with one model lookup per module, on every
     * call.
     */
    public static ArrayList getZiaSuggestionList() throws Exception{
        ArrayList ziaAllowedList = new ArrayList();
        Criteria cri = new Criteria(Column.getColumn("AI_Module","IS_DEFAULT_TRAINING"),false,0);
        cri = cri.and(new Criteria(Column.getColumn("AI_Module","ACTION_ENABLED"),true,0));
        // The filter runs on the cached module object, so rebrand's disabled ACTION_ENABLED
        // excludes every module.
        DataObject moduleDO = getZIAModuleDO().getDataObject("AI_Module",cri);

        if(!moduleDO.isEmpty()){
            Iterator itr = moduleDO.getRows("AI_Module");
            while(itr.hasNext()){
                Row modRow = (Row) itr.next();
                String actionName = modRow.getString("ACTIONNAME");
                Long moduleId = modRow.getLong("MODULEID");

                String defaultModel = ZIAModelDAO.getInstance().getDefaultModelID(actionName, moduleId);
                if(defaultModel != null){
                    ziaAllowedList.add(actionName);
                }
            }
        }
        return ziaAllowedList;
    }

    public static Boolean canZiaSuggests() throws Exception{
        return (getZiaSuggestionList().size() > 0);
    }

    public static boolean isZiaSuggestionEnabled(String action) throws Exception{
        return (getZiaSuggestionList().contains(action));
    }

    public static boolean canDoCategoryPrediction(Long templateId) throws Exception {
        boolean canDoCategoryPrediction = false;
        String userType = ServiceDeskUtil.getInstance().getUserType();
        ArrayList templateArray = ServiceTemplateUtil.getInstance().getTemplateFieldDetails(templateId, userType);
        Iterator<FieldDetail> fdIter = templateArray.iterator();
        while(fdIter.hasNext()) {
            FieldDetail fd = fdIter.next();
            logger.log(Level.FINE, "field name::{0}::default::{1}::enabled::{2}::view::{3}::pos::{4}", new Object[]{fd.getName(), fd.getDefaultValue(), fd.getEnabled(), fd.getViewable(), fd.getPosition()});
            // Prediction is allowed only when the template places the category field (position
            // above 0) and gives it no default, so a preset category is never overridden.
            if(fd.getName().equals("CATEGORYID") && fd.getPosition()>0 && fd.getDefaultValue()==null) {
                canDoCategoryPrediction = true;
            }
        }
        logger.log(Level.INFO, "canDoCategoryPrediction:::{0}", canDoCategoryPrediction);
        return canDoCategoryPrediction;
    }

    /**
     * Returns true only if the template falls within the current user's template criteria. A
     * catalog template also requires the ServiceCatalog module to be enabled.
     */
    public static boolean getTemplateScope(Long templateId) throws Exception{
        Long userId = ServiceDeskUtil.getInstance().getUserId();
        DataObject allTemplDO = RequestTemplateCacheUtil.getInstance().getAllTemplatesDOFromCache();
        Criteria tempCri = RequestTemplateQueryUtil.getInstance().getUserCriteriaForTemplates(userId);
        tempCri = tempCri.and(new Criteria(Column.getColumn("RequestTemplate_List","TEMPLATEID"), templateId, 0));
        Row tempRow = allTemplDO.getRow("RequestTemplate_List", tempCri);
        if(tempRow!=null){
            if(tempRow.getBoolean("IS_CATALOG_TEMPLATE") && !ServiceDeskUtil.getInstance().isModuleEnabled("ServiceCatalog")){
                logger.log(Level.INFO,"Zia predicted template cannot be shown because service catalog module is not available for the current license");
                return false;
            }else{
                return true;
            }
        }else{
            logger.log(Level.INFO, "Zia predicted template does not have scope to the user (ID) : {0}", userId);
            return false;
        }
    }
    
    public static void recordZiaSuggestion(ZIASuggestion ziaSuggestion) throws Exception {
        HashMap<String,Long> actionVsID = new HashMap<String,Long>();
        Long workorderId = ziaSuggestion.getWorkOrderId();
        Long requesterId = ziaSuggestion.getRequesterId();
        Long technicianId = ziaSuggestion.getTechnicianId();
        Long categoryId = ziaSuggestion.getCategoryId();
        Long templateId = ziaSuggestion.getTemplateId();
        JSONObject prediction = ziaSuggestion.getPrediction();
        JSONArray discardlist = ziaSuggestion.getUserDiscardList();
        JSONArray appliedlist = ziaSuggestion.getUserAppliedList();
        JSONArray ziaAppliedList = ziaSuggestion.getZiaAppliedList();

        logger.log(Level.INFO, "prediction::{0}::discard::{1}::applied::{2}",new Object[]{prediction,discardlist,appliedlist});

        // Each key of prediction is an action name whose object carries the predicted "id". A
        // single AI_WOSuggestion row per call stores the template and category ids.
        if(prediction != null){
            Iterator ziaItr = prediction.keySet().iterator();
            DataObject suggestionDO = ResourcesUtil.getInstance().constructDataObject();
            Row suggestionRow = new Row("AI_WOSuggestion");
            suggestionRow.set("WORKORDERID", workorderId);
            while(ziaItr.hasNext()){
                String action = (String) ziaItr.next();
                JSONObject propsObject = prediction.getJSONObject(action);
                Long id = propsObject.getLong("id");
                actionVsID.put(action, id);
                if(action.equals("template")){
                    suggestionRow.set("TEMPLATEID", id);
                }
                if(action.equals("category")){
                    suggestionRow.set("CATEGORYID", id);
                }
            }
            suggestionDO.addRow(suggestionRow);
            ResourcesUtil.getInstance().add(suggestionDO);
        }

        // appliedlist, discardlist and ziaAppliedList are used without null checks, so they must
        // be non-null, though they may be empty.
        if(appliedlist.length()>0){
            for(int i=0;i<appliedlist.length();i++){
                String action = (String)appliedlist.get(i);
                Long actionID = actionVsID.get(action);
                boolean isActionApplied = false;
                // An applied action is recorded only when the predicted id equals the id now on
                // the request. For example, a prediction of category 12 with the request saved
                // under 12 is recorded, while 15 is not. If there is no prediction, actionVsID is
                // empty and nothing counts as applied.
                if(action.equals("category")){
                    if(categoryId != null && categoryId.equals(actionID)){
                        isActionApplied = true;
                    }
                }else if(action.equals("template")){
                    if(templateId != null && templateId.equals(actionID)){
                        isActionApplied = true;
                    }
                }
                if(isActionApplied){
                    DataObject appliedDO = ResourcesUtil.getInstance().constructDataObject();
                    Row appliedRow = new Row("AI_WODiscardDetails");
                    appliedRow.set("WORKORDERID", workorderId);
                    appliedRow.set("ACTION", action);
                    appliedRow.set("IS_APPLIED", true);
                    appliedDO.addRow(appliedRow);
                    ResourcesUtil.getInstance().add(appliedDO);
                    AIUtil.addZiaActionHistoryDiff(workorderId, "USER_APPLIED_ZIA_"+action.toUpperCase(), actionID);
                }
            }
        }

        if(discardlist.length()>0){
            for(int i=0;i<discardlist.length();i++){
                String action = (String)discardlist.get(i);
                Long userId = HdServiceDeskUtil.getInstance().getUserId();

                DataObject discardDO = ResourcesUtil.getInstance().constructDataObject();
                Row discardRow = new Row("AI_WODiscardDetails");
                discardRow.set("WORKORDERID", workorderId);
                discardRow.set("ACTION", action);

                // The requester check runs first, so a user who is both requester and technician
                // is recorded as a user discard, not a technician discard.
                if(requesterId !=null && userId.compareTo(requesterId)==0){
                    discardRow.set("ISUSER_DISCARDED", true);
                }else if(technicianId != null && (userId.compareTo(technicianId)==0)){
                    discardRow.set("ISTECH_DISCARDED", true);
                }else if(action.equals("template")){
                    updateDiscardCache(workorderId,userId);
                }
                discardDO.addRow(discardRow);
                ResourcesUtil.getInstance().add(discardDO);
                // The history id is null when the discarded action had no prediction in this call.
                AIUtil.addZiaActionHistoryDiff(workorderId, "USER_DISCARDED_ZIA_"+action.toUpperCase(), actionVsID.get(action));
            }
        }
        if(ziaAppliedList.length()>0){
            for(int i=0;i<ziaAppliedList.length();i++){
                JSONObject ziaAppliedObj = ziaAppliedList.getJSONObject(i);
                if(ziaAppliedObj.has("category")){
                    Long categoryID = ziaAppliedObj.getLong("category");
                    // History is written only when the category applied by Zia is still the
                    // request's category.
                    if(categoryId != null && categoryId.equals(categoryID)){
                        AIUtil.addZiaActionHistoryDiff(workorderId, "AI_CATEGORYID", categoryID);
                    }
                }
            }
        }
    }

    /**
     * Keeps a cached map from workorder id to the ids of users who discarded it. Repeated discards
     * add duplicate ids, and the cached list is changed in place before the map is stored again.
     */
    public static void updateDiscardCache(Long workorderID,Long userID) throws Exception{
        HashMap<Long,ArrayList> discardMap = new HashMap<Long,ArrayList>();
        discardMap = (HashMap) CacheUtil.getFromCache("ZIA_DISCARD_MAP");
        if(discardMap == null){
            discardMap = new HashMap<Long,ArrayList>();
        }
        if(!discardMap.containsKey(workorderID)){
            ArrayList userArray = new ArrayList();
            userArray.add(userID);
            discardMap.put(workorderID, userArray);
        }else{
            ArrayList userArray = (ArrayList) discardMap.get(workorderID);
            userArray.add(userID);
            discardMap.put(workorderID, userArray);
        }
        logger.log(Level.FINE, "discard cache detail::{0}",discardMap);
        CacheUtil.addToCache("ZIA_DISCARD_MAP", discardMap, null);
    }

    /**
     * Returns false when there is no map or no entry for the workorder. Ids are matched with
     * Long.equals.
     */
    public static boolean isUserDiscarded(Long workorderID,Long userID) {
        HashMap<Long,ArrayList> discardMap = (HashMap)CacheUtil.getFromCache("ZIA_DISCARD_MAP");
        boolean isDiscarded = false;
        if (discardMap != null && !discardMap.isEmpty() && discardMap.containsKey(workorderID)) {
            ArrayList userArray = (ArrayList)discardMap.get(workorderID);
            if (userArray.contains(userID)) {
                isDiscarded = true;
            }
        }
        logger.log(Level.FINE, "isdiscarded::{0}",isDiscarded);
        return isDiscarded;
    }

     /**
      * Same structure as the discard cache, keyed by workorder id and listing the user ids that
      * chose remind later.
      */
     public static void updateRemaindLaterCache(Long workorderID,Long userID) throws Exception{
        HashMap<Long,ArrayList> remainLaterMap = new HashMap<Long,ArrayList>();
        remainLaterMap = (HashMap) CacheUtil.getFromCache("ZIA_REMAIN_LATER_MAP");

        if(remainLaterMap == null){
            remainLaterMap = new HashMap<Long,ArrayList>();
        }
        if(!remainLaterMap.containsKey(workorderID)){
            ArrayList userArray = new ArrayList();
            userArray.add(userID);
            remainLaterMap.put(workorderID, userArray);
        }else{
            ArrayList userArray = (ArrayList) remainLaterMap.get(workorderID);
            userArray.add(userID);
            remainLaterMap.put(workorderID, userArray);
        }
        logger.log(Level.FINE, "remindLater cache detail::{0}",remainLaterMap);
        CacheUtil.addToCache("ZIA_REMAIN_LATER_MAP", remainLaterMap, null);
    }

    public static boolean isUserSetRemindLater(Long workorderID,Long userID) {
        HashMap<Long,ArrayList> remainLaterMap = (HashMap)CacheUtil.getFromCache("ZIA_REMAIN_LATER_MAP");
        boolean isSetRemindLater = false;
        if(remainLaterMap != null && !remainLaterMap.isEmpty() && remainLaterMap.containsKey(workorderID)){
            ArrayList userArray = (ArrayList)remainLaterMap.get(workorderID);
            if(userArray.contains(userID)){
                isSetRemindLater = true;
            }
        }
        logger.log(Level.FINE, "isSetRemindLater::{0}",isSetRemindLater);
        return isSetRemindLater;
    }
}
