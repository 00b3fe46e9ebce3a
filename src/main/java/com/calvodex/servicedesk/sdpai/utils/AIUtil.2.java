package com.calvodex.servicedesk.sdpai.utils;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.mdh.MDHUsers;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.AIModule;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.ZIAApprovalPrediction;
import com.calvodex.sdpod.v3api.bean.ZIAReopenPrediction;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.platformai.PlatformAIUtil;
import com.calvodex.servicedesk.sdpai.builder.TrainingParameter;
import com.calvodex.servicedesk.sdpai.dao.AIModuleDAO;
import com.calvodex.servicedesk.sdpai.dao.ZIAModelDAO;
import com.calvodex.servicedesk.setup.util.StatusUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONObject;

/**
 * Utility methods for daily model updates, AI prediction storage, AI property access,
 * and suggestion handling for work orders.
 */
public class AIUtil {

    private static Logger logger = Logger.getLogger(AIUtil.class.getName());

    /**
     * Runs for one schedule firing and walks every AI module with ACTION_ENABLED set. The schedule
     * name picks the work: "AIUpdateSchedule" handles approval and reopen modules, and
     * "AIDailyUpdateSchedule" handles category and template modules. Any other schedule name reads
     * the modules but does nothing with them.
     */
    public static void handleDailyUpdate(Long scheduleID) throws Exception {

        logger.log(Level.INFO,"Inside handledaily update");
        DataObject scheduleDO = DataAccessUtil.getInstance().get("Schedule", new Criteria(Column.getColumn("Schedule", "SCHEDULE_ID"), scheduleID, 0));

        String scheduleName = (String) scheduleDO.getFirstValue("Schedule", "SCHEDULE_NAME");
        SelectQuery query = new SelectQueryImpl(Table.getTable("AI_Module"));
        Criteria crit = new Criteria(Column.getColumn("AI_Module", "ACTION_ENABLED"), true, 0);
        query.setCriteria(crit);
        query.addSelectColumn(Column.getColumn("AI_Module", "*"));

        DataObject moduleDO = DataAccessUtil.getInstance().get(query);
        if (!moduleDO.isEmpty()) {
            Iterator moduleItr = moduleDO.getRows("AI_Module");
            while (moduleItr.hasNext()) {
                Row modRow = (Row) moduleItr.next();
                logger.log(Level.FINE, "module row in update::{0}", modRow);
                Long moduleId = (Long) modRow.get("MODULEID");
                String action = (String) modRow.get("ACTIONNAME");
                Long portalID = (Long) modRow.get("HELPDESKID");
                // Retired or license-expired portals are skipped before their helpdesk is loaded,
                // so no training runs in their context.
                if (!MDHSettings.getInstance().isRetiredOrLicenseExpiredHelpdesk(portalID)) {
                    // Each module row switches the thread's helpdesk to its own portal, so the
                    // processing calls below run against that portal.
                    MDHThreadLocal.loadHelpdeskDetails(portalID);
                    if (scheduleName.equals("AIUpdateSchedule")) {
                        if (action.equalsIgnoreCase("approvalprediction")) {
                            logger.log(Level.INFO, "ProcessApprovalVerifiedData called for portal::{0}", portalID);
                            processApprovalVerifiedData(portalID);
                        } else if (action.equalsIgnoreCase("reopenprediction")) {
                            logger.log(Level.INFO, "ProcessReopenVerifiedData called for portal::{0}", portalID);
                            processReopenVerifiedData(portalID);
                        }
                    } else if (scheduleName.equals("AIDailyUpdateSchedule")) {
                        if (action.equalsIgnoreCase("categoryprediction") || action.equalsIgnoreCase("templateprediction")) {
                            logger.log(Level.INFO, "Create/Update training of {0} via Daily Update Schedule for portal::{1}", new Object[]{action, portalID});
                            processCategoryTemplateData(moduleId);
                        }
                    }
                } else {
                    logger.log(Level.INFO, "Training is not updated for the retired/license expired portal::{0}", new Object[]{portalID});
                }
            }
            // Cleared once after the loop, not per row, since each row overwrites the previous
            // helpdesk. When no module is enabled, nothing was loaded, so there is nothing to
            // clear.
            MDHThreadLocal.removeHelpdesk();
        }
    }

