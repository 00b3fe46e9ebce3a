package com.calvodex.servicedesk.sdpai.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.ActionInfo;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.change.ChangeManagementUtil;
import com.adventnet.servicedesk.purchase.util.POUtil;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.bean.AIModule;
import com.calvodex.servicedesk.change.ChangeAdminUtil;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.Message;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.NotificationServlet;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.NotificationUtil;
import com.calvodex.servicedesk.notification.util.NotificationOperationHandler;
import com.calvodex.servicedesk.release.utils.ReleaseAdminUtil;
import com.calvodex.servicedesk.release.utils.ReleaseAuthUtil;
import com.calvodex.servicedesk.sdpai.dao.AIModuleDAO;
import com.calvodex.servicedesk.utils.SDPThreadLocal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONObject;

public class AIUtil {

    private static Logger logger = Logger.getLogger(AIUtil.class.getName());

    /**
     * To set/ delete the data balanced status
     * @param propValue
     * @param action
     * @throws Exception
     */
    public static void setDataBalancedStatus(String propValue, String action) throws Exception {
        // Only "reopenprediction" is handled. Any other action returns without change.
        if ("reopenprediction".equalsIgnoreCase(action)) {
            String propName = "BALANCED_REOPEN";

            // A delete notifies only when the property exists, so a repeated delete does nothing.
            if ("delete".equalsIgnoreCase(propValue)) {
                if (getAIProperty(propName) != null) {
                    Criteria crit = new Criteria(Column.getColumn("AI_Properties", "PROPNAME"), propName, QueryConstants.EQUAL);
                    ResourcesUtil.getInstance().delete(crit);
                    updateStatusInTechSpace(propValue, action);
                }
            } else {
                // Updates the existing row or adds a new one. The technician notification follows
                // either way.
                Criteria crit = new Criteria(Column.getColumn("AI_Properties", "PROPNAME"), propName, QueryConstants.EQUAL);
                DataObject dobj = ResourcesUtil.getInstance().get("AI_Properties", crit);
                if (!dobj.isEmpty()) {
                    Row row = dobj.getRow("AI_Properties");
                    row.set("PROPVALUE", propValue);
                    dobj.updateRow(row);
                    ResourcesUtil.getInstance().update(dobj);
                } else {
                    DataObject aiDO = ResourcesUtil.getInstance().constructDataObject();
                    Row aiRow = new Row("AI_Properties");
                    aiRow.set("PROPNAME", propName);
                    aiRow.set("PROPVALUE", propValue);
                    aiDO.addRow(aiRow);
                    ResourcesUtil.getInstance().add(aiDO);
                }
                updateStatusInTechSpace(propValue, action);

                // Keeps existing thread-local entries and adds the new value, so later code on
                // this thread sees the status without reading the table.
                HashMap threadLocalMap = SDPThreadLocal.get();
                if (threadLocalMap == null) {
                    threadLocalMap = new HashMap();
                }

                threadLocalMap.put("zia_balanced_data", propValue);
                SDPThreadLocal.set(threadLocalMap);
            }
        }
    }

