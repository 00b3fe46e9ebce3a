package com.adventnet.servicedesk.utils;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.archive.util.SDArchiveWOUtil;
import com.adventnet.servicedesk.common.FieldDetail;
import com.adventnet.servicedesk.tasks.TemplateTaskReqUtils;
import com.adventnet.servicedesk.workorder.form.WorkOrderForm;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class WOTemplateUtil {

    private static Logger logger = Logger.getLogger(WOTemplateUtil.class.getName());

    /**
     * Inserts newField relative to the first field whose name equals referenceFieldID and returns
     * whether one was found; without a match the list is unchanged. A beforeAfter other than
     * "before" or "after" inserts at the reference index, directly before it.
     */
    public boolean insertField(FieldDetail newField, ArrayList fieldList, String referenceFieldID,
            String beforeAfter, int numBefAft) {
        logger.log(Level.FINE,
                "in insertField >>> referenceFieldID: {0} beforeAfter: {1} numBefAft: {2}",
                new Object[]{referenceFieldID, beforeAfter, numBefAft});
        int pos = 0;
        FieldDetail fd;
        boolean found = false;

        // Counts below 1 are treated as 1, so 1 means adjacent to the reference field.
        if (numBefAft < 1) {
            numBefAft = 1;
        }

        Iterator<FieldDetail> fdIter = fieldList.iterator();
        while (fdIter.hasNext()) {
            fd = fdIter.next();
            if (fd.getName()
                    .equals(referenceFieldID)) {
                if ("before".equalsIgnoreCase(beforeAfter)) {
                    // With the reference at index 5, numBefAft 1 gives index 5, just before it,
                    // and 3 gives index 3. The result is clamped at the list start.
                    pos = Math.max(0, pos - (numBefAft - 1));
                } else if ("after".equalsIgnoreCase(beforeAfter)) {
                    // With the reference at index 5, numBefAft 1 gives index 6, just after it. An
                    // index past the list size makes add throw IndexOutOfBoundsException; for
                    // example, size 6 and numBefAft 3 gives 8.
                    pos = pos + numBefAft;
                }
                logger.log(Level.FINE, "inserting new field {0} at {1}",
                        new Object[]{newField.getName(), pos});
                fieldList.add(pos, newField);
                found = true;
                // Leaving the loop right after the insert is needed: the list was just modified,
                // so another fdIter.next() would throw ConcurrentModificationException.
                break;
            }
            pos++;
        }
        return found;
    }

    /**
     * Returns the last position occupied by any field, or 0 for an empty list. A field spanning
     * two columns occupies its position and the next one, so position 4 with colspan 2 yields 5.
     */
    protected Integer getMaxPosition(ArrayList fields) {
        FieldDetail fd = null;
        Integer maxPos = 0;

        Iterator fdIter = fields.iterator();
        while (fdIter.hasNext()) {
            fd = (FieldDetail) fdIter.next();
            Integer pos = fd.getPosition();
            if (pos > maxPos) {
                maxPos = (fd.getColspan() == 2) ? pos + 1 : pos;
            }
        }
        return maxPos;
    }

    /**
     * Builds a JavaBean setter name; for example, "status" gives "setStatus". An empty property
     * throws StringIndexOutOfBoundsException.
     */
    public String getSetter(String property) {
        StringBuffer setter = new StringBuffer("set");
        setter.append(property.substring(0, 1)
                .toUpperCase());
        setter.append(property.substring(1, property.length()));
        return setter.toString();
    }

    /**
     * Same as getSetter with a "get" prefix; for example, "status" gives "getStatus".
     */
    public String getGetter(String property) {
        StringBuffer getter = new StringBuffer("get");
        getter.append(property.substring(0, 1)
                .toUpperCase());
        getter.append(property.substring(1, property.length()));
        return getter.toString();
    }

    //setting the template tasks 
    public void setTemplateTasks(String reqtemplate, Boolean selectAll, String woid,
            HttpServletRequest request) throws Exception {
        logger.log(Level.FINE, "in setTemplateTasks for template {0}  woid {1}",
                new Object[]{reqtemplate, woid});
        // Request attributes are set only when the template has tasks; otherwise the request is
        // left untouched. woid and reqtemplate must parse as Long.
        DataObject templateTaskDO = TemplateTaskReqUtils.getInstance()
                .getTemplateTasks(reqtemplate);
        if (templateTaskDO.containsTable("TaskTemplateDetails")) {
            request.setAttribute("TemplateTasksPresent", "true");
            DataObject woTTaskDO = null;
            if (woid != null) {
                SelectQuery sql = new SelectQueryImpl(Table.getTable("WO_Template_Tasks"));
                Criteria cr = new Criteria(Column.getColumn("WO_Template_Tasks", "WORKORDERID"),
                        new Long(woid), 0);
                cr = cr.and(new Criteria(Column.getColumn("WO_Template_Tasks", "WO_TEMPLATEID"),
                        new Long(reqtemplate), 0));
                sql.setCriteria(cr);
                sql.addSelectColumn(Column.getColumn("WO_Template_Tasks", "*"));
                woTTaskDO = DataAccessUtil.getInstance()
                        .get(sql);
                if (woTTaskDO.containsTable("WO_Template_Tasks")) {
                    request.setAttribute("tasksForTemplate", reqtemplate);
                }
            }

            // Each TaskList entry is a Vector of the template task id, its title and a "true" or
            // "false" checked flag.
            Iterator iter = templateTaskDO.getRows("TaskTemplateDetails");
            Row ttRow;
            Row wttRow;
            Vector taskDetails = null;
            ArrayList taskList = new ArrayList();
            while (iter.hasNext()) {
                taskDetails = new Vector();
                ttRow = (Row) iter.next();
                taskDetails.add(ttRow.get("TEMPLATEID"));
                taskDetails.add(ttRow.get("TITLE"));

                // Flag precedence: a request without woid checks every task. An existing request
                // with saved rows checks only the saved tasks. An existing request without saved
                // rows falls back to selectAll, which must then be non-null.
                if (woid == null) {
                    taskDetails.add("true");
                } else if (woTTaskDO.containsTable("WO_Template_Tasks")) {
                    wttRow = woTTaskDO
                            .getRow(
                                    "WO_Template_Tasks",
                                    new Criteria(Column.getColumn("WO_Template_Tasks",
                                            "TEMPLATE_TASKID"), ttRow.get("TEMPLATEID"),
                                            0));
                    if (wttRow == null) {
                        taskDetails.add("false");
                    } else {
                        taskDetails.add("true");
                    }
                } else if (selectAll) {
                    taskDetails.add("true");
                } else {
                    taskDetails.add("false");
                }
                taskList.add(taskDetails);
            }
            request.setAttribute("TaskList", taskList);
            if ("technician".equalsIgnoreCase(ServiceDeskUtil.getInstance()
                    .getUserType())) {
                request.setAttribute("ShowTemplateTasks", "true");
            }
        }
    }

    protected SelectQuery getWorkOrderSQL(String woID) throws Exception {
        SelectQuery sql = new SelectQueryImpl(Table.getTable("WorkOrder"));
        return sql;
    }

    /**
     * Every table that setTableColumn can name is joined here, so any column it maps can be read
     * from the result of this query. woID must parse as Long.
     */
    protected SelectQuery getWorkOrderSQL(String woID, String udfTable) throws Exception {
        SelectQuery sql = new SelectQueryImpl(Table.getTable("WorkOrder"));
        Criteria wocr = null;
        String[] woColumnName = {"WORKORDERID"};
        Join join_WO_States = new Join("WorkOrder", "WorkOrderStates",
                woColumnName, woColumnName, 2);
        Join join_WO_Fields = new Join("WorkOrder", udfTable,
                woColumnName, woColumnName, 1);
        Join join_Resolution = new Join("WorkOrder", "RequestResolution",
                woColumnName, new String[]{"REQUESTID"}, 1);
        Join join_Group = new Join("WorkOrder", "WorkOrder_Queue",
                woColumnName, new String[]{"WORKORDERID"}, 1);
        Join join_Desc = new Join("WorkOrder", "WorkOrderToDescription", woColumnName, woColumnName,
                1);
        Join join_wrlc_fields = new Join("WorkOrder",
                "WorkOrderToLifecycle", woColumnName, woColumnName, 1);
        wocr = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), new Long(woID),
                0);
        sql.setCriteria(wocr);
        sql.addJoin(join_WO_States);
        sql.addJoin(join_WO_Fields);
        sql.addJoin(join_Resolution);
        sql.addJoin(join_Group);
        sql.addJoin(join_Desc);
        sql.addJoin(join_wrlc_fields);
        sql.addSelectColumn(Column.getColumn("WorkOrder", "*"));
        sql.addSelectColumn(Column.getColumn("WorkOrderStates", "*"));
        sql.addSelectColumn(Column.getColumn(udfTable, "*"));
        sql.addSelectColumn(Column.getColumn("WorkOrderToDescription", "*"));
        sql.addSelectColumn(Column.getColumn("RequestResolution", "RESOLUTION"));
        sql.addSelectColumn(Column.getColumn("RequestResolution", "REQUESTID"));
        sql.addSelectColumn(Column.getColumn("WorkOrder_Queue", "QUEUEID"));
        sql.addSelectColumn(Column.getColumn("WorkOrder_Queue", "WORKORDERID"));
        sql.addSelectColumn(Column.getColumn("WorkOrderToLifecycle", "*"));
        logger.log(Level.FINE, "getWorkOrderSQL >>> {0}", sql);
        return sql;
    }

    /**
     * Appends the table and column holding fieldName to the given buffers, so they should be
     * passed empty. Matching is case sensitive. An unknown name leaves both buffers as they were
     * and only logs a warning.
     */
    protected void setTableColumn(StringBuffer tableName, StringBuffer columnName, String fieldName)
            throws Exception {
        // Several names are aliases: GROUPID and QUEUEID share one column, TECHNICIANID maps to
        // OWNERID, and the *DATE names below map to the matching *TIME columns.
        if ("GROUPID".equals(fieldName) || "QUEUEID".equals(fieldName)) {
            tableName.append("WorkOrder_Queue");
            columnName.append("QUEUEID");
        } else if ("TECHNICIANID".equals(fieldName) || "OWNERID".equals(fieldName)) {
            tableName.append("WorkOrderStates");
            columnName.append("OWNERID");
        } else if ("RESOLUTION".equals(fieldName)) {
            tableName.append("RequestResolution");
            columnName.append("RESOLUTION");
        } else if ("REQUESTERDETAILS".equals(fieldName) || "REQUESTER_NAME".equals(fieldName)) {
            tableName.append("WorkOrder");
            columnName.append("REQUESTERID");
        } else if ("TITLE".equals(fieldName) || "MODEID".equals(fieldName)
                || "CREATEDBYID".equals(fieldName) || "CREATEDTIME".equals(fieldName)
                || "RESPONDEDTIME".equals(fieldName) || "DUEBYTIME".equals(fieldName)
                || "COMPLETEDTIME".equals(fieldName) || "RESOLVEDTIME".equals(fieldName)
                || "WORKSTATIONID".equals(fieldName) || "TIMESPENTONREQ".equals(fieldName)
                || "SITEID".equals(fieldName) || "TEMPLATEID".equals(fieldName)
                || "SLAID".equals(fieldName) || "DEPTID".equals(fieldName)
                || "SERVICE".equals(fieldName)) {
            tableName.append("WorkOrder");
            if("SERVICE".equals(fieldName)){
                columnName.append("SERVICEID");
            }
            else {
                columnName.append(fieldName);
            }
        } else if ("DESCRIPTION".equals(fieldName)) {
            tableName.append("WorkOrderToDescription");
            columnName.append("FULLDESCRIPTION");
        } else if ("CATEGORYID".equals(fieldName) || "SUBCATEGORYID".equals(fieldName)
                || "ITEMID".equals(fieldName) || "PRIORITYID".equals(fieldName)
                || "LEVELID".equals(fieldName) || "STATUSID".equals(fieldName)
                || "REQUESTTYPEID".equals(fieldName) || "IMPACTDETAILS".equals(fieldName)
                || "IMPACTID".equals(fieldName) || "URGENCYID".equals(fieldName)
                || "CLOSURECODEID".equals(fieldName) || "CLOSURECOMMENTS".equals(fieldName)
                || "LAST_TECH_UPDATE".equals(fieldName)) {
            tableName.append("WorkOrderStates");
            columnName.append(fieldName);
        } else if ("EMAILCC".equals(fieldName)) {
            tableName.append("WorkOrderStates");
            columnName.append("EMAIL_CC");
        } else if ("EDITORID".equals(fieldName)) {
            tableName.append("WorkOrderStates");
            columnName.append("EDITORID");
        } else if ("CREATEDDATE".equals(fieldName)) {
            tableName.append("WorkOrder");
            columnName.append("CREATEDTIME");
        } else if ("DUEBYDATE".equals(fieldName)) {
            tableName.append("WorkOrder");
            columnName.append("DUEBYTIME");
        } else if ("FR_DUETIME".equals(fieldName)) {
            tableName.append("WorkOrder");
            columnName.append("FR_DUETIME");
        } else if ("RESOLVEDDATE".equals(fieldName)) {
            tableName.append("WorkOrder");
            columnName.append("RESOLVEDTIME");
        } else if ("COMPLETEDDATE".equals(fieldName)) {
            tableName.append("WorkOrder");
            columnName.append("COMPLETEDTIME");
        } else if ("RESPONDEDDATE".equals(fieldName)) {
            tableName.append("WorkOrder");
            columnName.append("RESPONDEDTIME");
        } else if ("SCHEDULEDSTARTTIME".equals(fieldName)) {
            tableName.append("WorkOrder");
            columnName.append("SCHEDULEDSTARTTIME");
        } else if ("SCHEDULEDENDTIME".equals(fieldName)) {
            tableName.append("WorkOrder");
            columnName.append("SCHEDULEDENDTIME");
        } else {
            logger.log(Level.WARNING, "No column found for  Field {0}", fieldName);
        }
    }

    /**
     * Copies each field value into woForm through a public setter taking one String, named from
     * the field's form name. Null or empty values and the "noProperty" form name are skipped.
     */
    public void setWorkorderFormValues(WorkOrderForm woForm, ArrayList fields) throws Exception {
        FieldDetail fd = null;
        Iterator fdIter = fields.iterator();
        while (fdIter.hasNext()) {
            fd = (FieldDetail) fdIter.next();
            fd.getName();
            String beanName = fd.getFormName();
            String value = (fd.getValue() != null) ? fd.getValue()
                    .toString() : "";
            if (!"".equals(value) && !"noProperty".equals(beanName)) {
                String methodName = null;
                Method method = null;
                // Any failure for one field, such as a missing setter or a null form name, is
                // logged and the loop moves on.
                try {
                    methodName = getSetter(beanName);
                    method = woForm.getClass()
                            .getMethod(methodName, new String().getClass());
                    method.invoke(woForm, new Object[]{value});
                    logger.log(Level.FINE, "invoked method {0} with value {1}",
                            new Object[]{method, value});
                } catch (Exception ce) {
                    logger.log(
                            Level.SEVERE,
                            "setWorkorderFormValues >> Unable to set value: {0} for Bean Property: {1} through method {2}.\n{3}",
                            new Object[]{value, beanName, method, ce.getMessage()});
                }
            }
        }
    }

    public Set getTemplateFieldSet(String reqTemplateName) throws Exception {
        return getTemplateFieldSet(reqTemplateName, (String) null);
    }

    /**
     * Returns the FIELD_NAME values of the template's form in a new set on each call, so callers
     * may modify it. A null userType applies no VIEWABLE filter.
     */
    public Set getTemplateFieldSet(String reqTemplateName, String userType) throws Exception {
        ArrayList tableNames = new ArrayList(2);
        tableNames.add("Form_Customizer");
        tableNames.add("ColumnAliases");
        String cacheName = reqTemplateName.concat("_FCDO");
        Set templateFieldSet = new HashSet();
        DataObject fcDO = null;
        String fieldName = null;
        Row fcRow = null;
        String formName = "WorkOrder_" + reqTemplateName;
        Criteria crit = new Criteria(Column.getColumn("Form_Customizer", "FORM_NAME"), formName,
                0);
        fcDO = (DataObject) CacheManager.getCacheRepository()
                .getFromCache(cacheName, tableNames, Boolean.TRUE.booleanValue());
        // An entry without Form_Customizer rows counts as a miss and is reloaded from the
        // database.
        if (fcDO == null || !fcDO.containsTable("Form_Customizer")) {
            fcDO = DataAccessUtil.getInstance()
                    .get("Form_Customizer", crit);
            CacheManager.getCacheRepository()
                    .addToCache(cacheName, fcDO, tableNames);
        }
        //Excluding Technician invisible fields from the FieldSet
        crit = crit.and(new Criteria(Column.getColumn("Form_Customizer", "INDEX_TECH"),
                Integer.valueOf(-1), 1));

        if ("Requester".equals(userType)) {
            crit = crit.and(new Criteria(Column.getColumn("Form_Customizer", "VIEWABLE"), Boolean.TRUE,
                    0));
        }
        // The database load uses only the form name, so the cached object holds every row of the
        // form and serves all user types. The technician and requester filters are applied here,
        // in memory, to those rows. "Requester" is matched case sensitively.
        Iterator fcRows = fcDO.getRows("Form_Customizer", crit);
        while (fcRows.hasNext()) {
            fcRow = (Row) fcRows.next();
            fieldName = (String) fcRow.get("FIELD_NAME");
            templateFieldSet.add(fieldName);
        }
        logger.log(Level.FINE, "templatefield set for {0} is {1}", new Object[]{userType, templateFieldSet});
        return templateFieldSet;
    }

    /**
     * Fixed base field names, independent of any template, in a new set on each call.
     */
    public Set getAllTemplateFieldSet() throws Exception {
        Set allFieldSet = new HashSet();
        String[] basefieldList = {"status", "mode", "level", "priority",
            "technician", "group", "category", "subcategory", "item", "requesttype", "impact",
            "impactdetails", "urgency", "service"};
        for (int i = 0; i < basefieldList.length; i++) {
            allFieldSet.add(basefieldList[i]);
        }
        return allFieldSet;
    }

    /**
     * Keeps the list order and any duplicate names.
     */
    public ArrayList getTemplateFieldList(ArrayList fieldDetails) throws Exception {
        FieldDetail fd = null;
        ArrayList fieldNameList = new ArrayList(25);
        Iterator fdIter = fieldDetails.iterator();
        while (fdIter.hasNext()) {
            fd = (FieldDetail) fdIter.next();
            fieldNameList.add(fd.getName());
        }
        return fieldNameList;
    }

    public ArrayList getWOFieldDetails(HttpServletRequest request, String woID, String mode)
            throws Exception {
        boolean isArchiveMode = false;
        return getWOFieldDetails(request, woID, mode,isArchiveMode);
    }

    public ArrayList getWOFieldDetails(HttpServletRequest request, String woID, String mode, boolean isArchiveMode)
            throws Exception {
        DataObject woDO = null;
        Object templateId = null;
        // Archived requests are read from Arc_WorkOrder instead of WorkOrder.
        if (!isArchiveMode){
            woDO = WorkOrderUtil.getInstance()
                    .getWorkOrderPersonality(new Long(woID));
            templateId = woDO.getFirstValue("WorkOrder", "TEMPLATEID");
        }
        else{
            woDO = SDArchiveWOUtil.getInstance().getArchiveWorkOrder(new Long(woID));
            templateId = woDO.getFirstValue("Arc_WorkOrder", "TEMPLATEID");
        }
        String userType = HdServiceDeskUtil.getInstance()
                .getUserType();
        return getWorkOrderFieldDetails(request, templateId, userType, woID, mode, woDO,isArchiveMode);
    }

    /**
     * Returns fields in the old template but not the new one; for example, old {A, B, C} and new
     * {B} gives A and C, in no fixed order. Both sets use the view without a user type.
     */
    public ArrayList getRemovedTemplateFields(Long oldReqTemplateID, Long newReqTemplateID)
            throws Exception {
        ArrayList unUsedFields = new ArrayList(5);
        String oldReqTemplateName = getTemplateName(oldReqTemplateID);
        String newReqTemplateName = getTemplateName(newReqTemplateID);
        Set oldFieldSet = getTemplateFieldSet(oldReqTemplateName);
        Set newFieldSet = getTemplateFieldSet(newReqTemplateName);
        // removeAll changes only this method's set, since getTemplateFieldSet builds a new HashSet
        // on every call.
        oldFieldSet.removeAll(newFieldSet);
        Iterator setIter = oldFieldSet.iterator();
        while (setIter.hasNext()) {
            unUsedFields.add(setIter.next()
                    .toString());
        }
        return unUsedFields;
    }

}