    /**
     * With no default model for the action, a new model is created. Otherwise the default model is
     * retrained in place. Training only starts when the dataset check reports "success".
     */
    public static void processCategoryTemplateData(Long moduleId) throws Exception {

        AIModule aiModule = AIModuleDAO.getInstance().getModule(moduleId);
        String action = aiModule.getAction();
        String defaultModel = ZIAModelDAO.getInstance().getDefaultModelID(action, moduleId);
        TrainingParameter trParams = new TrainingParameter();
        trParams.setAimodule(aiModule).setActionName(action).setUserID(HdServiceDeskUtil.getInstance().getSystemUser());
        if (defaultModel == null) {
            trParams.setOperation("create");
        } else {
            trParams.setOperation("update").setModelID(defaultModel);
        }
        // This must follow the operation choice, because the algorithm is picked from the
        // operation as well as the action.
        trParams.setAlgorithm(getAlgorithm(trParams.getOperation(), action));
        JSONObject result = getTrainingDataset(trParams, true);
        if (result.getString("status").equals("success")) {
            ZiaOperationHandler.getInstance().trainData(trParams);
            // The tech-space "training" status is set only when a model is first created, not on
            // updates.
            if (trParams.getOperation().equals("create")) {
                updateStatusInTechSpace("training", action);
            }
        } else {
            logger.log(Level.INFO, "Training is not done for {0} because of insufficient dataset. Operation::{1}", new Object[]{action, trParams.getOperation()});
        }
    }

    /**
     * Reads the keys approvalId, module, prediction, entityId and content from the properties.
     * Returns the new record id, or null when the API call fails, so callers must handle null.
     */
    public static Long setApprovalPrediction(Properties appProperties) throws Exception {
        logger.log(Level.INFO, "inside setapprovalprediction");
        ZIAApprovalPrediction appPrediction = (ZIAApprovalPrediction) EntityBeanObject.getNewBeanObject(Entity.getByName("zia_approval_prediction"));
        Long approvalId = (Long) appProperties.get("approvalId");
        String module = (String) appProperties.get("module");
        String prediction = (String) appProperties.get("prediction");
        Long zapID = null;
        appPrediction.setModule(module);
        if (module.equalsIgnoreCase("Request")) {
            appPrediction.setApprovalId(approvalId);
            appPrediction.setRequest((Long) appProperties.get("entityId"));
        } else if (module.equalsIgnoreCase("Change")) {
            appPrediction.setApprovalId(approvalId);
            appPrediction.setChange((Long) appProperties.get("entityId"));
        } else if (module.equalsIgnoreCase("Release")) {
            appPrediction.setApprovalId(approvalId);
            appPrediction.setRelease((Long) appProperties.get("entityId"));
        } else if (module.equalsIgnoreCase("PurchaseOrder")) {
            appPrediction.setPurchaseorder((Long) appProperties.get("entityId"));
            appPrediction.setApprovalId(approvalId);
        } else {
            appPrediction.setPurchaserequest((Long) appProperties.get("entityId"));
            appPrediction.setApprovalId(approvalId);
        }
        appPrediction.setMailContent((String) appProperties.get("content"));
        appPrediction.setPrediction(prediction);
        appPrediction.setActionDate(System.currentTimeMillis());
        // For every module except Request, a "Need Clarification" prediction is marked verified by
        // the system user at creation time.
        if (prediction.equals("Need Clarification") && !module.equalsIgnoreCase("Request")) {
            appPrediction.setVerifiedBy(HdServiceDeskUtil.getInstance().getSystemUser());
            appPrediction.setVerifiedOn(System.currentTimeMillis());
        }
        logger.log(Level.INFO, "appprediction in saving::{0}", appPrediction);
        try {
            logger.log(Level.FINE, "appprediction::{0}", appPrediction);
            APIRequest newRequest = SDPAPIUtil.invokeAPICall("zia_approval_prediction", null, EntityOperation.ADD, appPrediction, null, false, null);
            appPrediction = (ZIAApprovalPrediction) newRequest.er.getData();
            zapID = appPrediction.getLong("id");
            logger.log(Level.FINE, "resultjson::{0}", appPrediction);
        } catch (Exception e) {
            logger.log(Level.SEVERE, e.getMessage(), e);
        }
        return zapID;
    }

