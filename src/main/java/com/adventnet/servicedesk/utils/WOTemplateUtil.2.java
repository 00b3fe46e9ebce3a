package com.adventnet.servicedesk.utils;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.common.FieldDetail;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.workflow.action.InternalAPICallDetail;
import com.calvodex.sdpod.v3api.workflow.util.lifecycle.RequestLifeCycleUtil;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;
import com.calvodex.servicedesk.utils.WorkOrderToAssetUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class WOTemplateUtil {

    private static Logger logger = Logger.getLogger(WOTemplateUtil.class.getName());

    /**
     * Reads each field's stored value into a map keyed by form name, and also writes it into the
     * FieldDetail objects of the passed list. When the chosen template differs from the stored
     * one, each field decides whether the new template's value or the stored value is used.
     */
    protected HashMap setWorkOrderValues(HttpServletRequest request, ArrayList fields, String woID, DataObject woPersonality, String requestTemplate)
            throws Exception {
        logger.log(Level.FINE, "in setWorkOrderValues for woID {0}. Field Size is {1}", new Object[] { woID, fields.size() });
        // A null personality is loaded from the database using woID.
        if (woPersonality == null) {
            logger.log(Level.FINE, "WO personality is null, hence fetching the object");
            SelectQuery sql = getWorkOrderSQL(woID);
            woPersonality = DataAccessUtil.getInstance().get(sql);
        }
        boolean templateChanged = false;
        WorkOrderUtil.TemplateChangeType templateConversionType = WorkOrderUtil.TemplateChangeType.NONE;
        Object woTemplate = woPersonality.getValue("WorkOrder", "TEMPLATEID", (Criteria) null);
        boolean isServiceTemplate = (Boolean) woPersonality.getValue("WorkOrder", "IS_CATALOG_TEMPLATE", (Criteria) null);

        Object statusID = woPersonality.getValue("WorkOrderStates", "STATUSID", (Criteria) null);
        logger.log(Level.FINE, "template passed: {0} workorder tmeplate in DB: {1}", new Object[] { requestTemplate, woTemplate });
        Map<String, FieldDetail> oldTemplateFieldsMap = new HashMap<>();
        // requestTemplate must be non-null and parse as a Long, because it is also passed to
        // Long.valueOf when checking catalog templates and building status choices.
        if (!requestTemplate.equals(woTemplate.toString())) {
            templateChanged = Boolean.TRUE;
            logger.log(Level.FINE, "template has been changed in the edit screen");
            // Fields are keyed by name, so a later field with a duplicate name replaces an earlier
            // one in this map.
            for (int fieldCount = 0; fieldCount < fields.size(); fieldCount++) {
                FieldDetail field = (FieldDetail) fields.get(fieldCount);
                oldTemplateFieldsMap.put(field.getName(), field);
            }
            boolean isNewTempIsServiceReq = ServiceCatalogUtil.getInstance().isCatalogTemplate(Long.valueOf(requestTemplate));
            boolean isOldTempIsServiceReq = ServiceCatalogUtil.getInstance().isCatalogTemplate((Long) woTemplate);
            // The conversion type comes from whether the old and new templates are catalog
            // templates. Only SERVICE_TO_INCIDENT and INCIDENT_TO_SERVICE change the branches
            // below.
            if (isOldTempIsServiceReq) {
                templateConversionType = isNewTempIsServiceReq ? WorkOrderUtil.TemplateChangeType.SERVICE_TO_SERVICE : WorkOrderUtil.TemplateChangeType.SERVICE_TO_INCIDENT;
            }
            else {
                templateConversionType = isNewTempIsServiceReq ? WorkOrderUtil.TemplateChangeType.INCIDENT_TO_SERVICE : WorkOrderUtil.TemplateChangeType.INCIDENT_TO_INCIDENT;
            }

        }

        HashMap fieldValues = new HashMap(25);
        StringBuffer tableName = null;
        StringBuffer columnName = null;
        Object value = null;
        Iterator fdIter = fields.iterator();
        while (fdIter.hasNext()) {
            // New buffers for every field, because setTableColumn appends to whatever it is given.
            tableName = new StringBuffer();
            columnName = new StringBuffer();
            FieldDetail fd = (FieldDetail) fdIter.next();
            String fieldName = fd.getName();
            if (fd.getIsUDF()) {
                tableName.append(fd.getUDFTableName());
                columnName.append(fd.getUDFColName());
            }
            else {
                setTableColumn(tableName, columnName, fieldName);
            }
            logger.log(Level.FINE, "setWorkOrderValues >>> field name is {0} tableName: {1}", new Object[] { fieldName, tableName });
            try {
                value = woPersonality.getValue(tableName.toString(), columnName.toString(), (Criteria) null);
                // This check runs before the null check, so getTimeAsString also receives a null
                // value.
                if (columnName.indexOf("LAST_TECH_UPDATE") >= 0) {
                    value = SDUtil.getTimeAsString(((Long) value), " ");
                }
                else if (value != null) {
                    if (!fieldName.equals("TIMESPENTONREQ")) {
                        // Any column name containing DATE or TIME, except TIMESPENTONREQ, gets its
                        // Long turned into a plain string, e.g. 1700000000000L becomes
                        // "1700000000000". The values 0 and -1 stay as Long. A non-Long value here
                        // throws ClassCastException, which the catch below handles.
                        if (columnName.indexOf("DATE") >= 0 || columnName.indexOf("TIME") >= 0) {
                            if (!value.equals(new Long("0")) && !value.equals(new Long("-1"))) {
                                Long date = (Long) value;
                                value = date.longValue() + "";
                            }
                        }
                    }
                }
                if (fieldName.equals("RESPONDEDTIME")) {
                    String respondedTime = fd.getDisplayName();
                    // The HTML apostrophe entity in the display name is turned back into a literal
                    // apostrophe on the shared FieldDetail.
                    if (respondedTime.contains("&#39;")) {
                        respondedTime = respondedTime.replaceAll("&#39;", "'");
                        fd.setDisplayName(respondedTime);
                    }
                }
                // When assets are associated, the value becomes the list of asset maps and the
                // display value becomes their comma-joined ASSETNAME values, e.g. "A,B". With no
                // assets, the stored value is kept.
                if ("CIID".equals(fieldName) && request != null) {
                    ArrayList<HashMap<String, Object>> ciList = WorkOrderToAssetUtil.getInstance().getAssociatedAssetDetails(new Long(woID), request.getHeader("User-Agent"));
                    if (ciList != null && !ciList.isEmpty()) {
                        value = ciList;
                        String dispVal = "";
                        StringBuffer buff = new StringBuffer();
                        for (HashMap<String, Object> itr : ciList) {
                            String ciName = (String) itr.get("ASSETNAME");
                            buff.append(ciName);
                            buff.append(",");
                        }
                        // Every entry appends a comma, so this only strips the trailing one.
                        if (buff.length() > 0) {
                            dispVal = buff.substring(0, buff.length() - 1);
                        }
                        fd.setDisplayValue(dispVal);
                        fd.setListValues(null);
                    }
                }
                if (templateChanged) {
                    FieldDetail oldTemplateFieldDetail = oldTemplateFieldsMap.get(fieldName);
                    if (isValidTemplateFieldValue(fd, fd.getValue()) && (oldTemplateFieldDetail == null || !oldTemplateFieldDetail.getEditable() || !fd.getEditable() || !isValidTemplateFieldValue(fd, value) || "SITEID".equals(fieldName))) { // Use the new template's value unless the field was editable in both templates and already holds a valid value
                        fieldValues.put(fd.getFormName(), fd.getValue());
                        continue;
                    }
                    else if (templateConversionType == WorkOrderUtil.TemplateChangeType.SERVICE_TO_INCIDENT && "SERVICE".equals(fieldName)) {
                        fieldValues.put(fd.getFormName(), fd.getValue());
                        continue;
                    }
                    else if ((templateConversionType == WorkOrderUtil.TemplateChangeType.SERVICE_TO_INCIDENT || templateConversionType == WorkOrderUtil.TemplateChangeType.INCIDENT_TO_SERVICE) && ("DUEBYDATE".equals(fieldName) || "FR_DUETIME".equals(fieldName))) {
                        fd.setValue(0L);
                        fieldValues.put(fd.getFormName(), 0L);
                        continue;
                    }
                }
                // Otherwise the stored value wins and overwrites the template value held in the
                // field.
                fd.setValue(value);
                fieldValues.put(fd.getFormName(), value);
            }
            catch (Exception se) {
                logger.log(Level.SEVERE, "setWorkOrderValues: Exception setting value [" + value + "] for field:" + fieldName + " from table:" + tableName + " and column:" + columnName, se);
            }
        }
        // Allowed values are filled only when a user id is set, and only for non-UDF fields whose
        // result value is non-null. Each value goes through toString before new Long, so date
        // strings built above still parse.
        if (HdServiceDeskUtil.getInstance().getUserId() != null) {
            fdIter = fields.iterator();
            while (fdIter.hasNext()) {
                Object val = null;
                FieldDetail fd = (FieldDetail) fdIter.next();
                String fieldName = fd.getName();
                if (!fd.getIsUDF()) {
                    val = (Object) fieldValues.get(fd.getFormName());
                    logger.log(Level.FINE, "{0}:-----:{1}", new Object[] { fd.getName(), val });

                    if (val != null) {
                        if (fieldName.equals("URGENCYID")) {
                            fd.setAllowedValues(HdServiceDeskUtil.getAsArrayList(SDUtil.urgencyDefinition(new Long(val.toString()))));
                        }
                        else if (fieldName.equals("IMPACTID")) {
                            fd.setAllowedValues(HdServiceDeskUtil.getAsArrayList(SDUtil.impactDefinition(new Long(val.toString()))));
                        }
                        else if (fieldName.equals("REQUESTTYPEID")) {
                            fd.setAllowedValues(HdServiceDeskUtil.getAsArrayList(SDUtil.requestTypeDefinition(new Long(val.toString()))));
                        }
                        else if (fieldName.equals("PRIORITYID")) {
                            fd.setAllowedValues(HdServiceDeskUtil.getAsArrayList(WorkOrderUtil.getInstance().priorityDefinition(new Long(val.toString()))));
                        }
                        else if (fieldName.equals("LEVELID")) {
                            fd.setAllowedValues(HdServiceDeskUtil.getAsArrayList(WorkOrderUtil.getInstance().levelDefinition(new Long(val.toString()))));
                        }
                        else if (fieldName.equals("MODEID")) {
                            fd.setAllowedValues(HdServiceDeskUtil.getAsArrayList(WorkOrderUtil.getInstance().modeDefinition(new Long(val.toString()))));
                        }
                        else if (fieldName.equals("STATUSID")) {
                            Hashtable allowedStatuses = null;
                            if (request != null) {
                                allowedStatuses = WorkOrderUtil.getInstance().statusDefinitionFGA(request, new Long(val.toString()));
                            }
                            else {
                                allowedStatuses = WorkOrderUtil.getInstance().statusDefinition();
                                Long cancelStatusId = HdServiceDeskUtil.getInstance().getStatusID("Cancelled");
                                Long statusId = Long.valueOf(val.toString());
                                if (cancelStatusId != null && !cancelStatusId.equals(statusId)) {
                                    if (!HdServiceDeskUtil.getInstance().getIsPending(statusId)) {
                                        allowedStatuses.remove(cancelStatusId);
                                    }
                                    else if (!ServiceDeskUtil.getInstance().isUserContainsRole("CancelRequest")) {
                                        allowedStatuses.remove(cancelStatusId);
                                    }

                                }
                            }

                            // Status choices are narrowed by the request life cycle. An existing
                            // request gets the nodes reachable from the status stored in the
                            // database (statusID), not from the form value. A new request (woID
                            // null) gets the template's start nodes. A null result leaves the
                            // statuses unrestricted.
                            ArrayList allowedStatusesInRLC = null;
                            if (woID != null) {
                                // The request bean is read through the internal GET API as the
                                // system user, so this read does not depend on the current user's
                                // permissions.
                                WorkOrder woBean = (WorkOrder) ((InternalAPICallDetail.CRUDAPICallBuilder) InternalAPICallDetail.InternalAPICallBuilder.getBuilderForGetAPI(Entity.getByName("request"), new Long(woID)).setUserId(ServiceDeskUtil.getInstance().getSystemUser())).buildAndInvoke().getOutputData();
                                allowedStatusesInRLC = RequestLifeCycleUtil.getInstance().getNextValidNodes(Long.valueOf(requestTemplate), (Long) statusID, woBean, true);
                            }
                            else {
                                allowedStatusesInRLC = RequestLifeCycleUtil.getInstance().getStartNodes(Long.valueOf(requestTemplate));
                            }

                            if (allowedStatusesInRLC != null) {
                                // retainAll on the key set removes the non-matching entries from
                                // the Hashtable itself.
                                allowedStatuses.keySet().retainAll(allowedStatusesInRLC);
                            }

                            if (allowedStatuses != null) {
                                fd.setAllowedValues(HdServiceDeskUtil.getAsArrayList(allowedStatuses));
                            }
                        }
                        else if (fieldName.equals("CATEGORYID")) {
                            fd.setAllowedValues(HdServiceDeskUtil.getAsArrayList(WorkOrderUtil.getInstance().categoryDefinition(new Long(val.toString()))));
                        }
                        else if (fieldName.equals("CLOSURECODEID")) {
                            fd.setAllowedValues(HdServiceDeskUtil.getAsArrayList(WorkOrderUtil.getInstance().requestClosureCodes(new Long(val.toString()))));
                        }
                        else if (!isServiceTemplate && (fieldName.equals("SERVICE"))) {
                            if (ServiceDeskUtil.getInstance().isMSPLicense()) {
                                fd.setAllowedValues(HdServiceDeskUtil.getAsArrayList(ServiceCatalogUtil.getInstance().getActiveServiceMap()));
                            }
                            else {
                                fd.setAllowedValues(HdServiceDeskUtil.getAsArrayList(SDUtil.serviceDefinition(new Long(val.toString()))));
                            }
                        }
                    }
                }
            }
        }
        return fieldValues;
    }

    /**
     * Returns a shallow copy without fields whose position is null or negative. In "view" mode it
     * also drops or decorates fields. Iteration runs over the original list, so removing from the
     * copy does not raise ConcurrentModificationException. The FieldDetail objects are shared and
     * changed in place.
     */
    protected ArrayList getRequiredFields(ArrayList fields, String mode, Long woID, DataObject woDO) throws Exception {
        logger.log(Level.FINE, "in getRequiredFields for mode {0}", mode);
        ArrayList posFields = (ArrayList) fields.clone();
        Iterator fdIter = fields.iterator();

        String displayVal = null;
        String status = null;
        Long userID = null;
        boolean removeTimeSpent = true;

        if (woDO == null) {
            userID = WorkOrderUtil.getInstance().getReqIDforWorkorder(woID);
        }
        else if (woDO.containsTable("WorkOrder")) {
            userID = (Long) woDO.getFirstValue("WorkOrder", "REQUESTERID");
        }

        while (fdIter.hasNext()) {
            FieldDetail fd = (FieldDetail) fdIter.next();

            Integer pos = fd.getPosition();
            // A removed field still goes through the view-mode handling below, so its FieldDetail
            // is still changed.
            if (pos == null || pos.intValue() < 0) {
                logger.log(Level.FINE, "getRequiredFields >> removing field {0}", fd.getName());
                posFields.remove(fd);
            }
            String fieldName = fd.getName();
            if ("view".equals(mode)) {
                if ("TITLE".equals(fieldName) || "DESCRIPTION".equals(fieldName)) {
                    posFields.remove(fd);
                }
                else if ("RESOLUTION".equals(fieldName)) {
                    posFields.remove(fd);
                }
                else if ("REQUESTERDETAILS".equals(fieldName) || "REQUESTER_NAME".equals(fieldName)) {
                    posFields.remove(fd);
                }
                else if ("CREATEDBYID".equals(fieldName)) {
                    displayVal = HdServiceDeskUtil.getInstance().getUserName((Long) fd.getValue());
                    fd.setDisplayValue(displayVal);
                }
                else if ("DEPTID".equals(fieldName)) {
                    displayVal = fd.getValue() == null ? "-" : HdServiceDeskUtil.getInstance().getDepartmentName((Long) fd.getValue());
                    fd.setDisplayValue(displayVal);
                }
                else if ("SLAID".equals(fieldName)) {
                    displayVal = fd.getValue() == null ? "-" : WorkOrderUtil.getInstance().getSLAName((Long) fd.getValue());
                    fd.setDisplayValue(displayVal);
                }
                else if ("TEMPLATEID".equals(fieldName)) {
                    displayVal = getTemplateName((Long) fd.getValue());
                    fd.setDisplayValue(displayVal);
                }
                else if ("SUBCATEGORYID".equals(fieldName)) {
                    Hashtable hash = WorkOrderUtil.getInstance().subCategoryDefinition((Long) null, new Boolean(true));
                    if (fd.getValue() != null) {
                        displayVal = (String) hash.get(fd.getValue());
                    }
                    fd.setDisplayValue(displayVal);
                }
                else if ("ITEMID".equals(fieldName)) {
                    Hashtable hash = WorkOrderUtil.getInstance().itemDefinition((Long) null, new Boolean(true));
                    if (fd.getValue() != null) {
                        displayVal = (String) hash.get(fd.getValue());
                    }
                    fd.setDisplayValue(displayVal);
                }
                else if ("GROUPID".equals(fieldName)) {
                    // This renames the shared FieldDetail. The rest of this iteration still uses
                    // the local fieldName.
                    fd.setName("QUEUEID");
                }
                else if ("TECHNICIANID".equals(fieldName)) {
                    fd.setName("OWNERID");
                }
                else if ("IMPACTDETAILS".equals(fieldName)) {
                    fd.setDisplayValue((String) fd.getValue());
                }
                else if ("CLOSURECOMMENTS".equals(fieldName)) {
                    fd.setDisplayValue((String) fd.getValue());
                }
                else if ("COMPLETEDTIME".equals(fieldName) || "RESPONDEDTIME".equals(fieldName) || "RESOLVEDTIME".equals(fieldName)) {
                    // Completed, responded and resolved times are hidden when null or 0.
                    if (fd.getValue() == null || fd.getValue().equals(new Long("0"))) {
                        posFields.remove(fd);
                    }
                }
                else if ("STATUSID".equals(fieldName)) {
                    // The status is captured only when the STATUSID field is reached, so the
                    // time-spent and closure checks below see a null status for any field listed
                    // before STATUSID. Keep STATUSID ahead of them in the field order.
                    status = SDUtil.getStatusInternalName((Long) fd.getValue(), "null");
                }
                else if ("SERVICE".equals(fieldName)) {
                    Hashtable hash = SDUtil.serviceDefinition((Long) null, Boolean.TRUE);

                    if (fd.getValue() != null) {
                        displayVal = (String) hash.get(fd.getValue());
                    }

                    fd.setDisplayValue(displayVal);

                }

                if ("TIMESPENTONREQ".equals(fieldName)) {
                    if (fd.getValue() != null) {
                        fd.setDisplayValue(WorkOrderUtil.getDisplayTime((Long) fd.getValue()));
                    }

                }
                // Once a Closed or Resolved status is seen, removeTimeSpent stays false for the
                // rest of the loop, so TIMESPENTONREQ is kept wherever it appears after STATUSID.
                if ("Closed".equalsIgnoreCase(status) || "Resolved".equalsIgnoreCase(status))// time spent is kept only once the status is closed or resolved
                {
                    removeTimeSpent = false;
                }
                if ("TIMESPENTONREQ".equals(fieldName) && removeTimeSpent) {
                    posFields.remove(fd);
                }

                // Closure fields are kept only when the status is Closed and the user has
                // ClosingRequest. The other case is Resolved with ResolvingRequest and aging
                // enabled.
                if ("CLOSURECODEID".equals(fieldName) || "CLOSURECOMMENTS".equals(fieldName)) {
                    if (!"Closed".equalsIgnoreCase(status) || !(ServiceDeskUtil.getInstance().isUserContainsRole("ClosingRequest"))) {
                        if ((ServiceDeskUtil.getInstance().isUserContainsRole("ResolvingRequest") && "Resolved".equalsIgnoreCase(status)) && WorkOrderUtil.getInstance().isAgingEnabled()) {
                            // retain the closure code and closure comments fields when aging is enabled, the status is "Resolved" and the user may resolve requests
                        }
                        else {
                            posFields.remove(fd);
                        }
                    }
                }
                if ("EMAILCC".equals(fieldName)) {
                    String emailCC = (String) fd.getValue();
                    if (emailCC == null || "".equals(emailCC)) {
                        posFields.remove(fd);
                    }
                    else {
                        // Each comma gets a line break appended, e.g. "a,b" becomes "a,<br>b", in
                        // both the value and the display value.
                        emailCC = emailCC.replaceAll(",", ",<br>");
                        fd.setValue(emailCC);
                        fd.setDisplayValue(emailCC);
                    }
                }
                if ("EDITORID".equals(fieldName)) {
                    Long editor = (Long) fd.getValue();
                    if (editor == null || "".equals(editor)) {
                        posFields.remove(fd);
                    }
                    else {
                        String editorName = HdServiceDeskUtil.getInstance().getUserName(editor);
                        fd.setDisplayValue(editorName);
                    }
                }
            }
        }
        return posFields;
    }

    /**
     * Returns a shallow copy without the non-viewable fields. The passed list is left as it is.
     */
    protected ArrayList getViewableFields(ArrayList fields) throws Exception {
        ArrayList viewFields = (ArrayList) fields.clone();
        Iterator fdIter = fields.iterator();
        while (fdIter.hasNext()) {
            FieldDetail fd = (FieldDetail) fdIter.next();

            boolean view = fd.getViewable();
            if (!view) {
                viewFields.remove(fd);

            }
        }

        return viewFields;
    }

    /**
     * These overloads fill in a null request, a null from and false for fromFAFR before reaching
     * the five-argument form.
     */
    public ArrayList getTemplateFieldDetails(Object requestTemplate, String user) throws Exception {
        return getTemplateFieldDetails(null, requestTemplate, user);
    }

    public ArrayList getTemplateFieldDetails(HttpServletRequest request, Object requestTemplate, String user) throws Exception {
        return getTemplateFieldDetails(request, requestTemplate, user, null);
    }

    public ArrayList getTemplateFieldDetails(HttpServletRequest request, Object requestTemplate, String user, String from) throws Exception {
        return getTemplateFieldDetails(request, requestTemplate, user, from, Boolean.FALSE);
    }

    public ArrayList getTemplateFieldDetails(HttpServletRequest request, Object requestTemplate, String user, boolean fromFAFR) throws Exception {
        return getTemplateFieldDetails(request, requestTemplate, user, null, fromFAFR);
    }

}