    /**
     * Records a Zia dynamic notification for the module and links it to each logged-in SDAdmin
     * technician. Every exception is logged and swallowed, including a null module from getModule
     * or a non-numeric technician id, so callers never see a failure.
     */
    public static void updateStatusInTechSpace(String propValue, String action) {
        try {
            String notify_type;
            AIModule aiModule;
            if (action.equalsIgnoreCase("approvalprediction")) {
                notify_type = "zia-app-balanced";
                // Only "false" yields the imbalanced type. Any other value, "delete" included,
                // yields the balanced one.
                if (propValue.equalsIgnoreCase("false")) {
                    notify_type = "zia-app-imbalanced";
                }
                aiModule = AIModuleDAO.getInstance().getModule("general", "approvalprediction");
            } else if (action.equalsIgnoreCase("reopenprediction")) {
                notify_type = "zia-reopen-balanced";
                if (propValue.equalsIgnoreCase("false")) {
                    notify_type = "zia-reopen-imbalanced";
                }
                aiModule = AIModuleDAO.getInstance().getModule("request", "reopenprediction");
            } else {
                // Other actions embed the raw value; "categoryprediction" with "true" gives
                // "zia-category-true". Every action other than category prediction gets the
                // template type, and all of them look up the module under "request".
                notify_type = action.equalsIgnoreCase("categoryprediction") ? "zia-category-" + propValue : "zia-template-" + propValue;
                aiModule = AIModuleDAO.getInstance().getModule("request", action);
            }
            DataObject dObject = DataAccessUtil.getInstance().constructDataObject();
            Row rowObj = new Row("DynamicNotifications");
            rowObj.set("MODULE", "Zia");
            rowObj.set("MODULEID", aiModule.getId());
            rowObj.set("NOTIFY_TYPE", notify_type);
            rowObj.set("NOTIFY_TIME", System.currentTimeMillis());
            Long ownerID = HdServiceDeskUtil.getInstance().getUserId();
            // Falls back to the system user when the thread has no user, so OWNERID is always set.
            if (ownerID == null) {
                ownerID = HdServiceDeskUtil.getInstance().getSystemUser();
            }
            rowObj.set("OWNERID", ownerID);
            dObject.addRow(rowObj);
            ArrayList<String> intimate_tech_list = NotificationUtil.getInstance().getLoggedInTechinicans();
            for (String tech : intimate_tech_list) {
                if (ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin", new Long(tech))) {
                    rowObj = new Row("UserNotifications");
                    // The id is read from the parent row while it is still unsaved in this
                    // DataObject, so parent and user rows must be written by the same add below.
                    rowObj.set("DYNAMICNOTIFICATIONID", dObject.getFirstRow("DynamicNotifications").get("DYNAMICNOTIFICATIONID"));
                    rowObj.set("USERID", Long.valueOf(tech));
                    dObject.addRow(rowObj);
                }
            }
            DataObject addedDO = DataAccessUtil.getInstance().add(dObject);
            // The notification cache is refreshed only when the add returns the notification
            // table.
            if (addedDO.containsTable("DynamicNotifications")) {
                NotificationOperationHandler.getInstance().updateUserNotificationsCache(addedDO);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while updating status in techspace", e);
        }
    }

    /**
     * Create zia history rows for workorder (request)
     * 
     * @param id to identify the target request
     * @param userId the modified user to be updated
     * @param operation to specify the event type to be stored
     * @param description to be stored in the History table
     * @throws Exception
     */
    public static Row createZiaHistory(Long id, Long userId, String operation, String description) throws Exception {
        // Writes one history row at once in its own add and returns that row.
        logger.log(Level.INFO, "inside create zia history::");
        DataObject historyDO = ResourcesUtil.getInstance().constructDataObject();
        Row hisRow = WorkOrderUtil.getInstance().createHistoryRow(id, userId, operation, description);
        logger.log(Level.FINE, "historyrow::{0}", hisRow);
        historyDO.addRow(hisRow);
        DataAccessUtil.getInstance().add(historyDO);
        return hisRow;
    }

    /**
     * Create zia history rows for workorder (request)
     * 
     * @param id to identify the target request
     * @param userId the modified user to be updated
     * @param operation to specify the event type to be stored
     * @throws Exception
     */
    public static Row createZiaHistory(Long id, Long userId, String operation) throws Exception {
        // Uses "Predicted by Zia" as the default description.
        return createZiaHistory(id, userId, operation, "Predicted by Zia");
    }

    public static DataObject getTrainingJobDO() throws Exception {
        List tableNames = new ArrayList();
        tableNames.add("AI_TrainingJob");
        // The whole AI_TrainingJob table (null criteria) is loaded once. It is then served from
        // the "ZIA_TRAINING_JOB" cache entry, which is registered against that table.
        DataObject trainingjobDO = (DataObject) CacheUtil.getFromCache("ZIA_TRAINING_JOB");
        if (trainingjobDO == null) {
            trainingjobDO = DataAccessUtil.getInstance().get("AI_TrainingJob", (Criteria) null);
            CacheUtil.addToCache("ZIA_TRAINING_JOB", trainingjobDO, tableNames);
        }
        return trainingjobDO;
    }

    public static void sendNotificationToLoggedInTech(JSONObject messageJson, String notificationType) {
        try {
            // If the logged-in technicians cannot be listed, the failure is logged and nothing is
            // sent.
            ArrayList<String> intimate_tech_list = NotificationUtil.getInstance().getLoggedInTechinicans();
            sendNotificationToLoggedInTech(messageJson, notificationType, intimate_tech_list);
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while getting Logged in Technicians", ex);
        }
    }

    /**
     * Sends a Zia notification to each listed technician who holds both the module's view role and
     * ZiaVerifier and can see the entity. Each message carries that technician's unverified
     * counts. Every failure is logged and swallowed.
     */
    public static void sendNotificationToLoggedInTech(JSONObject messageJson, String notificationType, ArrayList<String> intimate_tech_list) {
        try {
            // Nothing is sent unless the property reads "true" ignoring case. A missing property
            // counts as false.
            Boolean canShowZiaIcon = Boolean.valueOf(getAIProperty("show_unverified_notifications"));
            if (canShowZiaIcon) {
                HashMap<String, String> roleMap = new HashMap(4);
                roleMap.put("Request", "ViewRequests");
                roleMap.put("Change", "ViewChanges");
                roleMap.put("Release", "ViewReleases");
                roleMap.put("PurchaseOrder", "ViewPurchaseOrder");
                roleMap.put("PurchaseRequest", "ViewPR");
                SDResourceBundle bnd = SDResourceBundle.getDefaultLocaleResourceBundle();
                String userID = null;

                String ziaAction = "zia.approval.label";
                if ("reopenprediction".equalsIgnoreCase(messageJson.optString("action"))) {
                    ziaAction = "zia.reopen.label";
                }
                ziaAction = bnd.getString(ziaAction);

                // Message text is added only for these two types. Any other type, such as
                // "zia_notifications_deleted", goes out without "message" and with a null sender
                // id.
                if (notificationType.equals("zia_action_performed")) {
                    messageJson.put("message", bnd.getString("zia.collaboration.actiontaken.msg", new String[]{ ziaAction }));
                } else if (notificationType.equals("zia_action_verify")) {
                    messageJson.put("message", bnd.getString("zia.collaboration.verify.msg", new String[]{ ziaAction }));

                    JSONObject verified_by = new JSONObject();
                    Long userId = HdServiceDeskUtil.getInstance().getUserId();
                    // If getUserId returns null, this line throws and the outer catch logs it, so
                    // no technician is notified.
                    userID = userId.toString();
                    verified_by.put("id", userId);
                    verified_by.put("name", ServiceDeskUtil.getInstance().getUserName(userId));

                    messageJson.put("verified_by", verified_by);
                }
                messageJson.put("portal_id", MDHThreadLocal.getHelpdesk());

                // getString and getLong throw when "module" or "entityid" is missing, which aborts
                // the send for every technician.
                String module = messageJson.getString("module");
                Long entityID = messageJson.getLong("entityid");
                logger.log(Level.INFO, "intimate_tech_list::{0}", intimate_tech_list);
                ArrayList<String> sent_tech_list = new ArrayList();
                // messageJson is the caller's object and is changed in place. Its count fields are
                // rewritten for each technician just before that technician's send, so each
                // message carries that technician's own counts.
                for (String techID : intimate_tech_list) {
                    Long techIdL = Long.valueOf(techID);
                    // The role lookup is case-sensitive, so module must be spelled exactly as a
                    // key above ("Request", "Change", "Release", "PurchaseOrder",
                    // "PurchaseRequest"). The scoping checks below ignore case, so a lowercase
                    // module would pass them but get no role from the map.
                    if (HdServiceDeskUtil.getInstance().isUserContainsRole(roleMap.get(module), techIdL) && HdServiceDeskUtil.getInstance().isUserContainsRole("ZiaVerifier", techIdL)) {
                        ArrayList tech = new ArrayList();
                        tech.add(techID);
                        int unverified_global = 0;
                        int unverified_entity = 0;
                        // A technician outside the request, change or release scoping for this
                        // entity is skipped. PurchaseOrder and PurchaseRequest get no such check,
                        // only the two role checks above.
                        if (module.equalsIgnoreCase("request")) {
                            SelectQuery query = new SelectQueryImpl(Table.getTable("WorkOrder"));
                            query.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
                            query.setCriteria(new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), entityID, QueryConstants.EQUAL));
                            WorkOrderUtil.getInstance().applyRequestScoping(query, techIdL);
                            DataObject dataObject = ResourcesUtil.getInstance().get(query);
                            if (dataObject.isEmpty()) {
                                continue;
                            }
                        } else if (module.equalsIgnoreCase("change")) {
                            SelectQuery query = new SelectQueryImpl(Table.getTable("ChangeDetails"));
                            query.addSelectColumn(Column.getColumn("ChangeDetails", "CHANGEID"));
                            Criteria siteAndGroupCrit = ChangeManagementUtil.getInstance().getSiteAndGroupRestrictionCriteriaForChange("-2", null, true, techIdL);
                            query.setCriteria(new Criteria(Column.getColumn("ChangeDetails", "CHANGEID"), entityID, QueryConstants.EQUAL).and(siteAndGroupCrit));
                            DataObject dataObject = ResourcesUtil.getInstance().get(query);
                            if (dataObject.isEmpty()) {
                                continue;
                            }
                        } else if (module.equalsIgnoreCase("release")) {
                            SelectQuery query = new SelectQueryImpl(Table.getTable("ReleaseDetails"));
                            query.addSelectColumn(Column.getColumn("ReleaseDetails", "RELEASEID"));
                            query.setCriteria(new Criteria(Column.getColumn("ReleaseDetails", "RELEASEID"), entityID, QueryConstants.EQUAL));
                            ReleaseAuthUtil.getInstance().applyScopingRulesForSelectQuery(query, techIdL);
                            DataObject dataObject = ResourcesUtil.getInstance().get(query);
                            if (dataObject.isEmpty()) {
                                continue;
                            }
                        }

                        // For requests, the approval and reopen counts are summed. For example,
                        // approval entity 1 and global 5 plus reopen entity 2 and global 3 give
                        // unverified_entity 3 and unverified_global 8. Other modules add only the
                        // global reopen count, so their entity count comes from approval
                        // predictions alone.
                        JSONObject appCountObj = getNotificationsCount(module, entityID, "approvalprediction", Long.valueOf(techID));
                        unverified_entity = appCountObj.getInt("entity_count");
                        unverified_global = appCountObj.getInt("global_count");
                        if (module.equalsIgnoreCase("request")) {
                            JSONObject reopenCountObj = getNotificationsCount(module, entityID, "reopenprediction", Long.valueOf(techID));
                            unverified_entity += reopenCountObj.getInt("entity_count");
                            unverified_global += reopenCountObj.getInt("global_count");

                            messageJson.put("unverified_global_reopen", reopenCountObj.getInt("global_count"));
                            messageJson.put("unverified_entity_reopen", reopenCountObj.getInt("entity_count"));
                        } else {
                            int global_reopen = getNotificationsCount(null, null, "reopenprediction", Long.valueOf(techID)).getInt("global_count");
                            messageJson.put("unverified_global_reopen", global_reopen);
                            unverified_global += global_reopen;
                        }

                        messageJson.put("unverified_global", unverified_global);
                        messageJson.put("unverified_entity", unverified_entity);

                        // Each send targets a one-element list, because the payload holds counts
                        // for this technician only.
                        Message mesg = new Message(messageJson.toString(), 0L, null, "GeneralNotifications", notificationType, entityID.toString());
                        NotificationServlet.sendUserMessage(tech, mesg, userID);
                        sent_tech_list.add(techID);
                    }
                }
                logger.log(Level.INFO, "Zia Notification Sent Tech List: {0}", sent_tech_list);
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while sending notifications to the logged-in Technicians for Zia Action", ex);
        }
    }