    /**
     * Any prediction value other than "approvalprediction" is stored as a reopen prediction. The
     * vendor id comes from that use case's entry in the platform AI details.
     */
    public static void setPlatformAIPrediction(String prediction, Long predictionId) throws Exception {
        JSONObject useCaseDetails = PlatformAIUtil.getAIUseCaseDetails();
        Row platformAIPredictionRow;
        if (prediction.equalsIgnoreCase("approvalprediction")) {
            platformAIPredictionRow = new Row("ZIA_Approval_PlatformAI_Prediction");
            platformAIPredictionRow.set("PREDICTIONID", predictionId);
            platformAIPredictionRow.set("VENDOR_ID", useCaseDetails.getJSONObject("approval_prediction").getLong("platform_ai_vendor_id"));
        } else {
            platformAIPredictionRow = new Row("ZIA_Reopen_PlatformAI_Prediction");
            platformAIPredictionRow.set("PREDICTIONID", predictionId);
            platformAIPredictionRow.set("VENDOR_ID", useCaseDetails.getJSONObject("reopen_prediction").getLong("platform_ai_vendor_id"));
        }
        DataObject PlatformAIPredictionDO = ResourcesUtil.getInstance().constructDataObject();
        PlatformAIPredictionDO.addRow(platformAIPredictionRow);
        DataAccessUtil.getInstance().add(PlatformAIPredictionDO);
    }

    /**
     * Returns the id of the stored reopen prediction, or null if the API call fails.
     */
    public static Long setReopenPrediction(Properties props) throws Exception {
        Long zrpID =null;
        ZIAReopenPrediction reopenPrediction = (ZIAReopenPrediction) EntityBeanObject.getNewBeanObject(Entity.getByName("zia_reopen_prediction"));
        reopenPrediction.setRequest((Long) props.get("workorderId"));
        reopenPrediction.setMailContent((String) props.get("content"));
        reopenPrediction.setPrediction((String) props.get("prediction"));
        reopenPrediction.setPerformedBy(((Long) props.get("sender")));
        reopenPrediction.setActionDate(System.currentTimeMillis());
        try {
            APIRequest newRequest = SDPAPIUtil.invokeAPICall("zia_reopen_prediction", null, EntityOperation.ADD, reopenPrediction, null, false, null);
            reopenPrediction = (ZIAReopenPrediction) newRequest.er.getData();
            zrpID = reopenPrediction.getLong("id");
            logger.log(Level.FINE, "resultjson::{0}", reopenPrediction);
        } catch (Exception e) {
            logger.log(Level.SEVERE, e.getMessage(), e);
        }
        return zrpID;
    }

    /**
     * The AI_Properties table is loaded in full on a cache miss. It is cached under
     * "AI_PROPERTIES" and registered with that table name.
     */
    public static DataObject getAIPropertiesDO() throws Exception {
        List tableNames = new ArrayList<>();
        tableNames.add("AI_Properties");
        DataObject propDO = (DataObject) CacheUtil.getFromCache("AI_PROPERTIES");
        if (propDO == null) {
            propDO = DataAccessUtil.getInstance().get("AI_Properties", (Criteria) null);
            CacheUtil.addToCache("AI_PROPERTIES", propDO, tableNames);
        }
        return propDO;
    }

