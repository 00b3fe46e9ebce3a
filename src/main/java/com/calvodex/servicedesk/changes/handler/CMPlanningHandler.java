/*
 * Applies the Planning stage's rules to change-related v3 API calls: authorization, field scoping
 * and history. One lazily created instance uses the AccessTheChange and ChangeODAPIUtil instances
 * fetched once in the static block, and delegates most work to them, ChangeWorkflowUtil and
 * DataAccessUtil. isAuthorized merges stage participation, view or edit permission and downtime
 * limits into one verdict. scopeEntityData strips stage fields when the stage may not be viewed.
 * The history methods build and save diff rows for downtime edits and request or problem
 * associations.
 */
package com.calvodex.servicedesk.changes.handler;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.utils.ChangeWorkflowUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.servicedesk.change.auth.AccessTheChange;
import com.calvodex.servicedesk.changes.util.ChangeODAPIUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class CMPlanningHandler implements CMBaseHandler {
    
    private static CMPlanningHandler planningHandler;
    private static AccessTheChange cmAcc;
    private static ChangeODAPIUtil chgODUtil;
    
    private static final Logger LOGGER = Logger.getLogger(CMPlanningHandler.class.getName());
    
    static {
        // A failure here is only logged, so the class still loads with these fields left null.
        try {
            cmAcc = AccessTheChange.getInstance();
            chgODUtil = ChangeODAPIUtil.getInstance();
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Error getting instance of utils: {0}", ex.getMessage());
        }
    }
    
    private CMPlanningHandler(){}
    
    /**
     * Creates the instance on the first call and returns that same one afterwards; the private
     * constructor leaves this as the only way to get it.
     */
    public static CMPlanningHandler getInstance() {
        
        if(planningHandler == null) {
            planningHandler = new CMPlanningHandler();
        }
        return planningHandler;
    }

    @Override
    public void scopeListData(APIRequest apiRequest, JSONObject stageJSON, JSONObject obj) throws Exception {
        chgODUtil.scopeListData(apiRequest, stageJSON, obj);
    }
    
    /**
     * For a GET of the change itself the first block is skipped and, as the entity is neither
     * downtime nor an association, the result stays true. A "change_downtime" call with time type
     * SCHEDULED returns early after setting SKIP_RELEASE_AUTH.
     */
    @Override
    public Boolean isAuthorized(AuthInfo info, JSONObject stageJSON, Map<String, FieldDiff> diff, EntityBeanObject changeBean, APIRequest apiRequest) throws Exception {
        
        LOGGER.log(Level.INFO, "Planning Stage isAuthorized() called.");
        boolean isAuthorized=true;
        // Stage checks run for every entity other than "change", and for the change itself only on
        // UPDATE.
        if(!apiRequest.entity.getName().equals("change") || apiRequest.operation.equals(EntityOperation.UPDATE)){
            if(!info.isGetList){
                Long changeId = ChangeODAPIUtil.getInstance().getChangeId(apiRequest);
                // Outside list calls, a change whose workflow lacks Planning is rejected with
                // error 4002, except for downtime entries, which still reach the permission check.
                if(!ChangeWorkflowUtil.getInstance().isStageParticipating(changeId, "Planning")){
                    if (!apiRequest.entity.getName().equals("change_downtime")){
                        throw new SDPAPIException(SDPAPIUtil.getI18NString("stage.status.operation.notallowed", new Object[]{SDPAPIUtil.getI18NString("sdp.admin.change.stage")}), 4002);
                    }
                }
            }
            String permissionToCheck=null;
            // GET needs view permission; every other operation, ADD and DELETE included, needs
            // edit.
            if(apiRequest.operation.equals(EntityOperation.GET)){
                permissionToCheck="view";
            }
            else{
                permissionToCheck="edit";
            }
            boolean withoutCurrentStage = false;
            isAuthorized = AccessTheChange.getInstance().authorizeUserOperation(stageJSON,changeBean,permissionToCheck,withoutCurrentStage);
        }
        String entityName = apiRequest.entity.getName();
        if(apiRequest.entity.getName().equals("change_downtime")){
            String downtime_timetype = (String)apiRequest.getTransientValue("DOWNTIME_TIMETYPE");
            if("SCHEDULED".equals(downtime_timetype)){
                apiRequest.setTransientValue("SKIP_RELEASE_AUTH","true");
                return isAuthorized;
            }
            // For an authorized downtime call, ACTUAL time types are refused, list calls must name
            // the "Planning" stage in their input (case-insensitively), and once the stage is
            // crossed only GET stays allowed; any convenience operation is refused.
            if(isAuthorized){
                if("ACTUAL".equals(downtime_timetype)){
                    isAuthorized=false;
                }
                if((Boolean)apiRequest.getTransientValue("IS_GET_LIST_OPERATION")){
                    JSONObject inputJSON = apiRequest.inputData.getInputJSON();
                    LOGGER.log(Level.INFO, "In get input JSON: {0}", inputJSON);
                    if((inputJSON != null && !inputJSON.isNull("stage"))){
                        String stageName = inputJSON.getString("stage");
                        if(!"Planning".equalsIgnoreCase(stageName)){
                            isAuthorized=false;
                        }
                    }
                    else {
                        isAuthorized=false;
                    }
                }
                boolean isStageCrossed = cmAcc.isStageCrossed(changeBean, "Planning");
                String convenienceoperationName = apiRequest.convenienceOperationName;
                if((!apiRequest.operation.equals(EntityOperation.GET) && isStageCrossed) || convenienceoperationName !=null){
                    isAuthorized=false;
                }
            }
        }
        // ADD and DELETE on these association entities are rechecked for edit permission with the
        // flag true, replacing whatever the earlier block decided.
        if(Arrays.asList("request_caused_by_change", "request_initiated_change", "change_problem_association").contains(entityName)){
            if(apiRequest.operation.equals(EntityOperation.ADD) || apiRequest.operation.equals(EntityOperation.DELETE)){
                isAuthorized = cmAcc.authorizeUserOperation(stageJSON, changeBean, "edit", true);
            }
        }
        return isAuthorized;
    }

    @Override
    public APIResult handleconvenienceOperation(APIRequest apiRequest, String convenienceOperatiton) throws Exception {
        return null;
    }
    

    /**
     * Even with view permission, a change whose workflow skips this stage counts as not viewable;
     * then, if the user can view a participating Release stage, the two release schedule fields go
     * into the list handed to removeFields. After an exception viewPermission keeps its value at
     * that point, so a failed first check leaves it false and the fields are removed.
     */
    @Override
    public void scopeEntityData(JSONObject stageJSON, APIRequest apiRequest, Long changeId, JSONObject obj) throws Exception {
        
        LOGGER.log(Level.INFO, "Scoping Entity data for stage: planning");
        Boolean viewPermission=false;
        ArrayList mandatoryFields = new ArrayList();
        try{
          // The stage id comes from stageJSON through optLong, so a missing "id" passes 0.
          viewPermission = cmAcc.isUserHasSpecificPermission((String)apiRequest.getTransientValue("NON_LOGIN_KEY"),changeId,Long.valueOf(stageJSON.optLong("id")),APIContext.getLoggedInUserId(),"view");
          if(viewPermission) {
            if(!ChangeWorkflowUtil.getInstance().isStageParticipating(changeId, stageJSON.getString("internal_name"), obj)) {
              viewPermission = false;
              Boolean releaseViewPermission = cmAcc.isUserHasSpecificPermission(null,changeId,AccessTheChange.getInstance().getStageId("Release"),APIContext.getLoggedInUserId(),"view");
              if(releaseViewPermission){
                if(ChangeWorkflowUtil.getInstance().isStageParticipating(changeId, "Release", obj)) {
                  mandatoryFields.add("release_scheduled_start");
                  mandatoryFields.add("release_scheduled_end");
                }
              }
            }
          }
        }
        catch(Exception e){
          LOGGER.log(Level.SEVERE, "No permission for stage: {0}", new Object[]{stageJSON.getString("internal_name")});
          LOGGER.log(Level.SEVERE,"Exception occurred at scopeEntityData() : ",e);
        }
        if(!viewPermission) {
           chgODUtil.removeFields(stageJSON, obj,mandatoryFields);
        }
    }

    /**
     * Only attachment children produce history here; other child entities are ignored.
     */
    @Override
    public void addHistoryForChildOperation(Long parentId, Entity childEntity, String operation, String desc, EntityBeanObject childObj, DataObject childDO, Map<String, Long> entityIDMap) throws Exception{
        if(childEntity.getName().equals("attachment")) {
            chgODUtil.addHistoryForAttachments(null,childDO,entityIDMap,operation);
        }
    }

    /**
     * For downtime, UPDATE and DELETE first copy the downtime description from the new data into
     * the ChangeHistory row, and the whole DataObject is saved here; descriptive-field history is
     * delegated and not saved by this method.
     */
    @Override
    public void addHistoryForChangeSubEntities(String entityName, String operationName, String operationNameForHistory, DataObject historyDO, DataObject newdo, List<FieldDiff> differingValues) throws Exception{
        if (entityName.equals("change_downtime")) {
            LOGGER.log(Level.INFO, "Adding History for downtime");
            if(operationNameForHistory.equals("UPDATE") || operationNameForHistory.equals("DELETE")){
                historyDO.getRow("ChangeHistory").set("DESCRIPTION", newdo.getFirstValue("Change_DownTimeDetails", "DESCRIPTION"));
            }
            addhistoryDiffForDowntime(differingValues, historyDO,operationNameForHistory);
            DataAccessUtil.getInstance().add(historyDO);
        } else if (entityName.equals("change_descriptive_field")) {
            LOGGER.log(Level.INFO, "Adding history for change_descriptive_field");
            chgODUtil.addhistoryDiffForDescriptiveFields(differingValues,historyDO,operationName,newdo);
        }
    }
    /**
     * This and the following overrides return null, return their input unchanged or do nothing.
     */
    @Override
    public List<FieldDiff> getDiffForAddingHistory(List<FieldDiff> diffForHistory,DataObject olddo,DataObject newdo) {
        return null;
    }

    @Override
    public void addAdditionalDataInMetaInfo(APIRequest apiRequest, JSONObject metainfo) throws Exception{

    }

    @Override
    public JSONObject getCustomAttrInMetaInfoFields(Field field, boolean includeSubFields, APIRequest apiRequest){
      return null;
    }
	
	@Override
    public Criteria addCriteriaForAllowedValues(Criteria baseCrit, Entity referEnt, Long id, Field referringField, Object referEntData, Object currentValueInDB, ArrayList<Join> joins,APIRequest apiRequest) throws Exception {
      return baseCrit;
    }

    @Override
    public JSONArray getNonEditableFields(Long eid,EntityBeanObject eob, String oper,JSONArray nonEditableFields){
      return nonEditableFields;
    }

    @Override
    public void transformHistoryDiff(JSONArray diffArray, Row historyRow) throws Exception{

    }

    @Override
    public void transformHistoryOperation(JSONObject historyJson, Row historyRow) {

    }
    //Adds the history diff rows for downtime fields
    public void addhistoryDiffForDowntime(List<FieldDiff> differingValues, DataObject historyDO, String operationName) throws Exception{
        // A delete records one DT_DESC_DEL row with no old or new value instead of per-field
        // diffs.
        if(operationName.equals("DELETE")){
            ChangeODAPIUtil.getInstance().addHistoryDiffRow("DT_DESC_DEL", null, null, historyDO);
        }
        else{
            // With skipExtras true, a changed column outside these six gets no history row.
            HashMap<String, String> downTimeFields = new HashMap<>();
            downTimeFields.put("DESCRIPTION", "DT_DESC");downTimeFields.put("TYPEID", "DT_TYPE");downTimeFields.put("STARTTIME","DT_STARTTIME");
            downTimeFields.put("ENDTIME","DT_ENDTIME");downTimeFields.put("ACTUALSTARTTIME","DT_ACTUALSTARTTIME");downTimeFields.put("ACTUALENDTIME","DT_ACTUALENDTIME");
            addHistoryDiffRows(downTimeFields, differingValues, historyDO, true);
        }
    }
    
    /**
     * Writes one ATTACH or DETACH entry on the change. For example, a "request_caused_by_change"
     * attach under change 10 with input {"request":{"id":5}} and fromAssocEntity false records
     * column "Incident" with old null and new 5; with fromAssocEntity true the change id comes
     * from the input's "change" object and the value is the parent id.
     */
    public void addHistoryForAssociations (APIRequest apiRequest, boolean isAssociation, boolean fromAssocEntity) throws Exception {
        
        LOGGER.log(Level.INFO, "Adding History for Associations");
        JSONObject inputBean = apiRequest.inputData.getCurrentBeanObject();
        Long parentId = apiRequest.navigationInfo.getParentId();
        Long changeId = fromAssocEntity ? inputBean.getJSONObject("change").getLong("id") : parentId;
        Long userId = apiRequest.userId;
        String operation = isAssociation ? "ATTACH" : "DETACH";
        DataObject historyDO = chgODUtil.initializeHistoryDO(changeId, userId, operation, null);
        String columnName = null, keyName = null;
        Object currValue = parentId;
        
        // Both request association entities share the "Incident" column; other names leave
        // columnName and keyName null.
        switch (apiRequest.entity.getName()) {
            case "request_initiated_change" : case "request_caused_by_change" :
                columnName = "Incident";
                keyName = "request";
                break;
            case "change_problem_association" :
                columnName = "Problem";
                keyName = "problem";
                break;
            default :
                break;
        }
        
        if(!fromAssocEntity) {
            currValue = inputBean.getJSONObject(keyName).getLong("id");
        }
        
        LOGGER.log(Level.INFO, "Column Name for association: {0}", columnName);
        ChangeODAPIUtil.getInstance().addHistoryDiffRow(columnName, null, currValue, historyDO);
        DataAccessUtil.getInstance().add(historyDO);
    }
    
    private void addHistoryDiffRows (Map<String, String> fieldNameMappings, List<FieldDiff> differingValues, DataObject historyDO, boolean skipExtras) throws Exception {
        
        for (int index = 0; index < differingValues.size(); index++) {
            FieldDiff diff = differingValues.get(index);
            String fieldName = diff.getFieldOrColName();
            
            if (fieldNameMappings.containsKey(fieldName)) {
                fieldName = fieldNameMappings.get(fieldName);
            } else if (skipExtras) {
                continue;
            }
            
            Object newValue = diff.getNewValue();
            // A row is written only when one side holds a real value: ENDTIME going from null to
            // 5000 gives a DT_ENDTIME row, while null or JSONObject.NULL on both sides gives none.
            if ((diff.getOldValue() != null && diff.getOldValue() != JSONObject.NULL) || (newValue != null && newValue != JSONObject.NULL)) {
                ChangeODAPIUtil.getInstance().addHistoryDiffRow(fieldName, diff.getOldValue(), diff.getNewValue(), historyDO);
            }
        }
    }
}