    /**
     * Used to Delete the Zia Notifications which are present in the
     * ZIA_ApprovalPrediction and ZIA_ReopenPrediction tables.
     * @param dataObject
     */
    public static void deleteZiaNotification(DataObject dataObject) {
        try {
            List operations = dataObject.getOperations();
            for (Object obj : operations) {
                ActionInfo actinfo = (ActionInfo) obj;
                Row involvedRow = actinfo.getValue();

                // Only rows whose operation index is 2 are inspected. Every other operation in the
                // DataObject is skipped.
                if (involvedRow.getOperationIndex() == 2) {
                    String involvedTableName = involvedRow.getOriginalTableName();

                    Long entityID = null;
                    String module = null;
                    boolean isZiaNotifPresent = false;
                    Criteria criteria = null;

                    ArrayList<Criteria> criteriaList = new ArrayList();

                    if (involvedTableName.equals("WorkOrder")) {
                        entityID = involvedRow.getLong("WORKORDERID");
                        module = "Request";
                        Boolean isParent = involvedRow.getBoolean("ISPARENT");
                        // Only non-parent requests clear predictions. A null ISPARENT fails on
                        // unboxing, and the catch below logs it.
                        if (!isParent) {
                            criteria = new Criteria(Column.getColumn("ZIA_ApprovalPrediction", "WORKORDERID"), entityID, QueryConstants.EQUAL);
                            isZiaNotifPresent = !getUnverifiedApprovalDO().getDataObject("ZIA_ApprovalPrediction", criteria).isEmpty();
                            if (isZiaNotifPresent) {
                                criteriaList.add(criteria);
                                deleteApprovalNotificationFromParentCache(module, entityID.longValue());
                            }

                            // A request clears both approval and reopen predictions, but removal
                            // from the parent cache is done for approval only.
                            criteria = new Criteria(Column.getColumn("ZIA_ReopenPrediction", "WORKORDERID"), entityID, QueryConstants.EQUAL);
                            isZiaNotifPresent = !getUnverifiedReopenDO().getDataObject("ZIA_ReopenPrediction", criteria).isEmpty();
                            if (isZiaNotifPresent) {
                                criteriaList.add(criteria);
                            }
                        }
                    } else if (involvedTableName.equals("WorkOrderStates")) {
                        entityID = involvedRow.getLong("WORKORDERID");
                        module = "Request";
                        criteria = new Criteria(Column.getColumn("ZIA_ApprovalPrediction", "WORKORDERID"), entityID, QueryConstants.EQUAL);
                        isZiaNotifPresent = !getUnverifiedApprovalDO().getDataObject("ZIA_ApprovalPrediction", criteria).isEmpty();
                        Long statusID = involvedRow.getLong("STATUSID");
                        // A status change clears only approval predictions, and only when the new
                        // status is not a pending one. Reopen predictions stay.
                        if (isZiaNotifPresent && !HdServiceDeskUtil.getInstance().getIsPending(statusID)) {
                            criteriaList.add(criteria);
                            deleteApprovalNotificationFromParentCache(module, entityID.longValue());
                        }
                    } else if (involvedTableName.equals("ChangeDetails")) {
                        entityID = involvedRow.getLong("CHANGEID");
                        module = "Change";
                        criteria = new Criteria(Column.getColumn("ZIA_ApprovalPrediction", "CHANGEID"), entityID, QueryConstants.EQUAL);
                        isZiaNotifPresent = !getUnverifiedApprovalDO().getDataObject("ZIA_ApprovalPrediction", criteria).isEmpty();
                        if (isZiaNotifPresent) {
                            Long statusID = involvedRow.getLong("WFSTATUSID");
                            // Approval predictions for a change are cleared only when it reaches
                            // the Close stage as Completed or Canceled.
                            Long closeCompleted = ChangeAdminUtil.getInstance().getStatusId(ChangeAdminUtil.getInstance().getStageId("Close"), "Completed");
                            Long closeCancelled = ChangeAdminUtil.getInstance().getStatusId(ChangeAdminUtil.getInstance().getStageId("Close"), "Canceled");
                            if (statusID.equals(closeCompleted) || statusID.equals(closeCancelled)) {
                                criteriaList.add(criteria);
                                deleteApprovalNotificationFromParentCache(module, entityID.longValue());
                            }
                        }
                    } else if (involvedTableName.equals("ReleaseDetails")) {
                        entityID = involvedRow.getLong("RELEASEID");
                        module = "Release";
                        criteria = new Criteria(Column.getColumn("ZIA_ApprovalPrediction", "RELEASEID"), entityID, QueryConstants.EQUAL);
                        isZiaNotifPresent = !getUnverifiedApprovalDO().getDataObject("ZIA_ApprovalPrediction", criteria).isEmpty();
                        if (isZiaNotifPresent) {
                            Long statusID = involvedRow.getLong("STATUSID");
                            // The release statuses are looked up by the lowercase names
                            // "completed" and "cancelled" within the Close stage.
                            Long closeCompleted = ReleaseAdminUtil.getInstance().getStatusDetails(ReleaseAdminUtil.getInstance().getStageId(ReleaseAdminUtil.ReleaseStages.CLOSE.getInternalName()), "completed", true).getId();
                            Long closeCancelled = ReleaseAdminUtil.getInstance().getStatusDetails(ReleaseAdminUtil.getInstance().getStageId(ReleaseAdminUtil.ReleaseStages.CLOSE.getInternalName()), "cancelled", true).getId();
                            if (statusID.equals(closeCompleted) || statusID.equals(closeCancelled)) {
                                criteriaList.add(criteria);
                                deleteApprovalNotificationFromParentCache(module, entityID.longValue());
                            }
                        }
                    } else if (involvedTableName.equals("PurchaseOrder")) {
                        entityID = involvedRow.getLong("PURCHASEORDERID");
                        module = "PurchaseOrder";
                        criteria = new Criteria(Column.getColumn("ZIA_ApprovalPrediction", "PURCHASEORDERID"), entityID, QueryConstants.EQUAL);
                        isZiaNotifPresent = !getUnverifiedApprovalDO().getDataObject("ZIA_ApprovalPrediction", criteria).isEmpty();
                        if (isZiaNotifPresent) {
                            // Purchase orders and purchase requests are both compared against
                            // purchase-order status IDs.
                            Long closedId = POUtil.getInstance().getPOStatusId("closed");
                            Long canceledId = POUtil.getInstance().getPOStatusId("canceled");
                            Long statusID = involvedRow.getLong("STATUSID");
                            if (statusID.equals(closedId) || statusID.equals(canceledId)) {
                                criteriaList.add(criteria);
                                deleteApprovalNotificationFromParentCache(module, entityID.longValue());
                            }
                        }
                    } else if (involvedTableName.equals("PurchaseRequest")) {
                        entityID = involvedRow.getLong("REQUESTID");
                        module = "PurchaseRequest";
                        criteria = new Criteria(Column.getColumn("ZIA_ApprovalPrediction", "PURCHASEREQUESTID"), entityID, QueryConstants.EQUAL);
                        isZiaNotifPresent = !getUnverifiedApprovalDO().getDataObject("ZIA_ApprovalPrediction", criteria).isEmpty();
                        if (isZiaNotifPresent) {
                            Long closedId = POUtil.getInstance().getPOStatusId("closed");
                            Long canceledId = POUtil.getInstance().getPOStatusId("canceled");
                            Long statusID = involvedRow.getLong("STATUSID");
                            if (statusID.equals(closedId) || statusID.equals(canceledId)) {
                                criteriaList.add(criteria);
                                deleteApprovalNotificationFromParentCache(module, entityID.longValue());
                            }
                        }
                    }

                    // The deletes run before the notification, so the counts sent are computed
                    // after removal. Only the current user is told.
                    if (criteriaList.size() > 0) {
                        for (Criteria crit : criteriaList) {
                            ResourcesUtil.getInstance().delete(crit);
                        }

                        JSONObject messageJson = new JSONObject();
                        messageJson.put("entityid", entityID);
                        messageJson.put("module", module);

                        ArrayList<String> tech_list = new ArrayList();
                        // If getUserId returns null, the rows are already deleted when this
                        // throws, so no notice goes out.
                        tech_list.add(HdServiceDeskUtil.getInstance().getUserId().toString());

                        sendNotificationToLoggedInTech(messageJson, "zia_notifications_deleted", tech_list);
                        // Only the first operation that clears anything is handled. Later
                        // operations in the same DataObject are not examined.
                        break;
                    }
                }
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while deleting zia approval notifications when entity status is changed", ex);
            logger.log(Level.INFO, "dobj::{0}", dataObject);
        }
    }
}