    public static JSONObject getAIProperties() throws Exception {
        JSONObject aiJSON = new JSONObject();
        DataObject propDO = getAIPropertiesDO();
        Iterator itr = propDO.getRows("AI_Properties");
        while (itr.hasNext()) {
            Row aiRow = (Row) itr.next();
            // If two rows share a PROPNAME, the later row wins. With org.json, putting a null
            // PROPVALUE removes the key, so such a property reads as absent.
            aiJSON.put((String) aiRow.get("PROPNAME"), (String) aiRow.get("PROPVALUE"));
        }
        return aiJSON;
    }

    /**
     * Returns null both for an unknown key and for a property whose stored value is null.
     */
    public static String getAIProperty(String key) throws Exception {
        JSONObject aiJSON = getAIProperties();
        if (aiJSON.has(key)) {
            return (String) aiJSON.get(key);
        } else {
            return null;
        }
    }

    /**
     * This only updates an existing PROPNAME row. An unknown key changes nothing and inserts no
     * row.
     */
    public static void setAIProperty(String key, String value) throws Exception {
        UpdateQueryImpl updateQuery = new UpdateQueryImpl("AI_Properties");
        Criteria updateCriteria = new Criteria(Column.getColumn("AI_Properties", "PROPNAME"), key, 0);
        updateQuery.setCriteria(updateCriteria);
        updateQuery.setUpdateColumn("PROPVALUE", value);
        ResourcesUtil.getInstance().update(updateQuery);
    }

