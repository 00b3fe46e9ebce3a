package com.adventnet.servicedesk.utils;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.common.FieldDetail;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.util.SDCacheUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.servicedesk.utils.SDPThreadLocal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class WOTemplateUtil {

    private static Logger logger = Logger.getLogger(WOTemplateUtil.class.getName());

    public Boolean templateColRenderable(String templateID,String fieldName) throws Exception{
        // The render check uses the current user's type.
        String userType = HdServiceDeskUtil.getInstance().getUserType();
        return templateColRenderable(templateID, fieldName, userType);
    }

    public Boolean templateColRenderable(String templateID,String fieldName, String userType) throws Exception{
        
        Set allFieldSet = getAllTemplateFieldSet();
        String templateName = getTemplateName(new Long(templateID));
        Set templateFieldSet = getTemplateFieldSet(templateName, userType);
        // A field that no template controls, and that is not a UDF, is always shown. Only
        // template-controlled fields and UDFs are checked against this template's own field set.
        if(!allFieldSet.contains(fieldName.toLowerCase()) && fieldName.indexOf("UDF") < 0){
            return true;
        } 
            
        if(fieldName.indexOf("UDF") >= 0){
            // UDF names are mapped to their dynamic field names before the lookup. The map must
            // hold every UDF name passed in here, because a missing entry makes toString throw.
            HashMap udfMap = getDynamicFieldNameMap();
            fieldName = udfMap.get(fieldName).toString();
            
        }
        // The template field sets hold lower-case names, so the field name is lower-cased only
        // after the UDF mapping.
        fieldName = fieldName.toLowerCase();
        if(!templateFieldSet.contains(fieldName)){
            return false;
        }
        return true;
        
    }
    protected ArrayList getRequiredFieldsForArcWO(ArrayList fields,String mode)throws Exception{
        // Removals go to this copy while the loop walks the original list, so the iterator never
        // sees the list change under it.
        ArrayList posFields = (ArrayList) fields.clone();
        Iterator fdIter = fields.iterator();
        String displayVal = null;
        String status = null;
        FieldDetail fd = null;
        while(fdIter.hasNext()){
            fd = (FieldDetail)fdIter.next();
            Integer pos = fd.getPosition();
            // A field with no position, or a negative one, is dropped in every mode. The rules
            // that follow apply only in view mode.
            if(pos == null || pos < 0){
                posFields.remove(fd);
            }
            String fieldName = fd.getName();
            if("view".equals(mode)){
                if("TITLE".equals(fieldName) || "DESCRIPTION".equals(fieldName) || "REQUESTERDETAILS".equals(fieldName) || "REQUESTER_NAME".equals(fieldName)){
                    posFields.remove(fd);
                }else if("CREATEDBYID".equals(fieldName) || "TECHNICIANID".equals(fieldName) || "OWNERID".equals(fieldName)){
                    
                    displayVal = HdServiceDeskUtil.getInstance().getUserName((Long)fd.getValue());
                    fd.setDisplayValue(displayVal);
                }else if("CLOSURECODEID".equals(fieldName)){
                    fd.setDisplayValue((String) fd.getValue());
                }
                else if("CLOSURECOMMENTS".equals(fieldName)){
                    fd.setDisplayValue((String) fd.getValue());
                }
                else if("STATUSID".equals(fieldName)){
                    // The status is taken from the STATUSID field and read by the checks on later
                    // fields. So STATUSID must come before TIMESPENTONREQ, COMPLETEDTIME and the
                    // closure fields in the list. If it comes after them, status is still null
                    // there and those fields are dropped.
                    status = fd.getDisplayValue();
                }else if("TEMPLATEID".equals(fieldName)){
                    displayVal = getTemplateName((Long) fd.getValue());
                    fd.setDisplayValue(displayVal);
                }else if("TIMESPENTONREQ".equals(fieldName)){
                    if(fd.getValue() != null)
                        fd.setDisplayValue(WorkOrderUtil.getDisplayTime((Long)fd.getValue()));
                }
                // A completed or responded time that is null or 0 counts as never set, so the
                // field is not shown.
                if(("COMPLETEDTIME".equals(fieldName) || "RESPONDEDTIME".equals(fieldName)) && (fd.getValue() == null || fd.getValue().equals(new Long("0")))){
                    posFields.remove(fd);
                }
                if(("TIMESPENTONREQ".equals(fieldName) || "COMPLETEDTIME".equals(fieldName)) && (!"Closed".equalsIgnoreCase(status))  ){
                    posFields.remove(fd);
                }
                // The closure fields are kept only when the request is Closed and the user has
                // ClosingRequest, or when it is Resolved, the user has ResolvingRequest and aging
                // is enabled. In every other case they are removed.
                if(("CLOSURECODEID".equals(fieldName) || "CLOSURECOMMENTS".equals(fieldName)) && ( (!"Closed".equalsIgnoreCase(status) || (!ServiceDeskUtil.getInstance().isUserContainsRole("ClosingRequest"))) && (!ServiceDeskUtil.getInstance().isUserContainsRole("ResolvingRequest") || !"Resolved".equalsIgnoreCase(status) || !WorkOrderUtil.getInstance().isAgingEnabled() ) )) 
                {
                    posFields.remove(fd);
                }
                if("EDITORID".equals(fieldName)){
                    Long editor = (Long)fd.getValue();
                    if(editor != null && !"".equals(editor)){
                        String editorName = HdServiceDeskUtil.getInstance().getUserName(editor);
                        fd.setDisplayValue(editorName);
                    }else{
                        posFields.remove(fd);
                    }
                }
            }
        }
        return posFields;
    }

    public HashMap setArcWorkOrderValues(ArrayList fields, String woID, DataObject woPersonality)throws Exception{

		logger.log(Level.FINE, "woPersonality in setArcWorkOrderValues(...) : {0}", woPersonality);

		logger.log(Level.FINE, "in setArcWorkOrderValues for woID {0}. Field Size is {1}", new Object[]{woID,fields.size()});
        HashMap fieldValues = new HashMap(25);
        StringBuffer tableName = null;
        StringBuffer columnName = null;
        Object value = null;
        Map locals = SDPThreadLocal.get();
        locals.get("SERVICEID");
        FieldDetail fd = null;
        Iterator fdIter = fields.iterator();
        while(fdIter.hasNext()){
            // The buffers are new for each field because setArcTableColumn only appends. Reusing
            // them would join names from earlier fields.
            tableName = new StringBuffer();
            columnName = new StringBuffer();
            fd = (FieldDetail)fdIter.next();
            String fieldName = fd.getName();
            if(fd.getIsUDF()){
                // UDF values are read from the archived copy of the dynamic table, which carries
                // the "Arc_" prefix.
                tableName.append("Arc_"+MDHSettings.getInstance().getDynamicTableName(fd.getUDFTableName()));
                columnName.append(fd.getUDFColName());
            }
            else{
        	setArcTableColumn(tableName,columnName,fieldName);
            }
            try{
                value = woPersonality.getValue(tableName.toString(),columnName.toString(),(Criteria)null);

				logger.log(Level.FINE, "tableName : {0}", tableName);
				logger.log(Level.FINE, "columnName : {0}", columnName);
				logger.log(Level.FINE, "value : {0}", value);

                // The generic DATE/TIME rule below would also match this column, because "UPDATE"
                // contains "DATE". This branch must stay first so the value is formatted as time
                // text rather than turned into a millisecond string.
                if(columnName.indexOf("LAST_TECH_UPDATE") >= 0){

                    value = SDUtil.getTimeAsString((Long)value," ");
                }
                else if(value != null && !fieldName.equals("TIMESPENTONREQ") && (columnName.indexOf("DATE") >= 0 || columnName.indexOf("TIME") >= 0) && !value.equals(new Long("0")) && !value.equals(new Long("-1")))   {
                    Long date = (Long)value;
                    String dateInMilliSeconds = date+"";
                    value = dateInMilliSeconds;
                }

                if(fieldName.equals("RESPONDEDTIME")){
                    String respondedTime = fd.getDisplayName();
                    // The display name may carry an HTML-escaped apostrophe, and it is turned back
                    // into a plain "'" here.
                    if(respondedTime.contains("&#39;"))
                    {
                         respondedTime=respondedTime.replaceAll("&#39;","'");
                         fd.setDisplayName(respondedTime);
                    }

                }
                //re-setting the CI value for associated Assets.
                if("CIID".equals(fieldName)){
                    // The CI value is replaced by the names of both the associated and the deleted
                    // assets, in that order.
                    StringBuffer assetNames = new StringBuffer();
                    try{
                        if(woPersonality.containsTable("Arc_WorkOrderToAsset") ){
                            Iterator rows = woPersonality.getRows("Arc_WorkOrderToAsset");
                            while (rows.hasNext()) {
                                Row temp = (Row)rows.next();
                                String assetName = temp.get("RESOURCENAME").toString();
                                assetNames.append(assetName);
                                assetNames.append(", ");
                            }
                        }
                        if(woPersonality.containsTable("Arc_WOToDeletedAsset")){
                            Iterator deletedCIRows = woPersonality.getRows("Arc_WOToDeletedAsset");
                            while (deletedCIRows.hasNext()) {
                                Row deletedCIRow = (Row) deletedCIRows.next();
                                String assetName = (String) deletedCIRow.get("ASSETNAME");
                                assetNames.append(assetName);
                                assetNames.append(", ");
                            }
                        }
                        // This drops the trailing ", " from the joined names, so two assets give
                        // "A, B". With no names the length is 0 and substring(0,-2) throws. The
                        // empty catch then leaves value as the column value read above.
                        value = assetNames.substring(0,assetNames.length()-2);
                    }catch(Exception e){
                    }
                }
                //re-setting the Space value for associated spaces.
                    if("SPACEID".equals(fieldName)){
                        StringBuffer spaceNames = new StringBuffer();
                        try{
                            if(woPersonality.containsTable("Arc_SpaceToWorkOrderMapping")){
                                Iterator rows = woPersonality.getRows("Arc_SpaceToWorkOrderMapping");
                                while (rows.hasNext()) {
                                        Row temp = (Row)rows.next();
                                        String spaceName = temp.get("INSTANCE_NAME").toString();
                                        spaceNames.append(spaceName);
                                        spaceNames.append(", ");
                                }
                            }
                            // This joins the names the same way as the assets: the trailing ", "
                            // is cut, and with no rows the substring throws and the column value
                            // is kept.
                            value = spaceNames.substring(0,spaceNames.length()-2);
                        }catch(Exception e){
                    }
                }

                logger.log(Level.FINE, "value of {0} is {1}", new Object[]{fd.getName(), value});
                fd.setValue(value);
                if(value != null){
                    fd.setDisplayValue(value.toString());
                }
                // Values are keyed by form name, so a later field with the same form name
                // overwrites an earlier one.
                fieldValues.put(fd.getFormName(),value);
            }
            catch(Exception se){
            	logger.log(Level.SEVERE, "setWorkOrderValuesForArc: Exception setting value ["+value+"] for field:"+fieldName+" from table:"+tableName+" and column:"+columnName, se);
            }
        }

		logger.log(Level.FINE, "setWorkOrderValues >> FieldDetails : {0}", fieldValues);
        return fieldValues;
    }
    
    
    /**
     * This only appends, so both buffers must be empty on entry. An unknown field leaves them
     * empty and only logs a warning, and the caller then looks up an empty table and column name.
     */
    protected void setArcTableColumn(StringBuffer tableName,StringBuffer columnName,String fieldName) throws Exception{
        // Group and queue both read QUEUENAME, and technician and owner both read OWNERID.
        if("GROUPID".equals(fieldName) || "QUEUEID".equals(fieldName)){
            tableName.append("Arc_WorkOrder");
            columnName.append("QUEUENAME");
        }
        else if("TECHNICIANID".equals(fieldName) || "OWNERID".equals(fieldName)){
            tableName.append("Arc_WorkOrder");
            columnName.append("OWNERID");
        }
        else if("RESOLUTION".equals(fieldName)){
            tableName.append("Arc_RequestResolution");
            columnName.append("RESOLUTION");
        }
        else if("REQUESTERDETAILS".equals(fieldName) || "REQUESTER_NAME".equals(fieldName)){
            tableName.append("Arc_WorkOrder");
            columnName.append("REQUESTERID");
        }
        else if("TEMPLATEID".equals(fieldName)){
            tableName.append("Arc_WorkOrder");
            columnName.append(fieldName);
        }
        else if("TITLE".equals(fieldName) ||
                "DESCRIPTION".equals(fieldName) ||
                "CREATEDBYID".equals(fieldName) ||
                "CREATEDTIME".equals(fieldName)){ 
            tableName.append("Arc_WorkOrder");
            columnName.append(fieldName);
        }
        else if("RESPONDEDTIME".equals(fieldName) ||
                "DUEBYTIME".equals(fieldName) ||
                "RESOLVEDTIME".equals(fieldName) || "COMPLETEDTIME".equals(fieldName) ||
                "TIMESPENTONREQ".equals(fieldName) || 
                "IMPACTDETAILS".equals(fieldName)){
            tableName.append("Arc_WorkOrder");
            columnName.append(fieldName);
        }
        else if("MODEID".equals(fieldName) ||
                "SITEID".equals(fieldName) ||
                "CATEGORYID".equals(fieldName) ||
                "SUBCATEGORYID".equals(fieldName) ||
                "ITEMID".equals(fieldName) ||
                "LEVELID".equals(fieldName) ||
                "STATUSID".equals(fieldName) ||
                "PRIORITYID".equals(fieldName) ||
                "URGENCYID".equals(fieldName) ||
                "IMPACTID".equals(fieldName) ||
                "SLAID".equals(fieldName) ||
                "DEPTID".equals(fieldName) ||
                "CLOSURECODEID".equals(fieldName) ||
                "CLOSURECOMMENTS".equals(fieldName) || 
                "SERVICEID".equals(fieldName)){
            tableName.append("Arc_WorkOrder");
            // This turns every "ID" into "NAME", so PRIORITYID becomes PRIORITYNAME and
            // SUBCATEGORYID becomes SUBCATEGORYNAME. CLOSURECOMMENTS has no "ID" and keeps its own
            // name.
            String newColumnName = fieldName.replace("ID","NAME");
            columnName.append(newColumnName);
        }
        else if("SERVICE".equals(fieldName)){
            tableName.append("Arc_WorkOrder");
            columnName.append("SERVICENAME");
        }
        else if("REQUESTTYPEID".equals(fieldName)){
            tableName.append("Arc_WorkOrder");
            columnName.append("REQUESTTYPE");
        }
        else if("FR_DUETIME".equals(fieldName)){
            tableName.append("Arc_WorkOrder");
            columnName.append(fieldName);
        }
        else if("EMAILCC".equals(fieldName)){
            tableName.append("Arc_WorkOrder");
            columnName.append("EMAIL_CC");
        }
        else if("EDITORID".equals(fieldName)){
            tableName.append("Arc_WorkOrder");
            columnName.append("EDITORID");
        }
        else if("LAST_TECH_UPDATE".equals(fieldName)){
            tableName.append("Arc_WorkOrder");
            columnName.append("LAST_TECH_UPDATE");
        }
        //For Project Mapping
        else if("HASPROJECT".equals(fieldName)){
            tableName.append("Arc_WorkOrder");
            columnName.append("HASPROJECT");
        }
        else{
            logger.log(Level.WARNING, "No column found for  Field {0}", fieldName);
        }

    }

      public Long getTemplateForWorkOrder(String woID){
        try{
            Long templateID = null;
            DataObject woDO = null;
            Row woRow = null;

            if(woID == null || woID.equals("")){
                return null;
            }
            // A woID that is not numeric makes parseLong throw, and the catch below turns that
            // into a null return.
            Criteria woCrit = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), Long.parseLong(woID),0);
            woDO = DataAccessUtil.getInstance().get("WorkOrder",woCrit);//No I18N
            if(woDO.isEmpty()){
                return null;
            }
            woRow = woDO.getRow("WorkOrder");
            templateID = (Long)woRow.get("TEMPLATEID");
            return templateID;
        }
        catch(Exception ex){
            logger.log(Level.SEVERE, "Exception while fetching templateid for WorkorderID: " + woID + " is", ex);
            return null;
        }
    }
    public DataObject getCustomizerDataForTemplate(String templateName) throws Exception{
        DataObject fcDO = null;
        Criteria fccr;
        ArrayList arr = new ArrayList(1);
        arr.add("Form_Customizer");
        // An empty template name returns an empty data object without touching the cache.
        if(templateName.isEmpty()){
            fcDO = ResourcesUtil.getInstance().constructDataObject();
            return fcDO;
         }

        else{
            String cacheName  = "FORM_CUSTOMIZER_DETAILS_"+templateName.toString();

            logger.log(Level.FINE, "getting templateFieldDetails from cache {0}", cacheName);
            fcDO =(DataObject) CacheManager.getCacheRepository().getFromCache(cacheName, arr, false);
        // An empty cached result counts as a miss, so a template with no customizer rows is
        // queried again on every call.
        if(fcDO==null||fcDO.isEmpty()){
                // Customizer rows are stored under the form name "WorkOrder_" plus the template
                // name, for example "WorkOrder_Incident".
                fccr = new Criteria(Column.getColumn("Form_Customizer", "FORM_NAME"), new String("WorkOrder_"+templateName),0,false);
            logger.log(Level.FINE, "crit {0}", fccr);
            fcDO =DataAccessUtil.getInstance().get("Form_Customizer",fccr);
                 // The entry is registered against the Form_Customizer table under a key made per
                 // template.
                 CacheManager.getCacheRepository().addToCache(cacheName, fcDO, arr);
         }
          }
          return fcDO;   
     }

        public boolean isSwInstallEnabled(Long templateId) throws Exception{
        boolean isEnabled = false;

        ArrayList tableNames = new ArrayList();
        tableNames.add("TemplateActions");
        // The whole TemplateActions table is loaded once and shared under the key
        // "TEMPLATE_ACTIONS" with isRunScriptEnabled. Each call then filters the rows in memory.
        DataObject daob = (DataObject) CacheUtil.getFromCache("TEMPLATE_ACTIONS");
        Row installRow;

        if(daob == null)
        {
            SelectQuery sql = new SelectQueryImpl(new Table("TemplateActions"));
            sql.addSelectColumn(Column.getColumn("TemplateActions","*"));
            daob = DataAccessUtil.getInstance().get(sql);
            CacheUtil.addToCache("TEMPLATE_ACTIONS",daob,tableNames);
        }
        Criteria installCrit = new Criteria(Column.getColumn("TemplateActions","TEMPLATEID"),templateId,0);
        installCrit = installCrit.and(new Criteria(Column.getColumn("TemplateActions","ACTIONNAME"),"Software Install",0));
        installRow = daob.getRow("TemplateActions",installCrit);
        if(installRow!=null){
            isEnabled = true;
        }
        else{
            isEnabled = false;
        }
        return isEnabled;
    }
    public boolean isRunScriptEnabled(Long templateId) throws Exception{
        boolean isEnabled = false;

        ArrayList tableNames = new ArrayList();
        tableNames.add("TemplateActions");
        // This shares the cached TemplateActions data with isSwInstallEnabled, and only the action
        // name differs.
        DataObject daob = (DataObject) CacheUtil.getFromCache("TEMPLATE_ACTIONS");
        Row installRow;

        if(daob == null)
        {
            SelectQuery sql = new SelectQueryImpl(new Table("TemplateActions"));
            sql.addSelectColumn(Column.getColumn("TemplateActions","*"));
            daob = DataAccessUtil.getInstance().get(sql);
            CacheUtil.addToCache("TEMPLATE_ACTIONS",daob,tableNames);
        }
        Criteria installCrit = new Criteria(Column.getColumn("TemplateActions","TEMPLATEID"),templateId,0);
        installCrit = installCrit.and(new Criteria(Column.getColumn("TemplateActions","ACTIONNAME"),"Run Script",0));
        installRow = daob.getRow("TemplateActions",installCrit);
        if(installRow!=null){
            isEnabled = true;
        }
        else{
            isEnabled = false;
        }
        return isEnabled;
    }
    public DataObject getRequestTemplateListDO() throws Exception {
        // The template list is loaded once with only the four columns read below, and it is shared
        // through the cache by getParentService and isCatalogTemplate.
        Object cacheObj = SDCacheUtil.getFromCache("ALL_TEMPLATES_DO_FOR_PARENT_SERVICE");
        DataObject stdo = null;
        if (cacheObj != null) {
            stdo = (DataObject) cacheObj;
        } else {
            SelectQuery sqlimpl = new SelectQueryImpl(Table.getTable("RequestTemplate_List"));
            sqlimpl.addSelectColumn(Column.getColumn("RequestTemplate_List", "TEMPLATEID"));
            sqlimpl.addSelectColumn(Column.getColumn("RequestTemplate_List", "TEMPLATENAME"));
            sqlimpl.addSelectColumn(Column.getColumn("RequestTemplate_List", "PARENT_SERVICE"));
            sqlimpl.addSelectColumn(Column.getColumn("RequestTemplate_List", "IS_CATALOG_TEMPLATE"));
            stdo = DataAccessUtil.getInstance().get(sqlimpl);
            ArrayList tNames = new ArrayList(2);
            tNames.add("RequestTemplate_List");
            SDCacheUtil.addToCache("ALL_TEMPLATES_DO_FOR_PARENT_SERVICE", stdo, tNames);
        }
        return stdo;
    }

    public Long getParentService(Object templateNameOrID) throws Exception {
        if (templateNameOrID == null || "".equals(templateNameOrID.toString())) {
            throw new Exception("Invalid template ID or Name - " + templateNameOrID);
        }
        Long serviceID = null;
        String templateName = null;
        Long templateID = null;
        Criteria templateCrit = null;
        try {
            // Numeric input is treated as a template ID and anything else as a name. A template
            // whose name is all digits therefore cannot be found by name.
            templateID = new Long(Long.parseLong(templateNameOrID.toString()));
            templateCrit = new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"), templateID, 0);
        }
        catch (NumberFormatException nfe) {
            templateName = templateNameOrID.toString();
            templateCrit = new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATENAME"), templateName, 0);
        }
        DataObject stdo = getRequestTemplateListDO();
        // A result with no RequestTemplate_List rows means no template exists at all, and that is
        // reported as an error.
        if (stdo.containsTable("RequestTemplate_List")) {
            Row r = stdo.getRow("RequestTemplate_List", templateCrit);
            serviceID = (Long) r.get("PARENT_SERVICE");
            String serviceName = (String) r.get("TEMPLATENAME");
            Boolean isCatalogTemplate = (Boolean) r.get("IS_CATALOG_TEMPLATE");
             // A catalog template must have a parent service. A template that is not in the
             // catalog may return null.
             if (isCatalogTemplate && serviceID == null) {
            throw new Exception("No Parent service for this template  " + serviceName + ":" + templateID);
             }
            return serviceID;
        } else {
            throw new Exception("No Template Entry found for this ID/Name: " + templateNameOrID);
        }
    }

    public boolean isCatalogTemplate(Object templateNameOrID) throws Exception {
        if (templateNameOrID == null || "".equals(templateNameOrID.toString())) {
            throw new Exception("Invalid template ID or Name - " + templateNameOrID);
        }
        Boolean isCatalogTemplate = null;
        String templateName = null;
        Long templateID = null;
        Criteria templateCrit = null;
        try {
            templateID = new Long(Long.parseLong(templateNameOrID.toString()));
            templateCrit = new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"), templateID, 0);
        }
        catch (NumberFormatException nfe) {
            templateName = templateNameOrID.toString();
            templateCrit = new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATENAME"), templateName, 0);
        }
        DataObject stdo = getRequestTemplateListDO();
        if (stdo.containsTable("RequestTemplate_List")) {
            Row r = stdo.getRow("RequestTemplate_List", templateCrit);
            Long serviceID = (Long) r.get("PARENT_SERVICE");
            String serviceName = (String) r.get("TEMPLATENAME");
            isCatalogTemplate = (Boolean) r.get("IS_CATALOG_TEMPLATE");
            // This is the same rule as in getParentService: a catalog template without a parent
            // service is an error.
            if(isCatalogTemplate && serviceID == null){
                throw new Exception("No Parent service for this template  " + serviceName + ":" + templateID);
            }
            return isCatalogTemplate;
        } else {
            throw new Exception("No Template Entry found for this ID/Name: " + templateNameOrID);
        }
    }
    public boolean isFieldPresent(List<FieldDetail> fieldList, String fieldToCheck) {
        FieldDetail fd = getFieldDetailObject(fieldList, fieldToCheck);
        return (fd != null);
    }
    
    public int getFieldPosition(List<FieldDetail> fieldList, String fieldToCheck) {
        FieldDetail fd = getFieldDetailObject(fieldList, fieldToCheck);
        // This returns -1 when the field is absent.
        return (fd != null) ? fd.getPosition() : -1;
    }

    public String getFieldValue(List<FieldDetail> fieldList, String fieldName) {
        FieldDetail fd = getFieldDetailObject(fieldList, fieldName);
        if(fd != null) {
            // This returns null both when the field is absent and when its value is null, and the
            // caller cannot tell the two apart.
            return (fd.getValue() != null) ? fd.getValue().toString() : null;
        } else {
            return null;
        }
    }
}
