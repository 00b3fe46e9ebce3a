/*
 * Turns a stored scheduled request (a PM task) into a live request by building a request bean and
 * passing it to the internal add API. createReqFromSReq loads the schedule with the query from
 * getSReqSelectQuery and checks licensing, service category, template and requester, suspending
 * the schedule or toggling the scheduler when a check fails. It then copies each field the
 * template allows, plus additional-field values via copyAdditionalFieldToWorkorderBean, which
 * relies on getUdfFieldName and getValidUdfOptions. The bean is submitted as the system user with
 * a transient object that relaxes several validations. The single instance comes from a lazy
 * holder, and the empty protected hooks can be overridden by a subclass that the registry lookup
 * returns.
 */
package com.calvodex.sdpod.v3api.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.tasks.TemplateTaskReqUtils;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHUsers;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AllowedValues;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.RequestMaintenanceUtil;
import com.calvodex.sdpod.v3api.utils.SpaceUtil;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil;
import com.calvodex.sdpod.v3api.workflow.action.InternalAPICallDetail;
import com.calvodex.servicedesk.additionalfields.AdditionalFieldUtil;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;
import com.calvodex.servicedesk.utils.WorkOrderToAssetUtil;
import com.calvodex.servicedesk.v3api.utils.InlineImageUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.calvodex.servicedesk.workorder.util.WorkOrderTransientObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class PMTaskUtil {
    private static Logger logger = Logger.getLogger(PMTaskUtil.class.getName());
    private static int buf_len = 1024;

    /**
     * Lazy holder: its static block runs only when getInstance first reads ObjectHolder.instance,
     * and JVM class initialisation runs it once even with concurrent callers. The registry lookup
     * under "PMTASK_UTIL" can supply a subclass that overrides the protected hooks below; the
     * plain class is used only when the lookup returns null.
     */
    private static class ObjectHolder {
        public static PMTaskUtil instance = null;

        static {
            try {
                // The returned instance is discarded; only the side effects of this call matter
                // before the static registry lookup on the next line.
                ServiceDeskUtil.getInstance();
                instance = (PMTaskUtil) ServiceDeskUtil.getUtilClassInstance("PMTASK_UTIL", null);
                if (instance == null) {
                    instance = new PMTaskUtil();
                }
            } catch (Exception exp) {
                // Failures are logged, not rethrown, so getInstance then returns whatever instance
                // held at that point, which is null if the lookup itself threw.
                logger.log(Level.SEVERE, "Unable to instantiate class for PMTaskUtil:", exp);
            }
        }
    }

    /**
     * Reading the holder's field triggers its class initialisation on the first call; later calls
     * return the same object.
     */
    public static PMTaskUtil getInstance() throws Exception {
        return ObjectHolder.instance;
    }

    /**
     * Returns the id of the new request, or null when the loaded data lacks an SWorkOrder or
     * SWorkOrderStates row, because then nothing is built. Failed checks throw
     * ServiceDeskException with codes 10001 to 10005, and all except the licensing case first
     * suspend the schedule with a reason through handleMaintenanceSuspendResume.
     */
    public Long createReqFromSReq(Long sReqID) throws Exception {
        logger.log(Level.INFO, "Creating request from PMTask ID: {0}", sReqID);
        Long woID = null;
        // The query joins the schedule with its states, assets, spaces and additional-field
        // tables, so every later read works from this one DataObject.
        SelectQuery sq = getSReqSelectQuery(sReqID);
        DataObject sReqDO = DataAccessUtil.getInstance().get(sq);
        WorkOrder woBean = (WorkOrder) EntityBeanObject.getNewBeanObject(Entity.getByName("request"));
        // SWorkOrderStates is inner-joined in the query, so a schedule without a states row loads
        // neither table and the method returns null.
        if (sReqDO.containsTable("SWorkOrder") && sReqDO.containsTable("SWorkOrderStates")) {
            logger.log(Level.INFO, "Scheduled Request creation started");
            Row sWORow = sReqDO.getFirstRow("SWorkOrder");
            Row sWOSRow = sReqDO.getFirstRow("SWorkOrderStates");
            // Status, group (QUEUEID) and technician (OWNERID) come from the states row; site,
            // service and requester come from the main row.
            Long statusID = (Long) sWOSRow.get("STATUSID"), queueID = (Long) sWOSRow.get("QUEUEID"),
                    ownerID = (Long) sWOSRow.get("OWNERID"), siteID = (Long) sWORow.get("SITEID"),
                    serviceID = (Long) sWORow.get("SERVICEID"), reqID = (Long) sWORow.get("REQUESTERID");
            Long sWorkOrderID = (Long) sWORow.get("WORKORDERID");
            boolean isPending = true;
            long currenTime = System.currentTimeMillis();
            Long reqTemplateID = (Long) sWORow.get("TEMPLATEID");
            // Zero is treated like null: either one falls back to the default template id, and
            // that id is then used for every template check below.
            if (reqTemplateID == null || reqTemplateID.equals(0L)) {
                reqTemplateID = WOTemplateUtil.getInstance().getDefaultTemplateID();
            }
            Boolean isCatalog = (Boolean) sWORow.get("IS_CATALOG_TEMPLATE");
            // A catalog template without the ServiceCatalog module toggles the schedule runner
            // instead of suspending this one schedule, then fails with 10001.
            if (isCatalog && !ServiceDeskUtil.getInstance().isModuleEnabled("ServiceCatalog")) {
                HdServiceDeskUtil.getInstance().toggleScheduleServiceRequest();
                ServiceDeskException exception = new ServiceDeskException("The Service Catalog module is not enabled due to licensing.");
                logger.log(Level.SEVERE, exception.getMessage());
                exception.setErrorCode(10001);
                throw exception;
            }
            // Checked only when a service is set; the service id must appear in the active service
            // map, otherwise the schedule is suspended and 10002 is thrown.
            if (serviceID != null && ServiceCatalogUtil.getInstance().getActiveServiceMap().get(serviceID) == null) {
                RequestMaintenanceUtil.getInstance().handleMaintenanceSuspendResume(sReqID, true, "Service Category used is marked as inactive");
                ServiceDeskException exception = new ServiceDeskException("Service Category used is marked as inactive");
                logger.log(Level.SEVERE, exception.getMessage());
                exception.setErrorCode(10002);
                throw exception;
            }
            // Deleted is checked before disabled, so a template that is both reports 10003.
            if (WOTemplateUtil.getInstance().isTemplateDeleted(reqTemplateID)) {
                RequestMaintenanceUtil.getInstance().handleMaintenanceSuspendResume(sReqID, true, "Template used is marked as inactive");
                ServiceDeskException exception = new ServiceDeskException("Template used is marked as inactive");
                logger.log(Level.SEVERE, exception.getMessage());
                exception.setErrorCode(10003);
                throw exception;
            }
            if (WOTemplateUtil.getInstance().isTemplateDisabled(reqTemplateID)) {
                RequestMaintenanceUtil.getInstance().handleMaintenanceSuspendResume(sReqID, true, "Template used is disabled");
                ServiceDeskException exception = new ServiceDeskException("Template used is disabled");
                logger.log(Level.SEVERE, exception.getMessage());
                exception.setErrorCode(10004);
                throw exception;
            }
            // The requester must still be a portal user; otherwise 10005.
            if (!MDHUsers.getInstance().isPortalUser(reqID)) {
                RequestMaintenanceUtil.getInstance().handleMaintenanceSuspendResume(sReqID, true, "Invalid User is selected as a Requester");
                ServiceDeskException exception = new ServiceDeskException("invalid User is selected as a Requester");
                logger.log(Level.SEVERE, exception.getMessage());
                exception.setErrorCode(10005);
                throw exception;
            }
            if (ServiceDeskUtil.isMSPOrSCP()) {
                // Empty in this class and reached only when isMSPOrSCP() is true; it runs after
                // every standard check and before any field is copied.
                validateAndHandleMaintenanceSchedule(sReqID, sReqDO);
            }
            // Each asset id is wrapped as an object, for example ids 5 and 9 become
            // [{"id":5},{"id":9}].
            if (ServiceDeskUtil.getInstance().isModuleEnabled("Assets")) {
                Long[] newAssets = WorkOrderToAssetUtil.getInstance().getAllAssetsFromSReq(sReqDO);
                JSONArray assetsArray = new JSONArray();
                JSONObject assetJson = new JSONObject();
                for (int i = 0; i < newAssets.length; i++) {
                    assetJson = new JSONObject();
                    assetJson.put("id", newAssets[i]);
                    assetsArray.put(assetJson);
                }
                woBean.setAssets(assetsArray);
            }
            // Requester and template are always set; the site is set only when stored, so an
            // absent site leaves the bean's site unset.
            woBean.setRequesterID(reqID);
            woBean.setTemplateID(reqTemplateID);
            if (siteID != null) {
                woBean.setSiteID(siteID);
            }
            // The keys of this JSON are the fields the template offers for an add as technician;
            // only those keys are copied in the loop, and every other bean field stays unset.
            JSONObject templateFields = WOTemplateUtil.getInstance().getTemplateFieldsJSONForOperation(reqTemplateID, isCatalog, "add", "technician");
            WorkOrderUtil woUtil = WorkOrderUtil.getInstance();
            Iterator it = templateFields.keys();
            while (it.hasNext()) {
                String key = it.next().toString();
                Long modeID = (Long) sWORow.get("MODEID");
                Long levelID = (Long) sWOSRow.get("LEVELID");
                Long priorityID = (Long) sWOSRow.get("PRIORITYID"),
                        categoryID = (Long) sWOSRow.get("CATEGORYID"),
                        subCategoryID = (Long) sWOSRow.get("SUBCATEGORYID"),
                        itemID = (Long) sWOSRow.get("ITEMID"),
                        requestTypeID = (Long) sWOSRow.get("REQUESTTYPEID"),
                        impactID = (Long) sWOSRow.get("IMPACTID"),
                        urgencyID = (Long) sWOSRow.get("URGENCYID");
                // Most cases copy a stored id only if it still exists in the current definition
                // map; a stale or null id leaves that bean field unset. Keys without a case are
                // ignored.
                switch (key) {
                    case "status":
                        // Status is the one field with a fallback: a null or unknown status
                        // becomes the "Open" status instead of staying unset, and statusID is
                        // overwritten with it.
                        if (statusID != null && woUtil.statusDefinition().containsKey(statusID)) {
                            woBean.setStatusID(statusID);
                        } else {
                            statusID = HdServiceDeskUtil.getInstance().getStatusID("Open");
                            woBean.setStatusID(statusID);
                        }
                        break;
                    case "mode":
                        if (modeID != null && woUtil.modeDefinition().containsKey(modeID)) {
                            woBean.setModeID(modeID);
                        }
                        break;
                    case "level":
                        if (levelID != null && woUtil.levelDefinition().containsKey(levelID)) {
                            woBean.setLevelID(levelID);
                        }
                        break;
                    case "priority":
                        if (priorityID != null && woUtil.priorityDefinition().containsKey(priorityID)) {
                            woBean.setPriorityID(priorityID);
                        }
                        break;
                    case "technician":
                        // The technician is validated as an active user rather than through a
                        // definition map.
                        if (ownerID != null && UserAdminUtil.getInstance().isActiveUser(ownerID)) {
                            woBean.setTechnicianID(ownerID);
                        }
                        break;
                    case "group":
                        if (queueID != null && woUtil.groupDefinition().containsKey(queueID)) {
                            woBean.setGroupID(queueID);
                        }
                        break;
                    case "category":
                        if (categoryID != null && woUtil.categoryDefinition().containsKey(categoryID)) {
                            woBean.setCategoryID(categoryID);
                        }
                        break;
                    case "subcategory":
                        if (subCategoryID != null && woUtil.subCategoryDefinition().containsKey(subCategoryID)) {
                            woBean.setSubCategoryID(subCategoryID);
                        }
                        break;
                    case "item":
                        if (itemID != null && woUtil.itemDefinition().containsKey(itemID)) {
                            woBean.setItemID(itemID);
                        }
                        break;
                    case "subject":
                        // The subject is copied as stored, null included, with no validation.
                        woBean.setSubject((String) sWORow.get("TITLE"));
                        break;
                    case "description":
                        String desc = (String) sWORow.get("DESCRIPTION");
                        if (desc != null) {
                            // Null text skips the call; otherwise inline image tokens are
                            // appended, keyed by "request_maintenance" and the schedule id.
                            desc = InlineImageUtil.getInstance().appendImageToken(desc, "request_maintenance", sReqID);
                        }
                        woBean.setDescription(desc);
                        break;
                    case "resolution":
                        String res = (String) sWORow.get("RESOLUTION");
                        if (res != null) {
                            res = InlineImageUtil.getInstance().appendImageToken(res, "request_maintenance", sReqID);
                        }
                        woBean.setResolutionContent(res);
                        break;
                    case "email_ids_to_notify":
                        String emails = (String) sWOSRow.get("EMAIL_CC");
                        // EMAIL_CC is held as a single string and converted to a JSON array for
                        // the bean.
                        woBean.setEmailIdsToNotify(WorkOrderAPIUtil.getInstance().getJSONArrayFromString(emails));
                        break;
                    case "request_type":
                        if (requestTypeID != null && SDUtil.requestTypeDefinition().containsKey(requestTypeID)) {
                            woBean.setRequestTypeID(requestTypeID);
                        }
                        break;
                    case "service_category":
                        if (serviceID != null && SDUtil.serviceDefinition().containsKey(serviceID)) {
                            woBean.setServiceCategoryID(serviceID);
                        }
                        break;
                    case "impact":
                        if (impactID != null && SDUtil.impactDefinition().containsKey(impactID)) {
                            woBean.setImpactID(impactID);
                        }
                        break;
                    case "impact_details":
                        woBean.setImpactDetails((String) sWOSRow.get("IMPACTDETAILS"));
                        break;
                    case "urgency":
                        if (urgencyID != null && SDUtil.urgencyDefinition().containsKey(urgencyID)) {
                            woBean.setUrgencyID(urgencyID);
                        }
                        break;
                    case "space":
                        // Spaces are copied only when the Space module is enabled and the helpdesk
                        // portal short name is "facility"; ids are wrapped like assets.
                        if (ServiceDeskUtil.getInstance().isModuleEnabled("Space") && "facility".equals(MDHSettings.getInstance().getPortalShortNameForHelpdesk())) {
                            Long[] newSpaces = SpaceUtil.getAllSpacesFromSReq(sReqDO);
                            JSONArray spacesArray = new JSONArray();
                            JSONObject spaceJson = new JSONObject();
                            for (int j = 0; j < newSpaces.length; j++) {
                                spaceJson = new JSONObject();
                                spaceJson.put("id", newSpaces[j]);
                                spacesArray.put(spaceJson);
                            }
                            woBean.setSpaces(spacesArray);
                        }
                        break;
                }
            }
            // These config lists must match the ones getSReqSelectQuery joins; a table that is not
            // joined is absent from sReqDO, and copyAdditionalFieldToWorkorderBean then skips it
            // without error.
            JSONArray maintenance_current_tables = (JSONArray) AdditionalFieldUtil.getConfig("request", "request_maintenance_current_tables");
            for (Object tableName : maintenance_current_tables) {
                copyAdditionalFieldToWorkorderBean(sReqDO, woBean, MDHSettings.getInstance().getDynamicTableName(tableName.toString()), templateFields, false);
            }
            JSONArray maintenance_current_multi_select_tables = (JSONArray) AdditionalFieldUtil.getConfig("request", "request_maintenance_current_multi_select_tables");
            for (Object tableName : maintenance_current_multi_select_tables) {
                // Same tables handled as multi-select, so every row of each table is read instead
                // of only the first.
                copyAdditionalFieldToWorkorderBean(sReqDO, woBean, MDHSettings.getInstance().getDynamicTableName(tableName.toString()), templateFields, true);
            }
            // Editor and service SLA are copied only for catalog templates, and each only when
            // stored.
            if (isCatalog) {
                Long editorID = (Long) sWOSRow.get("EDITORID");
                if (editorID != null) {
                    woBean.setEditorID(editorID);
                }
                if(sWORow.get("SERVICESLA_ASSOCIATION") != null) {
                    woBean.setServiceSLAId((Long) sWORow.get("SERVICESLA_ASSOCIATION"));
                }
            }
            // Entries containing "_orgRoleId" are org roles with that text removed, and all others
            // are users, for example "42_orgRoleId" gives org_roles [{"id":"42"}] and "7" gives
            // users [{"id":"7"}]. Empty groups are left out, and approvers are set only if a group
            // is present.
            List approverList = WorkOrderUtil.getInstance().getApproversForScheduleRequest(sReqID);
            if (approverList != null) {
                JSONArray orgRolesArray = new JSONArray();
                JSONArray usersArray = new JSONArray();
                JSONObject serviceApprovers = new JSONObject();
                for (int i = 0; i < approverList.size(); i++) {
                    String approver = approverList.get(i).toString();
                    if (approver.contains("_orgRoleId")) {
                        approver = approver.replace("_orgRoleId", "");
                        orgRolesArray.put(new JSONObject().put("id", approver));
                    } else {
                        usersArray.put(new JSONObject().put("id", approver));
                    }
                }
                if (orgRolesArray.length() > 0) {
                    serviceApprovers.put("org_roles", orgRolesArray);
                }
                if (usersArray.length() > 0) {
                    serviceApprovers.put("users", usersArray);
                }
                if (serviceApprovers.length() > 0) {
                    woBean.setServiceApprovers(serviceApprovers);
                }
            }
            // Links the new request back to its source: module "pm_tasks" with the schedule's
            // WORKORDERID, which equals sReqID through the query criteria, plus a maintenance
            // object holding sReqID.
            woBean.setCopiedFromModule("pm_tasks");
            woBean.setCopiedFromModuleId(sWorkOrderID);
            JSONObject maintenanceObject = new JSONObject();
            maintenanceObject.put("id", sReqID);
            woBean.setMaintenance(maintenanceObject);
            // Only tasks chosen for this schedule and template are attached, and the property is
            // set only when at least one exists.
            ArrayList<Long> selectedTasks = TemplateTaskReqUtils.getInstance().getSelectedScheduleRequestTasks(sReqID, reqTemplateID);
            if (selectedTasks.size() > 0) {
                JSONArray requestTemplateTasks = new JSONArray();
                for (Long taskId : selectedTasks) {
                    JSONObject taskDetails = new JSONObject();
                    taskDetails.put("id", taskId);
                    requestTemplateTasks.put(taskDetails);
                }
                woBean.setRequestTemplateTaskIds(requestTemplateTasks);
            }
            if (ServiceDeskUtil.isMSPOrSCP()) {
                // Empty in this class; it runs after every standard field is set, so an override
                // sees and can adjust the finished bean.
                getModifiedBeanForSReq(sReqDO, woBean, templateFields);
            }
            // Marks the request as coming from a PM task and turns off template-mandatory,
            // lifecycle-mandatory, closing-rule and status-comment checks, so an unattended run
            // does not fail on fields nobody can fill in. The add API receives it under the key
            // "WORKORDER_TRANSIENT_OBJECT".
            WorkOrderTransientObject woTransObj = new WorkOrderTransientObject();
            HashMap transientMap = new HashMap<>();
            woTransObj.setIsFromPMTask(Boolean.TRUE);
            woTransObj.setSkipTemplateMandatoryFieldsCheck(Boolean.TRUE);
            woTransObj.setSkipRLCMandatoryValidation(Boolean.TRUE);
            woTransObj.setSkipCheckForClosingRules(Boolean.TRUE);
            woTransObj.setSkipMandatoryStatusChangeComments(Boolean.TRUE);
            woTransObj.setCanResetRLCForInvalidTransition(Boolean.TRUE);
            woTransObj.setCanIncludeTechnicianAsRequester(Boolean.TRUE);
            transientMap.put("WORKORDER_TRANSIENT_OBJECT", woTransObj);
            // validateSGT runs on the finished bean before the add call; the log records site,
            // group and technician as they stand after it.
            WorkOrderAPIUtil.getInstance().validateSGT(woBean);
            logger.log(Level.INFO, "SGT after validation. Site: {0}, Group: {1}, Technician: {2}", new Object[]{woBean.getSiteID(), woBean.getGroupID(), woBean.getTechnicianID()});
            // Added as the system user with key tracking on and the transient map attached.
            InternalAPICallDetail.InternalAPICallResult internalAPICallResult = InternalAPICallDetail.InternalAPICallBuilder.getBuilderForAddAPI(Entity.getByName("request"), woBean)
                    .setUserId(ServiceDeskUtil.getInstance().getSystemUser())
                    .setTrackKeys(Boolean.TRUE)
                    .setTransientObj(transientMap)
                    .buildAndInvoke();
            JSONObject resultJson = internalAPICallResult.getResultJSON();
            // On failure the first message of response_status is sent as the exception body. A
            // status_code from the failure object becomes the SDPAPIException code, for example
            // "4000" gives code 4000; without one a plain Exception is thrown.
            if (!internalAPICallResult.isAPICallSuccessfull()) {
                JSONObject exceptionJson = new JSONObject();
                if (resultJson != null) {
                    JSONObject failureJson = internalAPICallResult.getResultJSON().getJSONObject("response_status");
                    if (failureJson != null) {
                        exceptionJson = failureJson.getJSONArray("messages").getJSONObject(0);
                    }
                }
                JSONObject errMsg = WorkOrderAPIUtil.getInstance().getMessageObjectForAPIFailure(internalAPICallResult.getApiRequest());
                logger.log(Level.SEVERE, "Error while adding request via PM Task. {0}", errMsg);
                if (errMsg.has("status_code") && errMsg.optString("status_code") != null) {
                    int errorCode = Integer.parseInt(errMsg.optString("status_code"));
                    throw new SDPAPIException(errorCode, exceptionJson);
                } else {
                    throw new Exception("Request Addition via PM Task is failed");
                }
            }
            // The new id is read from the "request" object of the result; if it is absent woID
            // stays null.
            JSONObject reqResponseJSON = resultJson.optJSONObject("request");
            if (reqResponseJSON != null && reqResponseJSON.has("id")) {
                woID = reqResponseJSON.getLong("id");
            }
            // Records on the schedule's history that this request was created from it.
            RequestMaintenanceUtil.getInstance().addHistoryForMaintenanceCreation(woID.toString(), sReqID);
        }
        return woID;
    }

    /**
     * Copies one additional-field table into the bean. Single-value tables use only the first row;
     * multi-select tables read the same column from every row. WORKORDERID and ID are skipped, and
     * a column is copied only when it has an API name in ColumnAliases and the template includes
     * that name.
     */
    private void copyAdditionalFieldToWorkorderBean(DataObject sReqDO, WorkOrder woBean, String sourceUDFTable, JSONObject templateFields, boolean isMultiSelectTable) throws Exception {
        if (sReqDO.containsTable(sourceUDFTable)) {
            Row swoUDFRow = sReqDO.getFirstRow(sourceUDFTable);
            java.util.List columns = swoUDFRow.getColumns();
            // The alias lookup uses the table name minus its first character, so a table named
            // "SX" is looked up as "X".
            DataObject colAliasesDO = ServiceDeskUtil.getInstance().getUDFDO(sourceUDFTable.substring(1));
            for (int i = 0; i < columns.size(); i++) {
                String column = (String) columns.get(i);
                if (column.equals("WORKORDERID") || column.equals("ID")) {//No I18N
                    continue;
                }
                String dynamicName = getUdfFieldName(colAliasesDO, column);
                Object udfValue = swoUDFRow.get(column);
                if (dynamicName != null && templateFields.has(dynamicName)) {
                    // Collects non-empty values from every row, keeps only those the option lookup
                    // confirms, and stores them as [{"id":"<value>"}]. If none survive, an empty
                    // array is still set on the bean.
                    if (isMultiSelectTable) {
                        JSONArray selectedOptions = new JSONArray();
                        Iterator iter = sReqDO.getRows(sourceUDFTable);
                        ArrayList initialOptions = new ArrayList();
                        while(iter.hasNext()) {
                            Row row = (Row)iter.next();
                            Object udfMultiValue = row.get(column);
                            if (udfMultiValue != null && !"".equals(udfMultiValue.toString())) {
                                initialOptions.add(udfMultiValue);
                            }
                        }
                        ArrayList validOptions = getValidUdfOptions(initialOptions, dynamicName);
                        for (Object optionId : validOptions) {
                            JSONObject jObj = new JSONObject();
                            jObj.putOpt("id", optionId.toString());
                            selectedOptions.put(jObj);
                        }
                        woBean.setUDFFieldValue(dynamicName, selectedOptions);
                    } else {
                        // Null or empty single values are skipped, so the bean field stays unset.
                        if (udfValue != null && !"".equals(udfValue.toString())) {
                            // Names containing "pick" are checked before "decimal", so a name
                            // holding both is treated as a pick list. A pick value is set as
                            // {"id":"<value>"} only if the lookup confirms it; otherwise it is
                            // dropped.
                            if (dynamicName.contains("pick")) {
                                ArrayList validOptions = getValidUdfOptions(new ArrayList(Arrays.asList(udfValue)), dynamicName);
                                if (validOptions.size() > 0) {
                                    JSONObject jObj = new JSONObject();
                                    jObj.putOpt("id", udfValue.toString());
                                    woBean.setUDFFieldValue(dynamicName, jObj);
                                }
                            } else if (dynamicName.contains("decimal")) {
                                // Decimals are converted with the request field's definition
                                // before being stored; other types are stored as read.
                                udfValue = SDPAPIUtil.getDisplayValue(EntityFields.getFieldByName(Entity.getByName("request"), dynamicName), udfValue);
                                woBean.setUDFFieldValue(dynamicName, udfValue);
                            } else {
                                woBean.setUDFFieldValue(dynamicName, udfValue);
                            }
                        }
                    }
                }
            }
        }

    }

    /**
     * Builds and returns the query without running it; createReqFromSReq executes it. A first
     * small query reads the schedule's IS_CATALOG_TEMPLATE flag for the same id.
     */
    public SelectQueryImpl getSReqSelectQuery(Long sReqID) throws Exception {
        SelectQuery sql = new SelectQueryImpl(Table.getTable("SWorkOrder")); //No I18N
        sql.addSelectColumn(Column.getColumn("SWorkOrder", "WORKORDERID")); //No I18N
        sql.addSelectColumn(Column.getColumn("SWorkOrder", "SERVICEID")); //No I18N
        sql.addSelectColumn(Column.getColumn("SWorkOrder", "IS_CATALOG_TEMPLATE")); //No I18N
        Criteria woCR = new Criteria(Column.getColumn("SWorkOrder", "WORKORDERID"), sReqID, QueryConstants.EQUAL); //No I18N
        sql.setCriteria(woCR);
        DataObject woDO = ResourcesUtil.getInstance().get(sql);
        Boolean isSCatalogTemplate = (Boolean)woDO.getFirstValue("SWorkOrder", "IS_CATALOG_TEMPLATE");
        SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("SWorkOrder")); //No I18N
        sq.addSelectColumn(Column.getColumn("SWorkOrder", "*")); //No I18N
        sq.addSelectColumn(Column.getColumn("SWorkOrderToAsset", "*")); //No I18N
        sq.addSelectColumn(Column.getColumn("SWorkOrderStates", "*")); //No I18N
        sq.addSelectColumn(Column.getColumn("SpaceToMaintenanceMapping", "*")); //No I18N

        sq.setCriteria(new Criteria(Column.getColumn("SWorkOrder", "WORKORDERID"), sReqID, QueryConstants.EQUAL)); //No I18N
        String[] woSourceColumns = {"WORKORDERID"}; //No I18N
        String[] woTargetColumns = {"WORKORDERID"}; //No I18N
        // An inner join, so a schedule without a states row yields no rows at all.
        Join joinSWOStates = new Join("SWorkOrder", "SWorkOrderStates", woSourceColumns, woTargetColumns, Join.INNER_JOIN); //No I18N
        sq.addJoin(joinSWOStates);
        String[] assetSourceColumns = {"WORKORDERID"}; //No I18N
        String[] assetTargetColumns = {"WORKORDERID"}; //No I18N
        // Left joins for assets and spaces keep the schedule row when it has neither.
        Join joinSWOAsset = new Join("SWorkOrder", "SWorkOrderToAsset", assetSourceColumns, assetTargetColumns, Join.LEFT_JOIN); //No I18N
        sq.addJoin(joinSWOAsset);
        String[] spaceSourceColumns = {"WORKORDERID"}; //No I18N
        String[] spaceTargetColumns = {"WORKORDERID"}; //No I18N
        Join joinSpaceMapping = new Join("SWorkOrder", "SpaceToMaintenanceMapping", spaceSourceColumns, spaceTargetColumns, Join.LEFT_JOIN); //No I18N
        sq.addJoin(joinSpaceMapping);
        // All columns of each configured additional-field table are left-joined on WORKORDERID;
        // the same lists are read again in createReqFromSReq to decide which tables to copy.
        JSONArray maintenance_current_tables = (JSONArray) AdditionalFieldUtil.getConfig("request", "request_maintenance_current_tables");
        for (Object tableName : maintenance_current_tables) {
            sq.addSelectColumn(Column.getColumn(MDHSettings.getInstance().getDynamicTableName(tableName.toString()), "*")); //No I18N
            Join join = new Join("SWorkOrder", MDHSettings.getInstance().getDynamicTableName(tableName.toString()), woSourceColumns, woSourceColumns, Join.LEFT_JOIN); //No I18N
            sq.addJoin(join);
        }
        JSONArray maintenance_current_multi_select_tables = (JSONArray) AdditionalFieldUtil.getConfig("request", "request_maintenance_current_multi_select_tables");
        for (Object tableName : maintenance_current_multi_select_tables) {
            sq.addSelectColumn(Column.getColumn(MDHSettings.getInstance().getDynamicTableName(tableName.toString()), "*")); //No I18N
            Join join = new Join("SWorkOrder", MDHSettings.getInstance().getDynamicTableName(tableName.toString()), woSourceColumns, woSourceColumns, Join.LEFT_JOIN); //No I18N
            sq.addJoin(join);
        }
        // Logged at FINE only, so the full query appears only with detailed logging.
        logger.log(Level.FINE, " Scheduled Request SelectQueryImpl :: {0}", sq);
        return sq;

    }

    /**
     * Maps a database column to its API field name through the ColumnAliases row whose COLUMNNAME
     * matches, returning null when there is no such row; callers treat null as "do not copy".
     */
    public String getUdfFieldName(DataObject colAliasesDO, String column) throws Exception {

        Row columnAliasRow = colAliasesDO.getRow("ColumnAliases", new Criteria(Column.getColumn("ColumnAliases", "COLUMNNAME"), column, QueryConstants.EQUAL)); //No I18N
        if (columnAliasRow != null) {
            return columnAliasRow.getString("API_NAME");
        }
        return null;
    }

    /**
     * Checks ids against the field's referenced entity through the list API in batches of 100 and
     * returns the confirmed ids as Longs. Any exception is logged and ends the checks early, so
     * the options already found, possibly none, are returned and the field is dropped instead of
     * failing the request.
     */
    private ArrayList getValidUdfOptions(ArrayList udfValues, String dynamic_name) throws Exception {
        ArrayList validOptions = new ArrayList();
        try {
            // The navigation info comes from the request's field path, for example
            // "/requests/<field name>".
            String urlPath = "/requests/" + dynamic_name;
            NavigationInfo navInfo = SDPAPIUtil.getNavigationInfo(urlPath);
            JSONObject searchCrit = new JSONObject();
            searchCrit.put("field", "id"); //No I18N
            searchCrit.put("condition", "is"); //No I18N
            searchCrit.put("logical_operator", "and"); //No I18N
            Field field = EntityFields.getFieldByName(Entity.getByName("request"), dynamic_name);
            int arraySize = udfValues.size();
            for (int batchStart = 0; batchStart < arraySize; batchStart += 100) {
                // The last batch is shortened to end at the list size: 250 values give batches 0
                // to 99, 100 to 199 and 200 to 249.
                if (batchStart + 100 > arraySize) {
                    searchCrit.put("values", udfValues.subList(batchStart, arraySize));
                } else {
                    searchCrit.put("values", udfValues.subList(batchStart, batchStart + 100));
                }
                JSONArray searchCriteriaArr = new JSONArray();
                searchCriteriaArr.put(searchCrit);
                JSONObject listInfo = new JSONObject();
                // row_count matches the batch size, so one page holds every match for a batch.
                listInfo.put("row_count", 100);
                listInfo.put("search_criteria", searchCriteriaArr);
                APIRequest apiRequest = SDPAPIUtil.invokeListAPICall(field.getRefEntityName(), new JSONObject().put("list_info", listInfo), navInfo, null, null, null, Boolean.FALSE, Boolean.FALSE, "allowed_values", null, null,false);
                JSONObject allowedValues = ((AllowedValues) apiRequest.result.er).getAllowedValuesAsJSON();
                // Allowed values come back under the field's API name; entries without an id are
                // ignored.
                if (allowedValues != null && allowedValues.has(dynamic_name) && allowedValues.optJSONArray(dynamic_name) != null) {
                    JSONArray response = allowedValues.optJSONArray(dynamic_name);
                    for (int i = 0; i < response.length(); i++) {
                        JSONObject option = response.getJSONObject(i);
                        if (option.has("id")) {
                            validOptions.add(option.getLong("id"));
                        }
                    }
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception occurred while validating udf options for " + dynamic_name);
            e.printStackTrace();
        }
        return validOptions;
    }

    /**
     * Empty in this class; createReqFromSReq calls it only when ServiceDeskUtil.isMSPOrSCP() is
     * true, after every standard field is set.
     */
    protected void getModifiedBeanForSReq(DataObject sReqDO, WorkOrder woBean, JSONObject templateFields) throws Exception {

    }

    /**
     * Empty in this class; createReqFromSReq calls it only when ServiceDeskUtil.isMSPOrSCP() is
     * true, after the requester check and before the bean is filled.
     */
    protected void validateAndHandleMaintenanceSchedule(Long sReqID, DataObject sReqDO) throws Exception {

    }

    /**
     * Returns identifiedErrorMsg as given; in this class the schedule id and error code do not
     * change the result.
     */
    public String getErrorLogMessage(Long sReqID, int errorCode, String identifiedErrorMsg) {

        return identifiedErrorMsg;
    }
}