    /**
     * Returns "requester" or "owner" for the logged-in user on this work order, otherwise null.
     * When the user is both requester and owner, "requester" wins.
     */
    public static String getAssociatedUserRole(Long woId) throws Exception {
        Long requesterId = null;
        Long ownerId = null;
        SelectQuery query = new SelectQueryImpl(Table.getTable("WorkOrder"));
        Join join1 = new Join("WorkOrder", "WorkOrderStates", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, 1);
        query.addJoin(join1);
        query.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
        query.addSelectColumn(Column.getColumn("WorkOrder", "REQUESTERID"));
        query.addSelectColumn(Column.getColumn("WorkOrderStates", "WORKORDERID"));
        query.addSelectColumn(Column.getColumn("WorkOrderStates", "OWNERID"));
        Criteria criteria = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), woId, 0);
        query.setCriteria(criteria);
        DataObject dobj = ResourcesUtil.getInstance().get(query);
        if (dobj.containsTable("WorkOrder")) {
            Row woRow = dobj.getRow("WorkOrder");
            requesterId = (Long) woRow.get("REQUESTERID");
        }
        if (dobj.containsTable("WorkOrderStates")) {
            Row wosRow = dobj.getRow("WorkOrderStates");
            ownerId = (Long) wosRow.get("OWNERID");
        }
        Long login_userID = HdServiceDeskUtil.getInstance().getUserId();
        if (login_userID != null && requesterId != null && (login_userID.compareTo(requesterId) == 0)) {
            return "requester";
        } else if (login_userID != null && ownerId != null && (login_userID.compareTo(ownerId) == 0)) {
            return "owner";
        }
        return null;
    }

    /**
     * Keeps one AI_WODiscardDetails row per work order and action, and sets the flag for the
     * caller's role. Any action other than categoryprediction is treated as "template".
     */
    public static void discardAISuggestion(Long woId, String action, String tempId) throws Exception {
        String userRole = getAssociatedUserRole(woId);
        logger.log(Level.INFO, "userrole::{0}", userRole);
        if (action.equalsIgnoreCase("categoryprediction")) {
            action = "category";
        } else {
            action = "template";
        }
        // A requester's discard only sets ISUSER_DISCARDED and writes no history.
        if (userRole != null && userRole.equals("requester")) {
            //update roletype as user_discarded
            Criteria discCri = new Criteria(Column.getColumn("AI_WODiscardDetails", "WORKORDERID"), woId, 0);
            discCri = discCri.and(new Criteria(Column.getColumn("AI_WODiscardDetails", "ACTION"), action, 0));
            DataObject discardDO = ResourcesUtil.getInstance().get("AI_WODiscardDetails", discCri);
            if (discardDO.isEmpty()) {
                discardDO = ResourcesUtil.getInstance().constructDataObject();
                Row row = new Row("AI_WODiscardDetails");
                row.set("WORKORDERID", woId);
                row.set("ACTION", action);
                row.set("ISUSER_DISCARDED", true);
                discardDO.addRow(row);
                ResourcesUtil.getInstance().add(discardDO);
            } else {
                Row row = discardDO.getRow("AI_WODiscardDetails");
                row.set("ISUSER_DISCARDED", true);
                discardDO.updateRow(row);
                ResourcesUtil.getInstance().update(discardDO);
            }
        } else if (userRole != null && userRole.equals("owner")) {
            //update roletype as tech_discarded
            Criteria discCri = new Criteria(Column.getColumn("AI_WODiscardDetails", "WORKORDERID"), woId, 0);
            discCri = discCri.and(new Criteria(Column.getColumn("AI_WODiscardDetails", "ACTION"), action, 0));
            DataObject discardDO = ResourcesUtil.getInstance().get("AI_WODiscardDetails", discCri);
            if (discardDO.isEmpty()) {
                discardDO = ResourcesUtil.getInstance().constructDataObject();
                Row row = new Row("AI_WODiscardDetails");
                row.set("WORKORDERID", woId);
                row.set("ACTION", action);
                row.set("ISTECH_DISCARDED", true);
                discardDO.addRow(row);
                ResourcesUtil.getInstance().add(discardDO);
            } else {
                Row row = discardDO.getRow("AI_WODiscardDetails");
                row.set("ISTECH_DISCARDED", true);
                discardDO.updateRow(row);
                ResourcesUtil.getInstance().update(discardDO);
            }
            createZiaHistory(woId, HdServiceDeskUtil.getInstance().getUserId(), "ZIA_SUGGESTION_REJECTED", tempId);
        } else {
            if (action.equals("template")) {
                updateDiscardCache(woId, HdServiceDeskUtil.getInstance().getUserId());

            }
        }
        // The remind-later entry is cleared for every role, including the branch that stores
        // nothing.
        removeRemindLaterCache(woId, HdServiceDeskUtil.getInstance().getUserId());
    }

    /**
     * The mapping here defaults the other way from discardAISuggestion: anything other than
     * templateprediction becomes "category".
     */
    public static void applyAISuggestion(Long woId, String action) throws Exception {
        if (action.equalsIgnoreCase("templateprediction")) {
            action = "template";
        } else {
            action = "category";
        }
        Criteria criteria = new Criteria(Column.getColumn("AI_WODiscardDetails", "WORKORDERID"), woId, 0);
        criteria = criteria.and(new Criteria(Column.getColumn("AI_WODiscardDetails", "ACTION"), action, 0));
        DataObject discardDO = ResourcesUtil.getInstance().get("AI_WODiscardDetails", criteria);
        // The empty result object is reused as the container for the new row.
        if (discardDO.isEmpty()) {
            Row row = new Row("AI_WODiscardDetails");
            row.set("WORKORDERID", woId);
            row.set("ACTION", action);
            row.set("IS_APPLIED", true);
            discardDO.addRow(row);
            ResourcesUtil.getInstance().add(discardDO);
        } else {
            Row row = discardDO.getRow("AI_WODiscardDetails", criteria);
            row.set("IS_APPLIED", true);
            discardDO.updateRow(row);
            ResourcesUtil.getInstance().update(discardDO);
        }
        createZiaHistory(woId, HdServiceDeskUtil.getInstance().getUserId(), "ZIA_SUGGESTION_APPLIED");
        removeRemindLaterCache(woId, HdServiceDeskUtil.getInstance().getUserId());
    }

    /**
     * The action is used exactly as given, unlike the apply and discard methods, which normalize
     * it. An existing row is found only if the caller passes the stored form of the action.
     */
    public static void recommendAISuggestion(Long woId, Long templateId, String action, Long historyID) throws Exception {
        logger.log(Level.INFO, "inside recommend woid::{0}::tempid::{1}", new Object[]{woId,templateId});
        Criteria criteria = new Criteria(Column.getColumn("AI_WODiscardDetails", "WORKORDERID"), woId, 0);
        criteria = criteria.and(new Criteria(Column.getColumn("AI_WODiscardDetails", "ACTION"), action, 0));
        DataObject discardDO = ResourcesUtil.getInstance().get("AI_WODiscardDetails", criteria);
        if (discardDO.isEmpty()) {
            Row row = new Row("AI_WODiscardDetails");
            row.set("WORKORDERID", woId);
            row.set("ACTION", action);
            row.set("IS_RECOMMENDED", true);
            discardDO.addRow(row);
            ResourcesUtil.getInstance().add(discardDO);
        } else {
            Row row = discardDO.getRow("AI_WODiscardDetails", criteria);
            row.set("IS_RECOMMENDED", true);
            discardDO.updateRow(row);
            ResourcesUtil.getInstance().update(discardDO);
        }
        // Work order history entry marking the Zia recommendation

        DataObject historyDO = DataAccessUtil.getInstance().constructDataObject();
        // Only the column name is set on the diff row. It attaches to the history entry passed in
        // as historyID.
        Row woHistoryDiffRow = new Row("WorkOrderHistoryDiff");
        woHistoryDiffRow.set("COLUMNNAME", "ZIA_RECOMMENDED");
        woHistoryDiffRow.set("HISTORYID", historyID);
        historyDO.addRow(woHistoryDiffRow);
        ResourcesUtil.getInstance().add(historyDO);

    }

    /**
     * Returns false when the suggestion must be hidden. That happens when ISPARENT is false, the
     * request was reopened, its status is a completed status, or any approval status is set. If
     * none of these apply, the result depends on the user.
     */
    public static boolean getStatusRoleCheckForZia(long woId, boolean isInternalCall,Long loggedInUser) throws Exception {
        boolean showSuggestion = true;
        ArrayList completedStatusIds = StatusUtil.getInstance().getCompletedStatusIDs();
        HashMap<String, List<String>> reqTablesList = new HashMap<>();
        reqTablesList.put("WorkOrder", Arrays.asList("IS_CATALOG_TEMPLATE", "ISSHARED","REQUESTERID","OBOID","DEPTID","SITEID","ISPARENT"));
        reqTablesList.put("WorkOrderStates", Arrays.asList("STATUSID", "REOPENED","APPR_STATUSID","EDITORID","OWNERID"));
        DataObject woDO = WorkOrderUtil.getInstance().getWorkOrderDO(woId,reqTablesList);
        Row wosRow = woDO.getRow("WorkOrderStates");
        Long currentStatus = wosRow.getLong("STATUSID");
        boolean isReOpened = wosRow.getBoolean("REOPENED");
        boolean isTrash = !woDO.getRow("WorkOrder").getBoolean("ISPARENT");
        Long currentApprStatus = wosRow.getLong("APPR_STATUSID");
        if (isTrash || isReOpened || completedStatusIds.contains(currentStatus) || currentApprStatus!=null) {
            showSuggestion = false;
        } else {
            // Internal calls skip the per-user access check. The role checks below still run for
            // them.
            if(!isInternalCall && !WorkOrderUtil.getInstance().checkUserAccessPersmission(woId, woDO, null)){
                showSuggestion = false;
            }
            else if (!MDHUsers.getInstance().isPortalTechnician(loggedInUser)) {
                if (!HdServiceDeskUtil.getInstance().allowedToModifyRequest(woId, "Requester", woDO, false).equals(1L)) {
                    showSuggestion = false;
                }
            } else {
                // Technicians are checked against the CreateRequests and ModifyRequests roles.
                String[] rolesToHave = {"CreateRequests", "ModifyRequests" };
                if (!HdServiceDeskUtil.getInstance().isUserContainsRole(rolesToHave, loggedInUser, true)) {
                    showSuggestion = false;
                }
            }
        }
        return showSuggestion;
    }

}
