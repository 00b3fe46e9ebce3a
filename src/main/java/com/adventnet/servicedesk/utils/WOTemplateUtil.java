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
import com.adventnet.servicedesk.common.FieldDetail;
import com.calvodex.servicedesk.utils.RequestTemplateCacheUtil;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.servlet.http.HttpServletRequest;
import org.json.JSONObject;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.workflow.action.InternalAPICallDetail;
import com.calvodex.sdpod.v3api.workflow.util.lifecycle.RequestLifeCycleUtil;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;
import com.calvodex.servicedesk.utils.WorkOrderToAssetUtil;
import java.util.Hashtable;
import java.util.Map;
import com.calvodex.sdpod.v3api.utils.workorder.RequestUDFUtil;
import com.calvodex.servicedesk.sdpapi.v2.executor.resources.ResourceQuestionUtil;
import com.calvodex.servicedesk.utils.SDPThreadLocal;
import com.calvodex.servicedesk.utils.ServiceTemplateUtil;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.SortColumn;
import com.calvodex.common.util.CustomModuleConstants;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handlerimpl.UDFValueHandler;
import com.calvodex.servicedesk.additionalfields.AdditionalFieldUtil;
import com.calvodex.servicedesk.utils.CustomModuleUtil;
import com.calvodex.servicedesk.utils.SDQueryExecutor;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import com.adventnet.servicedesk.archive.util.SDArchiveWOUtil;
import com.adventnet.servicedesk.tasks.TemplateTaskReqUtils;
import com.adventnet.servicedesk.workorder.form.WorkOrderForm;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.model.table.CVTableModel;
import com.adventnet.servicedesk.query.util.HdAdminSelectQueryUtil;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.util.SDCacheUtil;
import java.util.List;
import com.adventnet.servicedesk.helpdesk.util.ApprovalUtil;
import com.adventnet.servicedesk.util.QueueUtil;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.servicedesk.v3api.utils.AdminAuditHistoryUtil;
import java.text.MessageFormat;
import java.util.Date;
import java.util.TreeMap;
import org.json.JSONArray;
import com.adventnet.ds.query.QueryConstants;
import com.calvodex.servicedesk.security.XSSEncoder;
import com.adventnet.persistence.DataAccessException;
import java.util.Arrays;
import com.calvodex.mdh.MDHThreadLocal;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import com.adventnet.ds.query.DerivedColumn;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.common.util.SDModuleDetail;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.servicedesk.v3api.utils.CustomPermissionUtil;
import com.calvodex.servicedesk.v3api.utils.InlineImageUtil;
import com.adventnet.servicedesk.change.ChangeManagementUtil;
import com.adventnet.servicedesk.helpdesk.CommonListForm;
import com.calvodex.servicedesk.common.ReadOnlyMap;
import com.calvodex.servicedesk.utils.ChangeTemplateUtil;
import java.util.MissingResourceException;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.calvodex.servicedesk.change.db.CMQueryUtil;
import org.json.JSONException;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;

/**
 * Singleton helper for request templates, shared through getInstance(); the instance registered as
 * "WOTEMPLATE_UTIL" is used in preference to a plain WOTemplateUtil.
 */
public class WOTemplateUtil {
    
    private static WOTemplateUtil woTemplateUtil = null;
    private static Logger logger = Logger.getLogger(WOTemplateUtil.class.getName());
    protected static ArrayList<String> requestTemplateTableNames = new ArrayList<String>(19);
    private static WorkOrderUtil woUtil=null;
    private static SDAuthorizationUtil sdAuthUtil=null;
    public final String defaultTemplate = "Default Request";
    public final String defaultServiceItem="Default Service Item";
   
    public static final String DISPLAYNAME = "label";
    public static final String POSITION = "position";
    public static final String REQUESTER_SET = "requester_can_set";
    public static final String REQUESTER_VIEW = "requester_can_view";
    public static final String MANDATORY = "is_mandatory";
    public static final String FIELDNAME = "field_name";
    public static final String FORM_NAME = "form_name";
    public static final String RESOURCE_NAME = "resource_name";
    public static final String QUESTION_NAME = "question_name";
    public static final String LAYOUT = "layout";
    public static final String FIELDTYPE = "display_type";
    public static final String COLSPAN = "colspan";
    public static final String ROWSPAN = "rowspan";
    public static final String REQUESTER_DETAILS = "requester_details";
    public static final String ROW = "row_id";
    public static final String COLUMN = "column_id";
    public static final String SINGLE_LINE = "single_line";
    public static final String MULTI_LINE = "multi_line";
    public static final String MULTI_SELECT = "multi_select";
    public static final String PICK_LIST = "pick_list";
    public static final String NUMERIC = "numeric";
    public static final String DATE_FIELD = "datetime";
    public static final String DECIMAL = "decimal";
    public static final String LABEL = "Label";
    public static final String CHECKBOX = "check_box";
    public static final String SIMPLE_QUESTION = "simple_question";
    public static final String TEXT_AREA = "text_area";
    public static final String FAFR_KEY = "fafr_key";
    public static final String DESCRIPTION = "description";
    public static final String IS_PII = "is_pii";
    
    static {
        requestTemplateTableNames.add("LevelDefinition");
        requestTemplateTableNames.add("StatusDefinition");
        requestTemplateTableNames.add("ModeDefinition");
        requestTemplateTableNames.add("PriorityDefinition");
        requestTemplateTableNames.add("CategoryDefinition");
        requestTemplateTableNames.add("UrgencyDefinition");
        requestTemplateTableNames.add("ImpactDefinition");
        requestTemplateTableNames.add("RequestTypeDefinition");
        requestTemplateTableNames.add("RequestTemplate_List");
        requestTemplateTableNames.add("RequestTemplate_Fields");
        requestTemplateTableNames.add("RequestTemplate_UDF");
        requestTemplateTableNames.add("Form_Customizer");
        requestTemplateTableNames.add("ColumnAliases");
        requestTemplateTableNames.add("Request_UDF_PickListValues");
        requestTemplateTableNames.add("ServiceDefinition");
        
    }
    
    /**
     * The first call builds the instance. If WorkOrderUtil or the authorization util cannot be
     * obtained, this is only logged, the instance is still returned, and woUtil and sdAuthUtil
     * stay null.
     */
    public static synchronized WOTemplateUtil getInstance() throws Exception {
        if(woTemplateUtil == null) {
            ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
            woTemplateUtil = (WOTemplateUtil) sdUtil.getUtilClassInstance("WOTEMPLATE_UTIL", null);
            if(woTemplateUtil == null) {
                woTemplateUtil = new WOTemplateUtil();
            }
            try{
                woUtil=WorkOrderUtil.getInstance();
                sdAuthUtil = HdServiceDeskUtil.getSDAuthorizationUtil();
            }
            catch(Exception e){
                logger.log(Level.SEVERE,"Exception Getting Instance of WOTemplateUtil ");
            }
        }
        return woTemplateUtil;
    }
    
    public String getTemplateName(Long tempId) throws Exception{
        ArrayList tableNames = new ArrayList(1);
        tableNames.add("RequestTemplate_List");
        // The id-to-name map is cached under one fixed key for all callers, and
        // RequestTemplate_List is passed as its table list.
        HashMap templateNameMap = (HashMap) CacheManager.getCacheRepository().getFromCache("TEMPLATE_NAMES_ALL", tableNames, false);
        if(templateNameMap == null)
        {
        	HashMap hm=null;
        	try{
            ServiceDeskUtil.getInstance();
              // With an MSP license, the caller's MSPThreadLocal value is swapped for an empty map
              // while the shared map is built, then put back in the finally block even if building
              // throws.
              if(ServiceDeskUtil.isMSPLicense()){
              	hm=MSPThreadLocal.get();
            	MSPThreadLocal.set(new HashMap());	
            }  
            templateNameMap = setTemplateMap(true);
        	}finally{
        		ServiceDeskUtil.getInstance();
 	            if(ServiceDeskUtil.isMSPLicense()){ MSPThreadLocal.set(hm);}
        	}
	        CacheManager.getCacheRepository().addToCache("TEMPLATE_NAMES_ALL", templateNameMap, tableNames);
        }
	    // An unknown id gives null, and the map is logged at INFO level.
	    String tempName = (String) templateNameMap.get(tempId);
	    if(tempName == null){
	        logger.log(Level.INFO,"getTemplateName >> tempId : {0} >>  templateNameMap : {1}",new Object[]{tempId,templateNameMap});
	    }
	    return tempName;
    }
    
    public JSONObject getTemplateNameAsJSON(Long tempId)throws Exception{
        JSONObject reqTemObj = null;
        if(getTemplateName(tempId)!=null){
            reqTemObj = new JSONObject();
            reqTemObj.put("id",tempId+"");
            reqTemObj.put("name",getTemplateName(tempId));
        }
        return reqTemObj;
    }
    
    public Boolean isRequestTemplateIdExists(Long requestTemplateId) throws Exception{
        WOTemplateUtil woTempUtil = WOTemplateUtil.getInstance();
        String  requestTemplateName = woTempUtil.getTemplateName(requestTemplateId);
       return requestTemplateName != null;
    }
    
    /**
     * Matching is a linear, case-insensitive scan of an id-to-name map. If two names differ only
     * by case, HashMap iteration order decides which id is returned. Unlike getTemplateName, the
     * map is built here without the MSPThreadLocal swap.
     */
    public Long getTemplateId(String tempName) throws Exception{
        ArrayList tableNames = new ArrayList(1);
        tableNames.add("RequestTemplate_List");
        HashMap templateIdMap = (HashMap) CacheManager.getCacheRepository().getFromCache("TEMPLATE_ID_ALL", tableNames, false);
        if(templateIdMap == null)
        {
            templateIdMap = setTemplateMap(true);
	    CacheManager.getCacheRepository().addToCache("TEMPLATE_ID_ALL", templateIdMap, tableNames);
        }
	Long tempId = null;
	Iterator iter = templateIdMap.keySet().iterator();
	while(iter.hasNext()) {
	    tempId = (Long)iter.next();
	    String name = (String)templateIdMap.get(tempId);
	    if(name.equalsIgnoreCase(tempName)) {
		return tempId;
	    }
	    // Reset so that a scan with no match returns null rather than the last key visited.
	    tempId = null;
	}
	return tempId;
    }
    
    /**
     * true gives an id-to-name map; false or null gives name-to-id, where a later row with a
     * duplicate name overwrites the earlier id.
     */
    public HashMap setTemplateMap(Boolean order) throws Exception{
        DataObject rtlDO = this.getDOForTemplateMap();
        Iterator rtRows = rtlDO.getRows("RequestTemplate_List"); 
        Row rtr = null;
        HashMap templateMap = new HashMap(10);
        while(rtRows.hasNext())
        {
            rtr = (Row)rtRows.next(); 
	    if(order != null && order.equals(true)){
		 templateMap.put(rtr.get("TEMPLATEID"),rtr.get("TEMPLATENAME"));
	    }
	    else{
		 templateMap.put(rtr.get("TEMPLATENAME"),rtr.get("TEMPLATEID"));
		
	    }
        }
        return (templateMap);
    }
    
    public DataObject getDOForTemplateMap() throws Exception{
        return RequestTemplateCacheUtil.getInstance().getAllTemplatesDOFromCache();
    }
    
    public Long getDefaultTemplateID() throws Exception{
        return (this.getTemplateId(defaultTemplate));
    }
    
    public String getDefaultTemplateName() throws Exception{
        return this.defaultTemplate;
    }
    
    /**
     * nameOrId must not be null. Both joins use TEMPLATEID, and the selection includes all columns
     * of the three tables.
     */
    public SelectQuery getRequestTemplateSQL(Object nameOrId) throws Exception{
        SelectQuery sql = null;
        SelectQueryImpl rtSql = new SelectQueryImpl(Table.getTable("RequestTemplate_List"));     
        Join defFldVals = new Join("RequestTemplate_List","RequestTemplate_Fields", new String[] {"TEMPLATEID"}, new String[] {"TEMPLATEID"},1);
        Join actions=new Join("RequestTemplate_List","TemplateActions", new String[] {"TEMPLATEID"}, new String[] {"TEMPLATEID"},1);
        
        Criteria rtcr = null;
        Long tempID = null;
        String tempName = null;
        // A numeric value is treated as the template id, anything else as the template name
        try
        {
            // A string such as "301" is always taken as an id, so a template whose name is all
            // digits cannot be found by name here.
            tempID = new Long(nameOrId.toString());
            rtcr = new Criteria(Column.getColumn("RequestTemplate_List","TEMPLATEID"), tempID, 0);
        }
        catch(NumberFormatException nfe)
        {
            tempName = nameOrId.toString();
            rtcr = new Criteria(Column.getColumn("RequestTemplate_List","TEMPLATENAME"), tempName, 0);
        }
        logger.log(Level.FINE,"getRequestTemplateSQL >> rtcr crit {0}", rtcr);
        rtSql.addJoin(defFldVals);
        rtSql.addJoin(actions);
        rtSql.setCriteria(rtcr);
        rtSql.addSelectColumn(Column.getColumn("RequestTemplate_List","*"));
        rtSql.addSelectColumn(Column.getColumn("RequestTemplate_Fields","*"));
        rtSql.addSelectColumn(Column.getColumn("TemplateActions","*"));
        sql = rtSql;
        
        return sql;
    }
    
    public ArrayList getWorkOrderFieldDetails(HttpServletRequest request, Object requestTemplate, String userType, String woID, String mode, DataObject woPersonality) throws Exception{
        return getWorkOrderFieldDetails(request, requestTemplate, userType, woID, mode, woPersonality,Boolean.FALSE);
    }

    public ArrayList getWorkOrderFieldDetails(HttpServletRequest request, Object requestTemplate, String userType, String woID, String mode, DataObject woPersonality, boolean isArchiveMode) throws Exception {
        return getWorkOrderFieldDetails(request, requestTemplate, userType, woID, mode, woPersonality, isArchiveMode, Boolean.FALSE);
    }
    
    /**
     * An empty template falls back to "Default Request". A missing user type falls back to the
     * cached login type, or "Requester" if that lookup fails.
     */
    public ArrayList getWorkOrderFieldDetails(HttpServletRequest request, Object requestTemplate, String userType, String woID, String mode, DataObject woPersonality, boolean isArchiveMode, boolean fromFAFR) throws Exception{
        ArrayList fields = null;
        logger.log(Level.FINE,"in getWorkOrderFieldDetails >> RequestTemplate:{0} userType:{1} woID:{2} mode:{3} isArchiveMode:{4}", new Object[]{requestTemplate, userType, woID, mode, isArchiveMode});
        if(requestTemplate == null || requestTemplate.equals("")){
            requestTemplate = this.getDefaultTemplateName();
        }
        if (userType == null || userType.equals("")){
            try{
                userType = HdServiceDeskUtil.getInstance().getUserTypeFromCache();
            }catch(Exception utexp){
                logger.log(Level.SEVERE, "Could not fetch user type from login. UserType will be set as Requester. " ,utexp.getCause());
                userType =  "Requester";
            }
        }
        if(userType == null){
            userType = "requester";
        }
        // Technicians always get the full field list, fromFAFR included, whatever the mode.
        // Non-technicians in View mode get the requester field set.
        if("Technician".equalsIgnoreCase(userType)){
            fields = getTemplateFieldDetails(request,requestTemplate.toString(),userType,fromFAFR);
        }
        else if("View".equalsIgnoreCase(mode)){
            fields = getRequesterTemplateFields(request,requestTemplate.toString());
        }
        else{
            fields = getTemplateFieldDetails(request,requestTemplate.toString(),userType);
             // Editors of the request do not get the editor field
             if(mode!=null && fields!=null && fields.size()>0 && woID!=null && (HdSDAuthorizationUtil.getInstance()).isEditor(new Long(woID)))
             {
            	 FieldDetail field = null;
            	 // Only the first EDITORID field is removed, and the break stops the index loop
            	 // right after the removal.
            	 for(int fieldCount=0;fieldCount<fields.size();fieldCount++){
            		 field = (FieldDetail) fields.get(fieldCount);
            		 if(field.getName().equalsIgnoreCase("EDITORID"))
            		 {
            			 fields.remove(field);
            			 break;
            		 }
            	 }
             }
         }
        // Each branch above must return a non-null list, or the sort throws. Sorting first keeps
        // the extra fields added below after every template field.
        Collections.sort(fields,FieldDetail.FIELD_POSITION_ASC);
        if(mode != null){
            Integer maxIndex = getMaxPosition(fields);
            // For example, if the highest position is 12, the extra fields start at 13.
            maxIndex = maxIndex + 1;
            fields.addAll(getWOExtraFields(mode,userType,maxIndex));
        }
        if (woID != null){
            if(mode != null) {
                // When woID and mode are both set, requestTemplate must be a numeric id. A name,
                // including the default "Default Request", makes Long.valueOf throw
                // NumberFormatException.
                ArrayList createOnlyFields = getCreateOnlyFields(Long.valueOf(requestTemplate.toString()), woPersonality);
                if(createOnlyFields != null) {
                    fields = removeFields(fields, createOnlyFields);
                }
            }
            if(! isArchiveMode){
            	// Values are filled in only after create-only fields are removed, so removed
            	// fields never receive values.
            	setWorkOrderValues(request,fields, woID, woPersonality, requestTemplate.toString());
            } else {
            	setArcWorkOrderValues(fields, woID, woPersonality);
            }
        }
        if ("View".equalsIgnoreCase(mode)){
            // View mode needs a numeric woID. A null woID makes parseLong throw
            // NumberFormatException.
            Long lWoid = Long.parseLong(woID);
            if(!isArchiveMode){
            	fields = getRequiredFields(fields,mode,lWoid, woPersonality);
            } else {
            	fields = getRequiredFieldsForArcWO(fields,mode);
            }
        }
        return fields;
    }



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
                    val = fieldValues.get(fd.getFormName());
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



	

	public ArrayList getTemplateFieldDetails(HttpServletRequest request, Object requestTemplate, String user,String from, boolean fromFAFR) throws Exception{
		long d1=0,d2=0;
		d1 = System.nanoTime();
		String reqTemplate="";
		Long requestTemplateID = null;
		Boolean isFAFR =false;
		if (request != null && ( (request.getRequestURI() !=null && request.getRequestURI().contains("FieldFormRule")) || "getFieldJson".equalsIgnoreCase(request.getParameter("action")))){
			isFAFR=true;
		}
		logger.log(Level.FINE,"in getTemplateFieldDetails >> requestTemplate:{0} userType:{1}",new Object[]{requestTemplate,user});
		if (fromFAFR){
			isFAFR = true;
		}
		if(requestTemplate!=null && !requestTemplate.equals("")) {
			try{
				requestTemplateID = new Long(requestTemplate.toString());
				boolean isServiceTemplate = ServiceCatalogUtil.getInstance().isCatalogTemplate(requestTemplateID);
				// The template named "Default Service Item" counts as a service template even when
				// the catalog check says otherwise.
				if ("Default Service Item".equals(getTemplateName(requestTemplateID))) {
					isServiceTemplate = true;
				}
				if (-1 != requestTemplateID) {
					// Dispatch compares exact class names, so a subclass not listed here never
					// switches between the request and service template builders; each branch
					// calls the other builder, which returns at once for its own kind.
					if (isServiceTemplate && (this.getClass().getName().equals("com.adventnet.servicedesk.utils.WOTemplateUtil") || (ServiceDeskUtil.isMSPOrSCP() && this.getClass().getName().equals("com.adventnet.servicedesk.utils.MSPWOTemplateUtil")))) {
						return ServiceTemplateUtil.getInstance().getTemplateFieldDetails(request, requestTemplate, user, from);
					}
					if (!isServiceTemplate && (this.getClass().getName().equals("com.calvodex.servicedesk.utils.ServiceTemplateUtil") || (ServiceDeskUtil.isMSPOrSCP() && this.getClass().getName().equals("com.calvodex.servicedesk.utils.MSPServiceTemplateUtil")))) {
						return getInstance().getTemplateFieldDetails(request, requestTemplate, user, from);
					}
				}
				reqTemplate = getTemplateName(requestTemplateID);
				if(requestTemplateID == -1){
					reqTemplate = "global_fafr";
				}
			}catch(NumberFormatException nfe){
				// A non-numeric value is taken as a template name; its ID is resolved by name
				// further down.
				reqTemplate = requestTemplate.toString();
			}catch(Exception ue){
				logger.log(Level.SEVERE,"UnKnown exception in getTemplateFieldDetails :{0}  {1}",new Object[]{requestTemplate,ue});
			}
		}
		else{
			reqTemplate = "Default Request";
		}
		logger.log(Level.FINE,"reqTemplate is {0}",reqTemplate);
		
		if(requestTemplateID==null){
			requestTemplateID = getTemplateId(reqTemplate);
		}
		
		String usr = "_TCH";
		if ("requester".equalsIgnoreCase(user)) {
			usr = "_REQ";
		}
		
		// The cache key is template ID plus user kind plus an optional "_FAFR" suffix, e.g.
		// template 5 for a requester gives "REQUEST_TEMPLATE_FIELD_DETAILS_5_REQ".
		String cacheName = "REQUEST_TEMPLATE_FIELD_DETAILS_"+requestTemplateID.toString()+usr;
		// Template -1 has no single template, so the key uses the request's "module" parameter
		// instead, or "SERVICE" without a request.
		if(requestTemplateID==-1){
			if(request!=null){
				cacheName = "REQUEST_TEMPLATE_FIELD_DETAILS_"+request.getParameter("module")+usr;
			}else{
				cacheName = "REQUEST_TEMPLATE_FIELD_DETAILS_SERVICE"+usr;
			}
		}
		if(isFAFR){
			cacheName = cacheName+"_FAFR";
		}
		logger.log(Level.FINE,"getting templateFieldDetails from cache {0}",cacheName);

		Long serviceId = null;
		try {
			if (request != null) {
				String serviceIdStr = request.getParameter("serviceId");
				if (serviceIdStr != null) {
					serviceId = new Long(serviceIdStr);
				}
			}
			if(serviceId == null && requestTemplateID != -1){
				serviceId = getParentService(requestTemplateID);
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE,"Exception @ getTemplateFieldDetails(...) - {0}",e);
		}
		// The thread-local SERVICEID is set before the field list is built; for template -1 it is
		// set even when the service ID is null.
		if(serviceId != null || requestTemplateID == -1){
			HashMap locals = new HashMap();
			locals.put("SERVICEID",serviceId);
			SDPThreadLocal.set(locals);
		}
		ArrayList fields = (ArrayList) CacheManager.getCacheRepository().getFromCache(cacheName, requestTemplateTableNames, false);
		
		// Rebuild when nothing is cached or for the default service item
		if(fields==null || fields.size()==0 || "Default Service Item".equals(reqTemplate)){
			logger.log(Level.FINE,"Creating {0} Cache form scratch for template {1}",new Object[]{cacheName,requestTemplateID});
			fields = new ArrayList(25);
			fields.addAll(getDefaultFields());
			logger.log(Level.FINE,"getTemplateFieldDetails >>  default field size {0} fields are :{1}",new Object[]{fields.size(),fields});
					
			if(isFAFR){
				fields.addAll(getUDFFields(RequestUDFUtil.getInstance().getUDFTableList(true, false,true, false), true));
			}else{
				fields.addAll(getUDFFields());
			}
			logger.log(Level.FINE,"getTemplateFieldDetails >>  total field size {0}",new Object[]{fields.size()});
			
			// "global_fafr" only labels the global template; the customizer lookup gets an empty
			// name for it.
			if(requestTemplateID==-1 && reqTemplate.equals("global_fafr")){
				reqTemplate="";
			}
			// Fetched once and passed to the three steps below so they share one customizer
			// snapshot; each step refetches only if it lacks the Form_Customizer table.
			DataObject fcDO =  getCustomizerDataForTemplate(reqTemplate);
			this.setTemplateDefaultValues(fields,reqTemplate,fcDO);
			this.setFieldConstraints(fields,reqTemplate,user,fcDO);
			if("requester".equalsIgnoreCase(user)){
				fields = this.removeUnWantedFields(fields,reqTemplate,user,fcDO);
			}
			logger.log(Level.FINE,"adding templateFieldDetails to cache {0}",cacheName);
			// The list is stored as a copy, so the later reassignment from removeUnWantedFields
			// does not replace the cached list.
			CacheManager.getCacheRepository().addToCache(cacheName, fields.clone(),requestTemplateTableNames);
		}
		// Per-request changes are made on clones of each FieldDetail, not on the objects held in
		// the cache.
		ArrayList clonedFields = new ArrayList(fields.size());
		FieldDetail fd = null;
		FieldDetail fdCloned = null;
		Iterator fdIter = fields.iterator();
		while(fdIter.hasNext()){
			fd = (FieldDetail)fdIter.next();
			fdCloned = (FieldDetail)fd.clone();
			if(fdCloned.getName().equals("STATUSID")){
				// Without a request, STATUSID keeps the allowed values from the cached copy.
				if (request != null) {
					fdCloned.setAllowedValues(HdServiceDeskUtil.getAsArrayList(woUtil.getInstance().statusDefinitionFGA(request, HdServiceDeskUtil.getInstance().getStatusID("Open"))));
				}
			} else if (fdCloned.getName().equals("SITEID") || fdCloned.getName().equals("TECHNICIANID") || fdCloned.getName().equals("GROUPID")) {
				this.addSGTAllowedValuesForFeildDetails(fdCloned);
			}
			// MSP changes are skipped for template -1 and for requesters.
			if (ServiceDeskUtil.isMSPOrSCP() && requestTemplateID!=-1 && !"requester".equalsIgnoreCase(user)) {
				this.modifyFieldDetails(fdCloned);
			}
			clonedFields.add(fdCloned);
		}
		return clonedFields;
	}
	
	protected void setTemplateDefaultValues(ArrayList fields, String reqTemplate,DataObject fcDO) throws Exception{
		String[] s = RequestUDFUtil.getInstance().getUDFTableList(false, false,true, false).toArray(new String[0]);
		Criteria gdcr = new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), s, 8);
		this.setTemplateDefaultValues(fields, reqTemplate,fcDO,gdcr);
	}	

	protected void setTemplateDefaultValues(ArrayList fields, String reqTemplate,DataObject fcDO,Criteria udfTableCrit) throws Exception{

		Object defValue = null;
		DataObject rtDO = null; // RequestTemplateDO
		if(fcDO==null || !fcDO.containsTable("Form_Customizer")){
			fcDO =  getCustomizerDataForTemplate(reqTemplate);
		}
		// Reuses the customizer data when it already holds RequestTemplate_Fields, avoiding a
		// second query.
		if(fcDO.containsTable("RequestTemplate_Fields")){
			rtDO = fcDO;
		}else{
			SelectQuery sql = getRequestTemplateSQL(reqTemplate);
			rtDO = DataAccessUtil.getInstance().get(sql);
		}
		
		// Fetching default value for UDF Fields
		DataObject gdDO = DataAccessUtil.getInstance().get("ColumnAliases",udfTableCrit);
		logger.log(Level.FINE,"rtDO : {0}",rtDO);
		FieldDetail fd = null;
		Iterator fldIter = fields.iterator();
		while(fldIter.hasNext()){
			fd = (FieldDetail)fldIter.next();
			String fldName = fd.getName();

			Long udf_id = fd.getColumnAliasId();
			String defValTable = null;
			String columnName = null;
			if (fd.getIsUDF()) {
				columnName = fd.getName();
				fldName = fd.getDisplayName();
			} else {
				defValTable = "RequestTemplate_Fields";
				columnName = fd.getName();
				fldName = fd.getName().toLowerCase();
				// The name is cut at the first "id", so "STATUSID" becomes "status"; an "id"
				// earlier in a name cuts there too.
				int idx = fldName.indexOf("id");
				fldName = idx >= 0 ? fldName.substring(0,idx) : fldName;
			}
			try{
				if(fd.getIsUDF()){
					String api_key = getDynamicFieldName(fd.getType(),udf_id);
					Criteria fldCrit = new Criteria(Column.getColumn("Form_Customizer","FIELD_NAME"), api_key, 0);
					defValue = fcDO.getValue("Form_Customizer","DEFAULT_VALUE",fldCrit);
				} else {
					if("SERVICE".equals(columnName)){
						defValue = rtDO.getValue(defValTable,"SERVICEID",(Criteria)null);
					}else if("STATUSID".equals(columnName)){ // Fall back to the Open status when the stored status is not defined
						defValue = rtDO.getValue(defValTable,columnName,(Criteria)null);
						if(!WorkOrderUtil.getInstance().statusDefinition().containsKey(defValue)){
							defValue = HdServiceDeskUtil.getInstance().getStatusID("Open");
						}
					}else if("APPROVERS".equals(columnName)){
						defValue="";
					} else {
						defValue = rtDO.getValue(defValTable,columnName,(Criteria)null);
					}
				}
				logger.log(Level.FINE,"setTemplateDefaultValues >>> fieldName: {0} default value: {1}",new Object[]{fldName,defValue});
				// UDF dates 0 and -1 are left as they are; any other value must parse as a Long
				// and is turned into its decimal string, and a parse failure falls to the catch
				// below.
				if(defValue != null && !defValue.equals("") && columnName.indexOf("UDF_DATE") >= 0 && !defValue.equals(new Long("0")) && !defValue.equals(new Long("-1"))){
					Long date = new Long(defValue.toString());
					defValue = date + "";
				}
				// A template value takes precedence; the column's own default is used only when
				// the template stores none.
				if(defValue == null && fd.getIsUDF() ){ // Fall back to the UDF default value from the ColumnAliases table
					Criteria newCR = udfTableCrit.and(new Criteria(Column.getColumn("ColumnAliases","COLUMNALIASESID"),udf_id,0));
					logger.log(Level.FINE,"setTemplateDefaultValues >>> new Crieria is {0}",newCR);
					defValue = gdDO.getValue("ColumnAliases","DEFAULT_VALUE",newCR);
				}
				fd.setValue(defValue);
				fd.setDefaultValue(defValue);
			}catch(Exception er){
				// Failures for these three columns are not logged, and the field keeps no value or
				// default from this pass.
				if(!(columnName.equals("REQUESTERDETAILS") || columnName.equals("REQUESTER_NAME") || columnName.equals("SPACEID"))){
					logger.log(Level.SEVERE,"Exception fetching default value for "+columnName,er);
				}
			}
		}
	}
		
	protected void setFieldConstraints(ArrayList fields, String reqTemplate, String user) throws Exception{
		this.setFieldConstraints(fields, reqTemplate, user, null);
	}
	
	protected void setFieldConstraints(ArrayList fields, String reqTemplate, String user,DataObject fcDO) throws Exception{
		if(fcDO==null || !fcDO.containsTable("Form_Customizer")){
			fcDO =  getCustomizerDataForTemplate(reqTemplate);
		}

		FieldDetail fd = null;
		Iterator fldIter = fields.iterator();
		while(fldIter.hasNext()){
			fd = (FieldDetail)fldIter.next();
			String confTable = "Form_Customizer";
			String fieldName = null;
			if (fd.getIsUDF()) {
				fieldName = getDynamicFieldName(fd.getType(), fd.getColumnAliasId());
			}else{
				fieldName = fd.getName().toLowerCase();
				// Same "id" cut as in setTemplateDefaultValues, so the name matches
				// Form_Customizer.FIELD_NAME.
				int idx = fieldName.indexOf("id");
				if(idx >= 0){
					fieldName = fieldName.substring(0,idx);
				}
			}
			Criteria fldcr = new Criteria(Column.getColumn("Form_Customizer","FIELD_NAME"), fieldName,0,false);
			Row mevRow = fcDO.getRow("Form_Customizer",fldcr);
			
			// Defaults when no customizer row exists: optional, editable, viewable, position -1.
			Boolean mand=false,edit = true,view=true;
			Integer pos = -1,rid=-1,cid=-1;
			if(mevRow!=null){
				mand = (Boolean)mevRow.get("MANDATORY");
				edit = (Boolean)mevRow.get("EDIT");
				view = (Boolean)mevRow.get("VIEWABLE");
				
				if(user !=null && user.toLowerCase().equals("requester")){
					pos =  (Integer)mevRow.get("INDEX_REQ");
				}else{
					pos =  (Integer)mevRow.get("INDEX_TECH");
				}
			} else {
				logger.log(Level.SEVERE,"FORM_CUSTOMIZER entry is null for the field :: {0}",fieldName);
				// Title, description and status still get shown at position 10, with only title
				// and status mandatory.
				if(fieldName.equals("title") || fieldName.equals("description") || fieldName.equals("status")) {
					mand= true;
					edit = true;
					view = true;
					pos = 10;
					if(fieldName.equals("description")) {
						mand =false;
					}
				}
			}
			// A null column in the customizer row falls back to the same defaults.
			if(mand!=null){ fd.setMandatory(mand); }else{ fd.setMandatory(false);}
			if(edit!=null){ fd.setEditable(edit);}else{ fd.setEditable(true);}
			if(view!=null){ fd.setViewable(view);}else{ fd.setViewable(true);}
			if(pos!=null){ fd.setPosition(pos);}else{ fd.setPosition(-1);}
			
			if(rid!=null){ fd.setRowIndex(rid);;}else{ fd.setRowIndex(-1);}
			if(cid!=null){ fd.setColumnIndex(cid);}else{ fd.setColumnIndex(-1);}			
			
		}
	}

	protected ArrayList removeUnWantedFields(ArrayList fields, String reqTemplate, String user, DataObject fcDO) throws Exception{
		if(fcDO==null || !fcDO.containsTable("Form_Customizer")){
			fcDO =  getCustomizerDataForTemplate(reqTemplate);
		}

		FieldDetail fd = null;
		// Removals go to a copy while the original is iterated, which avoids a
		// ConcurrentModificationException.
		ArrayList posFields = (ArrayList) fields.clone();
		Iterator fldIter = fields.iterator();
		while(fldIter.hasNext()){
			fd = (FieldDetail)fldIter.next();
			String confTable = "Form_Customizer";
			String fieldName = null;
			if (fd.getIsUDF()) {
				fieldName = getDynamicFieldName(fd.getType(), fd.getColumnAliasId());
			}else{
				fieldName = fd.getName().toLowerCase();
				int idx = fieldName.indexOf("id");
				if(idx >= 0){
					fieldName = fieldName.substring(0,idx);
				}
			}
			Criteria fldcr = new Criteria(Column.getColumn("Form_Customizer","FIELD_NAME"), fieldName,0,false);
			Row mevRow = fcDO.getRow("Form_Customizer",fldcr);
			
			Integer pos = -1;
			if(mevRow!=null){
					pos =  (Integer)mevRow.get("INDEX_TECH");
			}
			// A field is kept only with a non-null position of 0 or more; a field without a
			// customizer row gets -1 and is dropped.
			if(pos!=null && pos>=0){}else{ // Removing the field when position is negative
				posFields.remove(fd);
			}
		}
		return posFields;
	}

	/**
	 * Returns the technician template fields without the ones that are not viewable.
	 * 
	 * @param request
	 * @param reqTemplate
	 * @return ArrayList
	 * @throws Exception
	 */
	public ArrayList getRequesterTemplateFields(HttpServletRequest request,String reqTemplate) throws Exception{
		ArrayList fields = getTemplateFieldDetails(request,reqTemplate,"technician");
		// Removals go to a copy while the original is iterated, as above.
		ArrayList reqFields = (ArrayList) fields.clone();
		FieldDetail fd = null;
		Iterator fldIter = fields.iterator();
		while(fldIter.hasNext()){
			fd = (FieldDetail)fldIter.next();
			if(fd.getViewable()==false){
				reqFields.remove(fd);
			}
		}
		logger.log(Level.FINE,"reqFields : {0}",reqFields);
		return reqFields;
	}
	
	/**
	 * Returns the UDF fields of the request UDF tables through getUDFFields(ArrayList, Boolean).
	 * @return
	 * @throws Exception
	 */
	public ArrayList getUDFFields() throws Exception {
		return getUDFFields(RequestUDFUtil.getInstance().getUDFTableList(true, false,true, false),false);
	}
	
	public ArrayList getUDFFields(ArrayList<String> udfTables, Boolean isFAFR) throws Exception {
		ArrayList udfFields = new ArrayList();
		for (String tableName : udfTables) {
			udfFields.addAll(getUDFFields(tableName, isFAFR));
		}
		return udfFields;
	}

	public ArrayList getTemplateSpecificQuestionFieldDetails(Long templateId) throws Exception {
        DataObject templateDO = ResourceQuestionUtil.getInstance().getCataLogResourcesQuestionsDO(templateId, true);
        ArrayList associatedResourceFieldDetails = new ArrayList();
        Iterator columnAliasesIterator = templateDO.getRows("ColumnAliases");
        // Tracks tables already added so that each table's UDF fields are added once, even when
        // several ColumnAliases rows share a table.
        ArrayList<String> uniqueTables = new ArrayList();
        while (columnAliasesIterator.hasNext()) {
            Row columnAliasesRow = (Row) columnAliasesIterator.next();
            String tableName = columnAliasesRow.getString("TABLENAME");
            if (!uniqueTables.contains(tableName)) {
                associatedResourceFieldDetails.addAll(getUDFFields(tableName, false));
                uniqueTables.add(tableName);
            }
        }
        return associatedResourceFieldDetails;
    }

    /**
     * Builds the field descriptions used by work-order templates: user-defined
     * fields read from the database and cached, the default field lists, and the
     * extra fields chosen by mode and user type.
     */


	/**
	 * Builds the UDF field list for '<code>udfTable</code>'. Entries are read
	 * from the cache when available, otherwise from the database, and the
	 * result is returned as clones of the cached entries.
	 */
	protected ArrayList getUDFFields(String udfTable, Boolean isFAFR) throws Exception {
		logger.log(Level.FINE, "in WOTemplateUtil.getUDFFields for table {0}", udfTable);
		// Dynamic field metadata is keyed by api key and is read only when the list is rebuilt.
		Map<String, Field> udfFieldDetails = UDFValueHandler.getDynamicFields(EntityFields.getFieldByName(Entity.getByName("request"), "udf_fields"));
		ArrayList tableNames = new ArrayList();
		tableNames.add("ColumnAliases");
		tableNames.add("Request_UDF_PickListValues");
		String fafrCacheName = "";
		if (isFAFR) {
			fafrCacheName = "_FAFR";
		}
		// The cache key is the table name plus "_FAFR" when isFAFR is true, so FAFR and non-FAFR
		// lists are cached apart; they differ in the refer flag set below. Both tables are passed
		// as the tables this entry depends on. isFAFR must be non-null, since it is unboxed above.
		ArrayList ufl = (ArrayList)CacheManager.getCacheRepository().getFromCache("UDF_FIELD_DETAILS_"+udfTable+fafrCacheName, tableNames, true);
		logger.log(Level.FINE, "From UDF_FIELD_DETAILS_"+udfTable+fafrCacheName+" CACHE:"+ufl);
		if (ufl == null) {
			// The product entity id is looked up once per rebuild and compared against each row's
			// REFERENCE_ENTITY_ID below.
			Long productReferId = CustomModuleUtil.getEntityID("product");
			ufl = new ArrayList();
			Criteria fieldCriteria = new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), udfTable, 0);
			DataObject udfDO = DataAccessUtil.getInstance().get("ColumnAliases", fieldCriteria);
			Iterator rows = udfDO.getRows("ColumnAliases");
			while (rows.hasNext()) {
				Row urow = (Row) rows.next();
                Long refEntityID = (Long) urow.get("REFERENCE_ENTITY_ID");
                // A non-null REFERENCE_ENTITY_ID marks a reference field. It decides the href, the
                // refer flag and whether options are loaded.
                Boolean isRefField = refEntityID != null;
				String colName = (String) urow.get("COLUMNNAME");
				String tableName = (String) urow.get("TABLENAME");
				String name = (String) urow.get("ALIASNAME");
				String type = (String) urow.get("FIELD_TYPE");
				String default_val = (String) urow.get("DEFAULT_VALUE");
				Boolean is_common = (Boolean) urow.get("IS_COMMON");
				String fieldGroup = (String) urow.get("FIELD_GROUP");
				// A field counts as active only when STATUS equals the "published" status id.
				// STATUS must be non-null, since it is unboxed.
				Boolean isActiveField = (((Long)urow.get("STATUS")).longValue() == AdditionalFieldUtil.getFieldStatusId("published"));
				Boolean is_pii = (Boolean) urow.get("IS_PII");
				
				Long columnAliasId = (Long) urow.get("COLUMNALIASESID");
				CustomModuleConstants.CustomFieldType cusFieldType = CustomModuleConstants.CustomFieldType.getFieldType(type);

				// This key is used as the field name, the form name, the href suffix and the
				// lookup key into udfFieldDetails. It must therefore match the keys that map uses.
				// For example, an api name "X" and column alias id 42 give "X_42".
				String apiKey = cusFieldType.getApiName()+ "_" + columnAliasId;

				FieldDetail fd = null;

				fd = new FieldDetail(apiKey, name, type);
				fd.setIsUDF(true);
				fd.setFormName(apiKey);
				fd.setColspan(1);
				fd.setDefaultValue(default_val);
				fd.setIs_common_udf(is_common);
				fd.setIsPIIField(is_pii);
				fd.setIsActiveField(isActiveField);
				if (fieldGroup != null && "resources".equalsIgnoreCase(fieldGroup)) {
					fd.setIsResource(Boolean.TRUE);
					String configStr = (String) urow.get("CONFIG_JSON");
					if (configStr != null && ! "".equals(configStr)) {
						JSONObject configJson = new JSONObject(configStr);
						// Each flag is applied only when its key is present, so absent keys leave
						// FieldDetail's own defaults in place.
						if (configJson.has("enable_cost")) {
							fd.setIsOptionHasCost(configJson.optBoolean("enable_cost"));
						}
						if (configJson.has("enable_image")) {
							fd.setIsOptionsHasImage(configJson.optBoolean("enable_image"));
						}
					}
					// A resource field that references the product entity is named "product". Any
					// other referenced entity is treated as "software".
					if(refEntityID != null)
					{
						if(refEntityID.equals(productReferId))
						{
							fd.setReferEntityName("product");
						}
						else
						{
							fd.setReferEntityName("software");	
						}
					}
				}
				
				// These are final because the anonymous transformer below fills them. The
				// LinkedHashMap keeps VALUE_INDEX order. If two options share a VALUE, both stay
				// in the list, but the map keeps only the later PickListID.
				final ArrayList pickListValues = new ArrayList();
				final HashMap listVlaues = new LinkedHashMap();
				// Options are loaded only for the four choice types, compared case-sensitively,
				// and only when the field is not a reference. Reference fields and all other types
				// get empty lists.
				if ((type.equals("Pick List") || type.equals("MultiSelect") || type.equals("CheckBox") || type.equals("Radio")) && refEntityID == null) {
					SelectQuery pickSQL = new SelectQueryImpl(Table.getTable("Request_UDF_PickListValues"));
					pickSQL.addSelectColumn(Column.getColumn("Request_UDF_PickListValues", "PickListID"));
					pickSQL.addSelectColumn(Column.getColumn("Request_UDF_PickListValues", "VALUE"));
					Criteria plCR = new Criteria(Column.getColumn("Request_UDF_PickListValues", "FIELD_ID"), columnAliasId, 0);
					// Options flagged IS_DELETED are left out.
					plCR = plCR.and(new Criteria(new Column("Request_UDF_PickListValues", "IS_DELETED"), Boolean.FALSE, 0));
					pickSQL.setCriteria(plCR);
					pickSQL.addSortColumn(new SortColumn("Request_UDF_PickListValues", "VALUE_INDEX", true));
					SDQueryExecutor.execQuery(pickSQL, new SDQueryExecutor.SDDataSetTransformer<Object>() {
						@Override
						public Object transform(DataSet ds) throws SQLException {
							while (ds.next()) {
								String val = ds.getAsString("VALUE");
								Long optionID = ds.getAsLong("PickListID");
								pickListValues.add(val);
								listVlaues.put(val, optionID);
							}
							return null;
						}
					});
				}
                fd.setAllowedValues(pickListValues);
                fd.setListValues(listVlaues);
				fd.setColumnAliasId(columnAliasId);
                if (isRefField) {
                    fd.setHrefURL("/requests/" + apiKey);
                    // In FAFR mode only the href is set and the refer flag is left untouched. This
                    // difference is why the FAFR list has its own cache key.
                    if(!isFAFR)
                    {
                    	fd.setIsReferField(true);
                    }
                } else {
                    fd.setIsReferField(false);
                }
				fd.setUDFColName(colName);
				fd.setUDFTableName(tableName);
				// Constraints are attached only when the dynamic field metadata has an entry under
				// the same api key.
				if(udfFieldDetails.get(apiKey) != null){
					fd.setUdfConstraintsJson(udfFieldDetails.get(apiKey).getConstraintsForMetaInfo());
				}
				ufl.add(fd);
			}
			logger.log(Level.FINE, "adding to chache UDF_FIELD_DETAILS :{0}\n{1}", new Object[] {Integer.valueOf(ufl.size()), ufl});
			// A shallow copy of the list is cached, so later changes to ufl's membership do not
			// reach the cache. The entries themselves are shared with ufl.
			CacheManager.getCacheRepository().addToCache("UDF_FIELD_DETAILS_"+udfTable+fafrCacheName, ufl.clone(), tableNames);
		}
		// Callers get objects from FieldDetail.clone, never the cached FieldDetail instances. This
		// holds on both a cache hit and a fresh build.
		ArrayList clonedFields = new ArrayList(ufl.size());
		Iterator fdIter = ufl.iterator();
		while (fdIter.hasNext()) {
			FieldDetail fd = (FieldDetail) fdIter.next();
			FieldDetail fdCloned = (FieldDetail) fd.clone();
			clonedFields.add(fdCloned);
		}
		return clonedFields;
	}

	/**
	 * Returns the list of default (base request) fields. The site field is left
	 * out when no sites are in use, and the space field is added when the Space
	 * module is enabled for the facility portal.
	 */
	public ArrayList getDefaultFields() throws Exception {
		ArrayList fldList = null;
		String[] baseFLId = { "STATUSID", "MODEID", "LEVELID", "PRIORITYID", "TECHNICIANID", "GROUPID", "CATEGORYID",
				"SUBCATEGORYID", "ITEMID", "TITLE", "SITEID", "DESCRIPTION", "REQUESTERDETAILS", "RESOLUTION", "EMAILCC", "REQUESTTYPEID", "REQUESTER_NAME", "IMPACTID", "IMPACTDETAILS", "URGENCYID" };
		String[] itilFLId = { "SERVICE" };
		String[] spaceFLId = { "SPACEID" };
		String[] baseFLName = { "sdp.requests.common.status", "sdp.requests.common.mode", "sdp.requests.common.level", "sdp.requests.common.priority", "sdp.requests.common.technician", "sdp.requests.common.queue",
				"sdp.requests.common.category", "sdp.common.subcategory", "sdp.common.item", "sdp.requests.common.title", "sdp.requests.common.site", "sdp.requests.common.desc", "sdp.requests.viewrequest.requesterdetails",
				"sdp.requests.viewrequest.resolution", "sdp.requests.newrequest.emailcc" , "sdp.requests.common.requesttype" ,  "sdp.requests.newrequest.name",  "sdp.problem.impact",  "sdp.problem.impactdetails",  "sdp.itil.common.urgency"};
		String[] itilFLName = { "sdp.request.serviceaffected" };
		String[] spaceFLName = { "space.field" };
		String[] baseFLType = { "status", "mode", "level", "priority", "technician", "group", "category", "subCategory",
				"item", "Subject", "site", "Description", "RequesterDetails", "resolution", "emailcc" , "requestType", "requester_name", "impact", "Multi Line", "urgency" };
		String[] itilFLType = { "service" };
		String[] spaceFLType = { "space" };
		String[] baseFLForm = { "status", "modeID", "level", "priority", "technician", "group", "category", "subCategory",
				"item", "title", "siteID", "description", "noProperty", "resolution", "emailCC" , "requestType" , "requester_name", "impact" , "impactDetails" , "urgency" };
		String[] itilFLForm = { "incidentService" };
		String[] spaceFLForm = { "space" };
		// With no sites, or on MSP/SCP with sites disabled, SITEID is dropped from all four
		// arrays. That gives 19 entries instead of 20. The arrays are parallel by index, so any
		// field change must be made in both sets at the same position.
		if ((HdServiceDeskUtil.getInstance().getAllSite().size() <= 0) ||
				(ServiceDeskUtil.isMSPOrSCP() && !ServiceDeskUtil.getInstance().isSiteEnabled())) {
			baseFLId = new String[] { "STATUSID", "MODEID", "LEVELID", "PRIORITYID", "TECHNICIANID", "GROUPID",
					"CATEGORYID", "SUBCATEGORYID", "ITEMID", "TITLE", "DESCRIPTION", "REQUESTERDETAILS", "RESOLUTION", "EMAILCC", "REQUESTTYPEID", "REQUESTER_NAME", "IMPACTID", "IMPACTDETAILS", "URGENCYID" };
			baseFLName = new String[] { "sdp.requests.common.status", "sdp.requests.common.mode", "sdp.requests.common.level", "sdp.requests.common.priority", "sdp.requests.common.technician", "sdp.requests.common.queue",
					"sdp.requests.common.category", "sdp.common.subcategory", "sdp.common.item", "sdp.requests.common.title", "sdp.requests.common.desc", "sdp.requests.viewrequest.requesterdetails",
					"sdp.requests.viewrequest.resolution", "sdp.requests.newrequest.emailcc" , "sdp.requests.common.requesttype" ,  "sdp.requests.newrequest.name",  "sdp.problem.impact",  "sdp.problem.impactdetails",  "sdp.itil.common.urgency"};
			baseFLType = new String[] { "status", "mode", "level", "priority", "technician", "group", "category", "subCategory",
					"item", "Subject", "Description", "RequesterDetails", "resolution", "emailcc" , "requestType", "requester_name", "impact", "Multi Line", "urgency" };
			baseFLForm = new String[] { "status", "modeID", "level", "priority", "technician", "group", "category", "subCategory",
					"item", "title", "description", "noProperty", "resolution", "emailCC" , "requestType", "requester_name", "impact", "impactDetails", "urgency" };
		}
		fldList = new ArrayList();
		int i = 0;
		// The four base arrays must have the same length and order. A shorter name, type or form
		// array throws ArrayIndexOutOfBoundsException.
		for (int len = baseFLId.length; i < len; i++) {
			FieldDetail fd = new FieldDetail(baseFLId[i], baseFLName[i], baseFLType[i]);
			String fieldName = fd.getName();
			// These wide text fields span two columns; every other base field spans one.
			if (("TITLE".equals(fieldName)) || ("DESCRIPTION".equals(fieldName)) || ("REQUESTERDETAILS".equals(fieldName)) || ("RESOLUTION".equals(fieldName)) || ("REQUESTER_NAME".equals(fieldName)))
				fd.setColspan(2);
			else {
				fd.setColspan(1);
			}
			fd.setFormName(baseFLForm[i]);

			// Only these choice fields get allowed values. The rest keep whatever FieldDetail
			// holds by default.
			if ("LEVELID".equals(fieldName))
				fd.setAllowedValues(HdServiceDeskUtil.getAsArrayList(WorkOrderUtil.getInstance().levelDefinition()));
			else if ("STATUSID".equals(fieldName))
				fd.setAllowedValues(HdServiceDeskUtil.getAsArrayList(WorkOrderUtil.getInstance().statusDefinition()));
			else if ("MODEID".equals(fieldName))
				fd.setAllowedValues(HdServiceDeskUtil.getAsArrayList(WorkOrderUtil.getInstance().modeDefinition()));
			else if ("CATEGORYID".equals(fieldName))
				fd.setAllowedValues(HdServiceDeskUtil.getAsArrayList(WorkOrderUtil.getInstance().categoryDefinition()));
			else if ("PRIORITYID".equals(fieldName))
				fd.setAllowedValues(HdServiceDeskUtil.getAsArrayList(WorkOrderUtil.getInstance().priorityDefinition()));
			else if ("REQUESTTYPEID".equals(fieldName))
				fd.setAllowedValues(HdServiceDeskUtil.getAsArrayList(SDUtil.requestTypeDefinition()));
			else if ("URGENCYID".equals(fieldName))
				fd.setAllowedValues(HdServiceDeskUtil.getAsArrayList(SDUtil.urgencyDefinition()));
			else if ("IMPACTID".equals(fieldName))
				fd.setAllowedValues(HdServiceDeskUtil.getAsArrayList(SDUtil.impactDefinition()));

			fldList.add(fd);
		}
		int k = 0;

		for (int len1 = itilFLId.length; k < len1; k++) {
			FieldDetail fd = new FieldDetail(itilFLId[k], itilFLName[k], itilFLType[k]);
			String fieldName = fd.getName();
			fd.setColspan(1);

			fd.setFormName(itilFLForm[k]);

			if ("SERVICE".equals(fieldName)) {
				fd.setAllowedValues(HdServiceDeskUtil
						.getAsArrayList(ServiceCatalogUtil.getInstance().getActiveServiceMap()));
			}
			fldList.add(fd);
		}
		// The space field is added only when the Space module is enabled and the helpdesk portal
		// is "facility". It gets no colspan or allowed values here.
		if ((HdServiceDeskUtil.getInstance().isModuleEnabled("Space"))&&
			("facility".equals(MDHSettings.getInstance().getPortalShortNameForHelpdesk()))) {
			int l = 0;
			for (int len = spaceFLId.length; l < len; l++) {
				FieldDetail fd = new FieldDetail(spaceFLId[l], spaceFLName[l], spaceFLType[l]);
				fd.setFormName(spaceFLForm[l]);
				fldList.add(fd);
			}
		}
		logger.log(Level.FINE, "returnning default fields DEFAULT_FIELD_DETAILS {0}\n{1}", new Object[] {Integer.valueOf(fldList.size()), fldList});
		return fldList;
	}

	/**
	 * Returns the mode-specific extra fields (add/edit/view) for '<code>mode</code>'
	 * and '<code>userType</code>', positioned from '<code>startPos</code>' rounded
	 * up to an even number. Attachment and reason fields span two columns.
	 */
	protected ArrayList getWOExtraFields(String mode, String userType, Integer startPos) throws Exception {
		logger.log(Level.FINE, "in getWOExtraFields >> mode: {0}, userType:{1} startPos:{2}", new Object[] { mode, userType, startPos });
		// Odd start positions are rounded up to the next even number, e.g. 5 becomes 6 while 6
		// stays 6. startPos must be non-null.
		if (startPos.intValue() % 2 != 0)
			startPos = Integer.valueOf(startPos.intValue() + 1);
		String[] baseFLId = null;
		String[] baseFLName = null;
		String[] baseFLType = null;
		String[] baseFLForm = null;
		// mode must be "add", "edit" or "view". Any other value leaves baseFLId null and fails in
		// the loop below. For edit and view, userType must be non-null. It is compared to
		// "technician" ignoring case.
		if ("add".equals(mode)) {
			baseFLId = new String[] { "ATTACHMENT" };
			baseFLName = new String[] { "sdp.common.attachments" };
			baseFLType = new String[] { "attachment" };
			baseFLForm = new String[] { "attachments" };
		}
		else if ("edit".equals(mode)) {
			if (userType.toLowerCase().equals("technician")) {
				baseFLId = new String[] { "CREATEDDATE", "RESPONDEDDATE", "DUEBYDATE", "SCHEDULEDSTARTTIME", "SCHEDULEDENDTIME",
						"RESOLVEDDATE", "COMPLETEDDATE", "FR_DUETIME", "ATTACHMENT", "REASON" };
				baseFLName = new String[] { "sdp.requests.common.createddate", "sdp.requests.viewrequest.respondeddate",
						"sdp.requests.newrequest.duebydate", "sdp.common.scheduledstarttime", "sdp.change.scheduledendtime", 
						"sdp.requests.viewrequest.resolveddate", "sdp.requests.viewrequest.completeddate", "sdp.request.details.responsetime", "sdp.common.attachments",
						"sdp.request.edit.reason" };
				baseFLType = new String[] { "createddate", "respondeddate", "duebydate", "scheduled_start_time", "scheduled_end_time", 
						"resolveddate", "completeddate", "frduebydate", "attachment", "reason" };
				baseFLForm = new String[] { "createdTime", "respondedTime", "dueByDate", "scheduled_start_time", "scheduled_end_time", "resolvedTime",
						"completedTime", "frDueByDate", "attachments", "memo" };
			} else {
				baseFLId = new String[] { "ATTACHMENT", "REASON" };
				baseFLName = new String[] { "sdp.common.attachments", "sdp.request.edit.reason" };
				baseFLType = new String[] { "attachment", "reason" };
				baseFLForm = new String[] { "attachments", "memo" };
			}
		} else if ("view".equals(mode)) {
			if (userType.toLowerCase().equals("technician")) {
				baseFLId = new String[] { "CIID", "CREATEDBYID", "DEPTID", "SLAID", "TEMPLATEID", "CREATEDTIME" , "RESPONDEDTIME", "DUEBYTIME", "SCHEDULEDSTARTTIME", "SCHEDULEDENDTIME", "RESOLVEDTIME",
						"COMPLETEDTIME", "TIMESPENTONREQ", "FR_DUETIME" , "CLOSURECODEID", "CLOSURECOMMENTS", "LAST_TECH_UPDATE" };
				baseFLName = new String[] { "sdp.helpdesk.common.cis", "sdp.requests.viewrequest.createdby", "sdp.requests.common.dept", "sdp.admin.sla.title", "sdp.admin.requesttemplate.template",
						"sdp.requests.common.createddate", "sdp.requests.newrequest.respondeddate", "sdp.requests.newrequest.duebydate", "sdp.common.scheduledstarttime", "sdp.change.scheduledendtime", "sdp.requests.viewrequest.resolveddate", "sdp.requests.viewrequest.completeddate", "sdp.reportcols.mod1.timespent", "sdp.request.details.responsetime" , "sdp.request.closurecode", "sdp.request.closurecomments", "sdp.requests.common.lastUpdateTime"};
				baseFLType = new String[] { "workstationid", "createdby", "department", "sla", "templateName", "createddate", "respondedtime", "duebydate", "scheduled_start_time", "scheduled_end_time", "resolvedtime",
						"completedtime", "timespenttoreq", "frduebydate" , "closurecode", "closurecomments", "lasttechupdate"};
				baseFLForm = new String[] { "workstationID", "createdByID", "department", "sla", "templateName", "createdTime", "respondedTime", "dueByDate", "scheduled_start_time", "scheduled_end_time",
						"resolvedTime", "completedTime", "timeSpentToReq", "frDueByDate", "closureCode", "closureComments", "lastTechUpdate"};
			} else {
				baseFLId = new String[] { "CIID", "CREATEDBYID", "DEPTID", "TEMPLATEID", "CREATEDTIME", "RESPONDEDTIME", "DUEBYTIME", "RESOLVEDTIME", "COMPLETEDTIME", "TIMESPENTONREQ", "LAST_TECH_UPDATE" };
				baseFLName = new String[] { "sdp.helpdesk.common.cis", "sdp.requests.viewrequest.createdby", "sdp.requests.common.dept", "sdp.admin.requesttemplate.template", "sdp.requests.common.createddate", "sdp.requests.newrequest.respondeddate", "sdp.requests.newrequest.duebydate", "sdp.requests.viewrequest.resolveddate", "sdp.requests.viewrequest.completeddate", "sdp.reportcols.mod1.timespent", "sdp.requests.common.lastUpdateTime"};
				baseFLType = new String[] { "workstationid", "createdby", "department", "templateName", "createddate", "respondedtime", "duebydate", "resolvedtime", "completedtime", "timespenttoreq", "lasttechupdate" };
				baseFLForm = new String[] { "workstationID", "createdByID", "department", "templateName", "createdTime", "respondedTime", "dueByDate", "resolvedTime",
						"completedTime", "timeSpentToReq", "lastTechUpdate" };
			}
		}
		ArrayList fldList = new ArrayList();
		int i = 0;
		for (int len = baseFLId.length; i < len; i++) {
			// Under an SCP license DEPTID is skipped. A skipped field does not take a position, so
			// positions stay consecutive.
			if ((!ServiceDeskUtil.isSCPLicense()) || (!"DEPTID".equals(baseFLId[i])))
			{

				FieldDetail fd = new FieldDetail(baseFLId[i], baseFLName[i], baseFLType[i]);
				// Reason and attachment span two columns; all other extra fields span one.
				if ((fd.getName().equals("REASON")) || (fd.getName().equals("ATTACHMENT")))
					fd.setColspan(2);
				else {
					fd.setColspan(1);
				}

				fd.setFormName(baseFLForm[i]);

				// Fields get consecutive positions from the even start. For example, edit mode for
				// a technician with startPos 5 places the ten fields at 6 through 15.
				fd.setPosition(startPos);
				startPos = Integer.valueOf(startPos.intValue() + 1);
				// Every extra field starts with an empty allowed list. Only CLOSURECODEID is then
				// filled with the closure codes.
				fd.setAllowedValues(new ArrayList());
				if(fd.getName().equals("CLOSURECODEID"))
				{
					fd.setAllowedValues(HdServiceDeskUtil.getAsArrayList(WorkOrderUtil.getInstance().requestClosureCodes()));
				}
				fldList.add(fd);
			}
		}
		return fldList;
	}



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
        return new SelectQueryImpl(Table.getTable("WorkOrder"));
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


    /**
     * Clears work order fields that a request template no longer has and lists the fields available
     * for bulk edit.
     */
	
	
	/** 
	 * Null the specific fields based on list of wo ids passed as first parameter.<br>
	 * On the basis of removed Field Names passed as second parameter the relevant workorder table fields will be resetted  
	 * @param woIDs The Long[] containing list of work order ids for which the fields specified in fieldNames will be resetted
	 * @param fieldNames The arraylist containing the names of all fields that will be resetted in work order table
	 * @param dobj The dataobject containing all related tables for all workorder ids passed in the array
	 */	
	public void resetRemovedTemplateFields(Long[] woIDs , ArrayList fieldNames,DataObject dobj) throws Exception 
	{
		logger.log(Level.INFO, "In resetRemovedTemplateFields for fields {0}", fieldNames);
		if(fieldNames == null || fieldNames.size() == 0) 
		{
			return;
		}
		// A missing table is only logged; the getRow calls below still run against this data
		// object.
		if(dobj != null)
		{
			if(!dobj.containsTable("WorkOrder") || !dobj.containsTable("WorkOrderStates"))
			{
				logger.log(Level.WARNING, "resetRemovedTemplateFields >> Data object does not contain all required tables {0}",dobj);
			}
		}
    	// Group is cleared by deleting the WorkOrder_Queue rows rather than by nulling a column.
    	if(fieldNames.contains("group"))
    	{
			if(dobj == null)
			{
	    		Criteria getWOs = new Criteria(Column.getColumn("WorkOrder_Queue","WORKORDERID"), woIDs, 8);
		    	ResourcesUtil.getInstance().delete(getWOs);
			}
			else
			{
		    	// With a data object, only the first row of each table is changed, and woIDs is
		    	// not used to pick rows.
		    	Row groupRow = dobj.getRow("WorkOrder_Queue");
		    	if(groupRow != null)
		    	{
		    		dobj.deleteRow(groupRow);
		    	}
	    	}
    	}    	
			if(fieldNames.contains("mode"))
	    	{
				if(dobj == null)
				{
		    	    Criteria getWOs = new Criteria(Column.getColumn("WorkOrder","WORKORDERID"), woIDs, 8);
		    	    UpdateQuery updateQuery = new UpdateQueryImpl("WorkOrder");
		    	    updateQuery.setCriteria(getWOs);
		    	    updateQuery.setUpdateColumn("MODEID",null);
		        	ResourcesUtil.getInstance().update( updateQuery);
				}
				else
				{
		    	    Row woRow = dobj.getRow("WorkOrder");
		    	    woRow.set("MODEID", null);
		    	    dobj.updateRow(woRow);					
				}
	    	}    
		// All the WorkOrderStates columns to clear go into one update, so a work order is written
		// once however many of these fields were removed.
		if(fieldNames.contains("category") || fieldNames.contains("subcategory") || fieldNames.contains("item") 
				|| fieldNames.contains("priority") || fieldNames.contains("level") || fieldNames.contains("technician") 
				|| fieldNames.contains("impact") || fieldNames.contains("impactdetails") || fieldNames.contains("urgency") 
				|| fieldNames.contains("requesttype"))
    	{
				if(dobj == null)
				{
			    	Criteria getWOs = new Criteria(Column.getColumn("WorkOrderStates","WORKORDERID"), woIDs , 8);
			    	UpdateQuery updateQuery = new UpdateQueryImpl("WorkOrderStates");
			    	updateQuery.setCriteria(getWOs);
			    	if(fieldNames.contains("category"))
			    	{
			    		updateQuery.setUpdateColumn("CATEGORYID",null);
			    	}
			    	if(fieldNames.contains("subcategory"))
			    	{
			    		updateQuery.setUpdateColumn("SUBCATEGORYID",null);
			    	}
			    	if(fieldNames.contains("item"))
			    	{
			    		updateQuery.setUpdateColumn("ITEMID",null);
			    	}
			    	if(fieldNames.contains("priority"))
			    	{
			    		updateQuery.setUpdateColumn("PRIORITYID",null);
			    	}
			    	if(fieldNames.contains("level"))
			    	{
			    		updateQuery.setUpdateColumn("LEVELID",null);
			    	}
			    	if(fieldNames.contains("technician"))
			    	{
			    		updateQuery.setUpdateColumn("OWNERID",null);
			    	}
			    	if(fieldNames.contains("impact"))
			    	{
			    		updateQuery.setUpdateColumn("IMPACTID",null);
			    	}
			    	if(fieldNames.contains("impactdetails"))
			    	{
			    		updateQuery.setUpdateColumn("IMPACTDETAILS",null);
			    	}
			    	if(fieldNames.contains("urgency"))
			    	{
			    		updateQuery.setUpdateColumn("URGENCYID",null);
			    	}
			    	if(fieldNames.contains("requesttype"))
			    	{
			    		updateQuery.setUpdateColumn("REQUESTTYPEID",null);
			    	}
					logger.log(Level.FINE, "resetRemovedTemplateFields >> update query for WORKORDERSTATES {0}", updateQuery);  
			        DataAccessUtil.getInstance().update( updateQuery);
				}
				else
				{
	        		Row wosRow = dobj.getRow("WorkOrderStates");
	        		if(fieldNames.contains("category"))
	        		{
	        			wosRow.set("CATEGORYID", null);
	        		}
	        		if(fieldNames.contains("subcategory"))
	        		{
	        			wosRow.set("SUBCATEGORYID", null);
	        		}
	        		if(fieldNames.contains("item"))
	        		{
	        			wosRow.set("ITEMID", null);
	        		}
	        		if(fieldNames.contains("priority"))
	        		{
	        			wosRow.set("PRIORITYID", null);
	        		}
	        		if(fieldNames.contains("level"))
	        		{
	        			wosRow.set("LEVELID", null);
	        		}
	        		if(fieldNames.contains("technician"))
	        		{
	        			wosRow.set("OWNERID", null);
	        		}
	        		if(fieldNames.contains("impact"))
	        		{
	        			wosRow.set("IMPACTID", null);
	        		}
	        		if(fieldNames.contains("impactdetails"))
	        		{
	        			wosRow.set("IMPACTDETAILS", null);
	        		}
	        		if(fieldNames.contains("urgency"))
	        		{
	        			wosRow.set("URGENCYID", null);
	        		}
	        		if(fieldNames.contains("requesttype"))
	        		{
	        			wosRow.set("REQUESTTYPEID", null);
	        		}    	
	        		logger.log(Level.FINE, "resetRemovedTemplateFields >> updated row for WORKORDERSTATES {0}", wosRow);
	        		dobj.updateRow(wosRow);						
				}
    	}
    	
		// UDF names are cleared after the standard fields. The empty-list return above skips this
		// step too.
		resetUDFFields(woIDs,fieldNames, dobj);
	}
	
	/**
	 * Method to null the udf fields for the removed field names
	 */
	
	protected void resetUDFFields(Long[] woIDs,ArrayList fieldNames,DataObject dobj) throws Exception
	{
		logger.log(Level.FINE, "in resetUDFFields for fields : {0}",fieldNames);
		Iterator fnIter = fieldNames.iterator();
		
		if(dobj == null)
		{
			// One UpdateQuery per UDF table, so several columns in the same table are nulled in a
			// single statement.
			Map<String,UpdateQuery> updateQueryMap = new HashMap<String, UpdateQuery>();
			UpdateQuery updateQuery = null;
			while(fnIter.hasNext())
			{
				String fName = (String)fnIter.next();
				if(fName.indexOf("udf_") >= 0)
				{
					String[] arr = fName.split("_");
					Long columnAliasId = new Long(arr[2]);
							
					logger.log(Level.FINE, "Checking UDF field {0}",columnAliasId);
					JSONObject udfObj = RequestTemplateCacheUtil.getInstance().getUDFDetails(columnAliasId);

					// Alias ids with no cached details are skipped without error.
					if(udfObj !=null)
					{
						String tableName = udfObj.get("table_name").toString();
						String colName = udfObj.get("column_name").toString();
						// The result is discarded, but JSONObject.get throws when alias_name is
						// absent, so a UDF entry without it aborts the reset.
						udfObj.get("alias_name").toString();
						
						updateQuery = updateQueryMap.get(tableName);
						if(updateQuery == null)
						{
							Criteria cri = new Criteria(Column.getColumn(tableName,"WORKORDERID"), woIDs , 8);	
							updateQuery = new UpdateQueryImpl(tableName);
							updateQuery.setCriteria(cri);
							updateQueryMap.put(tableName,updateQuery);
						}
						updateQuery.setUpdateColumn(colName,null);
					}
				}
			}
			Iterator updateQueryIter = updateQueryMap.keySet().iterator();
			while(updateQueryIter.hasNext())
			{
				String key = (String)updateQueryIter.next();
				ResourcesUtil.getInstance().update( updateQueryMap.get(key));
			}
		}
		else
		{
			Map<String,Row> updateUDFRowMap = new HashMap<String, Row>();
			Row udfRow = null;
	    	while(fnIter.hasNext())
			{
				String fName = (String)fnIter.next();
				if(fName.indexOf("udf_") >= 0)
				{
					String[] arr = fName.split("_");
					Long columnAliasId = new Long(arr[2]);
							
					logger.log(Level.FINE, "Checking UDF field {0}",columnAliasId);
					JSONObject udfObj = RequestTemplateCacheUtil.getInstance().getUDFDetails(columnAliasId);

					if(udfObj !=null)
					{
						String tableName = udfObj.get("table_name").toString();
						String colName = udfObj.get("column_name").toString();
						udfObj.get("alias_name").toString();
						
						// one row per UDF table
						udfRow = updateUDFRowMap.get(tableName);
						// UDF tables absent from the data object are skipped silently.
						if(udfRow == null && dobj.containsTable(tableName))
						{
							udfRow = dobj.getRow(tableName);
							updateUDFRowMap.put(tableName,udfRow);
						}
						if(udfRow != null)
						{
							udfRow.set(colName, null);
						}
					}
				}
			}	
			Iterator updateRowIter = updateUDFRowMap.keySet().iterator();
			while(updateRowIter.hasNext())
			{
				String key = (String)updateRowIter.next();
				dobj.updateRow(updateUDFRowMap.get(key));
			}
		}
    }
	
	public void batchResetRemovedFields(String templateID,ArrayList removedFields) throws Exception
	{
		logger.log(Level.FINE,"in batchResetRemovedFields >>>  removedFields : {0}",removedFields);
		ArrayList<Long> woIDs = getWoidsToChange(templateID, removedFields);
		// Holds one batch. The batch is sent as soon as it reaches 100 ids.
		ArrayList<Long> processList = new ArrayList<Long>(101);
		int cnt=0;
		int size = woIDs.size();
		int loops=0;
		long t1 = System.currentTimeMillis(); 

		logger.log(Level.INFO,"batchResetRemovedFields >> fetched {0} items ",size);
		// Each pass re-reads from offset 0 rather than advancing, so it only makes progress while
		// the rows just reset drop out of the query built by getOptimizedFetchListquery. The loop
		// ends when a fetch returns 0 ids or a count not divisible by 100.
		while(size > 0)
		{
			for(;cnt<size;cnt++)
			{
				Long woID = woIDs.get(cnt);
				processList.add(woID);
				if(processList.size() == 100)
				{
					logger.log(Level.FINE,"processList size is {0} processList first is {1}",new Object[]{processList.size(),processList.get(0)});
					long t2=System.currentTimeMillis();
					// Passing a null data object makes the reset run as bulk queries keyed on
					// these 100 work order ids.
					resetRemovedTemplateFields(processList.toArray(new Long[0]), removedFields, null);
					logger.log(Level.FINE,"resetRemovedTemplateFields took {0}",(System.currentTimeMillis() - t2));
					processList.clear();
					loops++;
				}
			}
			// A count divisible by 100 leaves nothing pending, so another lot is fetched. For
			// example, 50000 ids give 500 full batches and then a refetch, while 250 ids give two
			// batches of 100 plus a final batch of 50.
			if(size%100 == 0)
			{
				logger.log(Level.FINE,"batchResetRemovedFields :: get next lot of data");
				woIDs = getWoidsToChange(templateID, removedFields);
				size = woIDs.size();
				logger.log(Level.INFO,"batchResetRemovedFields >> fetched {0} items ",size);
				// cnt is reset only here, because the next pass walks a freshly fetched list from
				// its start.
				cnt=0;
			}
			else
			{
				logger.log(Level.FINE,"batchResetRemovedFields >> not divisible by 100");
				if(processList.size() > 0)
				{
					resetRemovedTemplateFields(processList.toArray(new Long[0]), removedFields, null);
				}
				logger.log(Level.INFO,"batchResetRemovedFields >> Exiting. All data processed");
				break;
			}
		}//while
		logger.log(Level.INFO,"batchResetRemovedFields took {0} in {1} loops",new Object[]{(System.currentTimeMillis()-t1),loops});
		logger.log(Level.FINE,"batchResetRemovedFields >> processList last batch size is {0}",processList.size());
		woIDs = null;
	}


	private ArrayList<Long> getWoidsToChange(String templateID,ArrayList removedFields) throws Exception
	{
		long t1 = System.currentTimeMillis(); 
		int FETCH_SIZE=50000;
		ArrayList<Long> woIDs = null;

			SelectQuery woSql = getOptimizedFetchListquery(templateID, removedFields);
			// Only one window of at most 50000 rows is read per call, so loop stays 0 and
			// allFetched is not used to fetch again.
			Range range =new Range(0,FETCH_SIZE);
			woSql.setRange(range);

			CVTableModel mdl = HdAdminSelectQueryUtil.getInstance().getCVModel(woSql); 
			long t4=System.currentTimeMillis();
			long totalCnt = mdl.getTotalRecordsCount();
			boolean allFetched = false;
			int loop=0;
			woIDs = new ArrayList<Long>(new Integer(FETCH_SIZE));
			int cnt;
			logger.log(Level.FINE,"range is {0}",range);
			long t2=System.currentTimeMillis();
			for(cnt=0;cnt<FETCH_SIZE;cnt++)
			{
				Long id = (Long)mdl.getValueAt(cnt,0);
				// A null id ends the read, so a short result stops the list before FETCH_SIZE.
				if(id == null)
				{
					logger.log(Level.INFO,"id is null breaking loop at {0}",cnt);
					break;
				}
				woIDs.add(id);
			}
			
			logger.log(Level.INFO,"added {0} wo till now to list in {1} ms",new Object[]{(loop*FETCH_SIZE)+cnt,(System.currentTimeMillis()-t2)});
			allFetched = ((loop*FETCH_SIZE)+cnt >= totalCnt);
		logger.log(Level.FINE, "time taken set list of length :{0} time: {1}",new Object[]{((loop*FETCH_SIZE)+cnt),(System.currentTimeMillis() - t1)});
		logger.log(Level.FINE, "first data set fetched in {0} ms",(t4-t1));
		logger.log(Level.FINE, " all data fetched in {0} loops. ",loop);
		logger.log(Level.INFO, " woids to change {0}",woIDs.size());
		return woIDs;
	}

	private SelectQuery getOptimizedFetchListquery(String templateID,ArrayList removedFields) throws Exception
	{
		SelectQuery woSql = new SelectQueryImpl(Table.getTable("WorkOrder"));
		woSql.addSelectColumn(Column.getColumn("WorkOrder","WORKORDERID"));		
		Criteria crit = null;
		Join joinWos = new Join("WorkOrder", "WorkOrderStates", new String [] { "WORKORDERID" },new String []{ "WORKORDERID" }, 2);
		Join joinWOQ_inner = new Join("WorkOrder", "WorkOrder_Queue", new String [] { "WORKORDERID" },new String []{ "WORKORDERID" }, 2);
		Join joinWOQ_left = new Join("WorkOrder", "WorkOrder_Queue", new String [] { "WORKORDERID" },new String []{ "WORKORDERID" }, 1);
		// With exactly one removed field the query joins only the table that field needs. With a
		// UDF or unlisted name, crit stays null and only the template filter applies.
		if(removedFields.size() == 1)//One field changed
		{
			//Workorder will join only with the removed field's associated table.
			if(removedFields.contains("category") || removedFields.contains("subcategory") || removedFields.contains("item") 
				|| removedFields.contains("priority") || removedFields.contains("level") || removedFields.contains("technician") 
				|| removedFields.contains("impact") || removedFields.contains("impactdetails") || removedFields.contains("urgency") 
				|| removedFields.contains("requesttype"))
			{
				woSql.addJoin(joinWos);
				String colName = null;
				
				if(removedFields.contains("category"))
				{
					colName = "CATEGORYID";
				}
				if(removedFields.contains("subcategory"))
				{
					colName = "SUBCATEGORYID";
				}
				if(removedFields.contains("item"))
				{
					colName = "ITEMID";
				}
				if(removedFields.contains("priority"))
				{
					colName = "PRIORITYID";
				}
				if(removedFields.contains("level"))
				{
					colName = "LEVELID";
				}
				if(removedFields.contains("technician"))
				{
					colName = "OWNERID";
				}
				if(removedFields.contains("impact"))
				{
					colName = "IMPACTID";
				}
				if(removedFields.contains("impactdetails"))
				{
					colName = "IMPACTDETAILS";
				}
				if(removedFields.contains("urgency"))
				{
					colName = "URGENCYID";
				}
				if(removedFields.contains("requesttype"))
				{
					colName = "REQUESTTYPEID";
				}
				crit = new Criteria(Column.getColumn("WorkOrderStates",colName), null,1);	
			}
			else
			{
				 if(removedFields.contains("mode"))
				 {
					 crit = new Criteria(Column.getColumn("WorkOrder", "MODEID"), null, 1);		 					
				 }
				 else if(removedFields.contains("group"))
				 {
					// For a single removed group no column criterion is added, so the join alone
					// limits the rows.
					woSql.addJoin(joinWOQ_inner);
				 }
			}			
		}
		else
		{
			
		// Several removed fields OR their criteria together, so a work order matching any one of
		// them is fetched.
		woSql.addJoin(joinWos);
		if(removedFields.contains("group"))
		{
			woSql.addJoin(joinWOQ_left);
			if(crit == null)
			{
				crit = new Criteria(Column.getColumn("WorkOrder_Queue", "QUEUEID"), null, 1);		
			}
			else
			{
				crit = crit.or(Column.getColumn("WorkOrder_Queue", "QUEUEID"),null, 1);
			}
		}

		 if(removedFields.contains("mode"))
		 {
    		 if(crit == null)
    		 {
    			 crit = new Criteria(Column.getColumn("WorkOrder", "MODEID"), null, 1);		 	}
    		 else
    		 {
    			 crit =  crit.or(Column.getColumn("WorkOrder", "MODEID"),null, 1);
    		 }
		 }

		Iterator iter = removedFields.iterator();
		while(iter.hasNext())
		{
			String fldName = (String)iter.next();
			String colName="";
			if(fldName.equals("category"))
			{
			 colName="CATEGORYID";
			}
			if(fldName.equals("subcategory"))
			{
				colName="SUBCATEGORYID";
			}
			if(fldName.equals("item"))
			{
				colName="ITEMID";
			}
			if(fldName.equals("priority"))
			{
				colName="PRIORITYID";
			}
			if(fldName.equals("level"))
			{
				colName="LEVELID";
			}
			if(fldName.equals("technician"))
			{
				colName="OWNERID";
			}
			if(fldName.equals("impact"))
			{
				colName="IMPACTID";
			}
			if(fldName.equals("impactdetails"))
			{
				colName="IMPACTDETAILS";
			}
			if(fldName.equals("urgency"))
			{
				colName="URGENCYID";
			}
			if(fldName.equals("requesttype"))
			{
				colName="REQUESTTYPEID";
			}
			logger.log(Level.FINE,"getOptimizedFetchListquery >> fldName : {0} colName : {1}",new Object[]{fldName,colName});
			// An empty colName skips a field here. Group and mode were already added above, and
			// UDF names add nothing.
			if(!colName.equals(""))//colname is "" if the removedfield is other than category etc(GROUP is handled above)
			{
				if(crit == null)
				{
					crit = new Criteria(Column.getColumn("WorkOrderStates", colName), null, 1);
				} 
				else
				{
					crit = crit.or(Column.getColumn("WorkOrderStates",colName), null, 1);
				}
			}
		}
		}
		// new Long throws NumberFormatException when templateID is null or not numeric.
		Criteria finalCrit = new Criteria(Column.getColumn("WorkOrder", "TEMPLATEID"), new Long(templateID), 0);		

		if(crit != null)
		{
			logger.log(Level.FINE,"1112224344 criteria is {0}",crit);
			finalCrit = finalCrit.and(crit);
		}
		
		woSql.setCriteria(finalCrit);

		// The generated SQL is only logged. The SelectQuery object is what is returned.
		String query = RelationalAPI.getInstance().getSelectSQL(woSql);
		logger.log(Level.FINE,"optimized select obj {0}",woSql);
		logger.log(Level.FINE,"getOptimizedFetchListquery >> optimized select query {0}",query);
		return woSql;
	}
	
	/**
	 * Method to get all the standard fields allowed for bulk edit in workorders
	 * Default fields, SDP based fields and UDF based fields
	 * Field positions are also added here
	 */
	public ArrayList getWOBulkEditFields() throws Exception
	{
		 // Delegates with a null request, which is then passed on to the permission check and to
		 // the status definition lookup.
		 return this.getWOBulkEditFields(null);
	}
	
	
	/**
	 * The index of each id in the returned array becomes that field's bulk edit position. When any
	 * site exists, SITEID and SERVICE are included and GROUPID moves after SITEID. With Assets
	 * enabled only SERVICE is added, and otherwise neither is.
	 */
	protected String[] getBaseFLId() throws Exception
	{	 
		String[] baseFLId = null;		 
		 //if multisite is enabled
		 if (HdServiceDeskUtil.getInstance().getAllSite().size() > 0){
			 baseFLId = new String[]{"REQUESTTYPEID",
									"STATUSID",								
									"IMPACTID",
									"IMPACTDETAILS",
									"URGENCYID",
									"MODEID",
									"PRIORITYID",
									"LEVELID",
									"CATEGORYID",
									"SITEID",
									"SUBCATEGORYID",
									"GROUPID",
									"ITEMID",
									"TECHNICIANID",						
									"SERVICE"};
		 }
		 else {
			 //if assets enabled
			 if(HdServiceDeskUtil.getInstance().isModuleEnabled("Assets")){
				 baseFLId = new String[]{"REQUESTTYPEID",
											"STATUSID",					
											"IMPACTID",
											"IMPACTDETAILS",
											"URGENCYID",
											"MODEID",
											"PRIORITYID",
											"LEVELID",
											"CATEGORYID",
											"GROUPID",
											"SUBCATEGORYID",
											"TECHNICIANID",
											"ITEMID",						
											"SERVICE"};
			 }
			 else {
				 baseFLId = new String[]{"REQUESTTYPEID",
											"STATUSID",					
											"IMPACTID",
											"IMPACTDETAILS",
											"URGENCYID",
											"MODEID",
											"PRIORITYID",
											"LEVELID",
											"CATEGORYID",
											"GROUPID",
											"SUBCATEGORYID",
											"TECHNICIANID",
											"ITEMID"};
			 }
		 }
		 return baseFLId;
	}
	
	public ArrayList getWOBulkEditFields(HttpServletRequest request) throws Exception
	{	
		ArrayList fields = getDefaultFields();
		String[] baseFLId = this.getBaseFLId();
		
		sdAuthUtil.isUserPermitted(request, "AssigningTechnician");
		 HashMap hash = new HashMap();
		 for(int i=0; i<baseFLId.length; i++){
			 hash.put(baseFLId[i], i);
		 }
		 // Removals go to this clone while fields is being iterated, which avoids a
		 // ConcurrentModificationException from the iterator.
		 ArrayList posFields = (ArrayList)fields.clone();
		 Iterator fdIter=fields.iterator();
		 int strLength = baseFLId.length;
		 while(fdIter.hasNext())
		 {
		 	FieldDetail fd =(FieldDetail)fdIter.next();
		 	if( fd.getName().equals("STATUSID") )
			{
				fd.setAllowedValues(HdServiceDeskUtil.getAsArrayList(WorkOrderUtil.getInstance().statusDefinitionFGA(request)));
			}
			String fieldName = fd.getName();
			if("TITLE".equals(fieldName) || "DESCRIPTION".equals(fieldName) || 
					"RESOLUTION".equals(fieldName) || "REQUESTERDETAILS".equals(fieldName) || 
					"EMAILCC".equals(fieldName) || "REQUESTER_NAME".equals(fieldName))
			{
				posFields.remove(fd);
			} 
			else
			{
				
				// Positions come from the map built from getBaseFLId, so a field missing from that
				// array gets a null position.
				fd.setPosition((Integer)hash.get(fieldName));
			}
			//if assets not enabled then service field will not be visible.
			if("SERVICE".equals(fieldName) && !HdServiceDeskUtil.getInstance().isModuleEnabled("Assets")){
				posFields.remove(fd);
			}
			if(fd.getName().equals("SITEID"))
			{
			 	Map sites = WorkOrderUtil.getInstance().siteDefinition();
			 	fd.setAllowedValues(HdServiceDeskUtil.getAsArrayList(sites));
			}	

            // Only technician and group get allowed values; group is skipped under an MSP licence without SCP
            if (ServiceDeskUtil.getInstance().isMSPLicense() && !ServiceDeskUtil.getInstance().isSCPLicense() && (fd.getName().equals("GROUPID")) ||
                ( !fd.getName().equals("TECHNICIANID") && !fd.getName().equals("GROUPID"))) {
                continue;
            }
			addSGTAllowedValuesForFeildDetails(fd);
		 }
		 // Standard fields are ordered by their base positions before the UDF fields are appended.
		 Collections.sort(posFields, FieldDetail.FIELD_POSITION_ASC);
		 
		 fields = getUDFFields();
		 ArrayList posFields1 = (ArrayList)fields.clone();		
		 Iterator fdIter1=fields.iterator();
		 while(fdIter1.hasNext())
		 {
		 	FieldDetail fd =(FieldDetail)fdIter1.next();
			// UDF positions continue after the base ids. With 13 base ids, the first UDF field
			// gets 14.
			strLength++;
			fd.setPosition(strLength);
		 }
		 // The UDF list is ordered by field type, not by the positions just assigned.
		 Collections.sort(posFields1, FieldDetail.UDF_FIELD_TYPE_ASC);
		 posFields.addAll(posFields1);
		 return posFields;
	}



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


	/**
	 * Returns the first field whose name matches, or null when there is none. fieldToCheck must
	 * not be null.
	 */
	protected FieldDetail getFieldDetailObject(List<FieldDetail> fieldList, String fieldToCheck) {
		Iterator<FieldDetail> fIter = fieldList.iterator();
		while (fIter.hasNext()) {
			FieldDetail fd = fIter.next();
			if (fieldToCheck.equals(fd.getName())) {
				return fd;
			}
		}
		return null;
	}

	protected ArrayList getCreateOnlyFields(Long templateId, DataObject woDO) {
		return null;
	}

	/**
	 * Returns a shallow copy with the removals applied, leaving fields unchanged. fieldsToRemove
	 * holds field names, not FieldDetail objects.
	 */
	protected ArrayList removeFields(ArrayList fields, ArrayList fieldsToRemove) {
		ArrayList posFields = (ArrayList) fields.clone();
		Iterator fdIter = fields.iterator();
		while (fdIter.hasNext()) {
			FieldDetail fd = (FieldDetail) fdIter.next();
			String fieldName = fd.getName();
			if (fieldsToRemove.contains(fieldName)) {
				posFields.remove(fd);
			}
		}
		return posFields;
	}

	/**
	 * Only SITEID, TECHNICIANID and GROUPID get allowed values. A null field or any other name is
	 * left as it is.
	 */
	private void addSGTAllowedValuesForFeildDetails(FieldDetail fd) throws Exception {
		if (fd == null) {
			return;
		}

		String fieldName = fd.getName();
		if ("SITEID".equals(fieldName)) {
			Map sites = HdServiceDeskUtil.getInstance().getAllSite();
			fd.setAllowedValues(HdServiceDeskUtil.getAsArrayList(sites));
			// Non-technicians get no site values unless an MSP account manager
			if (!ServiceDeskUtil.getInstance().isTechnician()) {
				if (!ServiceDeskUtil.isMSPLicense() || !ServiceDeskUtil.getInstance().isUserContainsRole("SDAccountManager")) {
					fd.setAllowedValues(new ArrayList());
				}
			}
		} else if ("TECHNICIANID".equals(fieldName)) {
			TreeMap techHash = HdServiceDeskUtil.getInstance().getAllTechnicianAsTree();
			fd.setAllowedValues(HdServiceDeskUtil.getAsArrayListTM(techHash));
		} else if ("GROUPID".equals(fieldName)) {
			Map groupHash = QueueUtil.getInstance().getAllQueues();
			fd.setAllowedValues(HdServiceDeskUtil.getAsArrayList(groupHash));
		}
	}

	/**
	 * Returns false when no row exists or ISDELETED is null.
	 */
	public Boolean isTemplateDeleted(Long templateId) throws Exception {
		Boolean isDeleted = false;
		SelectQuery sqlimpl = new SelectQueryImpl(Table.getTable("RequestTemplate_List"));
		sqlimpl.addSelectColumn(Column.getColumn("RequestTemplate_List", "TEMPLATEID"));
		sqlimpl.addSelectColumn(Column.getColumn("RequestTemplate_List", "ISDELETED"));
		sqlimpl.setCriteria(new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"), templateId, 0));
		DataObject stdo = DataAccessUtil.getInstance().get(sqlimpl);
		if ((stdo != null) && (stdo.containsTable("RequestTemplate_List"))) {
			isDeleted = (Boolean) stdo.getFirstValue("RequestTemplate_List", "ISDELETED");
			isDeleted = isDeleted == null ? false : isDeleted;
		}
		return isDeleted;
	}

	/**
	 * Any status other than "ACTIVE" counts as disabled. A missing row or a null status counts as
	 * enabled.
	 */
	public Boolean isTemplateDisabled(Long templateId) throws Exception {
		Boolean isDisabled = false;
		SelectQuery sqlimpl = new SelectQueryImpl(Table.getTable("RequestTemplate_List"));
		sqlimpl.addSelectColumn(Column.getColumn("RequestTemplate_List", "TEMPLATEID"));
		sqlimpl.addSelectColumn(Column.getColumn("RequestTemplate_List", "STATUS"));
		sqlimpl.setCriteria(new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"), templateId, 0));
		DataObject stdo = DataAccessUtil.getInstance().get(sqlimpl);
		if ((stdo != null) && (stdo.containsTable("RequestTemplate_List"))) {
			String status = (String) stdo.getFirstValue("RequestTemplate_List", "STATUS");
			if (status != null) {
				if (status.equals("ACTIVE")) {
					isDisabled = false;
				} else {
					isDisabled = true;
				}
			}

		}
		return isDisabled;
	}

	public void populateFieldFormRuleSystemLog(String module, Long templateId, String message, int type, int action, String cause,
			String ruleName, JSONObject ruleObject) {
		// Every failure below is logged and swallowed, so writing this log or history never breaks
		// the rule operation that called it.
		try {
			Long userId = ServiceDeskUtil.getInstance().getUserId();
			SDResourceBundle resourceBundle = new SDResourceBundle(userId);
			// Maps criteria and action FIELDIDs to localized labels. An id missing here is shown
			// as it is.
			JSONObject fieldNames = new JSONObject();
			fieldNames.put("ROLES", resourceBundle.getString("fafrsyslog.loginuserroles"));
			fieldNames.put("USERNAME", resourceBundle.getString("fafrsyslog.loginusername"));
			fieldNames.put("REQUESTER.JOBTITLE", resourceBundle.getString("fafrsyslog.requesterjobtitle"));
			fieldNames.put("REQUESTER.EMAILID", resourceBundle.getString("fafrsyslog.requesteremailaddress"));
			fieldNames.put("EMAILCC", resourceBundle.getString("ae.contract.multiNotification.mailsToNotify"));
			fieldNames.put("TECHNICIAN", resourceBundle.getString("sdp.common.technician"));
			fieldNames.put("APPROVALSTATUS", resourceBundle.getString("sdp.approve.apprstatus"));
			fieldNames.put("CREATEDDATE", resourceBundle.getString("sdp.leave.apply.createddate"));
			fieldNames.put("DUEBYDATE", resourceBundle.getString("sdp.change.details.duebydate"));
			fieldNames.put("GROUP", resourceBundle.getString("sdp.inventory.creategroups.group"));
			fieldNames.put("IMPACTDETAILS", resourceBundle.getString("sdp.problem.impactdetails"));
			fieldNames.put("LOGINNAME", resourceBundle.getString("sdp.admin.network.listview.loginname"));
			fieldNames.put("LOGGEDIN_USERID", resourceBundle.getString("sdp.requests.fieldFormRules.actions.userId"));
			fieldNames.put("REQUESTER.DEPARTMENT",
					resourceBundle.getString("sdp.admin.notificationrules.customize.notify.template.department"));
			fieldNames.put("REQUESTER", resourceBundle.getString("sdp.requests.MergeReq.requester"));
			fieldNames.put("IMPACT", resourceBundle.getString("sdp.problem.impact"));
			fieldNames.put("CATEGORY", resourceBundle.getString("sdp.admin.leftpanel.helpdesk.category"));
			fieldNames.put("ITEM", resourceBundle.getString("sdp.common.item"));
			fieldNames.put("LEVEL", resourceBundle.getString("sdp.admin.leftpanel.helpdesk.level"));
			fieldNames.put("MODE", resourceBundle.getString("sdp.requests.common.mode"));
			fieldNames.put("PRIORITY", resourceBundle.getString("sdp.reports.priority"));
			fieldNames.put("REASON", resourceBundle.getString("sdp.request.edit.reason"));
			fieldNames.put("REQUESTTYPE", resourceBundle.getString("sdp.requests.common.requesttype"));
			fieldNames.put("SERVICECATEGORY", resourceBundle.getString("sdp.itil.common.service.category"));
			fieldNames.put("STATUS", resourceBundle.getString("sdp.itil.common.service.item.status"));
			fieldNames.put("SUBCATEGORY", resourceBundle.getString("sdp.common.subcategory"));
			fieldNames.put("SUBJECT", resourceBundle.getString("sdp.puchase.POStatusChange.subject"));
			fieldNames.put("URGENCY", resourceBundle.getString("sdp.admin.leftpanel.helpdesk.urgency"));
			String msg;
			String moduleName;
			// -1 and 0 both mean global rules with no template, so no template details are looked
			// up.
			if (templateId.equals(-1L) || templateId.equals(0L)) {
				msg = "Global FAFR \n";
				if ("PAGESCRIPT".equals(module)) {
					msg = "PAGE SCRIPT \n";
				}
				moduleName = module + " - FAFR";
			} else {
				JSONObject templateDetails = getSubModuleDetails(module, templateId);
				moduleName = templateDetails.get("module").toString() + " - FAFR";
				String templateName = templateDetails.get("templateName").toString();
				String templateComment = templateDetails.get("templateComment").toString();
				msg = "Template Name: " + templateName + "\nComment: " + templateComment + "\n";
			}
			if (ruleName != null) {
				msg = msg + "Rule Name: " + ruleName + "\n";
			}
			// Script rules log only their code, with newlines stripped. Conditions and actions are
			// then not written.
			if ((ruleObject != null) && (ruleObject.has("type")) && (ruleObject.get("type").toString().equals("SCRIPT_UPDATE"))) {
				msg = msg + "Script: " + ruleObject.get("jsCode").toString().replaceAll("\n", "") + "\n";
			} else if (ruleObject != null) {
				if (ruleObject.has("USERTYPE")) {
					msg = msg + MessageFormat.format("Applies to: {0}", new Object[] { ruleObject.get("USERTYPE").toString().replace("_", " ") })
							+ "\n";
				}
				if (ruleObject.has("OPERATIONTYPE")) {
					msg = msg + MessageFormat.format("Rule Execution: {0}",
							new Object[] { ruleObject.get("OPERATIONTYPE").toString().replace("_", " ").toUpperCase() }) + "\n";
				}
				if (ruleObject.has("RuleEvent")) {
					if (ruleObject.has("FIELDID")) {
						msg = msg + MessageFormat.format("Event: {0}, {1}",
								new Object[] { ruleObject.get("RuleEvent").toString().replace("_", " "), ruleObject.get("FIELDID").toString() }) + "\n\n";
					} else {
						msg = msg + MessageFormat.format("Event: {0}", new Object[] { ruleObject.get("RuleEvent").toString().replace("_", " ") })
								+ "\n\n";
					}
				}
				if (ruleObject.has("CRITERIAS")) {
					JSONArray criteria = new JSONArray(ruleObject.get("CRITERIAS").toString());
					String criteriaMsg = "";
					for (int c = 0; c < criteria.length(); c++) {
						JSONObject node = criteria.getJSONObject(c);
						String fieldName = node.get("FIELDID").toString();
						// Criteria nodes that lack any of these four keys add nothing to the
						// conditions text.
						if ((node.has("FIELDID")) && (node.has("CONDITION")) && (node.has("OPERATOR")) && (node.has("VALUES"))) {
							JSONArray values = node.getJSONArray("VALUES");
							String valueNames = getValueNames(fieldName, values);
							if (fieldNames.has(fieldName)) {
								fieldName = fieldNames.get(fieldName).toString();
							}
							criteriaMsg = criteriaMsg
									+ MessageFormat.format("{0} {1} {2} {3} ", new Object[] { node.get("OPERATOR").toString(), fieldName,
											node.get("CONDITION").toString(), valueNames })
									+ "\n";
						}
					}
					msg = msg + MessageFormat.format("Conditions: {0}", new Object[] { criteriaMsg }) + "\n";
				}
				if (ruleObject.has("ACTIONS")) {
					JSONArray actions = new JSONArray(ruleObject.get("ACTIONS").toString());
					String actionMsg = "";
					for (int a = 0; a < actions.length(); a++) {
						JSONObject node = actions.getJSONObject(a);
						if ((node.has("ACTIONTYPE")) && (node.has("FIELDS"))) {
							// Example: "execute_script_action" becomes "execute script ", since
							// underscores become spaces and then "action" is removed.
							actionMsg = actionMsg + node.get("ACTIONTYPE").toString().replaceAll("_", " ").replace("action", "");
							JSONArray fields = node.getJSONArray("FIELDS");
							for (int f = 0; f < fields.length(); f++) {

								JSONObject fieldNode = fields.getJSONObject(f);
								String fieldName = fieldNode.get("FIELDID").toString();
								if (fieldNode.has("VALUES")) {
									String valueNames = getValueNames(fieldName, fieldNode.getJSONArray("VALUES"));
									if (fieldNames.has(fieldName)) {
										fieldName = fieldNames.get(fieldName).toString();
									}
									actionMsg = actionMsg + MessageFormat.format(" {0} = {1}", new Object[] { fieldName, valueNames });
									// Fields with values are joined by " and ". Bare field names
									// are joined by ",".
									if (f < fields.length() - 1) {
										actionMsg = actionMsg + " and ";
									}
								} else {
									if (fieldNames.has(fieldName)) {
										fieldName = fieldNames.get(fieldName).toString();
									}
									actionMsg = actionMsg + " " + fieldName;
									if (f < fields.length() - 1) {
										actionMsg = actionMsg + ",";
									}
								}
							}
							if (node.get("ACTIONTYPE").toString().equals("execute_script_action")) {
								// This action type takes its code from the rule's own jsCode, so
								// the rule must carry that key.
								actionMsg = actionMsg + ": " + ruleObject.get("jsCode").toString().replaceAll("\n", " ");
							}
							if (a < actions.length() - 1) {
								actionMsg = actionMsg + "\nand ";
							}
						}
					}
					msg = msg + MessageFormat.format("Actions: {0}", new Object[] { actionMsg }) + "\n\n";
				}
			}
			if (message != null) {
				msg = msg + MessageFormat.format("Result: {0}", new Object[] { message });
			}
			// The system log is written before the history. A failure in history still leaves the
			// system log entry.
			ServiceDeskUtil.getInstance().populateSystemLog("Admin", moduleName, msg, cause, type, action);
			populateHistory(new JSONObject().put("module", module).put("templateId", templateId).put("action", action)
					.put("ruleObject", ruleObject).put("ruleName", ruleName));
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception in adding system error log of Field & Form Rules for template Id ::" + templateId + " of module :: " + module, e);
		}
	}

	private void populateHistory(JSONObject data) throws Exception {

		JSONObject ruleObject = data.optJSONObject("ruleObject");
		int action = data.getInt("action");
		String submodule = "";
		Long templateId = data.optLong("templateId");
		String module = data.optString("module");

		// Template id 0 is looked up as "-1", the same key the global rules use.
		JSONObject itrRules = getRulesObject(module, (templateId == 0) ? "-1" : templateId.toString(), "", "");
		Iterator<String> keys = itrRules.keys();
		JSONObject rules = new JSONObject();
		// Flattens every rule list into one map keyed by RULEID, so ids from any event can be
		// found. A later duplicate RULEID replaces an earlier one.
		while (keys.hasNext()) {
			String key = keys.next();
			JSONArray ruleList = itrRules.optJSONArray(key);
			for (int i = 0; i < ruleList.length(); i++) {
				rules.put(ruleList.getJSONObject(i).get("RULEID").toString(), ruleList.getJSONObject(i));
			}

		}

		if (ruleObject != null) {
			String ruleId = ruleObject.optString("RULEID");
			ArrayList<FieldDiff> fieldDiffArrayList = new ArrayList();
			JSONArray actionMap = new JSONArray();
			actionMap.put("add");
			actionMap.put("edit");
			actionMap.put("delete");
			Map paramap = new HashMap();
			paramap.put("module", "ffr");
			// action is 1-based: 1 gives "add", 2 gives "edit", 3 gives "delete"; any other value
			// makes getString throw, and the caller logs and swallows that exception.
			paramap.put("operation", actionMap.getString(action - 1));
			paramap.put("previousValue", "");
			// Template ids 0 and -1 both mean global rules, whose audit module name has no
			// template id part.
			if ((templateId == 0) || (templateId == -1)) {
				submodule = module + "_";
			} else {
				submodule = module + "_" + templateId + "_";
			}
			if (ruleObject.has("ruleIds")) {
				// "ruleIds" must hold a real String[] placed into the JSONObject, not a JSONArray,
				// or this cast throws. Each id must also be a key in rules, or getJSONObject
				// throws.
				String[] ruleIds = (String[]) ruleObject.get("ruleIds");
				for (int i = 0; i < ruleIds.length; i++) {
					// A fresh list per rule, so one rule's diffs are not sent again with the next
					// rule's audit entry.
					fieldDiffArrayList = new ArrayList();
					// paramap is reused across iterations, so moduleName, currentValue and
					// entityId are overwritten for every rule. For example, module "REQUEST",
					// template 5 and EVENTTYPE "onLoad" give "request_5_onload".
					paramap.put("moduleName", (submodule + rules.getJSONObject(ruleIds[i]).optString("EVENTTYPE")).toLowerCase());
					String ruleName = rules.getJSONObject(ruleIds[i]).optString("RULENAME");
					paramap.put("currentValue", ruleName);
					paramap.put("entityId", new Long(ruleIds[i]));
					// A delete records the name as the previous value with no current value. The
					// remove runs on each pass because the put above restores currentValue.
					if ("delete".equals(paramap.get("operation"))) {
						paramap.remove("currentValue");
						paramap.put("previousValue", ruleName);
					}
					if ("edit".equals(paramap.get("operation")) && ruleObject.has("enable")) {
						// The old value is taken as the opposite of the new flag, so enable=true
						// is recorded as false -> true.
						fieldDiffArrayList.add(new FieldDiff("is_enabled", !(ruleObject.getBoolean("enable")), ruleObject.getBoolean("enable")));
					}
					fieldDiffArrayList.add(new FieldDiff("name", null, ruleName));
					AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(fieldDiffArrayList, null, paramap);
				}
			} else {
				submodule = submodule + rules.getJSONObject(ruleId).optString("EVENTTYPE");
				paramap.put("moduleName", submodule.toLowerCase());
				String ruleName = rules.getJSONObject(ruleId).optString("RULENAME");
				paramap.put("currentValue", ruleName);
				paramap.put("entityId", new Long(ruleId));
				fieldDiffArrayList.add(new FieldDiff("name", null, ruleName));
				AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(fieldDiffArrayList, null, paramap);
			}
		}
	}

	private String getValueNames(String fieldName, JSONArray values) {
		String NOT_SPECIFIED = "Not Specified";
		// This raw text is also what gets returned when any lookup below throws part way through
		// the loop.
		String finalValues = values.toString();
		try {
			JSONArray valueNames = new JSONArray();
			for (int v = 0; v < values.length(); v++) {
				// Quotes are stripped because numeric ids may arrive quoted, and parseLong rejects
				// quotes.
				String value = values.get(v).toString().replaceAll("\"", "");
				if (fieldName.equals("MODE")) {
					Long.parseLong(value);
					String modeName = SDUtil.getModeName(Long.parseLong(value), NOT_SPECIFIED);
					valueNames.put(modeName);
				} else if ((value != "") && ((fieldName.equals("DUEBYDATE")) || (fieldName.equals("CREATEDDATE")))) {
					Date date = new Date(Long.parseLong(value));
					valueNames.put(date.toString());
				} else if (fieldName.equals("CATEGORY")) {
					String categoryName = SDUtil.getCategoryName(Long.parseLong(value), NOT_SPECIFIED);
					valueNames.put(categoryName);
				} else if (fieldName.equals("IMPACT")) {
					long impactId = Long.parseLong(value);
					if (impactId == 0L) {
						valueNames.put(NOT_SPECIFIED);
					} else {
						// The id is used both to fetch the definition map and as the key within
						// it. For an unknown id this can yield null.
						String impactName = (String) SDUtil.impactDefinition(impactId).get(impactId);
						valueNames.put(impactName);
					}
				} else if (fieldName.equals("ITEM")) {
					long itemId = Long.parseLong(value);
					if (itemId == 0L) {
						valueNames.put(NOT_SPECIFIED);
					} else {
						// Rendered as item>>subcategory>>category. The subcategory and category
						// parts become empty when not found.
						String itemName = SDUtil.getItemName(itemId, value);
						Long subCategoryId = SDUtil.getSubCategoryId(itemId);
						String subCategoryName = SDUtil.getSubCategoryName(subCategoryId, "");
						Long categoryId = SDUtil.getCategoryId(subCategoryId);
						String categoryName = SDUtil.getCategoryName(categoryId, "");
						valueNames.put(MessageFormat.format("{0}>>{1}>>{2}", new Object[] { itemName, subCategoryName, categoryName }));
					}
				} else if (fieldName.equals("LEVEL")) {
					String levelName = SDUtil.getLevelName(Long.parseLong(value), NOT_SPECIFIED);
					valueNames.put(levelName);
				} else if (fieldName.equals("PRIORITY")) {
					String priorityName = SDUtil.getPriorityName(Long.parseLong(value), NOT_SPECIFIED);
					valueNames.put(priorityName);
				} else if (fieldName.equals("REQUESTTYPE")) {
					String requestTypeName = SDUtil.getRequestTypeName(Long.parseLong(value), NOT_SPECIFIED);
					valueNames.put(requestTypeName);
				} else if (fieldName.equals("SERVICECATEGORY")) {
					long sericeId = Long.parseLong(value);
					if (sericeId == 0L) {
						valueNames.put(NOT_SPECIFIED);
					} else {
						String sericeName = (String) SDUtil.serviceDefinition(sericeId).get(sericeId);
						valueNames.put(sericeName);
					}
				} else if (fieldName.equals("STATUS")) {
					String statusName = SDUtil.getStatusName(Long.parseLong(value), value);
					valueNames.put(statusName);
				} else if (fieldName.equals("SUBCATEGORY")) {
					Long subCategoryId = Long.parseLong(value);
					if (subCategoryId == 0L) {
						valueNames.put(NOT_SPECIFIED);
					} else {
						String subCategoryName = SDUtil.getSubCategoryName(subCategoryId, "");
						Long categoryId = SDUtil.getCategoryId(subCategoryId);
						String categoryName = SDUtil.getCategoryName(categoryId, "");
						valueNames.put(MessageFormat.format("{0}>>{1}", new Object[] { subCategoryName, categoryName }));
					}
				} else if (fieldName.equals("TECHNICIAN")) {
					String techName = SDUtil.getTechName(Long.parseLong(value), NOT_SPECIFIED);
					valueNames.put(techName);
				} else if (fieldName.equals("URGENCY")) {
					String urgencyName = SDUtil.getUrgencyName(Long.parseLong(value), NOT_SPECIFIED);
					valueNames.put(urgencyName);
				} else if (fieldName.equals("APPROVALSTATUS")) {
					ApprovalUtil.getInstance();
					String approvalStatus = ApprovalUtil.getApprStatusName(Long.parseLong(value), "-");
					valueNames.put(approvalStatus);
				}
			}
			if (valueNames.length() > 0) {
				// Example: ["Low","High"] becomes [Low, High]. The brackets stay and the quotes
				// go. If no value was mapped, the raw JSON text of values is returned instead.
				finalValues = valueNames.toString().replaceAll("\",\"", ", ").replaceAll("\"", "");
			}
		} catch (Exception e) {
			logger.log(java.util.logging.Level.INFO,
					"Exception in getNames & adding system error log of Field & Form Rules for template Id ::{0} of module :: {1}", values);
			logger.log(java.util.logging.Level.SEVERE, e.getMessage(), e);
		}
		return finalValues;
	}



	public boolean IsRuleExistWithSameName(Long templateId,String module,String ruleName, Long eventType,String ruleId){
        Boolean ruleExistsWithSameName = false;
		try {
            ruleName = ruleName.trim();
            // Names are trimmed and cut to 250 characters before comparing, so a 300-character
            // name is matched on its first 250 characters only.
            int maxLength = (ruleName.length() < 250) ? ruleName.length() : 250;
            ruleName = ruleName.substring(0, maxLength);
            // if template specific
			if (templateId != -1L){
                JSONObject rulesObject = getRulesObject(module,templateId.toString(),"get_rules","templateSpecific");        
                Iterator<String> eventRulesItr = rulesObject.keys();
                while (eventRulesItr.hasNext()){
                    String event = eventRulesItr.next();
                    JSONArray eventRulesArray = rulesObject.getJSONArray(event);
                    for(int i=0;i<eventRulesArray.length();i++){
                        String existingName = eventRulesArray.getJSONObject(i).get("RULENAME").toString();
                        String ruleid = eventRulesArray.getJSONObject(i).get("RULEID").toString();
                        // A rule with the same name but the given ruleId is the rule itself and
                        // does not count as a clash. A null ruleId means any rule with the name
                        // clashes.
                        if(ruleName!=null && ruleName.equals(existingName) && (ruleId==null || !ruleId.equals(ruleid))){
                            ruleExistsWithSameName = true;
                            break;
                        }
                    }
                    // Stops scanning the remaining events once the first clash is found.
                    if (ruleExistsWithSameName) {
						break;
					}
                }
            }
        // if global
            else{
                Criteria findRuleCrit = null;
                // PAGESCRIPT names clash only with type 3 rules of the module. Other modules check
                // both type 2 and type 3 rules.
                if("PAGESCRIPT".equals(module)){
                    findRuleCrit = new Criteria(Column.getColumn("RuleData", "RULETYPE"),3,QueryConstants.EQUAL)
                                    .and(new Criteria(Column.getColumn("RuleData", "RULENAME"),ruleName,QueryConstants.EQUAL))
                                    .and(new Criteria(Column.getColumn("RuleData", "MODULE"),module,QueryConstants.EQUAL));
                } else {
                    findRuleCrit = new Criteria(Column.getColumn("RuleData", "RULETYPE"),2,QueryConstants.EQUAL)
                                    .or(new Criteria(Column.getColumn("RuleData", "RULETYPE"),3,QueryConstants.EQUAL))
                                    .and(new Criteria(Column.getColumn("RuleData", "RULENAME"),ruleName,QueryConstants.EQUAL))
                                    .and(new Criteria(Column.getColumn("RuleData", "MODULE"),module,QueryConstants.EQUAL));
                }
                String rulename = (String) DBUtilities.getInstance().getResultObject("RuleData",findRuleCrit,"RULENAME");
                Long ruleid = (Long) DBUtilities.getInstance().getResultObject("RuleData",findRuleCrit,"RULEID");
                // The rulename null check guards ruleid.toString(). Both values come from separate
                // lookups with the same criteria.
                if(rulename!=null && (ruleId==null || !ruleId.equals(ruleid.toString()))){
                    ruleExistsWithSameName = true;
                }
            }
		} catch (Exception e) {
            logger.log(Level.SEVERE,"Exception in checking if rule with a given name already exist for given template",e);
		}
		return ruleExistsWithSameName;
    }

    public String getSuccessiveName(Long templateId,String module,String ruleName, Long eventType,String ruleId){
        boolean isNameUnique = false;
		String newRuleName = ruleName;
		Integer appendage = 1;
		do {
			if (IsRuleExistWithSameName(templateId,module,newRuleName, eventType,ruleId)) {
				// The suffix is always added to the original name, not the previous attempt,
				// giving "Rule", "Rule (1)", "Rule (2)" and so on. Each attempt runs a fresh
				// lookup.
				newRuleName = ruleName + " (" + Integer.toString(appendage++) + ")";
			} else {
				isNameUnique = true;
			}
		} while (!isNameUnique);
		return newRuleName;
    }

    public JSONArray CopyAllRulesToTemplates(Long originalTemplateId,Long newTemplateId, String module){
        JSONArray result = new JSONArray();
        try{
            JSONArray tempRulesArray = new JSONArray();
            JSONArray globalRulesArray = new JSONArray();
            JSONObject rulesObject = new JSONObject();
            // INCIDENTTOSERVICE reads the INCIDENT rules of the source template and copies them
            // into the SERVICE module below.
            if(module.equals("INCIDENTTOSERVICE")){
                rulesObject = getRulesObject("INCIDENT",originalTemplateId.toString(),"copy_rule");
            } else{
                rulesObject = getRulesObject(module,originalTemplateId.toString(),"copy_rule","all");
            }
            Iterator<String> eventRulesItr = rulesObject.keys();
            while (eventRulesItr.hasNext()){
                String event = eventRulesItr.next();
                JSONArray eventRulesArray = rulesObject.getJSONArray(event);
                for(int i=0;i<eventRulesArray.length();i++){
                    // Type 1 rules are copied as new rules for the new template. Every other type
                    // is only passed on for linking, and only type 2 is actually linked there.
                    if("1".equals(eventRulesArray.getJSONObject(i).get("RULETYPE").toString())){
                        tempRulesArray.put(eventRulesArray.get(i));
                    } else{
                        globalRulesArray.put(eventRulesArray.get(i));
                    }
                }
            }
            if(module.equals("INCIDENTTOSERVICE")){
                result = copySelectedRulesToTemplate(tempRulesArray,originalTemplateId,newTemplateId,"INCIDENT","SERVICE");
            } else{
                result = copySelectedRulesToTemplate(tempRulesArray,originalTemplateId,newTemplateId,module,module);
            }
            // Runs after the copy. Its message is not part of the returned result.
            associateGlobalRulesToTemplate(globalRulesArray,newTemplateId,module);
            
        } catch(Exception e) {
            logger.log(Level.INFO,"Error in copying all rules from template Id ::{0} to template Id ::{1} of module {2}",new Object[] {originalTemplateId,newTemplateId,module});
            logger.log(Level.SEVERE, e.getMessage(), e);
        }
        return result;
    }

    public JSONArray CopyRulesArrayToTemplates(Long originalTemplateId,String[] templateIds, String module,String eventType,String[] ruleIds){
        JSONArray result = new JSONArray();
        try{
            JSONObject rulesObject = getRulesObject(module,originalTemplateId.toString(),"copy_rule");        
            // Only rules under this one event are considered. A missing event key throws, and an
            // empty array is returned.
            JSONArray rules = rulesObject.getJSONArray(eventType);
            JSONArray rulesToCopy = new JSONArray();
            Set<String> ruleIdsSet = new HashSet<>();
            for (int i=0; i<ruleIds.length; i++) {
                ruleIdsSet.add(ruleIds[i]);
            }
            for(int i = 0; i < rules.length(); i++) {
                JSONObject ruleObj = rules.getJSONObject(i);
                String ruleId = ruleObj.get("RULEID").toString();
                if(ruleIdsSet.contains(ruleId)) {
                    rulesToCopy.put(ruleObj);
                }
            }
            // Each target gets one entry holding its template name and the copy messages. If a
            // template id fails to parse, later templates are skipped and the entries built so far
            // are returned.
            for (int i=0; i<templateIds.length; i++) {
                JSONObject templateDetails=getSubModuleDetails(module,new Long(templateIds[i]));
                String templateName=templateDetails.get("templateName").toString();
                JSONArray message = copySelectedRulesToTemplate(rulesToCopy,originalTemplateId,new Long(templateIds[i]),module,module);
                JSONObject tempresult=new JSONObject();
                tempresult.put("templateName", templateName);
                tempresult.put("message", message);
                result.put(tempresult);
            } 
        } catch(Exception e) {
            logger.log(Level.INFO,"Exception in copying selected rules Ids ::{0} from template Id ::{1} to templates Ids::{2} of module ::{3}",new Object[] {ruleIds.toString(),originalTemplateId,templateIds.toString(),module});
            logger.log(Level.SEVERE, e.getMessage(), e);
        }
        return result;
    }

    /**
     * Returns false when any field id on the rule, its criteria or its action fields contains one
     * of the substrings below. If an exception occurs, it is logged and the rule counts as valid.
     */
    public boolean isValidGlobalRule(DataObject tempRulesDO, String ruleId,String templateId){
        try{
            JSONObject ruleObj = getRuleDataForRuleID(tempRulesDO,Long.parseLong(ruleId),"get_rules", templateId, null);
            String[] incompatibleFields = {"RES_", "templateTask", "ServiceReq"};
            for (String field : incompatibleFields) {
                // This is a substring match, so a field id such as "RES_12" is rejected by "RES_".
                if(ruleObj.has("FIELDID") && ruleObj.get("FIELDID").toString().contains(field)){
                    return false;
                }
                if(ruleObj.has("CRITERIAS") && ruleObj.optJSONArray("CRITERIAS").length()>0){
                    JSONArray critArr = ruleObj.optJSONArray("CRITERIAS");
                    for(int i=0;i<critArr.length();i++){
                        String criteriaField = critArr.optJSONObject(i).get("FIELDID").toString();
                        if(criteriaField.contains(field)){
                            return false;
                        }
                    }
                }
                if(ruleObj.has("ACTIONS")){
                    JSONArray actionArr = ruleObj.optJSONArray("ACTIONS");
                    for(int i=0;i<actionArr.length();i++){
                        JSONArray actionFields = actionArr.optJSONObject(i).optJSONArray("FIELDS");
                        for(int j=0;j<actionFields.length();j++){
                            if(actionFields.optJSONObject(j).optString("FIELDID").contains(field)){
                                return false;
                            }
                        }
                    }
                }
            }
         } catch (Exception e){
            logger.log(Level.INFO,"Exception in checking if rule is a valid global rule for ruleId ::{0} in template ::{1}",new Object[] {ruleId, templateId});
            logger.log(Level.SEVERE, e.getMessage(), e);
        }
        return true;
    }

    public JSONObject changeRuleType(String[] templateIds,String module,String[] ruleIds,String ruleTypeStr,String templateId){
        JSONObject result = new JSONObject();
        try{
            Integer ruleType = Integer.parseInt(ruleTypeStr);
            // Only conversion away from type 1 is handled. A ruleTypeStr of "1" returns an empty
            // object.
            if(ruleType!=1){
                ArrayList dependentTables = new ArrayList();
                dependentTables.add("RuleData");
                dependentTables.add("RuleActionsMap");
                dependentTables.add("RuleActionFieldsMap");
                dependentTables.add("RuleCriteriaMap");
                dependentTables.add("RuleCriteriaFieldValues");
                dependentTables.add("RuleTemplatesMap");
                // Holds the type 1 rules of the source template in this module, which
                // isValidGlobalRule reads from.
                Criteria findTemplateEventRulesCrit = new Criteria(Column.getColumn("RuleTemplatesMap", "TEMPLATEID"), new Long(templateId), QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("RuleData", "RULETYPE"), 1, QueryConstants.EQUAL)).and(new Criteria(Column.getColumn("RuleData", "MODULE"), module, QueryConstants.EQUAL));
                DataObject ffDO = getRulesDO(findTemplateEventRulesCrit);
                List<String> convertedRuleNameList=new ArrayList<String>();

                for(int i=0;i<ruleIds.length;i++){
                    if(isValidGlobalRule(ffDO,ruleIds[i],templateId)){
                        DataObject dobj = ResourcesUtil.getInstance().constructDataObject();
                        Criteria ruleCriteria = new Criteria(Column.getColumn("RuleData", "RULEID"),new Long(ruleIds[i]),QueryConstants.EQUAL);
                        dobj = DataAccessUtil.getInstance().get("RuleData", ruleCriteria);
                        Row ruleDataRow = dobj.getRow("RuleData");
                        String ruleName = (String)ruleDataRow.get("RULENAME");
                        // The type is changed in memory before the name check. The ruleId passed
                        // below excludes this rule from its own clash check.
                        ruleDataRow.set("RULETYPE", ruleType);
                        if(IsRuleExistWithSameName(-1L,module,ruleName,null,ruleIds[i])){
                            String newRuleName = getSuccessiveName(-1L,module,ruleName,null,ruleIds[i]);
                            ruleDataRow.set("RULENAME", newRuleName);
                        }
                        dobj.updateRow(ruleDataRow);
                        if(ruleType == 2){
                            for(int j=0;j<templateIds.length;j++){
                               if(!isRequestTemplateIdExists(Long.parseLong(templateIds[j]))){
                                    // An unknown template id aborts the conversion only when it is
                                    // the sole target. With several targets, unknown ids are
                                    // skipped.
                                    if (templateIds.length == 1) {
                                        // This is caught by the outer handler, so rules after this
                                        // one are not converted and the result stays empty.
                                        throw new Exception("Invalid template ID or Name - " + templateIds[j]);
                                    }
                                } else {
                                    Row ruleTemplatesMapRow = new Row("RuleTemplatesMap");
                                    ruleTemplatesMapRow.set("RULEID", ruleDataRow.get("RULEID"));
                                    ruleTemplatesMapRow.set("TEMPLATEID", templateIds[j]);
                                    dobj.addRow(ruleTemplatesMapRow);
                                }
                           }
                        }
                        try{
                            Criteria ruleTemplatesCriteria = new Criteria(Column.getColumn("RuleTemplatesMap", "RULEID"), new Long(ruleIds[i]), QueryConstants.EQUAL);
                            ResourcesUtil.getInstance().getUserTransaction().begin();
                            // Existing template links are deleted before the update, so only the
                            // links added to dobj above remain.
                            ResourcesUtil.getInstance().delete(ruleTemplatesCriteria);
                            ResourcesUtil.getInstance().update(dobj);
                            ResourcesUtil.getInstance().getUserTransaction().commit();
                        } catch (Exception e) {
                            // A failed transaction is rolled back and not rethrown, so the history
                            // entry and message below are still written for this rule.
                            ResourcesUtil.getInstance().getUserTransaction().rollback();
                        }
                        // History is recorded with templateId 0 and action "2" for the converted
                        // rule.
                        populateHistory(new JSONObject().put("module",module).put("templateId",0).put("action","2").put("ruleObject",new JSONObject().put("RULEID",ruleIds[i])).put("ruleName",ruleName));
                        logger.log(Level.INFO,"The rule {0} has been converted to a global rule.", new Object[] {ruleName});
                        // Names are HTML-encoded because the message joins them with "<br>"
                        // markup. For example, "A" and "B" give title + "<br> - A<br> - B".
                        convertedRuleNameList.add(XSSEncoder.getInstance().encodeHTML(ruleName));
                    }
                }
                Long userId = ServiceDeskUtil.getInstance().getUserId();
                SDResourceBundle bnd = new SDResourceBundle(userId);
                String messageTitle = bnd.getString("sdp.requests.fieldFormRules.convertedToGlobalRule");
                String convertedRules = String.join("<br> - ",convertedRuleNameList);
                String resultMessage = messageTitle +"<br> - "+convertedRules;
                result.put("message", resultMessage);
                result.put("ruleIds",ruleIds);
                result.put("ruleType",ruleType);
                result.put("templateIds",templateIds);
            
            }
        } catch(Exception e){
            logger.log(Level.INFO,"Exception in changing rule type of ruleIds ::{0} to ruleType ::{1} in module ::{2}",new Object[] {ruleIds.toString(),ruleTypeStr,module});
            logger.log(Level.SEVERE, e.getMessage(), e);
        }
        return result;
    }

    public JSONObject getOldResourceFields(Long templateId) throws Exception{
        //<RESOURCE KEY>:<CATEGORY>>TITLE>
        //<RESOURCEID>:<CATEGORY>
        JSONObject fields = new JSONObject();
        JSONObject resourceObject = getTemplateResourcesJSON(templateId);
        Iterator resourceItr = resourceObject.keys();
        while(resourceItr.hasNext()){
            String key = (String)resourceItr.next();
            // IMAGE_TOKEN is not read as a resource entry.
            if("IMAGE_TOKEN".equals(key)){
                continue;
            }
            String title = resourceObject.getJSONObject(key).get("CATEGORY").toString()+">>"+resourceObject.getJSONObject(key).get("TITLE").toString();
            String ResourceID =  resourceObject.getJSONObject(key).get("ResourceID").toString();
            // Each resource adds two entries to one map. For example, key "r1" with ResourceID 5,
            // category "Hardware" and title "Disk" gives "r1" -> "Hardware>>Disk" and "5" ->
            // "Hardware".
            fields.put(key,title);
            fields.put(ResourceID,resourceObject.getJSONObject(key).get("CATEGORY").toString());
        }
        return fields;
    }

    public JSONObject getNewResourceFields(Long templateId) throws Exception{
        //<CATEGORY>:<RESOURCEID>
        //<CATEGORY>>TITLE>:<RESOURCE KEY>
        JSONObject fields = new JSONObject();
        JSONObject resourceObject = getTemplateResourcesJSON(templateId);
        Iterator resourceItr = resourceObject.keys();
        while(resourceItr.hasNext()){
            String key = (String)resourceItr.next();
            if("IMAGE_TOKEN".equals(key)){
                continue;
            }
            String title = resourceObject.getJSONObject(key).get("CATEGORY").toString()+">>"+resourceObject.getJSONObject(key).get("TITLE").toString();
            String ResourceID =  resourceObject.getJSONObject(key).get("ResourceID").toString();
            // This is the reverse mapping of getOldResourceFields. When several resources share a
            // category, the last one iterated wins the category entry.
            fields.put(resourceObject.getJSONObject(key).get("CATEGORY").toString(),ResourceID);
            fields.put(title,key);
        }
        return fields;
    }
    
    public void copyTaskResource(String actionfieldName, DataObject fieldFormDO, DataObject dobj,DataObject newRulesDO,String listener,JSONObject fieldDetails,Row newRuleActionMapRow){
        try{
            // The form field is looked up by name in fieldFormDO, then dobj, then newRulesDO. A
            // new row is created only if none of them has it, so one name never gets two rows.
            Criteria fieldTypeCriteria = new Criteria(Column.getColumn("RuleFormField", "FIELDNAME"), actionfieldName, QueryConstants.EQUAL);
            Row fieldFormRow = fieldFormDO.getRow("RuleFormField", fieldTypeCriteria);
            if (fieldFormRow == null) {
                fieldFormRow = dobj.getRow("RuleFormField", fieldTypeCriteria);
                if (fieldFormRow == null) {
                    fieldFormRow = newRulesDO.getRow("RuleFormField", fieldTypeCriteria);
                    if (fieldFormRow == null) {
                        fieldFormRow = new Row("RuleFormField");
                        fieldFormRow.set("FIELDNAME", actionfieldName);
                        fieldFormRow.set("LISTENER", listener);
                        dobj.addRow(fieldFormRow);
                    }
                }
            }
            Row newRuleActionFieldsRow = new Row("RuleActionFieldsMap");
            newRuleActionFieldsRow.set("RULEACTIONID", newRuleActionMapRow.get("RULEACTIONID"));
            // FIELDID comes from whichever row was found or created above.
            newRuleActionFieldsRow.set("FIELDID", fieldFormRow.get("FIELDID"));
            // Without VALUES, FIELDVALUE is left unset.
            if(fieldDetails.has("VALUES")){
                newRuleActionFieldsRow.set("FIELDVALUE", fieldDetails.get("VALUES").toString());
            }
            dobj.addRow(newRuleActionFieldsRow);
        } catch(Exception e){
            logger.log(Level.SEVERE,e.getMessage(), e);
        }
    }
    
    public String associateGlobalRulesToTemplate(JSONArray rulesToAssociate,Long templateId,String module){
        String message="";
        try{
            DataObject dobj = ResourcesUtil.getInstance().constructDataObject();
			Long userId = ServiceDeskUtil.getInstance().getUserId();
        	SDResourceBundle bnd = new SDResourceBundle(userId);

            for(int i=0;i<rulesToAssociate.length();i++){
                JSONObject ruleData = rulesToAssociate.getJSONObject(i);
                Long ruleId = ruleData.getLong("RULEID");
                String ruleType = ruleData.get("RULETYPE").toString();
                // Only type 2 rules get a template link. Rules of other types in the array are
                // ignored.
                if("2".equals(ruleType)){
                    Row newRuleTemplatesMapRow = new Row("RuleTemplatesMap");
					newRuleTemplatesMapRow.set("RULEID", ruleId);
					newRuleTemplatesMapRow.set("TEMPLATEID", templateId);
					dobj.addRow(newRuleTemplatesMapRow);
                }
            }
            // All links are added in a single call. On failure the returned message is empty.
            ResourcesUtil.getInstance().add(dobj);
            message= bnd.getString("sdp.requests.globalfafr.ruleassociation.success");
        } catch(Exception e){
            logger.log(Level.INFO,"Exception in associating global rules to the template ID ::{0} of module ::{1}",new Object[] {templateId,module});
            logger.log(Level.SEVERE,e.getMessage(), e);
        }
       return message;
    }


    /**
     * Copies the given rules from one template to another, remapping field names that differ
     * between the two forms. Returns one message object per copied or failed rule. Any exception
     * is logged and the array built so far is returned, so callers can get an empty array.
     */
    public JSONArray copySelectedRulesToTemplate(JSONArray rulesToCopy, Long oldTemplateId, Long newTemplateId, String module, String toModule) {
        ArrayList successfull = new ArrayList();
        ArrayList failed1 = new ArrayList();
        ArrayList failed2 = new ArrayList();
        ArrayList failed3 = new ArrayList();
        JSONArray result = new JSONArray();
        String logMessage = "";
        try {
            Long userId = ServiceDeskUtil.getInstance().getUserId();
            SDResourceBundle bnd = new SDResourceBundle(userId);
            if(SDPThreadLocal.get()!=null && SDPThreadLocal.get().containsKey("locale")) {
            	bnd = new SDResourceBundle((HttpServletRequest)SDPThreadLocal.get().get("locale"));
            }
            // Holds the rows of every rule that copies. All of them are stored in one transaction
            // after the loop, so a storage failure stores none of them.
            DataObject newRulesDO = ResourcesUtil.getInstance().constructDataObject();

            Map<String, ArrayList> ruleMissingFields = new HashMap<String, ArrayList>();
            try {
                DataObject fieldFormDO = DataAccessUtil.getInstance().get("RuleFormField", (Criteria) null);
                DataObject ruleEventTypeDO = null;
                // Rule event types are cached under this key and registered against the
                // RuleEventTypes table. The first call loads and caches them.
                ruleEventTypeDO = (DataObject) CacheUtil.getFromCache("FAFR_RULEEVENT_TYPE");
                if (ruleEventTypeDO == null) {
                    ruleEventTypeDO = DataAccessUtil.getInstance().get("RuleEventTypes", (Criteria) null);
                    CacheUtil.addToCache("FAFR_RULEEVENT_TYPE", ruleEventTypeDO, Arrays.asList(new String[] { "RuleEventTypes" }));
                }

                DataObject ruleActionTypeDO = DataAccessUtil.getInstance().get("RuleActionTypes", (Criteria) null);
                // Login and requester fields are merged into both field maps below. Rules that use
                // them then resolve in either template.
                JSONObject loginDetails = getFieldJSON(toModule, newTemplateId, null).getJSONObject("LOGINDETAILS");
				JSONObject requesterDetails = getFieldJSON(toModule, newTemplateId, null).getJSONObject("REQUESTERDETAILS");
				JSONObject oldfieldJson = getFieldJSON(module, oldTemplateId, null, Boolean.TRUE).getJSONObject("FIELDOBJECT");
				JSONObject oldResourceJson = new JSONObject();
				if(module.equals("SERVICE"))
				{
					oldResourceJson = getOldResourceFields(oldTemplateId);
				}
                JSONObject fieldJson = getFieldJSON(toModule, newTemplateId, null, Boolean.TRUE).getJSONObject("FIELDOBJECT");
                JSONObject newTaskJson = getTemplateTaskJSON(newTemplateId);
                JSONObject oldTaskJson = getTemplateTaskJSON(oldTemplateId);
                JSONObject taskJson = new JSONObject();
				JSONObject newTask = new JSONObject();
                // The new template's task map is inverted to value -> "templateTask"+key. The old
                // one is kept as "templateTask"+key -> value. For example, old {"5":"X"} and new
                // {"9":"X"} map templateTask5 to templateTask9. If two new tasks share a value,
                // the later key wins.
                Iterator keyTaskItr = newTaskJson.keys();
                while (keyTaskItr.hasNext()) {
                    String relEntity = (String) keyTaskItr.next();
                    String value = (String) newTaskJson.get(relEntity);
					newTask.put(value, "templateTask"+relEntity);
                }
				Iterator oldTaskItr = oldTaskJson.keys();
                while (oldTaskItr.hasNext()) {
                    String relEntity = (String) oldTaskItr.next();
                    String value = (String) oldTaskJson.get(relEntity);
					taskJson.put("templateTask"+relEntity, value);
                }
				Iterator<String> keyItr = loginDetails.keys();
                while (keyItr.hasNext()) {
                    String relEntity = keyItr.next();
                    JSONObject value = (JSONObject) loginDetails.get(relEntity);
                    fieldJson.put(relEntity, value);
                    oldfieldJson.put(relEntity, value);
                }


                Iterator<String> keysItr = requesterDetails.keys();
                while (keysItr.hasNext()) {
                    String relEntity = keysItr.next();
                    JSONObject value = (JSONObject) requesterDetails.get(relEntity);
                    fieldJson.put(relEntity, value);
                    oldfieldJson.put(relEntity, value);
                }
				JSONObject resourceJson = new JSONObject();
				if(module.equals("SERVICE"))
				{
					resourceJson = getNewResourceFields(newTemplateId);
				}
				
				// When the two service templates have different PARENT_SERVICE values, a field
				// with the same name is only copied if its TITLE also matches in both templates.
				Boolean isDifferCategory = false;
				if(module.equals("SERVICE"))
				{
		            Criteria originalTemplateCrit = new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"), oldTemplateId, QueryConstants.EQUAL).and(new Criteria(Column.getColumn("RequestTemplate_List", "IS_CATALOG_TEMPLATE"), true, QueryConstants.EQUAL));
		            Criteria newTemplateCrit = new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"), newTemplateId, QueryConstants.EQUAL).and(new Criteria(Column.getColumn("RequestTemplate_List", "IS_CATALOG_TEMPLATE"), true, QueryConstants.EQUAL));
					Long oldServiceCategory = (Long) DBUtilities.getInstance().getResultObject("RequestTemplate_List", originalTemplateCrit, "PARENT_SERVICE");
					Long newServiceCategory = (Long) DBUtilities.getInstance().getResultObject("RequestTemplate_List", newTemplateCrit, "PARENT_SERVICE");
					if(!(oldServiceCategory.equals(newServiceCategory)))
					{
						isDifferCategory = true;
					}
				}
                // Each rule's rows go into their own data object. They are merged into newRulesDO
                // only if at least one action or criterion survives the remapping.
                for (int i = 0; i < rulesToCopy.length(); i++) {
                    DataObject dobj = ResourcesUtil.getInstance().constructDataObject();
                    ArrayList fieldsNotFoundList = new ArrayList();
                    boolean error = false;
                    JSONObject ruleData = rulesToCopy.getJSONObject(i);
                    String ruleName = ruleData.getString("RULENAME");
                    String newRuleName = "";
                    // The rule type id comes from the cached event types, matched on EVENTTYPE.
                    Criteria ruleTypeCrit = new Criteria(Column.getColumn("RuleEventTypes", "RULETYPE"), ruleData.get("EVENTTYPE").toString(), QueryConstants.EQUAL);
                    Long ruleTypeID = (Long) ruleEventTypeDO.getValue("RuleEventTypes", "RULETYPEID", ruleTypeCrit);
                    String fieldName = null;
                    String listener = null;
                    // Only onfield_change rules carry a trigger field. For all other rules
                    // fieldName stays null and no trigger check is done.
                    if (ruleData.has("FIELDID") && "onfield_change".equals(ruleData.getString("EVENTTYPE"))) {
                        fieldName = ruleData.get("FIELDID").toString();
                    }
                    Long fieldId = null;
                    // A name clash in the target template gets a successive name. An empty
                    // newRuleName means the original name is kept.
                    if (IsRuleExistWithSameName(newTemplateId, toModule, ruleName, ruleTypeID, null)) {
                        newRuleName = getSuccessiveName(newTemplateId, module, ruleName, ruleTypeID, null);
                    }
                    Boolean isResource = false;
					if (!error) {
                        if (fieldName != null) {
							if(oldResourceJson.has(fieldName))
							{
								isResource = true;
							}
							if(isResource)
						    {
								// Resource trigger fields are matched across templates by their
								// title. The listener is read with the old field name before
								// fieldName is replaced.
								String oldResourceTitle = oldResourceJson.get(fieldName).toString();
								if(resourceJson.has(oldResourceTitle))
								{
									listener = (String) fieldFormDO.getValue("RuleFormField", "LISTENER", new Criteria(Column.getColumn("RuleFormField", "FIELDNAME"), fieldName, QueryConstants.EQUAL));
									fieldName = resourceJson.get(oldResourceTitle).toString();
								}
								else
								{
									fieldsNotFoundList.add(oldResourceTitle);
									error = true;
								}
						    }
							else if (!fieldJson.has(fieldName)) {
								// A trigger field absent from the target form fails the whole
								// rule. It is recorded by its old title and reported later under
								// failed2.
								fieldsNotFoundList.add(oldfieldJson.getJSONObject(fieldName).get("TITLE").toString());
                                error = true;
                            }
							else
							{
								if(isDifferCategory == true)
		                        {
									String fieldTitle1 = fieldJson.getJSONObject(fieldName).get("TITLE").toString();
									String fieldTitle2 = oldfieldJson.getJSONObject(fieldName).get("TITLE").toString();
									if(!(fieldTitle1.equals(fieldTitle2)))
									{
										error = true;
										fieldsNotFoundList.add(oldfieldJson.getJSONObject(fieldName).get("TITLE").toString());
									}
		                        }
							}
		                    // A rule that fails here adds no rows at all and skips the action and
		                    // criteria copying below.
		                    if(error)
		                    {
		                        failed2.add(ruleName);
		                    }
		                    else
		                    {
		                        fieldId = (Long) fieldFormDO.getValue("RuleFormField", "FIELDID", new Criteria(Column.getColumn("RuleFormField", "FIELDNAME"), fieldName, QueryConstants.EQUAL));
		                    }
                        }
                    }
                    if (!error) {
                        String jsCode = null;
                        if (ruleData.has("JSCODE")) {
                            jsCode = ruleData.get("JSCODE").toString();
                        }
                        Row newRuleDataRow = new Row("RuleData");
                        if ("".equals(newRuleName)) {
                            newRuleDataRow.set("RULENAME", ruleName);
                        } else {
                            newRuleDataRow.set("RULENAME", newRuleName);
                        }
                        newRuleDataRow.set("MODULE", toModule);
                        newRuleDataRow.set("JSCODE", jsCode);
                        newRuleDataRow.set("USERTYPE", ruleData.get("USERTYPE").toString());
                        newRuleDataRow.set("ISENABLED", ruleData.getBoolean("ISENABLED"));
                        newRuleDataRow.set("FORMTYPE", ruleData.get("OPERATIONTYPE").toString());
                        newRuleDataRow.set("RULETYPE", ruleData.get("RULETYPE").toString());
                        newRuleDataRow.set("RULETYPEID", ruleTypeID);
						// Looks for a RuleFormField row for the remapped resource field in three
						// places: stored rows, this rule's rows, then earlier copied rules. A new
						// row is created only when none is found, so the same field name is not
						// added twice.
						if(isResource)
						{
							Criteria fieldTypeCriteria = new Criteria(Column.getColumn("RuleFormField", "FIELDNAME"), fieldName, QueryConstants.EQUAL);
							Row fieldFormRow = fieldFormDO.getRow("RuleFormField", fieldTypeCriteria);
	                    	if (fieldFormRow == null) {
	                        	fieldFormRow = dobj.getRow("RuleFormField", fieldTypeCriteria);
	                        	if (fieldFormRow == null) {
	                            	fieldFormRow = newRulesDO.getRow("RuleFormField", fieldTypeCriteria);
	                            	if (fieldFormRow == null) {
		                                fieldFormRow = new Row("RuleFormField");
		                                fieldFormRow.set("FIELDNAME", fieldName);
		                                fieldFormRow.set("LISTENER", listener);
		                                dobj.addRow(fieldFormRow);
                            		}
                        		}
                    		}
                    		// The rule takes FIELDID from whichever row was found or created.
                    		newRuleDataRow.set("FIELDID", fieldFormRow.get("FIELDID"));
						}
						else
						{
							newRuleDataRow.set("FIELDID", fieldId);
						}
                        dobj.addRow(newRuleDataRow);
                        Row newRuleTemplatesMapRow = new Row("RuleTemplatesMap");
                        // The map row links to the new rule through the RULEID the new row carries
                        // before it is stored. The same applies to RULEACTIONID and RULECRITERIAID
                        // below.
                        newRuleTemplatesMapRow.set("RULEID", newRuleDataRow.get("RULEID"));
                        newRuleTemplatesMapRow.set("TEMPLATEID", newTemplateId);
                        dobj.addRow(newRuleTemplatesMapRow);

                        int ruleActionAdded = 0;
                        int ruleCriteriasAdded = 0;
						// Resource fields of the target template, keyed like oldResourceJson. A
						// resource field is copied only if its name exists in both templates. The
						// new name is then taken through resourceJson by title.
						JSONObject newResourceJson = getOldResourceFields(newTemplateId);
                        JSONArray actionsArray = ruleData.getJSONArray("ACTIONS");
                        for (int j = 0; j < actionsArray.length(); j++) {
                            JSONObject actionObj = actionsArray.getJSONObject(j);
                            String actionType = actionObj.get("ACTIONTYPE").toString();
                            Criteria actionTypeCrit = new Criteria(Column.getColumn("RuleActionTypes", "ACTIONNAME"), actionType, QueryConstants.EQUAL);
                            Long actionTypeId = (Long) ruleActionTypeDO.getValue("RuleActionTypes", "RULEACTIONTYPEID", actionTypeCrit);
                            Row newRuleActionMapRow = new Row("RuleActionsMap");
                            newRuleActionMapRow.set("RULEID", newRuleDataRow.get("RULEID"));
                            newRuleActionMapRow.set("RULEACTIONTYPEID", actionTypeId);
                            JSONArray fields = actionObj.getJSONArray("FIELDS");
                            int fieldsAddedToAction = 0;
							// Script actions carry no fields. They count as one added field so
							// their action row is still kept.
							if(!actionType.equals("execute_script_action"))
							{
	                            for (int k = 0; k < fields.length(); k++) {
	                                JSONObject fieldDetails = fields.getJSONObject(k);
	                                String actionfieldName = fieldDetails.get("FIELDID").toString();
	                                boolean canCopy = true;
									Boolean isResourceField = false;
									Boolean isTaskField = false;
									// A "RES_" prefix marks a resource field even when the old map
									// lacks it. The check below then fails, and the field is
									// recorded under its raw name.
									if(oldResourceJson.has(actionfieldName) || actionfieldName.startsWith("RES_"))
									{
										isResourceField = true;
									}
									else if(taskJson.has(actionfieldName))
									{
										isTaskField = true;
									}
									if(isTaskField)
								    {
										// Task fields go through the two task maps: old key ->
										// value -> new key. An unmatched task is recorded by its
										// value and skipped.
										String oldTaskTitle = taskJson.get(actionfieldName).toString();
										if(newTask.has(oldTaskTitle))
										{
											// listener is shared across the rule. It holds the
											// value from the last lookup, which copyTaskResource
											// receives.
											listener = (String) fieldFormDO.getValue("RuleFormField", "LISTENER", new Criteria(Column.getColumn("RuleFormField", "FIELDNAME"), actionfieldName, QueryConstants.EQUAL));
											actionfieldName = newTask.get(oldTaskTitle).toString();
										}
										else
										{
											fieldsNotFoundList.add(oldTaskTitle);
											canCopy = false;
										}
										if(canCopy == true)
				                        {
											copyTaskResource(actionfieldName, fieldFormDO, dobj, newRulesDO, listener, fieldDetails, newRuleActionMapRow);
				                            fieldsAddedToAction++;
										}
								    }
									else if(isResourceField)
							    	{
										if(oldResourceJson.has(actionfieldName) && newResourceJson.has(actionfieldName))
										{
											String oldResourceTitle = oldResourceJson.get(actionfieldName).toString();
											listener = (String) fieldFormDO.getValue("RuleFormField", "LISTENER", new Criteria(Column.getColumn("RuleFormField", "FIELDNAME"), actionfieldName, QueryConstants.EQUAL));
											actionfieldName = resourceJson.get(oldResourceTitle).toString();
										}
										else
										{
											fieldsNotFoundList.add(actionfieldName);
											canCopy = false;
										}
										if(canCopy == true)
				                        {
											copyTaskResource(actionfieldName, fieldFormDO, dobj, newRulesDO, listener, fieldDetails, newRuleActionMapRow);
				                            fieldsAddedToAction++;
										}
							    	}
									else if (fieldJson.has(actionfieldName)) {
				                        if(isDifferCategory == true)
				                        {
											String fieldTitle1 = fieldJson.getJSONObject(actionfieldName).get("TITLE").toString();
											String fieldTitle2 = oldfieldJson.getJSONObject(actionfieldName).get("TITLE").toString();
											if(!(fieldTitle1.equals(fieldTitle2)))
											{
												fieldsNotFoundList.add(oldfieldJson.getJSONObject(actionfieldName).get("TITLE").toString());
												canCopy = false;
											}
				                        }
				                        if(canCopy == true)
				                        {
		                                    Long actionFieldId = (Long) fieldFormDO.getValue("RuleFormField", "FIELDID", new Criteria(Column.getColumn("RuleFormField", "FIELDNAME"), actionfieldName, QueryConstants.EQUAL));
		                                    Row newRuleActionFieldsRow = new Row("RuleActionFieldsMap");
		                                    newRuleActionFieldsRow.set("RULEACTIONID", newRuleActionMapRow.get("RULEACTIONID"));
		                                    newRuleActionFieldsRow.set("FIELDID", actionFieldId);
		                                    // FIELDVALUE is set only when the source field has
		                                    // VALUES. Otherwise the column is left unset.
		                                    if (fieldDetails.has("VALUES")) {
		                                        newRuleActionFieldsRow.set("FIELDVALUE", fieldDetails.get("VALUES").toString());
		                                    }
		                                    dobj.addRow(newRuleActionFieldsRow);
		                                    fieldsAddedToAction++;
				                        }
		                            }
		                            else if(oldfieldJson.has(actionfieldName))
		                     		{
										fieldsNotFoundList.add(oldfieldJson.getJSONObject(actionfieldName).get("TITLE").toString());
									}
									else
									{
										fieldsNotFoundList.add(actionfieldName);
									}
								}
							}
							else
							{
								fieldsAddedToAction++;
							}
                            // An action whose fields were all dropped is not stored and does not
                            // count toward ruleActionAdded.
                            if (fieldsAddedToAction != 0) {
                                dobj.addRow(newRuleActionMapRow);
                                ruleActionAdded++;
                            }

                        }

                        JSONArray criteriasArray = ruleData.getJSONArray("CRITERIAS");
                        for (int j = 0; j < criteriasArray.length(); j++) {
                            JSONObject criteriaObj = criteriasArray.getJSONObject(j);
                            String criteriaField = criteriaObj.get("FIELDID").toString();
                            boolean canCopy = true;
							Boolean isResourceField = false;
                            // Criteria follow the same resource rules as actions: a "RES_" prefix
                            // or an old resource entry, with the name required in both templates.
                            if(oldResourceJson.has(criteriaField) || criteriaField.startsWith("RES_"))
                            {
                                isResourceField = true;
                            }
							if(isResourceField)
	                        {
								if(oldResourceJson.has(criteriaField) && newResourceJson.has(criteriaField))
								{
									String oldResourceTitle = oldResourceJson.get(criteriaField).toString();
									listener = (String) fieldFormDO.getValue("RuleFormField", "LISTENER", new Criteria(Column.getColumn("RuleFormField", "FIELDNAME"), criteriaField, QueryConstants.EQUAL));
									criteriaField = resourceJson.get(oldResourceTitle).toString();
								}
								else
								{
									fieldsNotFoundList.add(criteriaField);
									canCopy = false;
								}
								if(canCopy == true)
		                        {
		                            // The same three-place lookup as for the trigger field, so
		                            // criteria sharing a resource field reuse one RuleFormField
		                            // row.
		                            Criteria fieldTypeCriteria = new Criteria(Column.getColumn("RuleFormField", "FIELDNAME"), criteriaField, QueryConstants.EQUAL);
		                            Row fieldFormRow = fieldFormDO.getRow("RuleFormField", fieldTypeCriteria);
		                            if (fieldFormRow == null) {
		                                fieldFormRow = dobj.getRow("RuleFormField", fieldTypeCriteria);
		                                if (fieldFormRow == null) {
		                                    fieldFormRow = newRulesDO.getRow("RuleFormField", fieldTypeCriteria);
		                                    if (fieldFormRow == null) {
		                                        fieldFormRow = new Row("RuleFormField");
		                                        fieldFormRow.set("FIELDNAME", criteriaField);
		                                        fieldFormRow.set("LISTENER", listener);
		                                        dobj.addRow(fieldFormRow);
		                                    }
		                                }
		                            }
		                            Row newRuleCriteriaMapRow = new Row("RuleCriteriaMap");
		                            newRuleCriteriaMapRow.set("RULEID", newRuleDataRow.get("RULEID"));
		                            newRuleCriteriaMapRow.set("FIELDID", fieldFormRow.get("FIELDID"));
		                            newRuleCriteriaMapRow.set("OPERATOR_STRING", criteriaObj.get("OPERATOR").toString());
		                            newRuleCriteriaMapRow.set("CONDITION_STRING", criteriaObj.get("CONDITION").toString());
		                            JSONArray fieldValues = criteriaObj.getJSONArray("VALUES");
		                            // Resource criterion values are stored as their string form,
		                            // one RuleCriteriaFieldValues row each.
		                            for (int k = 0; k < fieldValues.length(); k++) {
		                                String value = fieldValues.get(k).toString();
		                                Row newCriteriaFieldValuesRow = new Row("RuleCriteriaFieldValues");
		                                newCriteriaFieldValuesRow.set("RULECRITERIAID", newRuleCriteriaMapRow.get("RULECRITERIAID"));
		                                newCriteriaFieldValuesRow.set("FIELDVALUE", value);
		                                dobj.addRow(newCriteriaFieldValuesRow);
		                            }
		                            dobj.addRow(newRuleCriteriaMapRow);
		                            ruleCriteriasAdded++;
		                        }
							}
	                        else if (fieldJson.has(criteriaField)) {
	                            if(isDifferCategory == true)
	                            {
									String fieldTitle1 = fieldJson.getJSONObject(criteriaField).get("TITLE").toString();
									String fieldTitle2 = oldfieldJson.getJSONObject(criteriaField).get("TITLE").toString();
									if(!(fieldTitle1.equals(fieldTitle2)))
									{
										canCopy = false;
										fieldsNotFoundList.add(oldfieldJson.getJSONObject(criteriaField).get("TITLE").toString());
									}
	                            }
	                            if(canCopy == true)
	                            {
		                            Long critFieldId = (Long) fieldFormDO.getValue("RuleFormField", "FIELDID", new Criteria(Column.getColumn("RuleFormField", "FIELDNAME"), criteriaField, QueryConstants.EQUAL));
		                            Row newRuleCriteriaMapRow = new Row("RuleCriteriaMap");
		                            newRuleCriteriaMapRow.set("RULEID", newRuleDataRow.get("RULEID"));
		                            newRuleCriteriaMapRow.set("FIELDID", critFieldId);
		                            newRuleCriteriaMapRow.set("OPERATOR_STRING", criteriaObj.get("OPERATOR").toString());
		                            newRuleCriteriaMapRow.set("CONDITION_STRING", criteriaObj.get("CONDITION").toString());
		                            JSONArray fieldValues = criteriaObj.getJSONArray("VALUES");
		                            for (int k = 0; k < fieldValues.length(); k++) {
		                                String value = "";
		                                // Object values, such as picked lookup entries, are stored
		                                // by their "id". Plain values are stored by their string
		                                // form.
		                                if (fieldValues.get(k) instanceof JSONObject) {
		                                    value = fieldValues.getJSONObject(k).get("id").toString();
		                                } else {
		                                    value = fieldValues.get(k).toString();
		                                }
		                                Row newCriteriaFieldValuesRow = new Row("RuleCriteriaFieldValues");
		                                newCriteriaFieldValuesRow.set("RULECRITERIAID", newRuleCriteriaMapRow.get("RULECRITERIAID"));
		                                newCriteriaFieldValuesRow.set("FIELDVALUE", value);
		                                dobj.addRow(newCriteriaFieldValuesRow);
		                            }
		                            dobj.addRow(newRuleCriteriaMapRow);
		                            ruleCriteriasAdded++;
	                            }
	                        }
	                        else
	                        {
	                            fieldsNotFoundList.add(oldfieldJson.getJSONObject(criteriaField).get("TITLE").toString());
	                        }
                        }
                        // A rule left with neither criteria nor actions is reported under failed3
                        // and its rows are discarded. A rule that keeps at least one is reported
                        // as successful, even if some fields were dropped.
                        if (ruleCriteriasAdded == 0 && ruleActionAdded == 0) {
                            failed3.add(ruleName);
                        } else {
                            newRulesDO.merge(dobj);
                            successfull.add(ruleName);
                        }
                    }
                    // Missing fields are recorded for every rule, including failures. The report
                    // below reads them by rule name, so two rules with the same name share the
                    // last list.
                    ruleMissingFields.put(ruleName, fieldsNotFoundList);
                }
                // One transaction stores all copied rules together. A DataAccessException rolls it
                // back and is logged, and reporting still runs.
                ResourcesUtil.getInstance().getUserTransaction().begin();
                ResourcesUtil.getInstance().add(newRulesDO);
                ResourcesUtil.getInstance().getUserTransaction().commit();
            } catch (DataAccessException dae) {
                ResourcesUtil.getInstance().getUserTransaction().rollback();
                logger.log(Level.SEVERE, dae.getMessage(), dae);
            }

            if (!successfull.isEmpty()) {
                for (int i = 0; i < successfull.size(); i++) {
                    String rule_name = (String) successfull.get(i);
                    ArrayList fieldList = ruleMissingFields.get(rule_name);
                    // A successful rule gets the plain message when nothing was dropped, and the
                    // message listing dropped fields otherwise.
                    if (fieldList.isEmpty()) {
                        // The message is spliced into JSON text. Rule and field names are
                        // HTML-encoded for display, while the log text uses them unencoded.
                        result.put(new JSONObject("{\"type\":\"success\",\"message\":\""+bnd.getString("sdp.requests.fieldFormRules.copyrule.successfulrules.disp", new Object[] {XSSEncoder.getInstance().encodeHTML(rule_name)})+"\"}"));
                        logMessage = logMessage+bnd.getString("sdp.requests.fieldFormRules.copyrule.successfulrules.log", new Object[] {rule_name});
                    } else {
                        result.put(new JSONObject("{\"type\":\"success\",\"message\":\""+bnd.getString("sdp.requests.fieldFormRules.copyrule.successfulrules.fields.disp", new Object[] {XSSEncoder.getInstance().encodeHTML(rule_name),XSSEncoder.getInstance().encodeHTML(fieldList.toString())})+"\"}"));
                        logMessage = logMessage+bnd.getString("sdp.requests.fieldFormRules.copyrule.successfulrules.fields.log", new Object[] {rule_name, fieldList.toString()});
                    }

                }
            }
            if (!failed1.isEmpty()) {
                result.put(new JSONObject("{\"type\":\"failure\",\"message\":\""+bnd.getString("sdp.requests.fieldFormRules.copyrule.failed1.disp", new Object[] {XSSEncoder.getInstance().encodeHTML(failed1.toString())})+"\"}"));
                logMessage = logMessage+bnd.getString("sdp.requests.fieldFormRules.copyrule.failed1.log", new Object[] {failed1.toString()});
            }
            if (!failed2.isEmpty()) {
                for (int i = 0; i < failed2.size(); i++) {
                    String rule_name = (String) failed2.get(i);
                    // Only the first missing field is shown, because a failed2 rule stops at its
                    // trigger field.
                    result.put(new JSONObject("{\"type\":\"failure\",\"message\":\""+bnd.getString("sdp.requests.fieldFormRules.copyrule.failed2.disp", new Object[] {XSSEncoder.getInstance().encodeHTML(rule_name), XSSEncoder.getInstance().encodeHTML((String) ruleMissingFields.get(rule_name).get(0))})+"\"}"));
                    logMessage = logMessage+bnd.getString("sdp.requests.fieldFormRules.copyrule.failed2.log", new Object[] {rule_name,ruleMissingFields.get(rule_name).get(0)});
                }
            }
            if (!failed3.isEmpty()) {
                for (int i = 0; i < failed3.size(); i++) {
                    String rule_name = (String) failed3.get(i);
                    // Every missing field of a failed3 rule is encoded and passed as one list
                    // argument.
                    ArrayList encodedValList = new ArrayList();
                    for(int ecount = 0; ecount<ruleMissingFields.get(rule_name).size(); ecount++){
                        String encodeVal = XSSEncoder.getInstance().encodeHTML((String) ruleMissingFields.get(rule_name).get(ecount));
                        encodedValList.add(encodeVal);
                    }
                    result.put(new JSONObject("{\"type\":\"failure\",\"message\":\""+bnd.getString("sdp.requests.fieldFormRules.copyrule.failed3.disp", new Object[] {XSSEncoder.getInstance().encodeHTML(rule_name),encodedValList})+"\"}"));
                    logMessage = logMessage+bnd.getString("sdp.requests.fieldFormRules.copyrule.failed3.log", new Object[] {rule_name,ruleMissingFields.get(rule_name)});
                }
            }

            // One system log entry covers the whole copy. Its cause names the source template.
            JSONObject oldTemplateDetails = getSubModuleDetails(module, oldTemplateId);
            String oldTemplateName = oldTemplateDetails.get("templateName").toString();
            String cause = "Rule copied from template: "+oldTemplateName;
            populateFieldFormRuleSystemLog(toModule, newTemplateId, logMessage, 2, 1, cause, null, null);
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception in copying selected rules from template Id ::{0} to template Id ::{1} of module ::{2}", new Object[] { oldTemplateId, newTemplateId, module });
            logger.log(Level.SEVERE, e.getMessage(), e);
        }
        return result;
    }




	public Long saveRuleData(JSONObject ruleObject, String tempId, String module, String jsCode, String ruleId)
	{
		Long ruleid = null;
		try
		{
			// On update, the old action, criteria and template links are deleted in their own
			// transaction and then rebuilt from ruleObject below. If that delete fails, it is
			// rolled back and the save still goes on.
			if (ruleId != null)
			{
				Criteria ruleActionsCriteria = new Criteria(Column.getColumn("RuleActionsMap", "RULEID"), new Long(ruleId), 0);
				Criteria ruleConditionsCriteria = new Criteria(Column.getColumn("RuleCriteriaMap", "RULEID"), new Long(ruleId), 0);
				Criteria ruleTemplatesCriteria = new Criteria(Column.getColumn("RuleTemplatesMap", "RULEID"), new Long(ruleId), 0);
				try
				{
					ResourcesUtil.getInstance().getUserTransaction().begin();
					ResourcesUtil.getInstance().delete(ruleActionsCriteria);
					ResourcesUtil.getInstance().delete(ruleConditionsCriteria);
					ResourcesUtil.getInstance().delete(ruleTemplatesCriteria);
					ResourcesUtil.getInstance().getUserTransaction().commit();
				}
				catch (Exception e)
				{
					ResourcesUtil.getInstance().getUserTransaction().rollback();
				}
			}
			String ruleName = ruleObject.get("RULENAME").toString();
			// Rule names are capped at 250 characters. A 300-character name keeps its first 250,
			// and a 40-character name is kept whole.
			int maxLength = (ruleName.length() < 250 ? ruleName.length() : 250);
			ruleName = ruleName.substring(0, maxLength);

			boolean result = true;

			// All RuleFormField rows are loaded once, so field names are matched in memory. New
			// field rows go into dobj and are stored together with the rule.
			DataObject fieldFormDO = DataAccessUtil.getInstance().get("RuleFormField", (Criteria) null);

			DataObject dobj = ResourcesUtil.getInstance().constructDataObject();
			if (ruleId != null)
			{
				Criteria ruleCriteria = new Criteria(Column.getColumn("RuleData", "RULEID"), new Long(ruleId), 0);
				dobj = DataAccessUtil.getInstance().get("RuleData", ruleCriteria);
			}
			try
			{

				String fieldIdName = null;
				String listener = null;
				if(ruleObject.has("FIELDID")){
					fieldIdName = ruleObject.get("FIELDID").toString();
					listener = ruleObject.get("LISTENER").toString();
				}
				String ruleEvent = ruleObject.get("RuleEvent").toString();
				JSONArray ruleCriterias = new JSONArray(ruleObject.get("CRITERIAS").toString());
				JSONArray ruleActions = new JSONArray(ruleObject.get("ACTIONS").toString());
				Boolean isEnabled = ruleObject.getBoolean("ISENABLED");
				String userType = ruleObject.get("USERTYPE").toString();
				String operationType = ruleObject.get("OPERATIONTYPE").toString();
				JSONArray tempIds = new JSONArray(ruleObject.get("TEMPLATEIDS").toString());

				Integer ruleType = ruleObject.getInt("RULETYPE");

				Row ruleDataRow = new Row("RuleData");

				if (ruleId != null)
				{
					ruleDataRow = dobj.getRow("RuleData");
				}
				
				ruleDataRow.set("RULENAME", ruleName);
				ruleDataRow.set("USERTYPE", userType);
				ruleDataRow.set("JSCODE", jsCode);
				ruleDataRow.set("ISENABLED", isEnabled);
				ruleDataRow.set("FORMTYPE", operationType);
				ruleDataRow.set("RULETYPE", ruleType);
				// FIELDID is cleared first, so an update whose ruleObject has no FIELDID drops the
				// rule's earlier field link.
				ruleDataRow.set("FIELDID", null);

				if(fieldIdName != null){

					Criteria fieldTypeCriteria = new Criteria(Column.getColumn("RuleFormField", "FIELDNAME"), fieldIdName, 0, true);
					Row fieldFormRow = fieldFormDO.getRow("RuleFormField", fieldTypeCriteria);

					if (fieldFormRow == null)
					{
						fieldFormRow = new Row("RuleFormField");
						fieldFormRow.set("FIELDNAME", fieldIdName);
						fieldFormRow.set("LISTENER", listener);
						dobj.addRow(fieldFormRow);
					}

					ruleDataRow.set("FIELDID", fieldFormRow.get("FIELDID"));
				
				}

                Criteria ruleTypeCriteria = new Criteria(Column.getColumn("RuleEventTypes", "RULETYPE"), ruleEvent, 0);
                // Event types are cached under one key, tied to the RuleEventTypes table, so the
                // table is not read on every save.
                DataObject ruleEventTypeDO = (DataObject)CacheUtil.getFromCache("FAFR_RULEEVENT_TYPE");
                if(ruleEventTypeDO == null){
                    ruleEventTypeDO = DataAccessUtil.getInstance().get("RuleEventTypes", (Criteria) null);
                    CacheUtil.addToCache("FAFR_RULEEVENT_TYPE",ruleEventTypeDO,Arrays.asList("RuleEventTypes"));
                }
                // An event name with no RuleEventTypes row yields no row here. The exception is
                // caught below, the transaction is rolled back, and the save is logged as a
                // failure.
                Long ruleTypeId = (Long) ruleEventTypeDO.getRow("RuleEventTypes", ruleTypeCriteria).get("RULETYPEID");
				ruleDataRow.set("RULETYPEID", ruleTypeId);
				ruleDataRow.set("MODULE", module);

				if (ruleId != null)
				{
					dobj.updateRow(ruleDataRow);
				}
				else
				{
					dobj.addRow(ruleDataRow);
				}
				DataObject actionRowDO = DBUtilities.getInstance().getRows("RuleActionTypes", null, "RULEACTIONTYPEID", true, -1);
				if(ruleActions.length() != 0)
				{
					for (int i = 0; i < ruleActions.length(); i++)
					{
						JSONObject fieldAct = ruleActions.getJSONObject(i);
						String actionType = fieldAct.get("ACTIONTYPE").toString();

						Criteria crit1 = new Criteria(Column.getColumn("RuleActionTypes", "ACTIONNAME"), actionType, 0);
						Iterator itr = actionRowDO.getRows("RuleActionTypes", crit1);
						// An ACTIONTYPE with no matching RuleActionTypes row makes next() throw,
						// which fails the whole save.
						Row row = (Row) itr.next();
						String actionTypeId = row.get("RULEACTIONTYPEID").toString();

						Row ruleActionMapRow = new Row("RuleActionsMap");
						// The generated RULEID is read before dobj is persisted. Child rows are
						// linked to the rule through this value.
						ruleActionMapRow.set("RULEID", ruleDataRow.get("RULEID"));
						ruleActionMapRow.set("RULEACTIONTYPEID", new Long(actionTypeId));
						dobj.addRow(ruleActionMapRow);
						// Actions of type id 7 carry no field list. Every other action must supply
						// a FIELDS array.
						if(!actionTypeId.equals("7"))
						{
							JSONArray fieldArray = fieldAct.getJSONArray("FIELDS");
							for (int j = 0; j < fieldArray.length(); j++)
							{
								JSONObject fieldDet = fieldArray.getJSONObject(j);

								String fieldId = fieldDet.get("FIELDID").toString();
								String listen = fieldDet.get("LISTENER").toString();
								Row ruleActionFieldsRow = new Row("RuleActionFieldsMap");
								ruleActionFieldsRow.set("RULEACTIONID", ruleActionMapRow.get("RULEACTIONID"));
								Criteria fieldTypeCriteria = new Criteria(Column.getColumn("RuleFormField", "FIELDNAME"), fieldId, 0, true);
								Row fieldFormRow = fieldFormDO.getRow("RuleFormField", fieldTypeCriteria);
								if (fieldFormRow == null)
								{
									// The field may already have been added to dobj earlier in
									// this save. Checking dobj adds each new field name only once.
									fieldFormRow = dobj.getRow("RuleFormField", fieldTypeCriteria);
									if (fieldFormRow == null)
									{
										fieldFormRow = new Row("RuleFormField");
										fieldFormRow.set("FIELDNAME", fieldId);
										fieldFormRow.set("LISTENER", listen);
										dobj.addRow(fieldFormRow);
									}
								}
								ruleActionFieldsRow.set("FIELDID", fieldFormRow.get("FIELDID"));
								if (fieldDet.has("VALUES"))
								{
									String values = fieldDet.get("VALUES").toString();
									JSONArray valuesArray = new JSONArray(values);
									// VALUES must parse as a JSON array. It is stored in its
									// serialized array form.
									ruleActionFieldsRow.set("FIELDVALUE", valuesArray.toString());
								}
								dobj.addRow(ruleActionFieldsRow);
							}
						}
					}
				}
				if(ruleCriterias.length() != 0)
				{
					for (int i = 0; i < ruleCriterias.length(); i++)
					{
						JSONObject ruleCriteria = ruleCriterias.getJSONObject(i);
						Row ruleCriteriaMapRow = new Row("RuleCriteriaMap");
						ruleCriteriaMapRow.set("RULEID", ruleDataRow.get("RULEID"));
						String operator = ruleCriteria.get("OPERATOR").toString();
						String condition = ruleCriteria.get("CONDITION").toString();
						String critField = ruleCriteria.get("FIELDID").toString();
						String critListener = ruleCriteria.get("LISTENER").toString();
						Criteria fieldTypeCriteria = new Criteria(Column.getColumn("RuleFormField", "FIELDNAME"), critField, 0, true);
						Row fieldFormRow = fieldFormDO.getRow("RuleFormField", fieldTypeCriteria);
						if (fieldFormRow == null)
						{
							fieldFormRow = dobj.getRow("RuleFormField", fieldTypeCriteria);
							if (fieldFormRow == null)
							{
								fieldFormRow = new Row("RuleFormField");
								fieldFormRow.set("FIELDNAME", critField);
								fieldFormRow.set("LISTENER", critListener);
								dobj.addRow(fieldFormRow);
							}
						}
						ruleCriteriaMapRow.set("FIELDID", fieldFormRow.get("FIELDID"));
						ruleCriteriaMapRow.set("OPERATOR_STRING", operator);
						ruleCriteriaMapRow.set("CONDITION_STRING", condition);
						JSONArray valuesArray = ruleCriteria.getJSONArray("VALUES");
						if(valuesArray.length() != 0 )
						{
							for(int j = 0; j < valuesArray.length(); j++)
							{
								Row criteriaFieldValuesRow = new Row("RuleCriteriaFieldValues");
								String fieldVal = valuesArray.get(j).toString();
								criteriaFieldValuesRow.set("RULECRITERIAID", ruleCriteriaMapRow.get("RULECRITERIAID"));
								criteriaFieldValuesRow.set("FIELDVALUE", fieldVal);
								dobj.addRow(criteriaFieldValuesRow);
							}
						}
						// The criteria row is added after its value rows. Those value rows already
						// took RULECRITERIAID from it.
						dobj.addRow(ruleCriteriaMapRow);
					}
				}
				// Rules with RULETYPE 3 get no template links, even when TEMPLATEIDS is not empty.
				if(tempIds.length() != 0 && ruleType.intValue() != 3)
				{
					for (int i = 0; i < tempIds.length(); i++)
					{
						Row ruleTemplatesMapRow = new Row("RuleTemplatesMap");
						ruleTemplatesMapRow.set("RULEID", ruleDataRow.get("RULEID"));
						ruleTemplatesMapRow.set("TEMPLATEID", tempIds.get(i));
						dobj.addRow(ruleTemplatesMapRow);
					}
				}
				// All rows built above are written in one transaction: update for an existing
				// rule, add for a new one.
				ResourcesUtil.getInstance().getUserTransaction().begin();
				if (ruleId != null)
				{
					ResourcesUtil.getInstance().update(dobj);
				}
				else
				{
					ResourcesUtil.getInstance().add(dobj);
				}
				ResourcesUtil.getInstance().getUserTransaction().commit();
				ruleid = (Long) ruleDataRow.get("RULEID");
				// Page-script files are regenerated only after the commit, so they include this
				// rule.
				if(module.equals("PAGESCRIPT")){
					constructPSJSfile();
				}
			}
			catch (Exception e)
			{
				result = false;
				logger.log(Level.SEVERE, e.getMessage(), e);
				ResourcesUtil.getInstance().getUserTransaction().rollback();
			}
			//Populate the system log
			String cause = null;
			String msg = null;
			int infotype;
			// infotype is 2 on success and 1 on failure. action is 1 for create and 2 for update.
			if (result){
				infotype = 2;
				if (ruleId == null){
					msg = "Rule is successfully created";
				} else {
					msg = "Rule is successfully updated";
				}
			} else {
				infotype = 1;
				msg = "Error in creation/updation  rule";
				cause = "Exception thrown";
			}
			int action;
			if (ruleId == null){
				action = 1;
			} else {
				action = 2;
			}
			ruleObject.put("jsCode",jsCode);
			if(module.equals("CHANGE")){
				AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(dobj,dobj,AdminAuditHistoryUtil.getParamMapForAdminAudit("edit","change_template",Long.valueOf(tempId),null));
			}
			if(ruleid != null){
				ruleObject.put("RULEID",ruleid);
			}
			// The system log uses the first template id. An empty TEMPLATEIDS throws here, and the
			// outer catch then skips the log entry.
			populateFieldFormRuleSystemLog(module,ruleObject.getJSONArray("TEMPLATEIDS").getLong(0),msg,infotype,action,cause,ruleName,ruleObject);
		}
		catch (Exception e)
		{
			logger.log(Level.SEVERE,"Exception in saving or updating rule data of template Id :: {0} and module :: {1}",new Object[]{tempId,module});
		}
		// Null when the save failed or threw.
		return ruleid;
	}

	/**
	 * Enabled PAGESCRIPT rules are grouped by OPERATIONTYPE. Only the three keys in mapFileName
	 * are written, and rules with any other operation are left out of every file.
	 */
	public Boolean constructPSJSfile(){
		try{
			JSONObject commonRules = new JSONObject();
			JSONObject mapFileName = new JSONObject();
			mapFileName.put("rdp_page","ps_request_details");
			mapFileName.put("rlv_page","ps_request_listview");
			mapFileName.put("all_page","CustomScripts");
			String fileData = "";
			try
			{
				// If reading the rules fails, the error is logged and each file is still written,
				// holding an empty array.
				JSONObject rulesObject = getRulesObject("PAGESCRIPT", "-1", "get_rules", "all");
				Iterator<String> eventTypeItr = rulesObject.keys();
				while (eventTypeItr.hasNext())
				{
					String event = eventTypeItr.next();
					JSONArray rulesArray = rulesObject.getJSONArray(event);
					for (int i = 0; i < rulesArray.length(); i++){
						JSONObject ruleJson = rulesArray.getJSONObject(i);
						Boolean isEnabled = ruleJson.getBoolean("ISENABLED");
						String operation= ruleJson.get("OPERATIONTYPE").toString();
						JSONArray tempArray = new JSONArray();

						if(isEnabled)
						{
							if(commonRules.has(operation))
							{
								tempArray = (JSONArray)commonRules.get(operation);
							}
							tempArray.put(ruleJson);
							commonRules.put(operation,tempArray);
						}
					}
				}
			}
			catch (Exception e)
			{
				logger.log(java.util.logging.Level.SEVERE, "Exception while writing rule", e);
			}
			Iterator<String> eventTypeItr = mapFileName.keys();
			while (eventTypeItr.hasNext())
			{
				String operation = eventTypeItr.next();
				JSONArray rulesArray = new JSONArray();
				if (commonRules.has(operation))
				{
					rulesArray = commonRules.getJSONArray(operation);
				}
				// Each file holds one variable, for example "var rdp_page=[...]".
				fileData = "var "+operation + "="+rulesArray.toString();

				// The path is per helpdesk, for example
				// "../custom/scripts/ps_request_details_PORTALID_" followed by the helpdesk value
				// and ".js". The writer then replaces the file's whole content.
				String filename = "../custom/scripts/" + mapFileName.get(operation) + "_PORTALID_" + MDHThreadLocal.getHelpdesk() + ".js";
				File file = new File(filename);
				if (!file.exists())
				{
					file.createNewFile();
				}
				FileWriter fr = new FileWriter(file.getAbsoluteFile());
				BufferedWriter br = new BufferedWriter(fr);
				fr.write(fileData);
				fr.close();
			}
			// The pagescript timestamp is changed only after all three files are written.
			GlobalConfigUtil.getInstance().updateGlobalConfigValue("timestamp", "pagescript", "" + System.currentTimeMillis());
		}
		catch(Exception e){
			// Any write failure returns false without logging.
			return false;
		}
		return true;
	}

	/**
	 * Builds one FIELDID equality test per id, joined with OR. An empty vector returns null, and
	 * every element must be a Long.
	 */
	public Criteria getFieldsCriteria(Vector fieldIds, String tableName){
		Criteria resultFieldCriteria = (Criteria)null;
		try{
			for(int i=0;i<fieldIds.size();i++){
				Long fieldId = (Long)fieldIds.get(i);
				if (resultFieldCriteria == null){
					resultFieldCriteria = new Criteria(Column.getColumn(tableName, "FIELDID"), fieldId, 0);
				}
				else{
					resultFieldCriteria = resultFieldCriteria.or(new Criteria(Column.getColumn(tableName, "FIELDID"), fieldId, 0));
				}
			}
		}
		catch(Exception e){
			logger.log(Level.SEVERE,e.getMessage(),e);
		}
		return resultFieldCriteria;
	}

    public void deleteRowsFromTableWithRowIds(String tableName, String primaryKeyName, ArrayList primaryKeysList) throws Exception
    {
        // An empty list deletes nothing. Delete failures are logged, not thrown.
        if (!primaryKeysList.isEmpty()) {
            // All rows whose key is in the given list are matched in a single delete.
            Criteria removedRows = new Criteria(Column.getColumn(tableName, primaryKeyName), primaryKeysList.toArray(), 8);
            try {
                ResourcesUtil.getInstance().delete(removedRows);
            }
            catch (Exception e) {
                logger.log(java.util.logging.Level.SEVERE, "Exception in deleting rows from table with a given list pf primary key ids ::", e);
            }
        }
    }

    public void handleRulesForRemovedQuestions(Long templateId, Long resourceId, ArrayList questionIds) throws Exception {
        ArrayList fieldList = new ArrayList();
        if (!questionIds.isEmpty()) {
            for (int i=0; i<questionIds.size(); i++) {
                // Field names take the form RES_<resourceId>_QUS_<questionId>. For example,
                // resource 5 and question 12 give "RES_5_QUS_12".
                fieldList.add("RES_"+resourceId+"_QUS_"+questionIds.get(i));
            }
            deleteRuleDetailsForRemovedField(templateId.toString(), "SERVICE", fieldList, false);
        }
    }

    /**
     * Keeps form-rule data in step with templates: deletes rules whose fields were removed and builds
     * the cached per-event JSON of rules.
     */

	/**
	 * Prefix of every rules cache key built in getRulesObject.
	 */
	private static final String FIELD_FORM_RULES_CACHE = "FIELD_FORM_RULES_";


    /**
     * Takes field names, not ids: they are matched against RuleFormField.FIELDNAME and mapped to
     * FIELDID values, which are what the rule tables are filtered by.
     */
    public void deleteRuleDetailsForRemovedFieldsForRule(Criteria findTemplateRulesCrit, ArrayList fieldIds) {
        // An empty list returns early, so nothing is read or deleted.
        if(fieldIds.size() == 0) {
            return;
        }

        try {

            ArrayList criteriaRowIds = new ArrayList();

            ArrayList actionFieldRowIds = new ArrayList();

            ArrayList actionRowIds = new ArrayList();

            ArrayList ruleRowIds = new ArrayList();

            Criteria fieldFormCrit = new Criteria(Column.getColumn("RuleFormField", "FIELDNAME"), fieldIds.toArray(), 8);

            Vector fieldIdVec = DBUtilities.getInstance().getResultVector("RuleFormField", fieldFormCrit, "FIELDID");
            //Deleting rules which has removed condition fields from template from cache
            Criteria ruleFieldCrit = getFieldsCriteria(fieldIdVec, "RuleData");

            //Deleteting criterias which has removed fields as criteria from template from cache
            Criteria actionFieldCrit = getFieldsCriteria(fieldIdVec, "RuleActionFieldsMap");

            Criteria criteriaFieldCrit = getFieldsCriteria(fieldIdVec, "RuleCriteriaMap");
            // Everything below is skipped when getFieldsCriteria gives null for RuleData; the
            // other two criteria are not checked.
            if(ruleFieldCrit != null) {
                //Deleting rule criterias when fields are deleted from template form.....
                DataObject templateRulesDO = getRulesDO(findTemplateRulesCrit);

                // Ids are gathered before the deleteRows calls below, because those calls drop the
                // rows from templateRulesDO and the database deletes at the end work only from
                // these id lists.
                Iterator criteriaFieldRows = templateRulesDO.getRows("RuleCriteriaMap", criteriaFieldCrit);
                while(criteriaFieldRows.hasNext()) {
                    Row criteriaRow = (Row)criteriaFieldRows.next();
                    criteriaRowIds.add(criteriaRow.get("RULECRITERIAID"));
                }

                //Deleting rule action fields for the removed field (if field was the salves)
                Iterator actionFieldRows = templateRulesDO.getRows("RuleActionFieldsMap", actionFieldCrit);
                while(actionFieldRows.hasNext()) {
                    Row actionFieldRow = (Row)actionFieldRows.next();
                    actionFieldRowIds.add(actionFieldRow.get("RULEACTIONFIELDSMAPID"));
                }

                //Deleting the onchange focus rules containing the field on which the rule is to be applied
                Iterator ruleFieldRows = templateRulesDO.getRows("RuleData", ruleFieldCrit);
                while(ruleFieldRows.hasNext()) {
                    Row ruleRow = (Row)ruleFieldRows.next();
                    ruleRowIds.add(ruleRow.get("RULEID"));
                }

                // Logs once per affected rule, and each entry carries the whole ruleRowIds list
                // gathered so far, not only that rule's id.
                Iterator onChangeEventTypeRows = templateRulesDO.getRows("RuleData", ruleFieldCrit);
                while(onChangeEventTypeRows.hasNext()){
                    Row ruleRow = (Row)onChangeEventTypeRows.next();
                    String ruleName = (String)ruleRow.get("RULENAME");
                    String module = (String)ruleRow.get("MODULE");
                    Long ruleIdForLog = Long.valueOf(-1);
                    ServiceDeskUtil.getInstance();
                    ServiceDeskUtil.getInstance();
                    this.populateFieldFormRuleSystemLog(module,ruleIdForLog,"Rule deleted",2,3,"due to field on which rule is applied is deleted from template",ruleName,new JSONObject().put("ruleIds",ruleRowIds));
                }

                // Rows are removed from templateRulesDO first so the scan below judges each
                // remaining rule on what is left after the removed fields are gone.
                templateRulesDO.deleteRows("RuleCriteriaMap", criteriaFieldCrit);
                templateRulesDO.deleteRows("RuleActionFieldsMap", actionFieldCrit);
                templateRulesDO.deleteRows("RuleData", ruleFieldCrit);


                // A remaining rule is deleted only when it has no criteria left and every action
                // it has is counted as removed. A rule with no action rows at all counts as 0 of 0
                // removed and so qualifies.
                Iterator templateRules = templateRulesDO.getRows("RuleData");
                while(templateRules.hasNext()) {
                    Row templateRuleRow = (Row)templateRules.next();
                    Long ruleId = (Long)templateRuleRow.get("RULEID");
                    String module = (String)templateRuleRow.get("MODULE");
                    String ruleName = (String)templateRuleRow.get("RULENAME");
                    boolean noActions = false;
                    boolean noCriterias = false;
                    //Checking for rule criterias...admin may delete all rule criterias
                    Criteria findRuleCriterias = new Criteria(Column.getColumn("RuleCriteriaMap", "RULEID"), ruleId, 0);
                    Iterator ruleCriterias = templateRulesDO.getRows("RuleCriteriaMap", findRuleCriterias);
                    if(!ruleCriterias.hasNext()) //No rows left for this rule...no criteria found for this rule
                        noCriterias = true;

                    //Checking for rule actions... admin may delete all actions
                    Criteria findRuleActionsCrit = new Criteria(Column.getColumn("RuleActionsMap", "RULEID"), ruleId, 0);
                    Iterator ruleActions = templateRulesDO.getRows("RuleActionsMap", findRuleActionsCrit);
                    int totalActionCnt = 0; //To maintain the count of total actions for this rule
                    int removedActionCnt = 0; //If both totalActionCnt and removedActionCnt are same then all actions of this rule are deleted
                    while(ruleActions.hasNext()) {
                        Row ruleAction = (Row)ruleActions.next();

                        Long ruleTypeId = (Long)ruleAction.get("RULEACTIONTYPEID");
                        Long ruleActionId = (Long)ruleAction.get("RULEACTIONID");

                        totalActionCnt += 1;
                        //If rule of particular actionType is found check for field conditions(ie. whether fields are present or not)
                        //There are no fields for appending and prepending rules, so excluded them.
                        if(!ruleTypeId.equals(new Long(7))) {
                            Criteria findActionFieldsCrit = new Criteria(Column.getColumn("RuleActionFieldsMap", "RULEACTIONID"), ruleActionId, 0);
                            Iterator actionFields = templateRulesDO.getRows("RuleActionFieldsMap", findActionFieldsCrit);
                            //If no action fields are left then the action is to be removed
                            if(!actionFields.hasNext()) {
                                removedActionCnt += 1;
                                // The action is deleted from the database even when its rule
                                // survives.
                                actionRowIds.add(ruleActionId); //To delete this action form db
                            }
                        }

                    }

                    //If all actions are deleted then remove the rule from DataObject ie.cache
                    if(totalActionCnt == removedActionCnt)
                        noActions = true;

                    // The log carries the growing ruleRowIds list, including rules removed earlier
                    // for their own field.
                    if(noActions && noCriterias) {
                        ruleRowIds.add(ruleId);
                        Long ruleIdForLog = Long.valueOf(-1);
                        ServiceDeskUtil.getInstance();
                        ServiceDeskUtil.getInstance();
                        this.populateFieldFormRuleSystemLog(module,ruleIdForLog,"Rule deleted",2,3,"due to some fields are deleted from template",ruleName,new JSONObject().put("ruleIds",ruleRowIds));
                    }
                }

                // Mapping rows go first, then actions, with RuleData last; any of these lists may
                // be empty.
                deleteRowsFromTableWithRowIds("RuleCriteriaMap", "RULECRITERIAID", criteriaRowIds);
                deleteRowsFromTableWithRowIds("RuleActionFieldsMap", "RULEACTIONFIELDSMAPID", actionFieldRowIds);
                deleteRowsFromTableWithRowIds("RuleActionsMap", "RULEACTIONID", actionRowIds);
                deleteRowsFromTableWithRowIds("RuleData", "RULEID", ruleRowIds);
            }
        }
        catch(Exception e) {
            // Failures are logged and not rethrown, so callers cannot tell whether any deletion
            // took place.
            logger.log(Level.SEVERE, "Exception in removing field from rules which are deleted from template", e);
        }
    }

    public void deleteRuleDetailsForRemovedUDFFromAllTemplates(String module , Long serviceCategoryId , ArrayList fieldIds){
    }

    /**
     * Builds the field names that deleteRuleDetailsForRemovedFieldsForRule matches, e.g. tableName
     * "T" and field "F" give "T_F".
     */
    public void deleteRuleDetailsForRemovedUDFFromAllTemplates(String module,Long serviceCategoryId,ArrayList fieldIds, String tableName){
        try{
            ArrayList fieldNames = new ArrayList();
            // && binds before ||, so this reads (serviceCategoryId is non-null and 0) or module is
            // "CHANGE". Then the caller's list is passed on unprefixed and as the same object.
            if(serviceCategoryId != null && serviceCategoryId == 0 || module.equals("CHANGE")){
                fieldNames = fieldIds;
            }
            else{
                Iterator fieldIter = fieldIds.iterator();
                while(fieldIter.hasNext()){
                    String field = tableName+"_"+fieldIter.next();
                    fieldNames.add(field);
                }
            }
            deleteRuleDetailsForRemovedFieldFromAllTemplates(module,serviceCategoryId,fieldNames);
        }catch(Exception ex){
            logger.log(Level.SEVERE, ex.getMessage(), ex);
        }

    }
    /**
     * With a service category, rules are limited to catalog templates under it. If that category
     * has no such template, the criteria stays module-wide and rules of every template in the
     * module are processed.
     */
    public void deleteRuleDetailsForRemovedFieldFromAllTemplates(String module , Long serviceCategoryId , ArrayList fieldIds){
       Criteria ruleRowCrit = null;
       Criteria findTemplateRulesCrit = new Criteria(Column.getColumn("RuleData", "MODULE"), module, 0);
       try{
           if(serviceCategoryId != null){
               Criteria templatesCrit = new Criteria(Column.getColumn("RequestTemplate_List", "PARENT_SERVICE"), serviceCategoryId, 0).and(new Criteria(Column.getColumn("RequestTemplate_List", "IS_CATALOG_TEMPLATE"), Boolean.valueOf(true), 0));


               Vector templateIds = DBUtilities.getInstance().getResultVector("RequestTemplate_List", templatesCrit, "TEMPLATEID");
               if(!templateIds.isEmpty()){
                    ruleRowCrit = new Criteria(Column.getColumn("RuleTemplatesMap", "TEMPLATEID"), templateIds.toArray(), 8);
                    if(ruleRowCrit != null){
                        findTemplateRulesCrit = findTemplateRulesCrit.and(ruleRowCrit);
                    }
                }
            }


            deleteRuleDetailsForRemovedFieldsForRule(findTemplateRulesCrit,fieldIds);
        }catch(Exception e){
            logger.log(Level.SEVERE, e.getMessage(), e);
        }
    }

     /**
      * templateID must parse as a long and isRequester must be non-null. Otherwise the exception
      * ends in the catch block and nothing is deleted.
      */
     public void deleteRuleDetailsForRemovedField(String templateID , String module , ArrayList fieldIds, Boolean isRequester) {


        try {
            Criteria findTemplateRulesCrit = new Criteria(Column.getColumn("RuleTemplatesMap", "TEMPLATEID"), new Long(templateID), 0);
            findTemplateRulesCrit = findTemplateRulesCrit.and(new Criteria(Column.getColumn("RuleData", "MODULE"), module, 0));
            // Only RULETYPE 1 rules are touched here.
            findTemplateRulesCrit = findTemplateRulesCrit.and(new Criteria(Column.getColumn("RuleData", "RULETYPE"), Integer.valueOf(1), 0));
            if(isRequester){
                findTemplateRulesCrit = findTemplateRulesCrit.and(new Criteria(Column.getColumn("RuleData", "USERTYPE"),"Requester" , 0));
            }

            deleteRuleDetailsForRemovedFieldsForRule(findTemplateRulesCrit,fieldIds);
            }
        catch(Exception e){
            logger.log(Level.INFO, "Exception in removing field from rules which are deleted from template of template Id ::{0} and module ::{1}", new Object[]{templateID, module});
            logger.log(Level.SEVERE,e.getMessage(),e);
        }

    }

    /**
     * Removes this template's rules: RULETYPE 1 rules always, RULETYPE 2 rules only when
     * getTemplatesAssociatedToRule reports at most one template, and other types are left alone.
     */
    public void deleteTemplateRules(String templateID , String module){

        try {
            SelectQueryImpl sql = new SelectQueryImpl(new Table("RuleData", "RuleData"));
            String[] joinCol1 = {"RULEID"};
            String[] joinCol2 = {"RULEID"};
            Join join = new Join("RuleData", "RuleTemplatesMap", joinCol1, joinCol2, "RuleData", "RuleTemplatesMap", 1);
            sql.addJoin(join);
            Criteria templateRulesCriteria = new Criteria(Column.getColumn("RuleData", "MODULE"),
                    module,
                    0);
            templateRulesCriteria = templateRulesCriteria.and(new Criteria(Column.getColumn("RuleTemplatesMap", "TEMPLATEID"),
                    new Long(templateID),
                    0));
            sql.setCriteria(templateRulesCriteria);
            sql.addSelectColumn(Column.getColumn("RuleData", "*"));
            sql.addSelectColumn(Column.getColumn("RuleTemplatesMap", "*"));

            DataObject templateRulesDO = ResourcesUtil.getInstance().get(sql);
            ArrayList ruleDataIds = new ArrayList();
            Iterator ruleDataRows = templateRulesDO.getRows("RuleData");
            while(ruleDataRows.hasNext()){
                Row ruleDataRow = (Row)ruleDataRows.next();
                String ruleType = ruleDataRow.get("RULETYPE").toString();
                Long ruleId = Long.parseLong(ruleDataRow.get("RULEID").toString());
                if("1".equals(ruleType)){
                    ruleDataIds.add(ruleDataRow.get("RULEID"));
                }else if("2".equals(ruleType)){
                    ArrayList<String> templatesAssociatedToRule=getTemplatesAssociatedToRule(null,ruleId);
                    if(templatesAssociatedToRule.size()<=1){
                        ruleDataIds.add(ruleId);
                    }
                }

            }
            Criteria ruleTemplatesCriteria = new Criteria(Column.getColumn("RuleTemplatesMap", "TEMPLATEID"),
                    new Long(templateID),
                    0);
            // Limits the mapping deletion to this template and to the rules chosen above.
            ruleTemplatesCriteria= ruleTemplatesCriteria.and(new Criteria(Column.getColumn("RuleTemplatesMap", "RULEID"),
                                    ruleDataIds,
                                    8));

                                    try {

                deleteRowsFromTableWithRowIds("RuleData","RULEID", ruleDataIds);

                ResourcesUtil.getInstance().getUserTransaction().begin();
                // Skipped when no rule was chosen, so the criteria is never run with an empty id
                // list.
                if(ruleDataIds.size() > 0)
                ResourcesUtil.getInstance().delete(ruleTemplatesCriteria);
                ResourcesUtil.getInstance().getUserTransaction().commit();

                // From here on module holds the display label for the system log, and the outer
                // catch logs that label too.
                if(module.equals("INCIDENT")){
                    module = "Request Template";
                }
                else if(module.equals("SERVICE")){
                    module = "Service Template";
                }
                ServiceDeskUtil instance = ServiceDeskUtil.getInstance();
                String message = "All rules of template for template Id: "+templateID+" are deleted";
                ServiceDeskUtil.getInstance();
                ServiceDeskUtil.getInstance();
                instance.populateSystemLog("Admin", module, message, "Template is removed", 2, 3);
            }

            catch(Exception e){
                // The exception is not logged here, only rolled back.
                ResourcesUtil.getInstance().getUserTransaction().rollback();
            }

        }

        catch(Exception e){
            logger.log(Level.INFO, "Exception in deleting all rules from template with template Id :: {0} and module :: {1}", new Object[]{templateID, module});
            logger.log(Level.SEVERE,e.getMessage(),e);
        }
    }


    /**
     * Defaults to the template-specific rule set.
     */
    public JSONObject getRulesObject(String module ,String templateID, String fromMode) {
        return getRulesObject(module, templateID, fromMode, "templateSpecific");
    }

         public JSONObject getRulesObject(String module , String templateID, String fromMode, String rulesRequired){

             JSONObject rulesObject = new JSONObject();
                         try{

             // Key examples for module "INCIDENT" and templateID "5":
             // "FIELD_FORM_RULES_INCIDENT_5_tempSpec", "..._global", or "..._all" for any other
             // rulesRequired value.
             String cacheName = FIELD_FORM_RULES_CACHE+module+"_"+templateID+"_all";
             if("global".equals(rulesRequired))
             {			     cacheName = FIELD_FORM_RULES_CACHE+module+"_"+templateID+"_global";			}
             else if("templateSpecific".equals(rulesRequired))
             {		     cacheName = FIELD_FORM_RULES_CACHE+module+"_"+templateID+"_tempSpec";			}
                     

              // Under an MSP license, subclasses may change the key, the dependent tables and the
              // criteria; the hooks in this class return their input unchanged.
              if(ServiceDeskUtil.isMSPLicense()) {
                  cacheName = getModifiedCacheName(cacheName, templateID, module, rulesRequired);
              }
                         // "copy_rule" skips the cache read, but the rebuilt object is still
                         // stored under cacheName below. A null fromMode throws here.
                         if(fromMode.equals("copy_rule")){
                               rulesObject = null;
                         }
                         else{
                               rulesObject = (JSONObject)CacheUtil.getFromCache(cacheName);
                         }
             if(rulesObject == null){
                     ArrayList dependentTables = new ArrayList();
                     dependentTables.add("RuleData");
                     dependentTables.add("RuleActionsMap");
                     dependentTables.add("RuleActionFieldsMap");
                     dependentTables.add("RuleCriteriaMap");
                     dependentTables.add("RuleCriteriaFieldValues");
                     dependentTables.add("RuleTemplatesMap");

                     if(ServiceDeskUtil.isMSPLicense()) {
                         modifyDependentTables(dependentTables, cacheName);
                     }

                    Criteria findTemplateEventRulesCrit;
                    // Each and/or wraps everything built so far. Here that gives (type 2 or type
                    // 3) and module, or just type 3 and module for PAGESCRIPT.
                    if("-1".equals(templateID)){
                        if(module.equals("PAGESCRIPT")) {
                            findTemplateEventRulesCrit = new Criteria(Column.getColumn("RuleData", "RULETYPE"), Integer.valueOf(3), 0);
                            findTemplateEventRulesCrit = findTemplateEventRulesCrit.and(new Criteria(Column.getColumn("RuleData", "MODULE"), module, 0));
                         } else {
                            findTemplateEventRulesCrit = new Criteria(Column.getColumn("RuleData", "RULETYPE"), Integer.valueOf(2), 0);
                            findTemplateEventRulesCrit = findTemplateEventRulesCrit.or(new Criteria(Column.getColumn("RuleData", "RULETYPE"), Integer.valueOf(3), 0));
                            findTemplateEventRulesCrit = findTemplateEventRulesCrit.and(new Criteria(Column.getColumn("RuleData", "MODULE"), module, 0));
                         }
                    }
                    else if("templateSpecific".equals(rulesRequired))
                    {	findTemplateEventRulesCrit = new Criteria(Column.getColumn("RuleTemplatesMap", "TEMPLATEID"), new Long(templateID), 0);
                        findTemplateEventRulesCrit = findTemplateEventRulesCrit.and(new Criteria(Column.getColumn("RuleData", "RULETYPE"), Integer.valueOf(1), 0));
                        findTemplateEventRulesCrit = findTemplateEventRulesCrit.and(new Criteria(Column.getColumn("RuleData", "MODULE"), module, 0));
                    }
                    else if("global".equals(rulesRequired)){
                        findTemplateEventRulesCrit = new Criteria(Column.getColumn("RuleTemplatesMap", "TEMPLATEID"), new Long(templateID), 0);
                        findTemplateEventRulesCrit = findTemplateEventRulesCrit.and(new Criteria(Column.getColumn("RuleData", "RULETYPE"), Integer.valueOf(2), 0));
                        // This gives ((template and type 2) or type 3) and module, so type 3 rules
                        // of the module are taken whatever template they map to.
                        findTemplateEventRulesCrit = findTemplateEventRulesCrit.or(new Criteria(Column.getColumn("RuleData", "RULETYPE"), Integer.valueOf(3), 0));
                        findTemplateEventRulesCrit = findTemplateEventRulesCrit.and(new Criteria(Column.getColumn("RuleData", "MODULE"), module, 0));
                    }
                    else
                    {	findTemplateEventRulesCrit = new Criteria(Column.getColumn("RuleTemplatesMap", "TEMPLATEID"), new Long(templateID), 0);
                        // This gives (template or type 3) and module.
                        findTemplateEventRulesCrit = findTemplateEventRulesCrit.or(new Criteria(Column.getColumn("RuleData", "RULETYPE"), Integer.valueOf(3), 0));
                        findTemplateEventRulesCrit = findTemplateEventRulesCrit.and(new Criteria(Column.getColumn("RuleData", "MODULE"), module, 0));
                    }

                     if(ServiceDeskUtil.isMSPLicense()) {
                         findTemplateEventRulesCrit = modifyTemplateEventRulesCriteria(cacheName, findTemplateEventRulesCrit);
                     }

                     DataObject ffDO = getRulesDO(findTemplateEventRulesCrit);
                     rulesObject = new JSONObject();
                     if(ffDO != null){
                         DataObject eventDO = (DataObject)CacheUtil.getFromCache("FAFR_RULEEVENT_TYPE");
                         if(eventDO == null) {
                               eventDO = DataAccessUtil.getInstance().get("RuleEventTypes",(Criteria)null);
                               CacheUtil.addToCache("FAFR_RULEEVENT_TYPE", eventDO,Arrays.asList("RuleEventTypes"));
                         }
                         JSONObject eventTypes = getRuleActionType("RuleEventTypes", "RULETYPEID", "RULETYPE");
                      // Loop on event types
                         Iterator eventIter = eventTypes.keys();
                         while(eventIter.hasNext()){
                            String eventType = eventIter.next().toString();
                            String event = (String)eventTypes.get(eventType);
                            // The event type id is compared as the string key from eventTypes.
                            Criteria ruleEventCriteria = new Criteria(Column.getColumn("RuleData","RULETYPEID"),eventType ,0);
                            // Rules go into each event's array by RULETYPE in the order 3, 2, 1,
                            // and the array order is kept in the cached JSON.
                            Integer ruleExecutionOrder[] = {Integer.valueOf(3),Integer.valueOf(2),Integer.valueOf(1)};
                            JSONArray rulesArray = new JSONArray();
                            // Loop on rule types in execution order
                            for(int i = 0; i < ruleExecutionOrder.length; i++){
                                Criteria ruleTypeCriteria = new Criteria(Column.getColumn("RuleData","RULETYPE"),ruleExecutionOrder[i],0);
                                Criteria ruleCriteria = ruleEventCriteria.and(ruleTypeCriteria);

                                Iterator rulesIterator = ffDO.getRows("RuleData",ruleCriteria);
                                while(rulesIterator.hasNext()){
                                    Row ruleRow = (Row)rulesIterator.next();
                                    Long ruleId = (Long)ruleRow.get("RULEID");
                                    JSONObject ruleObject = this.getRuleDataForRuleID(ffDO,ruleId,fromMode,templateID, rulesRequired);
                                    rulesArray.put(ruleObject);
                                }
                            }
                            // Every event type gets an entry, an empty array when it has no rules.
                            rulesObject.put(event,rulesArray);
                         }
                         CacheUtil.addToCache(cacheName,rulesObject,dependentTables);
                  }
            }
            }
            catch (Exception e) {
                logger.log(Level.INFO, "Exception in getting Rules JsonObject for module :: {0} and template Id:: {1} and rulesRequired:: {2}", new Object[]{module, templateID, rulesRequired});
                logger.log(Level.SEVERE,e.getMessage(),e);
            }
           // On failure this returns whatever rulesObject held: empty, partly filled, or null in
           // copy_rule mode if the failure came before it was rebuilt.
           return rulesObject;
    }

    protected Criteria modifyTemplateEventRulesCriteria(String cacheName, Criteria findTemplateEventRulesCrit) {

        return findTemplateEventRulesCrit;
    }

    protected void modifyDependentTables(ArrayList dependentTables, String cacheName) {

    }

    protected String getModifiedCacheName(String cacheKey, String templateID, String module, String rulesRequired) {

        return cacheKey;
    }

    /**
     * Same selection as getRulesObject builds, but on the RULEDATA_ALIAS and
     * RULETEMPLATESMAP_ALIAS columns, so both must change together. A non-numeric templateID
     * throws out of this method.
     */
    public Criteria getTemplateRuleCrit(String cacheName, String templateID, String module, String rulesRequired, SelectQueryImpl sql) {

        Criteria findTemplateEventRulesCrit;
        if("-1".equals(templateID))
        {	
            if(module.equals("PAGESCRIPT")) {
                findTemplateEventRulesCrit = new Criteria(Column.getColumn("RULEDATA_ALIAS","RULETYPE"),Integer.valueOf(3),0);
                findTemplateEventRulesCrit = findTemplateEventRulesCrit.and(new Criteria(Column.getColumn("RULEDATA_ALIAS","MODULE"),module,0));
             }
             else {
                findTemplateEventRulesCrit = new Criteria(Column.getColumn("RULEDATA_ALIAS","RULETYPE"),Integer.valueOf(2),0);
                findTemplateEventRulesCrit = findTemplateEventRulesCrit.or(new Criteria(Column.getColumn("RULEDATA_ALIAS","RULETYPE"),Integer.valueOf(3),0));
                findTemplateEventRulesCrit = findTemplateEventRulesCrit.and(new Criteria(Column.getColumn("RULEDATA_ALIAS","MODULE"),module,0));
             }
        }
        else if("templateSpecific".equals(rulesRequired))
        {	findTemplateEventRulesCrit = new Criteria(Column.getColumn("RULETEMPLATESMAP_ALIAS","TEMPLATEID"),new Long(templateID),0);
            findTemplateEventRulesCrit = findTemplateEventRulesCrit.and(new Criteria(Column.getColumn("RULEDATA_ALIAS","RULETYPE"),Integer.valueOf(1),0));
            findTemplateEventRulesCrit = findTemplateEventRulesCrit.and(new Criteria(Column.getColumn("RULEDATA_ALIAS","MODULE"),module,0));
        }
        else if("global".equals(rulesRequired))
        {	findTemplateEventRulesCrit = new Criteria(Column.getColumn("RULETEMPLATESMAP_ALIAS","TEMPLATEID"),new Long(templateID),0);
            findTemplateEventRulesCrit = findTemplateEventRulesCrit.and(new Criteria(Column.getColumn("RULEDATA_ALIAS","RULETYPE"),Integer.valueOf(2),0));
            findTemplateEventRulesCrit = findTemplateEventRulesCrit.or(new Criteria(Column.getColumn("RULEDATA_ALIAS","RULETYPE"),Integer.valueOf(3),0));
            findTemplateEventRulesCrit = findTemplateEventRulesCrit.and(new Criteria(Column.getColumn("RULEDATA_ALIAS","MODULE"),module,0));
        }
        else
        {	findTemplateEventRulesCrit = new Criteria(Column.getColumn("RULETEMPLATESMAP_ALIAS","TEMPLATEID"),new Long(templateID),0);
            findTemplateEventRulesCrit = findTemplateEventRulesCrit.or(new Criteria(Column.getColumn("RULEDATA_ALIAS","RULETYPE"),Integer.valueOf(3),0));
            findTemplateEventRulesCrit = findTemplateEventRulesCrit.and(new Criteria(Column.getColumn("RULEDATA_ALIAS","MODULE"),module,0));
        }
        return findTemplateEventRulesCrit;
    }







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



    
    public JSONArray getCriteriasOfRule(DataObject ruleListDO, Long ruleId)
    {
        JSONObject formFieldJSON = getRuleActionType("RuleFormField", "FIELDID", "FIELDNAME");
        JSONArray ruleCriteriasArray = new JSONArray();    
                
        Boolean isMobileApp = Boolean.FALSE;
        if (APIContext.getAPIRequest() != null) {
            isMobileApp = APIContext.getAPIRequest().isFromMobileClient();
        }
        try {
            Criteria findRuleCriterias = new Criteria(Column.getColumn("RuleCriteriaMap", "RULEID"), ruleId, 0) ;
            Iterator ruleCriterias = ruleListDO.getRows("RuleCriteriaMap",findRuleCriterias);
            while (ruleCriterias.hasNext()) {
                JSONObject criteriaObj = new JSONObject();
                Row ruleCriteriaRow = (Row) ruleCriterias.next();
                String condition = (String) ruleCriteriaRow.get("CONDITION_STRING");
                String operator = (String) ruleCriteriaRow.get("OPERATOR_STRING");
                String fieldFormId = ruleCriteriaRow.get("FIELDID").toString();
                String fieldName = formFieldJSON.get(fieldFormId).toString();
                if (fieldName.startsWith("RES_")) {
                    Long questionId = Long.parseLong(fieldName.split("_")[3]);
                    JSONObject questionJSON = ServiceCatalogUtil.getInstance().getQuestionDetails(questionId);
                    criteriaObj.put("ISMANUALOPTION", questionJSON.getLong("referenceBy")==0);
                }
                Long ruleCriteriaRowId = (Long) ruleCriteriaRow.get("RULECRITERIAID");
                Criteria criteriaFieldValuesCrit = new Criteria(Column.getColumn("RuleCriteriaFieldValues", "RULECRITERIAID"), ruleCriteriaRowId, 0);
                Iterator criteriaFieldValues = ruleListDO.getRows("RuleCriteriaFieldValues",criteriaFieldValuesCrit);
                JSONArray fieldValuesArray = new JSONArray();
                while (criteriaFieldValues.hasNext()) {
                    Row criteriaFieldValuesRow= (Row) criteriaFieldValues.next();
                    Field udfReferField = UDFValueHandler.getDynamicField(EntityFields.getFieldByName(Entity.getByName("request"), "udf_fields"), fieldName);
                    if (!isMobileApp && fieldName.indexOf("udf") != -1 && udfReferField != null && udfReferField.getRefEntity() != null && !"request_option".equalsIgnoreCase(udfReferField.getRefEntity().getName())) {
                        try {
                            String fieldVal = criteriaFieldValuesRow.get("FIELDVALUE").toString();
                            Long resId = Long.valueOf(fieldName.substring(fieldName.lastIndexOf("_") + 1));
                            //adding ID and name to fieldValuesArray for V3API calls
                            if (!"resources".equalsIgnoreCase(RequestUDFUtil.getInstance().getRequestDynamicFieldObject(resId).getFieldGroup())) {
                                fieldValuesArray.put(new JSONObject().put("id", fieldVal)
                                        .put("name", APIFrameworkUtil.getRefEntityPartialData(udfReferField.getRefEntity(), Long.valueOf(fieldVal)).getString("name")));
                            }
                            else {
                                fieldValuesArray.put(fieldVal);
                            }
                        }
                        catch (Exception e) {
                            //values that cannot be resolved are skipped
                        }
                    }
                    else {
                        String fieldVal = (String) criteriaFieldValuesRow.get("FIELDVALUE");
                        fieldValuesArray.put(fieldVal);
                    }
                }
                criteriaObj.put("OPERATOR", operator);
                criteriaObj.put("CONDITION", condition);
                criteriaObj.put("FIELDID", fieldName);
                criteriaObj.put("VALUES", fieldValuesArray);
                criteriaObj.put("ID", (Long) ruleCriteriaRow.get("RULECRITERIAID"));
                ruleCriteriasArray.put(criteriaObj);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in getting criterias array of rule Id ::", ruleId);
        }        
        return ruleCriteriasArray;
    }
    
   
    public ArrayList<String> getTemplatesAssociatedToRule(DataObject ruleListDO, Long ruleId)
   {
       ArrayList<String> templateArray = new ArrayList<String>();
       try {
           Criteria findRuleTemplates = new Criteria(Column.getColumn("RuleTemplatesMap", "RULEID"), ruleId, 0);
           Iterator ruleTemplates = null;
           if(ruleListDO != null){
               ruleTemplates = ruleListDO.getRows("RuleTemplatesMap",findRuleTemplates);    
           }
           else
           {
                SelectQueryImpl sql = new SelectQueryImpl(new Table("RuleData", "RuleData"));
                String[] joinCol1 = {"RULEID"};
                String[] joinCol2 = {"RULEID"};
                Join join = new Join("RuleData", "RuleTemplatesMap", joinCol1, joinCol2, "RuleData", "RuleTemplatesMap", 1);
                sql.addJoin(join);            
                Criteria templateRulesCriteria = new Criteria(Column.getColumn("RuleData", "RULEID"), new Long(ruleId) , 0);            
                sql.setCriteria(templateRulesCriteria);
                sql.addSelectColumn(Column.getColumn("RuleData", "*"));
                sql.addSelectColumn(Column.getColumn("RuleTemplatesMap", "*"));
                DataObject ruleTemplatesDO = ResourcesUtil.getInstance().get(sql);
                ruleTemplates = ruleTemplatesDO.getRows("RuleTemplatesMap",findRuleTemplates);

           }
            while (ruleTemplates.hasNext()) {
                Row ruleTemplatesRow = (Row) ruleTemplates.next();
                String template = String.valueOf((Long) ruleTemplatesRow.get("TEMPLATEID"));
                templateArray.add(template);
            }
       } catch (Exception e) {
           logger.log(Level.SEVERE, "Exception in getting templates associated to rule Id ::", ruleId);
       }
       return templateArray;
    }

    public JSONObject getRuleDataForRuleID(DataObject ruleListDO, Long ruleId, String fromMode, String templateId, String rulesRequired)
    {
        JSONObject formFieldJSON = getRuleActionType("RuleFormField", "FIELDID", "FIELDNAME");
        JSONObject eventTypes = getRuleActionType("RuleEventTypes", "RULETYPEID", "RULETYPE");
        JSONObject ruleJson = new JSONObject();
        try {
            Criteria findRule = new Criteria(Column.getColumn("RuleData", "RULEID"), ruleId, 0);
            Row ruleDataRow = ruleListDO.getRow("RuleData",findRule);
            String ruleName = (String) ruleDataRow.get("RULENAME");
            String userType = (String) ruleDataRow.get("USERTYPE");
            Boolean isEnabled = (Boolean) ruleDataRow.get("ISENABLED");
            String operationType = (String) ruleDataRow.get("FORMTYPE");
            String eventType = ruleDataRow.get("RULETYPEID").toString();
            Integer ruleType = (Integer)ruleDataRow.get("RULETYPE");
            String ruleEventType = (String) eventTypes.get(eventType);
            JSONArray actionsArray = getActionsOfRule(ruleListDO, ruleId, fromMode);
            JSONArray criteriasArray = getCriteriasOfRule(ruleListDO, ruleId);
            String scriptCode = (String) ruleDataRow.get("JSCODE");
            ruleJson.put("RULENAME", ruleName);
            ruleJson.put("USERTYPE", userType);
            ruleJson.put("OPERATIONTYPE", operationType);
            ruleJson.put("CRITERIAS", criteriasArray);
            ruleJson.put("ACTIONS", actionsArray);
            ruleJson.put("RULEID", ruleId);
            ruleJson.put("ISENABLED", isEnabled);
            ruleJson.put("EVENTTYPE", ruleEventType);
            ruleJson.put("RULETYPE", ruleType);
            ruleJson.put("MODULE", ruleDataRow.get("MODULE"));

            if(ruleType.intValue() == 2)
            {
                ArrayList templateIds;
                if("-1".equals(templateId)){
                	templateIds = getTemplatesAssociatedToRule(ruleListDO, ruleId);
                }
                else {
                	templateIds = getTemplatesAssociatedToRule(null, ruleId);
                }
                ruleJson.put("TEMPLATEIDS", templateIds);
            }
            if(scriptCode != null && !scriptCode.equals("") && !fromMode.equals("copy_rule"))
            {
                ruleJson.put("JSCODE", (scriptCode.replaceAll("\"","\\\\\"")));
            }
            else if(scriptCode != null && !scriptCode.equals("")) ruleJson.put("JSCODE", scriptCode);
            
            Long fieldId = (Long) ruleDataRow.get("FIELDID");
            String fieldName = null;
            String listener = null;
            if (fieldId != null) {
                fieldName = formFieldJSON.get(fieldId.toString()).toString();
                listener = "change";
                ruleJson.put("FIELDID", fieldName);
                ruleJson.put("LISTENER", listener);
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception in getting rule data of rule Id :: ", ruleId);
            logger.log(Level.SEVERE, e.getMessage(), e);
        }
        return ruleJson;
    }
   
    public JSONObject getTemplateRulesAction(HttpServletRequest request)
    {
    	JSONObject rule = new JSONObject();
        String module = request.getParameter("module");
        Long templateId = Long.parseLong(request.getParameter("templateId"));
        String userType = request.getParameter("sdUserType");
        String operationType = request.getParameter("mode");
        String rulesRequired = "all";
        if (request.getParameter("ruleRequired") != null) {
        	rulesRequired = request.getParameter("ruleRequired");
        }
        try {
        	SDModuleDetail modules = CustomModuleUtil.getModuleDetails(templateId);
			//custom module rules need add or edit permission on the module
        	Boolean userAdd = CustomPermissionUtil.isUserAllowed(modules.getName(), EntityOperation.getOperationForMethod("post"), null,  ServiceDeskUtil.getInstance().getUserId());
			Boolean userUpdate = CustomPermissionUtil.isUserAllowed(modules.getName(), EntityOperation.getOperationForMethod("put"), null,  ServiceDeskUtil.getInstance().getUserId());
			if("CM".equals(module)) {
	           	 if(!userAdd && !userUpdate 
	           			 ) {
	           		rule.put("status", "failure");
	           		rule.put("message", "unauthorised access");
	           		return rule;
	           	 }
	        }
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception in getting Rules JsonObject for custom module :: {0} and template Id:: {1} and rulesRequired:: {2}", new Object[]{module, templateId, rulesRequired});
            logger.log(Level.SEVERE, e.getMessage(), e);
            if ("CM".equals(module)) {
                try {
                    rule.put("status", "failure");
                    rule.put("message", "unauthorised access");
                } catch (Exception ex) {
                    logger.log(Level.SEVERE, ex.getMessage(), ex);
                }
                return rule;
            }
        }
        rule = getTemplateRules(templateId, module, userType, operationType, rulesRequired);
        return rule;
    }
    
    public JSONObject getTemplateRules(Long templateId, String module, String userType, String operationType)
    {
    	return getTemplateRules(templateId, module, userType, operationType, "templateSpecific");
    }
    
    public JSONObject getTemplateRules(Long templateId, String module, String userType, String operationType, String rulesRequired)
    {
    	JSONObject templateRules = new JSONObject();
        logger.log(Level.INFO, "Inside Field Form Rules Action -->> Get Template Allowed Rules For Execution for template Id:: {0},module::  {1} , user:: {2} and operation :: {3}", new Object [] {templateId, module, userType, operationType});
        try {
        
        if(ServiceDeskUtil.isSCPLicense()) {
        	if(((!ServiceDeskUtil.getInstance().isModuleEnabled("AutomationBundle")) && ("INCIDENT".equals(module) || "SERVICE".equals(module))) ||("PAGESCRIPT".equals(module) &&(!ServiceDeskUtil.getInstance().isPageScriptEnabled())) ){
        		return templateRules;
        	}

        }
        JSONObject rulesObject = getRulesObject(module, templateId.toString(), "get_rules", rulesRequired);
        Iterator<String> eventTypeItr = rulesObject.keys();
        
        while(eventTypeItr.hasNext()){
        String event = eventTypeItr.next();
        JSONArray rulesArray = rulesObject.getJSONArray(event);
        JSONArray eventRulesArray = new JSONArray();
        
                for (int i = 0; i < rulesArray.length(); i++) {
                    JSONObject ruleJson = rulesArray.getJSONObject(i);
                    Boolean isEnabled = ruleJson.getBoolean("ISENABLED");
                    String user = ruleJson.get("USERTYPE").toString();
                    String operation = ruleJson.get("OPERATIONTYPE").toString();
                    if (isEnabled && (user.equals(userType) || user.equals("all_users")) && (operation.equals(operationType) || operation.equals("all"))) {                    
                        eventRulesArray.put(ruleJson);
                    }
                }
                if (eventRulesArray.length() != 0) {
                    templateRules.put(event, eventRulesArray);
                }
        }
            
        } catch (Exception e) {
           logger.log(Level.INFO,"Exception in getting rules for excution  for template Id ::{0} of module :: {1} for user :: {2} and form :: {3}",new Object[]{templateId,module,userType,operationType});
           logger.log(Level.SEVERE, e.getMessage(), e);
        }
        return templateRules;
    }
    
    public JSONObject getNoOfTemplateRules(Long templateId, String module)
    {
        JSONObject tempRules = new JSONObject();
        try {
            JSONObject rulesObject = getRulesObject(module, templateId.toString(), "get_rules", "all");
            int totalRulesCount = 0;

            JSONArray onform_load_rules = rulesObject.getJSONArray("onform_load");
            JSONArray onfield_changes_rules = rulesObject.getJSONArray("onfield_change");
            JSONArray onform_submit_rules = rulesObject.getJSONArray("onform_submit");

            int onform_load_rules_count = getEnabledRulesCount(onform_load_rules);
            int onfield_change_rules_count = getEnabledRulesCount(onfield_changes_rules);
            int onform_submit_count = getEnabledRulesCount(onform_submit_rules);
            totalRulesCount = onform_load_rules_count + onfield_change_rules_count + onform_submit_count;
            tempRules.put("total_count", totalRulesCount);
            tempRules.put("on_form_load", onform_load_rules_count);
            tempRules.put("on_form_change", onfield_change_rules_count);
            tempRules.put("on_form_submit", onform_submit_count);

          
        } catch (Exception e) {          
           logger.log(Level.SEVERE, e.getMessage(), e);
        }
        return tempRules;
    }
    public int getEnabledRulesCount(JSONArray setOfRules) throws Exception
    {
        int count = 0;
        for(int k = 0; k < setOfRules.length(); k++ ) {
            JSONObject ruleObj = setOfRules.getJSONObject(k);
            Boolean is_enabled = ruleObj.getBoolean("ISENABLED");
            if(is_enabled) {
                count++;
            }
        }

        return count;
    }
    public String getValidEventType(Long templateId, String module)
    {
    	String event = null;
        try {
            JSONObject rulesObject = getRulesObject(module, templateId.toString(), "get_rules");
            Iterator<String> eventTypeItr = rulesObject.keys();
            //first event type having rules, otherwise the first event type
            while(eventTypeItr.hasNext()){
            String eventType = eventTypeItr.next();
            JSONArray rulesArray = rulesObject.getJSONArray(eventType);
            if (event == null) {
                event = eventType;
            }
            if (rulesArray.length() != 0) {
                     event = eventType;
                     break;
                 }
            }
        } catch (Exception e) {
           logger.log(Level.INFO,"Exception in getting valid event type  for template Id ::{0} of module :: {1}",new Object[]{templateId,module});
           logger.log(Level.SEVERE, e.getMessage(), e);
        }
        
        return event;
    }
   
    public String updateRuleStatus(DataObject rulesDO, boolean status)
    {
        ArrayList rules = new ArrayList();
        try {
            Iterator templatesRules = rulesDO.getRows("RuleData");
            while (templatesRules.hasNext()) {
                Row templateRuleRow = (Row) templatesRules.next();
                rules.add((String) templateRuleRow.get("RULENAME"));
                templateRuleRow.set("ISENABLED", status);
                rulesDO.updateRow(templateRuleRow);
            }
            try {
                    ResourcesUtil.getInstance().getUserTransaction().begin();
                    ResourcesUtil.getInstance().update(rulesDO);
                    ResourcesUtil.getInstance().getUserTransaction().commit();
                    
                    
                }
                catch (Exception e) {
                    ResourcesUtil.getInstance().getUserTransaction().rollback();
                }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in updating rules status enable/disable", e);
        }
        return rules.toString();
    }
    
    public void changeStatusRulesArray(String [] ruleIds, boolean status)
    {
        try{
            if(ruleIds.length >0){
                            Criteria ruleCrit = new Criteria(Column.getColumn("RuleData","RULEID"), ruleIds[0], 0);

                String module = (String) DBUtilities.getInstance().getResultObject("RuleData", ruleCrit, "MODULE");
                    
                
                        Criteria ruleDataCrit = new Criteria(Column.getColumn("RuleData", "RULEID"),ruleIds,8);
                        DataObject rulesDO = DBUtilities.getInstance().getRows("RuleData", ruleDataCrit);
                        String rules = updateRuleStatus(rulesDO, status);
                        String msg = "";
                        Integer ruleType = (Integer)DBUtilities.getInstance().getResultObject("RuleData" , ruleCrit, "RULETYPE");
                        Long  templateId = -1L;
                        if(ruleType.intValue()  == 1)
                        {
                            Criteria ruleTemplateCrit = new Criteria(Column.getColumn("RuleTemplatesMap", "RULEID"), ruleIds[0], 0);
                            
                                templateId = (Long) DBUtilities.getInstance().getResultObject("RuleTemplatesMap", ruleTemplateCrit, "TEMPLATEID");                                        }
                        if (status == false) {
                            msg = "Following rule(s) successfully disabled \n";
                        } else {
                            msg = "Following rule(s) successfully enabled \n";
                        }
                        msg = msg + "Rules : " + rules;
                        
                         if ( module.equals("PAGESCRIPT")){                                 
                                constructPSJSfile();
                              }      
                        populateFieldFormRuleSystemLog( module , templateId, msg , 2, 2, null, null , new JSONObject().put("ruleIds", ruleIds).put("operation", "update").put("enable", status));
            }
        }
		catch (Exception e) {
			logger.log(Level.INFO,"Exception in updating rules status enable/disable  for rule Ids  ::{0} and status :: {1}",new Object[]{ruleIds.toString(),status});
			logger.log(Level.SEVERE, e.getMessage() , e);
			
		}
    }
    

    public boolean updateRuleScript(Long ruleId, String jsCode)
    {
        Boolean result = true;
        try{
                        DataObject ruleDataDO;
                        Criteria findRuleCrit = new Criteria(Column.getColumn("RuleData", "RULEID"), new Long(ruleId), 0);
                        ruleDataDO = DBUtilities.getInstance().getRows("RuleData", findRuleCrit);
                        Row ruleRow = ruleDataDO.getRow("RuleData");
                        String ruleName = (String)ruleRow.get("RULENAME");
                        String module = (String)ruleRow.get("MODULE");
                        Integer ruleType = (Integer)ruleRow.get("RULETYPE");
                            ruleRow.set("JSCODE", jsCode);
                            ruleDataDO.updateRow(ruleRow);
                            Long templateId = -1L;
                           if(ruleType.equals(1))
                            {
                                Criteria ruleTemplateCrit = new Criteria(Column.getColumn("RuleTemplatesMap", "RULEID"), ruleId, 0);
                                
                                    templateId = (Long) DBUtilities.getInstance().getResultObject("RuleTemplatesMap", ruleTemplateCrit, "TEMPLATEID");                                        }
                            try
                            {
                                ResourcesUtil.getInstance().getUserTransaction().begin();
                                ResourcesUtil.getInstance().update(ruleDataDO);
                                ResourcesUtil.getInstance().getUserTransaction().commit();
                                
                           }
                           catch (Exception e)
                            {
                                ResourcesUtil.getInstance().getUserTransaction().rollback();
                            }
                            JSONObject ruleObject = new JSONObject();
                            ruleObject.put("RULEID", ruleId);
                            ruleObject.put("jsCode", jsCode);
                            ruleObject.put("type", "SCRIPT_UPDATE");

                            if ( module.equals("PAGESCRIPT")){

                                   constructPSJSfile();

                            }

                           populateFieldFormRuleSystemLog(module , templateId, "Rule script is updated", 2, 2, null, ruleName, ruleObject);
        }
        catch (Exception e)
        {
            logger.log(Level.SEVERE, "Exception in updating script of rule Id ::", ruleId);
            result = false;
        }
        return result;
    }

    /**
     * Builds the JSON used by the field and form rule editor for request, change and template forms.
     * It also maps field names and field types, and lists template tasks and resource options.
     */


    /**
     * Module must be "CHANGE", "CM", "INCIDENT" or "SERVICE" to get any module actions. Any other
     * value yields only the script action. A templateId of -1 leaves out the task and resource
     * actions. On any exception the error is logged and the JSON built so far is returned, so
     * callers can receive an object without "actionData".
     */
    public JSONObject getRuleDetailsJSON(String module, Long templateId) {

        JSONObject ruleDetailsJSON = new JSONObject();

        try {

            Long userId = ServiceDeskUtil.getInstance().getUserId();
            SDResourceBundle bnd = new SDResourceBundle(userId);

            // A request stored under "locale" in the thread local overrides the user-based bundle,
            // so titles follow that request's locale.
            if (SDPThreadLocal.get() != null && SDPThreadLocal.get().containsKey("locale")) {
                bnd = new SDResourceBundle(
                        (HttpServletRequest) SDPThreadLocal.get().get("locale"));
            }

            // conditions operator
            JSONObject conditionOperatorObj = new JSONObject();
            conditionOperatorObj.put("isSelectable", true);

            JSONObject conditionCriteriaObj = new JSONObject();
            conditionCriteriaObj.put("isSelectable", true);

            JSONObject conditionData = new JSONObject();
            conditionData.put("operator", conditionOperatorObj);
            conditionData.put("criteria", conditionCriteriaObj);

            ruleDetailsJSON.put("conditionData", conditionData);

            // actions column
            JSONArray actionColumnData = new JSONArray();

            // Rows come sorted ascending by RULEACTIONTYPEID, and the action list keeps that
            // order.
            DataObject actionRowDO = DBUtilities.getInstance().getRows("RuleActionTypes", null, "RULEACTIONTYPEID", true, -1);
            Iterator actionTypesRow = actionRowDO.getRows("RuleActionTypes");
            Map<String, String> actionTypeMap = new HashMap<>();
            // Titles are keyed by ACTIONNAME. A row whose name is missing here gets no TITLE,
            // because org.json drops a key that is put with a null value.
            actionTypeMap.put("enable_action", bnd.getString("sdp.requests.fieldFormRules.actions.enable_action"));
            actionTypeMap.put("disable_action", bnd.getString("sdp.requests.fieldFormRules.actions.disable_action"));
            actionTypeMap.put("show_action", bnd.getString("sdp.requests.fieldFormRules.actions.show_action"));
            actionTypeMap.put("hide_action", bnd.getString("sdp.requests.fieldFormRules.actions.hide_action"));
            actionTypeMap.put("mandate_action", bnd.getString("sdp.requests.fieldFormRules.actions.mandate_action"));
            actionTypeMap.put("non_mandate_action", bnd.getString("sdp.requests.fieldFormRules.actions.non_mandate_action"));
            actionTypeMap.put("execute_script_action", bnd.getString("sdp.requests.fieldFormRules.actions.execute_script_action"));
            actionTypeMap.put("add_options_action", bnd.getString("sdp.requests.fieldFormRules.actions.add_options"));
            actionTypeMap.put("remove_options_action", bnd.getString("sdp.requests.fieldFormRules.actions.remove_options"));
            actionTypeMap.put("set_field_action", bnd.getString("sdp.requests.fieldFormRules.actions.set_field"));
            actionTypeMap.put("clear_field_action", bnd.getString("sdp.requests.fieldFormRules.actions.clear_fields"));
            actionTypeMap.put("set_task_action", bnd.getString("sdp.requests.fieldFormRules.actions.set_task"));
            actionTypeMap.put("unset_task_action", bnd.getString("sdp.requests.fieldFormRules.actions.unset_task"));
            actionTypeMap.put("show_resource_action", bnd.getString("sdp.requests.fieldFormRules.actions.show_resource"));
            actionTypeMap.put("hide_resource_action", bnd.getString("sdp.requests.fieldFormRules.actions.hide_resource"));
            actionTypeMap.put("show_task_action", bnd.getString("sdp.requests.fieldFormRules.actions.show_task"));
            actionTypeMap.put("hide_task_action", bnd.getString("sdp.requests.fieldFormRules.actions.hide_task"));

            Boolean addScriptAction = false;
            JSONObject scriptActionObj = new JSONObject();

            // The action lists nest: CM and INCIDENT add option, set and clear actions to the
            // CHANGE six. INCIDENT then adds the task actions, and SERVICE adds the resource
            // actions on top of those.
            ArrayList changeModuleActions = new ArrayList();
            changeModuleActions.add("enable_action");
            changeModuleActions.add("disable_action");
            changeModuleActions.add("show_action");
            changeModuleActions.add("hide_action");
            changeModuleActions.add("mandate_action");
            changeModuleActions.add("non_mandate_action");

            ArrayList cm_actions = new ArrayList(changeModuleActions);
            cm_actions.add("add_options_action");
            cm_actions.add("remove_options_action");
            cm_actions.add("set_field_action");
            cm_actions.add("clear_field_action");

            ArrayList incidentModuleActions = new ArrayList(changeModuleActions);
            incidentModuleActions.add("add_options_action");
            incidentModuleActions.add("remove_options_action");
            incidentModuleActions.add("set_field_action");
            incidentModuleActions.add("clear_field_action");

            // templateId is unboxed for this comparison, so a null templateId throws here. The
            // handler then returns only "conditionData".
            if (templateId != -1) {
                incidentModuleActions.add("set_task_action");
                incidentModuleActions.add("unset_task_action");
                incidentModuleActions.add("show_task_action");
                incidentModuleActions.add("hide_task_action");
            }

            ArrayList serviceModuleActions = new ArrayList(incidentModuleActions);

            if (templateId != -1) {
                serviceModuleActions.add("show_resource_action");
                serviceModuleActions.add("hide_resource_action");
            }

            while (actionTypesRow.hasNext()) {

                Row actionTypeRow = (Row) actionTypesRow.next();
                Long actionId = (Long) actionTypeRow.get("RULEACTIONTYPEID");
                String actionType = (String) actionTypeRow.get("ACTIONNAME");
                JSONObject actionObj = new JSONObject();
                actionObj.put("VALUE", actionType);
                actionObj.put("TITLE", actionTypeMap.get(actionType));
                // The script action is held back and appended after the loop, so it is always
                // last. It is added for every module, whether or not the module is listed.
                if (actionType.equals("execute_script_action")) {
                    scriptActionObj.put("TYPE", "script");
                    scriptActionObj.put("VALUE", actionType);
                    scriptActionObj.put("TITLE", actionTypeMap.get(actionType));
                    addScriptAction = true;
                } else if( (actionType.equals("add_options_action") || actionType.equals("remove_options_action") || actionType.equals("set_field_action")) ) {
                    actionObj.put("TYPE", "custom_fafr_two_column");
                } else {
                    actionObj.put("TYPE", "multiselect");
                }

                // A null module throws here and is caught, so the result has no "actionData".
                if (changeModuleActions.contains(actionType) && module.equals("CHANGE")) {
                    actionColumnData.put(actionObj);
                } else if (incidentModuleActions.contains(actionType) && module.equals("INCIDENT")) {
                    actionColumnData.put(actionObj);
                } else if (serviceModuleActions.contains(actionType) && module.equals("SERVICE")) {
                    actionColumnData.put(actionObj);
                } else if (cm_actions.contains(actionType) && module.equals("CM")) {
                    actionColumnData.put(actionObj);
                }
            }

            if (addScriptAction) {
                actionColumnData.put(scriptActionObj);
            }

            JSONObject actionOperatorObj = new JSONObject();
            actionOperatorObj.put("isSelectable", false);

            JSONObject actionDataList = new JSONObject().put("dataList", actionColumnData);

            JSONObject actionCriteriaObj = new JSONObject();
            actionCriteriaObj.put("isSelectable", false);

            JSONObject actionData = new JSONObject();
            actionData.put("operator", actionOperatorObj);
            actionData.put("columnData", actionDataList);
            actionData.put("criteria", actionCriteriaObj);

            ruleDetailsJSON.put("actionData", actionData);
            // Matches the RequestTemplate_List row for this templateId.
            Criteria templateCrit = new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"), templateId, 0);
            
            // Only request modules carry the requester-visibility flag.
            if (module.equals("INCIDENT") || module.equals("SERVICE")) {
                Boolean showToRequester = (Boolean) DBUtilities.getInstance().getResultObject("RequestTemplate_List", templateCrit, "SHOWTOREQUESTER");
                ruleDetailsJSON.put("showToRequester", showToRequester);
            }

        } catch (Exception e) {
            // Logs the template and module at INFO, then the stack trace at SEVERE.
            logger.log(Level.INFO, "Exception in getting rules creation details  for template Id ::{0} of module :: {1}", new Object[]{templateId, module});
            logger.log(Level.SEVERE, e.getMessage(), e);
        }
        return ruleDetailsJSON;
    }

    /**
     * Maps rule field keys to column names. INCIDENT, SERVICE and PAGESCRIPT share one map. Any
     * other module gets an empty map. A null module throws, because nothing here catches it.
     * "SERVICE" maps to "SERVICECATEGORY" for requests but is a value for CHANGE, so keys differ
     * per module.
     */
    public Map<String, String> getFieldMapForModule(String module) {
        Map<String, String> fieldMap = new HashMap<>();
        if (module.equals("INCIDENT") || module.equals("SERVICE") || module.equals("PAGESCRIPT")) {
            fieldMap.put("impactDetails", "IMPACTDETAILS");
            fieldMap.put("SUBCATEGORYID", "SUBCATEGORY");
            fieldMap.put("REQUESTTYPEID", "REQUESTTYPE");
            fieldMap.put("SERVICE", "SERVICECATEGORY");
            fieldMap.put("TECHNICIANID", "TECHNICIAN");
            fieldMap.put("PRIORITYID", "PRIORITY");
            fieldMap.put("CATEGORYID", "CATEGORY");
            fieldMap.put("URGENCYID", "URGENCY");
            fieldMap.put("IMPACTID", "IMPACT");
            fieldMap.put("STATUSID", "STATUS");
            fieldMap.put("EMAILCC", "EMAILCC");
            fieldMap.put("TITLE", "SUBJECT");
            fieldMap.put("LEVELID", "LEVEL");
            fieldMap.put("GROUPID", "GROUP");
            fieldMap.put("MODEID", "MODE");
            fieldMap.put("SITEID", "SITE");
            fieldMap.put("ITEMID", "ITEM");
            fieldMap.put("SPACEID", "SPACE");
        } else if (module.equals("CHANGE")) {
            fieldMap.put("INITIATORID", "INITIATOR");
            fieldMap.put("TECHNICIANID", "TECHNICIAN");
            fieldMap.put("CHANGEMANAGERID", "CHANGEMANAGER");
            fieldMap.put("SITEID", "SITE");
            fieldMap.put("GROUPID", "GROUP");
            fieldMap.put("CHANGETYPEID", "CHANGETYPE");
            fieldMap.put("CATEGORYID", "CATEGORY");
            fieldMap.put("SUBCATEGORYID", "SUBCATEGORY");
            fieldMap.put("ITEMID", "ITEM");
            fieldMap.put("IMPACTID", "IMPACT");
            fieldMap.put("URGENCYID", "URGENCY");
            fieldMap.put("PRIORITYID", "PRIORITY");
            fieldMap.put("RISKID", "RISK");
            fieldMap.put("WFSTAGEID", "STAGE");
            fieldMap.put("WFSTATUSID", "STATUS");
            fieldMap.put("SERVICEID", "SERVICE");
            fieldMap.put("ASSETID", "ASSET");
            fieldMap.put("TITLE", "TITLE");
            fieldMap.put("REASONFORCHANGEID", "REASONFORCHANGE");
            fieldMap.put("SCHEDULEDSTARTTIME", "SCHEDULEDSTARTTIME");
            fieldMap.put("SCHEDULEDENDTIME", "SCHEDULEDENDTIME");
            fieldMap.put("CREATEDTIME", "CREATEDTIME");
            fieldMap.put("COMPLETEDTIME", "COMPLETEDTIME");
            fieldMap.put("WORKFLOW", "WORKFLOW");
            fieldMap.put("TEMPLATE", "TEMPLATE");            
            fieldMap.put("ISRETROSPECTIVE", "ISRETROSPECTIVE");
        }
        return fieldMap;
    }

    /**
     * Maps field type labels to editor control types. Lookups are case-sensitive, and a new map is
     * built on each call. "MultiSelect" maps to "multipleselect", which is a different type from
     * "multiselect".
     */
    public Map<String, String> getFieldTypeMap() {
        Map<String, String> fieldType = new HashMap<>();
        fieldType.put("Pick List", "multiselect");
        fieldType.put("Multiple", "multiselect");
        fieldType.put("Chooser", "multiselect");
        fieldType.put("status", "multiselect");
        fieldType.put("mode", "multiselect");
        fieldType.put("level", "multiselect");
        fieldType.put("priority", "multiselect");
        fieldType.put("technician", "multiselect");
        fieldType.put("group", "multiselect");
        fieldType.put("category", "multiselect");
        fieldType.put("subCategory", "multiselect");
        fieldType.put("item", "multiselect");
        fieldType.put("site", "multiselect");
        fieldType.put("emailcc", "multiselect");
        fieldType.put("Boolean", "multiselect");
        fieldType.put("Single Line", "text");
        fieldType.put("Multi Line", "textarea");
        fieldType.put("Description", "textarea");
        fieldType.put("Subject", "text");
        fieldType.put("reason", "textarea");
        fieldType.put("Text", "text");
        fieldType.put("Numeric Field", "number");
        fieldType.put("Numeric", "number");
        fieldType.put("Decimal", "number");
        fieldType.put("Decimal Field", "number");
        fieldType.put("Date/Time Field", "date");
        fieldType.put("Date/Time", "date");
        fieldType.put("createddate", "date");
        fieldType.put("respondeddate", "date");
        fieldType.put("duebydate", "date");
        fieldType.put("completeddate", "date");
        fieldType.put("resolveddate", "date");
        fieldType.put("frduebydate", "date");
        fieldType.put("Not Editable", "text");
        fieldType.put("MultiSelect", "multipleselect");
        fieldType.put("CheckBox", "checkbox");
        fieldType.put("RichText", "textarea");
        fieldType.put("Radio", "radio");
        fieldType.put("Rich Text Area", "textarea");

        return fieldType;
    }

    /**
     * Returns task TEMPLATEID as a string, mapped to its title. A repeated id keeps the last
     * title. If the table is absent, or on any exception, the result is empty or partial.
     */
    public JSONObject getTemplateTaskJSON(Long templateId) {
        JSONObject tasksJson = new JSONObject();
        try {
            DataObject templateTaskDO = TemplateTaskReqUtils.getInstance().getTemplateTasks(templateId.toString());
            if (templateTaskDO.containsTable("TaskTemplateDetails")) {
                Iterator iter = templateTaskDO.getRows("TaskTemplateDetails");
                while (iter.hasNext()) {
                    Row taskRow = (Row) iter.next();
                    Long taskId = (Long) taskRow.get("TEMPLATEID");
                    String taskTitle = (String) taskRow.get("TITLE");
                    tasksJson.put(taskId.toString(), taskTitle);
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, e.getMessage(), e);
        }
        return tasksJson;
    }

    public JSONObject getResourceAllowedValues(JSONArray options,boolean isManualOptions){
        JSONObject allowedOptions = new JSONObject();
        try{
            int len =options.length();
            for(int i =0;i< len;i++){
                JSONObject option=options.getJSONObject(i);
                // Keys use toString, so numeric and string ids both work. A repeated id overwrites
                // the earlier option.
                String key =option.get("id").toString(); 
                JSONObject newOption=new JSONObject();
                newOption.put("value", option.get("name"));
                if(option.has("cost")){
                    newOption.put("cost", option.get("cost"));
                }
                if(option.has("images")){
                    newOption.put("images", option.getJSONArray("images"));
                }
                if(option.getString("id") != null){
                    newOption.put("id",option.getString("id"));
                }
                // sort_index is the 1-based position in the input array, for example the third
                // option gets 3.
                newOption.put("sort_index",i+1);
                allowedOptions.put(key, newOption);
            }
        } catch(Exception e){
            // A failure partway leaves the options before it in the result.
            logger.log(Level.SEVERE, e.getMessage(), e);
        }
        return allowedOptions;
    }
    
    /**
     * Appends to the caller's allowedOptions and returns that same array. Nothing is caught, so a
     * malformed option propagates and leaves the earlier options already appended.
     */
    public JSONArray getResourceAllowedValuesAsArray(JSONArray options,boolean isManualOptions, JSONArray allowedOptions){
        
        int len =options.length();
        for(int i =0;i< len;i++){
            JSONObject option=options.getJSONObject(i);
            String key = "";
            // Manual options are keyed by name, others by id.
            if(isManualOptions){
                key =option.get("name").toString(); 
            } else {
                key =option.get("id").toString(); 
            }
            JSONObject newOption=new JSONObject();
            newOption.put("value", option.get("name"));
            if(option.has("cost")){
                newOption.put("cost", option.get("cost"));
            }
            if(option.has("images")){
                newOption.put("images", option.getJSONArray("images"));
            }
            if(option.getString("id") != null){
                newOption.put("id",option.getString("id"));
            }
            // sort_index restarts at 1 on each call, even when allowedOptions already has entries.
            newOption.put("sort_index",i+1);
            allowedOptions.put(newOption);
        }
        return allowedOptions;
    }
    
    /**
     * woID takes precedence over templateId, and only the woID path checks the user's access.
     * requiredFormat "array" in any letter case selects the array format. A non-numeric id throws,
     * which is logged, and an empty object is returned.
     */
    public JSONObject getResourcesJsonAction(HttpServletRequest request){
               JSONObject resourceJson=new JSONObject();
        try{
            String woIDstr = request.getParameter("woID");
            String requiredFormat=request.getParameter("requiredFormat");
            boolean isArrayFormat = requiredFormat != null && "array".equalsIgnoreCase(requiredFormat);
            if (null != woIDstr) {
                Long woID = Long.parseLong(woIDstr);
                Boolean isUserAllowedForAccess = WorkOrderUtil.getInstance().checkUserAccessPersmission(woID);
                // Returns early with a localized failure message and no resources.
                if(!isUserAllowedForAccess){
                    resourceJson.put("status", "failure");
                    SDResourceBundle bnd=new SDResourceBundle(request);
                    resourceJson.put("message",bnd.getString("sdp.common.noprivilege"));
                    return resourceJson;
                }
                // Resolves the template the work order was created from.
                Long templateID= getInstance().getTemplateForWorkOrder(woID.toString());
                resourceJson = getTemplateResourcesJSON(templateID, isArrayFormat); // No I18N
            } else if (request.getParameter("templateId") != null) {
                Long templateID = Long.parseLong(request.getParameter("templateId"));
                resourceJson = getTemplateResourcesJSON(templateID, isArrayFormat); // No I18N
            } else {
                // Reached when neither woID nor templateId is given.
                resourceJson.put("status", "failure");
                resourceJson.put("message", "woID is missing");
            }
        }catch(Exception e){
             logger.log (Level.SEVERE , e.getMessage(), e);
        }
        return resourceJson;
    }



    /**
     * Defaults to the object format.
     */
    public JSONObject getTemplateResourcesJSON(Long templateId) {
        return getTemplateResourcesJSON(templateId, false);
    }




    /**
     * Builds field, requester, login and approval definitions as JSON for
     * template forms.
     */

	

   

    /**
     * Builds one entry per published, non-deleted question of the template's non-fixed,
     * non-deleted resources, keyed by the question's field name. With optionsAsArray the allowed
     * values are a JSON array of id/name objects, otherwise an id-to-name object. Any failure is
     * logged and whatever was collected up to that point is returned.
     */
    public JSONObject getTemplateResourcesJSON(Long templateId, boolean optionsAsArray)
    {
        JSONObject resourceJson=new JSONObject();
        try{
            ServiceCatalogUtil sCatalogUtil = ServiceCatalogUtil.getInstance();
            Long userId = ServiceDeskUtil.getInstance().getUserId();
            SDResourceBundle bnd = new SDResourceBundle(userId);

            // A locale entry in the thread-local replaces the user's bundle; the value stored
            // under "locale" is cast to HttpServletRequest, so it must hold a request.
            if (SDPThreadLocal.get() != null && SDPThreadLocal.get().containsKey("locale")) {
                bnd = new SDResourceBundle((HttpServletRequest) SDPThreadLocal.get().get("locale"));
            }
            SelectQuery sql=new SelectQueryImpl(Table.getTable("CatalogResource"));
            Join resTemplate =new Join("CatalogResource","ResourceTemplateMapping",new String[]{"UID"},new String[]{"RESOURCEID"},1);
            sql.addJoin(resTemplate);
            Criteria crit=new Criteria(Column.getColumn("ResourceTemplateMapping", "TEMPLATEID"),templateId,0);
            Criteria inactiveAsscnCrit=new Criteria(Column.getColumn("ResourceTemplateMapping","ISDELETED"),false,0);
            Criteria inactiveResCrit=new Criteria(Column.getColumn("CatalogResource","ISDELETED"),false,0);
            sql.setCriteria(crit.and(inactiveAsscnCrit).and(inactiveResCrit));
            sql.addSelectColumn(Column.getColumn("CatalogResource","UID"));
            sql.addSelectColumn(Column.getColumn("CatalogResource","TITLE"));
            sql.addSelectColumn(Column.getColumn("CatalogResource","FIXED"));
            DataObject crDO=DataAccessUtil.getInstance().get(sql);
            if(crDO.containsTable("CatalogResource")){
                // An image token is issued only when at least one question carries images
                boolean isImageEnableForAnyQstn =false ;
                Iterator iter=crDO.getRows("CatalogResource");
                while(iter.hasNext()){
                    Row resRow=(Row)iter.next();
                    Long resourceId=(Long)resRow.get("UID");
                    String resourceTitle=(String)resRow.get("TITLE");
                    Boolean fixed=(Boolean)resRow.get("FIXED");
                    // Fixed resources contribute no questions at all.
                    if(!fixed){
                        SelectQuery sql2=new SelectQueryImpl(Table.getTable("Resource_Question"));
                        sql2.addSelectColumn(Column.getColumn("Resource_Question", "UID"));
                        sql2.addSelectColumn(Column.getColumn("Resource_Question", "CatResID"));
                        sql2.addSelectColumn(Column.getColumn("Resource_Question", "QUESTIONID"));
                        // Join type 1 together with the STATUS criterion below keeps only
                        // questions whose column alias is published.
                        Join questionjoin =new Join("Resource_Question","ColumnAliases",new String[]{"QUESTIONID"},new String[]{"COLUMNALIASESID"},1);
                        sql2.addJoin(questionjoin);
                        Criteria cri= new Criteria(Column.getColumn("Resource_Question", "CatResID"), resourceId, 0);
                        cri = cri.and(new Criteria(Column.getColumn("Resource_Question", "IS_DELETED"), false, 0));
                        cri = cri.and(new Criteria(Column.getColumn("ColumnAliases", "STATUS"), Long.valueOf(AdditionalFieldUtil.getFieldStatusId("published")), 0));
                        sql2.setCriteria(cri);
                        
                        DataObject qDO=DataAccessUtil.getInstance().get(sql2); 
                        Iterator qiter=qDO.getRows("Resource_Question");
                        while(qiter.hasNext()){
                            Row qR=(Row)qiter.next();
                            Long qid=(Long)qR.get("QUESTIONID");

                            JSONObject question=sCatalogUtil.getQuestionDetails(qid, true);
                            if(question == null) {
                                continue;
                            }
                            // Once any question reports images the flag stays true for the rest of
                            // the loop.
                            isImageEnableForAnyQstn = isImageEnableForAnyQstn || question.optBoolean("hasImages",false);

                            String questionTitle = question.get("question").toString();
                            String answerType = question.get("answerType").toString();
                            // Any answer type not matched below is offered as multiselect.
                            String questionType = "multiselect";

                            // matches() must match the whole string, and these literals have no
                            // regex special characters, so this acts as an exact comparison.
                            if(answerType.matches("Single Line"))
                            {
                                questionType="text";
                            }
                            else if(answerType.matches("Radio"))
                            {
                                questionType="radio";
                            }
                            else if(answerType.equals("CheckBox"))
                            {
                                questionType="multicheckbox";
                            }
                            JSONArray options=question.getJSONArray("options");

                            JSONObject allowedValues=null;
                            JSONArray allowedValuesArray = null;

                            if(optionsAsArray){
                                allowedValuesArray = new JSONArray();
                                // The "not specified" choice with id "0" goes first in the array,
                                // and only when the question has options; a question without
                                // options gets an empty array.
                                if(options.length()!=0){
                                    allowedValuesArray.put(new JSONObject().put("id", "0").put("name", bnd.getString("sdp.requests.fieldFormRules.rules.notspecified")));
                                }
                                allowedValuesArray = getResourceAllowedValuesAsArray(options,"0".equals(question.get("referenceBy").toString()), allowedValuesArray);
                            }else{
                                allowedValues = getResourceAllowedValues(options,"0".equals(question.get("referenceBy").toString()));
                                if(options.length()!=0){
                                    // Written after the options, so under key "0" it replaces any
                                    // option already mapped to "0".
                                    allowedValues.put("0", bnd.getString("sdp.requests.fieldFormRules.rules.notspecified"));
                                }
                            }

                            // Later entries with the same field name overwrite earlier ones in
                            // resourceJson, including ones from another resource.
                            String resourceQuestionId=question.optString("fieldName");

                            JSONObject updatedResource = new JSONObject();
                            updatedResource.put("VALUE",resourceQuestionId);
                            updatedResource.put("TITLE",questionTitle);
                            updatedResource.put("TYPE",questionType);
                            updatedResource.put("CATEGORY",resourceTitle);
                            // Prefixed with the resource id, e.g. resource 42 gives "RES_42".
                            updatedResource.put("ResourceID","RES_"+resourceId);
                            updatedResource.put("AllowedValues",(optionsAsArray ? allowedValuesArray:allowedValues));

                            resourceJson.put(resourceQuestionId,updatedResource);

                        }
                    }
                }

                // A token is requested only if a question has images and at least one question
                // entry was added.
                if(isImageEnableForAnyQstn && !resourceJson.isEmpty()){
                    String imageToken = InlineImageUtil.getInstance().getImageToken("request",null, HdServiceDeskUtil.getInstance().getUserIdFromAPIContext());
                    resourceJson.put("IMAGE_TOKEN", imageToken);
                }

            }
        }catch(Exception e){
            logger.log(Level.SEVERE, e.getMessage(), e);
        }
        return resourceJson;
    }
    /**
     * Returns {"allowedValues": {id: {name, info}}, "rallowedValues": {name: id}}. Both keys are
     * added only after the loop, so a failure yields an empty object.
     */
    public JSONObject getApproverAllowedValues()
    {
    	   
    	    JSONObject allowedValues = new JSONObject();
            JSONObject rallowedValues = new JSONObject();
            JSONObject allowedValuesObject = new JSONObject();
        try{
            Map serviceApproverList = ServiceTemplateUtil.getInstance().getServiceApproverDetails();
            Set<Map.Entry<String,HashMap>> entrySet = serviceApproverList.entrySet();
            for(Map.Entry<String,HashMap> entry:entrySet)
            {
                JSONObject approverDetails = new JSONObject();
                String apprverId = entry.getKey();                
                HashMap apprverDetails = entry.getValue();
                String apprverName = (String) apprverDetails.get("NAME");
                approverDetails.put("name", apprverName);
                String details = (String) apprverDetails.get("EMAIL");
                approverDetails.put("info", details);
                allowedValues.put(apprverId, approverDetails);
                // Reverse lookup by name; approvers sharing a name leave only the last id. A
                // missing NAME throws here and ends the loop.
                rallowedValues.put(entry.getValue().get("NAME").toString(), apprverId);
            }
             allowedValuesObject.put("allowedValues", allowedValues);
             allowedValuesObject.put("rallowedValues", rallowedValues);
        }catch(Exception e){
            logger.log(Level.SEVERE, e.getMessage(), e);
        }
        return allowedValuesObject;
    } 

    /**
     * Adds an APPROVALSTATUS field to both given objects; it returns nothing and leaves them
     * unchanged on failure.
     */
    public void getApprovalDetails(JSONObject fieldObject,JSONObject reversefieldObject)
    {
    	JSONObject allowedValuesAppr = new JSONObject();
    	  try{
              ApprovalUtil.getInstance();
              HashMap statusMap = ApprovalUtil.getApprStatusMap();
              Long userId = ServiceDeskUtil.getInstance().getUserId();
              SDResourceBundle bnd = new SDResourceBundle(userId);

              if (SDPThreadLocal.get() != null && SDPThreadLocal.get().containsKey("locale")) {
                  bnd = new SDResourceBundle((HttpServletRequest) SDPThreadLocal.get().get("locale"));
              }
              Set<Map.Entry<Long,String>> entrySet = statusMap.entrySet();
              for(Map.Entry<Long,String> entry:entrySet)
              {
            	  // Status ids become string keys because JSON object keys are strings.
            	  allowedValuesAppr.put(entry.getKey().toString(), entry.getValue());
              }          
              // title and approval are walked in step, so both must have the same length and
              // order; a shorter title list makes next() throw.
              ArrayList<String> title=new ArrayList<String>();
              title.add(bnd.getString("sdp.requests.fieldFormRules.actions.approval.ApprovalStatus"));
      
         
              ArrayList<String> approval=new ArrayList<String>();
              approval.add("APPROVALSTATUS");
      
              Iterator itrApproval=approval.iterator();
              Iterator itrTitle=title.iterator();
            
              String category=bnd.getString("sdp.requests.fieldFormRules.scriptpopup.systemFields");
              while(itrApproval.hasNext())
              {
                    JSONObject obj=new JSONObject();
					String value=(String) itrApproval.next();
					String tit=(String) itrTitle.next();
					if(value=="APPROVALSTATUS"){
						obj.put("AllowedValues", allowedValuesAppr);
						obj.put("TYPE", "multiselect");
					}
					
					
					obj.put("VALUE",value);
					obj.put("TITLE",tit);
					obj.put("CATEGORY",category);
					// The same object instance is stored in both maps, so a later change through
					// one shows in the other.
					fieldObject.put(value, obj);
					reversefieldObject.put(value, obj);
              }
              
          }catch(Exception e){
              logger.log(Level.SEVERE, "Exception Inside Field Form Rules Action -->> Approval Details", e);
          }
    	
    }
    
    /**
     * Returns the requester fields keyed by value and also adds each one to reversefieldObject.
     */
    public JSONObject getRequesterDetails(JSONObject reversefieldObject,String module)
    {
    	JSONObject allowedValues = new JSONObject();  	
    	JSONObject requesterDetails = new JSONObject();
    	  try{
              
              Long userId = ServiceDeskUtil.getInstance().getUserId();
              SDResourceBundle bnd = new SDResourceBundle(userId);

              if (SDPThreadLocal.get() != null && SDPThreadLocal.get().containsKey("locale")) {
                  bnd = new SDResourceBundle((HttpServletRequest) SDPThreadLocal.get().get("locale"));
              }
              
              // requester and title below are paired by position; each conditional add here must
              // be repeated with the same condition in the title list.
              ArrayList<String> requester=new ArrayList<String>();
              requester.add("REQUESTER");
              requester.add("REQUESTER.JOBTITLE");
             
              // Department is left out under the SCP license, in both lists.
              if(!ServiceDeskUtil.isSCPLicense())
              {
                  requester.add("REQUESTER.DEPARTMENT");
              }
              requester.add("REQUESTER.EMAILID");
              
              // Assets appear unless the edition is MSP or SCP, and then only when the Assets
              // module is enabled.
              if(!ServiceDeskUtil.isMSPOrSCP() || ServiceDeskUtil.getInstance().isModuleEnabled("Assets"))
              {
                  requester.add("REQUESTER.ASSETS");
              }
             
              ArrayList<String> title=new ArrayList<String>();
              title.add(bnd.getString("sdp.requests.fieldFormRules.actions.requester.name"));
              title.add(bnd.getString("sdp.requests.fieldFormRules.actions.requester.jobtitle"));
              if(!ServiceDeskUtil.isSCPLicense())
              {
                  title.add(bnd.getString("sdp.requests.fieldFormRules.actions.requester.department"));
              }
              title.add(bnd.getString("sdp.requests.fieldFormRules.actions.requester.emailid"));
              if(!ServiceDeskUtil.isMSPOrSCP() || ServiceDeskUtil.getInstance().isModuleEnabled("Assets"))
              {
                  title.add(bnd.getString("sdp.helpdesk.common.cis"));
              }
                          
              String category=bnd.getString("sdp.requests.fieldFormRules.actions.requester_details");
              
              Boolean showOBOUserField = false;
              // A failed config read leaves the on-behalf-of field hidden without failing the
              // whole method.
              try {
                  String showOBO = GlobalConfigUtil.getInstance().getGlobalConfigValue("ON_BEHALF_OF_USERFIELD", "RequesterFeatures");
                  showOBOUserField = Boolean.valueOf(showOBO);
              } catch (Exception e) {
                  logger.log(Level.SEVERE, "Exception in getting showOBO inside Field Form Rules Action -->> Requester Details", e);
              }
              // Added last to both lists at once so the positional pairing still holds.
              if(showOBOUserField){
                  requester.add("REQUESTER.OBO");
                  title.add(bnd.getString("sdp.request.view.details.onbehalfof"));
              }
              
              Iterator itrValue=requester.iterator();
              Iterator itrTitle=title.iterator();
              
              while(itrValue.hasNext())
              {
            	    JSONObject obj=new JSONObject();
					String value=(String) itrValue.next();
					String tit=(String) itrTitle.next();
					obj.put("VALUE",value);
					obj.put("TITLE",tit);
					obj.put("TYPE","text");
						
					// Every entry shares this one empty object.
					obj.put("AllowedValues", allowedValues);
					
					
					
					obj.put("CATEGORY",category);
					// These two override the text type set above.
					if(value.equals("REQUESTER") ||value.equals("REQUESTER.OBO")){
						obj.put("TYPE", "text_notEmpty");
					}
					
					requesterDetails.put(value, obj);
					reversefieldObject.put(value, obj);
              }
            
              
          }catch(Exception e){
              logger.log(Level.SEVERE, "Exception Inside Field Form Rules Action -->> Requester Details", e);
          }
    	return requesterDetails;
    	
    }
    
    /**
     * Returns the login fields keyed by value and also adds each one to reversefieldObject. Only
     * ROLES carries real allowed values.
     */
    public JSONObject getLoginDetails(JSONObject reversefieldObject)
    {
    	JSONObject allowedValues = new JSONObject();  
    	JSONObject loginDetails = new JSONObject();
    	  try{
              JSONObject rolesList = getRoleList();
              
              Long userId = ServiceDeskUtil.getInstance().getUserId();
              SDResourceBundle bnd = new SDResourceBundle(userId);

              if (SDPThreadLocal.get() != null && SDPThreadLocal.get().containsKey("locale")) {
                  bnd = new SDResourceBundle((HttpServletRequest) SDPThreadLocal.get().get("locale"));
              } 
              
              // Paired by position with the title list below; keep both in the same order.
              ArrayList<String> loginValue=new ArrayList<String>();

              loginValue.add("LOGGEDIN_USERID");
              loginValue.add("USERNAME");
              loginValue.add("LOGINNAME");
              loginValue.add("ROLES");
         
              ArrayList<String> title=new ArrayList<String>();
              title.add(bnd.getString("sdp.requests.fieldFormRules.actions.userId"));
              title.add(bnd.getString("sdp.requests.fieldFormRules.actions.userName"));
              title.add(bnd.getString("sdp.requests.fieldFormRules.actions.loginname"));
              title.add(bnd.getString("common.roles"));
              String category=bnd.getString("sdp.requests.fieldFormRules.actions.login_details");
              
              
              Iterator itrVal=loginValue.iterator();
              Iterator itrTit=title.iterator();
            
              
              while(itrVal.hasNext())
              {
            	    String value=(String) itrVal.next();   
                    String tit=(String) itrTit.next();
                    JSONObject obj=new JSONObject();
                    obj.put("VALUE",value);
                    obj.put("TITLE",tit);
                
                    if(value.equals("ROLES")){
                		obj.put("TYPE", "multiselect_notEmpty");
                		obj.put("AllowedValues", rolesList);
                    }else if(value.equals("LOGGEDIN_USERID")){
                    	obj.put("TYPE", "number_notEmpty");
                    	obj.put("AllowedValues", allowedValues);
                    }else{
                    	obj.put("TYPE", "text_notEmpty");
                    	obj.put("AllowedValues", allowedValues);
                    }
                    
                    obj.put("CATEGORY",category);
                    loginDetails.put(value, obj);
                    reversefieldObject.put(value, obj);
              }
            
         
             
          }catch(Exception e){
              logger.log(Level.SEVERE, "Exception Inside Field Form Rules Action -->> login Details", e);
          }
    	return loginDetails;
    	
    }
    
    
    
    public JSONObject getFieldJsonAction(HttpServletRequest request){
        JSONObject fieldJson = new JSONObject();
        // Outside the try: a missing or non-numeric templateId throws NumberFormatException to the
        // caller instead of returning an empty object.
        Long templateId = Long.parseLong(request.getParameter("templateId"));
        String module = request.getParameter("module");
        try{
             // Only the REVFIELDOBJECT part is returned; any failure leaves the empty object.
             fieldJson=getFieldJSON(module,templateId,request).getJSONObject("REVFIELDOBJECT");
        }catch (Exception e) {
            logger.log(Level.SEVERE, e.getMessage(), e);
        }
        return fieldJson;
    }
    
    public JSONObject getFieldJSON(String module, Long templateId, HttpServletRequest request)
    {
    	// Defaults the extra flag to false.
    	return getFieldJSON(module,templateId,request,Boolean.FALSE);
    }

    /**
     * Builds the field and template JSON that the field-form-rule and template screens read for the
     * INCIDENT, SERVICE, PAGESCRIPT, CHANGE and CM modules. Every public method catches its own
     * exceptions and returns whatever it had built so far.
     */



    /**
     * This method is to get the Field JSON object
     *
     * @param module the module for which the JSON is to be retrieved.
     * @param templateId the template corresponding to which the JSON is to be
     * loaded
     * @param request user request
     * @return the JSONObject containing the details related to the template.
     */
    public JSONObject getFieldJSON(String module, Long templateId, HttpServletRequest request, boolean fromFAFR) {

        JSONObject resultFieldObject = new JSONObject();
        JSONObject fieldObject = new JSONObject();
        JSONObject reversefieldObject = new JSONObject();

        Map<String, String> fieldType = this.getFieldTypeMap();
        Map<String, String> fieldMap = this.getFieldMapForModule(module);
        List<String> unwantedChangeFields = ChangeManagementUtil.getInstance().getUnwantedFieldsForChangeFAFR();

        boolean isArrayFormat = false;

        try {

            JSONObject loginJson = this.getLoginDetails(reversefieldObject);
            JSONObject requesterJson = getRequesterDetails(reversefieldObject, module);
            this.getApprovalDetails(fieldObject, reversefieldObject);
            resultFieldObject.put("LOGINDETAILS", loginJson);
            if(!module.equals("CM")){
                resultFieldObject.put("REQUESTERDETAILS", requesterJson);
            }

            Long userId = null;
            if (request != null) {
                userId = (Long) request.getSession().getAttribute("userID");
            } else {
                userId = ServiceDeskUtil.getInstance().getUserId();
            }

            if (request != null) {
                String requiredFormat = request.getParameter("requiredFormat");
                if (requiredFormat != null && "array".equalsIgnoreCase(requiredFormat)) {
                    isArrayFormat = true;
                }
            }

            SDResourceBundle bnd = new SDResourceBundle(request);
            if (SDPThreadLocal.get() != null && SDPThreadLocal.get().containsKey("locale")) {
                bnd = new SDResourceBundle((HttpServletRequest) SDPThreadLocal.get().get("locale"));
            }

            ArrayList fieldDetails = null;
            Boolean revertRLCStatusCutDown = false;
            if (module.equals("INCIDENT") || module.equals("PAGESCRIPT")) {
                fieldDetails = getInstance().getWorkOrderFieldDetails(request, templateId, "Technician", null, "edit", null, false, fromFAFR);
                revertRLCStatusCutDown = true;
            } else if (module.equals("SERVICE")) {
                fieldDetails = ServiceTemplateUtil.getInstance().getWorkOrderFieldDetails(request, templateId, "Technician", null, "edit", null, false, fromFAFR);
                revertRLCStatusCutDown = true;
            } else if (module.equals("CHANGE")) {
                fieldDetails = ChangeTemplateUtil.getInstance().getTemplateFieldsListForFAFR(templateId, userId);
            } else if(module.equals("CM")){
                fieldDetails = new ArrayList<>();
            }
            // The status list is cut down only for INCIDENT, PAGESCRIPT and SERVICE, and only when
            // a request is present.
            if (revertRLCStatusCutDown && fieldDetails != null && request != null) {
                final ArrayList<Long> rlcNodes = RequestLifeCycleUtil.getInstance().getAllNodeEntityIds(templateId);
                if (rlcNodes != null) {
                    for (int i = 0; i < fieldDetails.size(); i++) {
                        final FieldDetail fieldDetail = (FieldDetail) fieldDetails.get(i);
                        if (fieldDetail.getName().equals("STATUSID")) {
                            final Hashtable allowedValues = woUtil.statusDefinitionFGA(request, HdServiceDeskUtil.getInstance().getStatusID("Open"));
                            // retainAll on the key set removes entries from the Hashtable itself.
                            // Only statuses whose ids are lifecycle nodes of the template stay,
                            // and keys must be Longs to match.
                            allowedValues.keySet().retainAll(rlcNodes);
                            fieldDetail.setAllowedValues(HdServiceDeskUtil.getAsArrayList(allowedValues));
                            break;
                        }
                    }
                }
            }
            JSONObject CSI = WorkOrderUtil.getInstance().getCSIModel();
            JSONObject subCategoryJSON = new JSONObject();
            JSONObject itemAllowedValues = new JSONObject();
            JSONObject SubCategoryJSONOld = new JSONObject();
            JSONObject ItemAllowedValuesOld = new JSONObject();
            // Each CSI entry is [name, {service: [name, {item: [name, ...]}]}]. For category
            // "Hardware", subcategory "Printer" and item "Toner", the subcategory value is
            // "Printer>>Hardware" and the item value is "Toner>>Printer>>Hardware". The "Old" maps
            // keep the plain names. A key seen again under another category replaces the earlier
            // entry in these flat maps.
            Iterator<String> keys = CSI.keys();
            while (keys.hasNext()) {
                String categorykey = keys.next();
                JSONArray category = CSI.getJSONArray(categorykey);
                JSONObject serviceObject = category.getJSONObject(1);
                String categoryVal = category.get(0).toString();

                Iterator<String> servicekeys = serviceObject.keys();
                while (servicekeys.hasNext()) {
                    String servicekey = servicekeys.next();
                    JSONArray service = serviceObject.getJSONArray(servicekey);
                    String serviceVal = service.get(0).toString();

                    SubCategoryJSONOld.put(servicekey, serviceVal);
                    serviceVal = serviceVal + ">>" + categoryVal;
                    subCategoryJSON.put(servicekey, serviceVal);

                    JSONObject itemObject = service.getJSONObject(1);
                    Iterator<String> itemkeys = itemObject.keys();
                    while (itemkeys.hasNext()) {
                        String itemkey = itemkeys.next();
                        JSONArray item = itemObject.getJSONArray(itemkey);
                        String itemVal = item.get(0).toString();

                        ItemAllowedValuesOld.put(itemkey, itemVal);
                        itemVal = itemVal + ">>" + serviceVal;
                        itemAllowedValues.put(itemkey, itemVal);
                    }
                }
            }

            JSONObject changeStatusJSONOrig = new JSONObject();

            // For CM the list is empty, so FIELDOBJECT and REVFIELDOBJECT are never added and only
            // the login and approval details are returned.
            Iterator fdIter = fieldDetails.iterator();
            while (fdIter.hasNext()) {
                JSONObject fieldJSON = new JSONObject();
                JSONObject allowedValuesObj = new JSONObject();
                ArrayList<JSONObject> allowedValuesArray = new ArrayList();
                JSONArray sortedKeyArr = new JSONArray();
                JSONObject reversefieldJSON = new JSONObject();
                JSONObject reverseAllowedValues = new JSONObject();
                FieldDetail fd = (FieldDetail) fdIter.next();
                Boolean isUDF = fd.getIsUDF();
                String href = fd.getHrefURL();
                String viewId = fd.getName();
                String title = fd.getDisplayName();

                // Depends only on the request, so it is the same for every field. Without a
                // request it is false, and refer fields are then always left out.
                Boolean isFAFR = request != null && (request.getRequestURI() != null && request.getRequestURI().contains("FieldFormRule") || "getFieldJson".equalsIgnoreCase(request.getParameter("action")));

                // Refer fields appear only for form-rule calls. CHANGE fields in the unwanted list
                // never appear.
                if ((fd.getIsReferField() && !isFAFR) || (module.equals("CHANGE") && unwantedChangeFields.contains(viewId))) {
                    continue;
                }

                // The name is mapped before any other check, so all the comparisons below
                // ("ASSET", "SITE", "GROUP" and so on) use the mapped name.
                if (fieldMap.containsKey(viewId)) {
                    viewId = fieldMap.get(viewId);
                }

                String fieldtype;
                if (isUDF) {
                    fieldtype = fd.getType();
                } else {
                    fieldtype = fd.getMajorType();
                    // The ASSET, COMPLETEDTIME and SERVICE overrides apply only when a major type
                    // exists. A field with no major type always keeps its plain type.
                    if (fieldtype == null) {
                        fieldtype = fd.getType();
                    } else if (viewId.equals("ASSET") && module.equals("CHANGE")) {
                        fieldtype = "MultiSelect";
                    } else if (viewId.equals("COMPLETEDTIME")) {
                        fieldtype = "date";
                    } else if (viewId.equals("SERVICE") && module.equals("CHANGE")) {
                        fieldtype = "MultiSelect";
                    }
                }

                if (fieldType.containsKey(fieldtype)) {
                    fieldtype = fieldType.get(fieldtype);
                }

                // System field titles are resource keys. When a key is missing, the raw title is
                // shown.
                if (!isUDF) {
                    try {
                        title = bnd.getString(title);
                    } catch (MissingResourceException ex) {
                        logger.log(Level.FINE, "field title not i18n-ed");
                    }
                }

                if (fd.getAllowedValues() != null && fd.getAllowedValues().size() > 0) {

                    Iterator iter = fd.getAllowedValues().iterator();
                    // The template's site list is swapped for the sites loaded for this request.
                    // This happens only when the template already had at least one site value.
                    if ("SITE".equals(viewId) && ("INCIDENT".equals(module) || "SERVICE".equals(module))) {
                        Map sites = getSitesToLoadAllowedValues(request);
                        iter = HdServiceDeskUtil.getAsArrayList(sites).iterator();
                    }
                    while (iter.hasNext()) {
                        String val;
                        String key;
                        // UDF values are display strings. Outside CHANGE, the id comes from the
                        // field's list values. In CHANGE the value is its own id.
                        if (isUDF) {
                            val = iter.next().toString();
                            if (module.equals("CHANGE")) {
                                key = val;
                            } else {
                                key = ((Long) fd.getListValues().get(val)).toString();
                            }
                            if (isArrayFormat) {
                                JSONObject tempObj = new JSONObject();
                                tempObj.put("id", key);
                                tempObj.put("name", val);
                                allowedValuesArray.add(tempObj);
                            }
                            // sorted_order is filled only for UDFs. It keeps the list order, which
                            // the JSONObject keys do not.
                            sortedKeyArr.put(key);
                        } else {
                            CommonListForm f = (CommonListForm) iter.next();
                            key = f.getId();
                            val = f.getName();
                        }

                        allowedValuesObj.put(key, val);
                        // The reverse map is keyed by name, so two values with the same name keep
                        // only the last id.
                        reverseAllowedValues.put(val, key);
                    }
                    // Group and site fields only expose the first few values
                    if (viewId.equals("GROUP") || viewId.equals("SITE")) {
                        allowedValuesObj = new JSONObject();
                        Iterator<String> allowedKeys = reverseAllowedValues.keys();
                        // The five entries follow the reverse map's key order, not the original
                        // list order.
                        for (int i = 0; allowedKeys.hasNext() && i < 5; i++) {
                            String value = allowedKeys.next();
                            allowedValuesObj.put(reverseAllowedValues.get(value).toString(), value);
                        }
                    }

                }

                // APPROVERS ignores the template's own values and always uses the approver lists
                // as a multiple select.
                if (viewId.equals("APPROVERS")) {
                    fieldtype = "multipleselect";
                    JSONObject approversAllowedValues = new JSONObject();
                    approversAllowedValues = this.getApproverAllowedValues();
                    allowedValuesObj = approversAllowedValues.getJSONObject("allowedValues");
                    reverseAllowedValues = approversAllowedValues.getJSONObject("rallowedValues");
                }
                if (viewId.equals("SPACE")) {
                    fieldtype = "multipleselect";
                }
                // SUBCATEGORY and ITEM get the composite "a>>b" labels, with the plain labels
                // under ALLOWEDVALUESOLD. These two and GROUP and TECHNICIAN get no reverse
                // AllowedValues.
                if (viewId.equals("SUBCATEGORY")) {
                    allowedValuesObj = subCategoryJSON;
                    fieldJSON.put("ALLOWEDVALUESOLD", SubCategoryJSONOld);
                } else if (viewId.equals("ITEM")) {
                    allowedValuesObj = itemAllowedValues;
                    fieldJSON.put("ALLOWEDVALUESOLD", ItemAllowedValuesOld);
                } else if (!viewId.equals("GROUP") && !viewId.equals("TECHNICIAN")) {
                    reversefieldJSON.put("AllowedValues", reverseAllowedValues);
                }

                if (module.equals("CHANGE") && viewId.equals("STATUS")) {
                    fieldJSON.put("ALLOWEDVALUESOLD", changeStatusJSONOrig);
                }

                reversefieldJSON.put("TITLE", title);
                // Reassigning fieldtype here means both TYPE entries report "datetime" for
                // INCIDENT and SERVICE date fields.
                fieldtype = "date".equalsIgnoreCase(fieldtype) && ("INCIDENT".equals(module) || "SERVICE".equals(module)) ? "datetime" : fieldtype;
                reversefieldJSON.put("TYPE", fieldtype);

                if (isArrayFormat) {
                    if (!isUDF) {
                        // For system fields the array is rebuilt from the final object, so it
                        // reflects the GROUP/SITE cap and the APPROVERS and CSI overrides. UDF
                        // arrays keep the list built in the loop.
                        allowedValuesArray = getArrayFromObject(allowedValuesObj);
                    }
                    fieldJSON.put("AllowedValues", allowedValuesArray);
                } else {
                    // This stores the same object that the "not specified" step below may still
                    // change, so a later "0" entry still reaches the output.
                    fieldJSON.put("AllowedValues", allowedValuesObj);
                }

                fieldJSON.put("sorted_order", sortedKeyArr);

                ArrayList fieldsList = new ArrayList();
                fieldsList.add("REQUESTERDETAILS");
                fieldsList.add("REQUESTER_NAME");
                fieldsList.add("EDITORID");
                fieldsList.add("COMPLETEDDATE");
                fieldsList.add("RESOLVEDDATE");
                fieldsList.add("RESPONDEDDATE");
                fieldsList.add("FR_DUETIME");
                if (module.equals("PAGESCRIPT")) {
                    fieldsList.add("ATTACHMENT");
                }
                if (templateId.longValue() == -1L) {
                    fieldsList.add("RESOLUTION");
                }
                Collections.sort(fieldsList);
                // With template id -1 every field is listed whatever its position. Otherwise only
                // fields with a position other than -1 are listed.
                if ((templateId.longValue() == -1L) || (fd.getPosition() != -1)) {
                    // Fields named in fieldsList are never listed. RESOLUTION is hidden only for
                    // template id -1, and ATTACHMENT only for PAGESCRIPT.
                    if (!fieldsList.contains(viewId)) {

                        ArrayList systemFields = new ArrayList();
                        systemFields.add("STATUS");
                        systemFields.add("GROUP");
                        systemFields.add("SITE");
                        // Select and multiselect fields get a "0" option for "not specified",
                        // except STATUS, GROUP and SITE. For SUBCATEGORY and ITEM this also adds
                        // "0" to the shared CSI maps.
                        if (((fieldtype.equals("select")) || (fieldtype.equals("multiselect"))) && (!systemFields.contains(viewId))) {
                            allowedValuesObj.put("0", bnd.getString("sdp.requests.fieldFormRules.rules.notspecified"));
                            JSONObject notSepcifiedObject = new JSONObject();
                            notSepcifiedObject.put("id", "0");
                            notSepcifiedObject.put("name", bnd.getString("sdp.requests.fieldFormRules.rules.notspecified"));
                            // The option goes first in the array. The array is written back only
                            // in array format, because the object format already holds it through
                            // allowedValuesObj.
                            allowedValuesArray.add(0, notSepcifiedObject);
                            if (isArrayFormat) {
                                fieldJSON.put("AllowedValues", allowedValuesArray);
                            }
                        }

                        fieldJSON.put("TITLE", title);
                        fieldJSON.put("IsUDF", isUDF);
                        fieldJSON.put("TYPE", fieldtype);
                        fieldJSON.put("VALUE", viewId);
                        fieldJSON.put("HREF", href);
                        if (isUDF) {
                            fieldJSON.put("CATEGORY", bnd.getString("sdp.requests.fieldFormRules.scriptpopup.additionalFields"));
                        } else {
                            fieldJSON.put("CATEGORY", bnd.getString("sdp.requests.fieldFormRules.scriptpopup.systemFields"));
                        }

                        // Both maps use the same mapped name, so a later field that maps to the
                        // same name replaces the earlier one.
                        fieldObject.put(viewId, fieldJSON);
                        reversefieldObject.put(viewId, reversefieldJSON);
                    }
                }
                // These are the same two objects every time, so repeating the put per field
                // changes nothing after the first.
                resultFieldObject.put("FIELDOBJECT", fieldObject);
                resultFieldObject.put("REVFIELDOBJECT", reversefieldObject);
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception in getting fields JSON  for template Id ::{0} of module :: {1}", new Object[]{templateId, module});
            logger.log(Level.SEVERE, e.getMessage(), e);
        }
        return resultFieldObject;
    }

    /**
     * This method is to get the template array according to the module.
     *
     * @param module the module for which the JSON is to be retrieved.
     * @param templateid the template left out of the change templates list
     * @return the JSONArray containing the list of templates available for
     * the different modules
     *
     */
    public JSONArray getAllTemplatesOfModule(String module, String templateid) {

        // Returns a list of {CATEGORY, TEMPLATES} groups, each template as {VALUE, TITLE}. Unknown
        // modules and any failure give an empty array.
        JSONArray templates = new JSONArray();
        try {
            if(module.equals("INCIDENT") || module.equals("SERVICE")) {
                boolean isCatalog = false;
                if (module.equals("SERVICE")) {
                    isCatalog = true;
                }
                Long userId = ServiceDeskUtil.getInstance().getUserId();
                Criteria templateCriteria = new Criteria(Column.getColumn("RequestTemplate_List", "IS_CATALOG_TEMPLATE"), Boolean.valueOf(isCatalog), 0);

                DataObject allTemplDO = RequestTemplateCacheUtil.getInstance().getAllTemplatesDOFromCache();
                // templateid must parse as a number even here. Otherwise the NumberFormatException
                // is caught and the result is empty.
                Long tempId = new Long(templateid);

                // Catalog templates are grouped per active service. A service with no live
                // templates still gets a group with an empty TEMPLATES list.
                if (isCatalog) {	//get templates by service for service catalog        
                    DataObject dob = ServiceCatalogUtil.getInstance().getActiveServicesDO();
                    Iterator rowIter = dob.getRows("ServiceDefinition");
                    while (rowIter.hasNext()) {
                        Row serviceRow = (Row) rowIter.next();
                        Long serviceId = (Long) serviceRow.get("SERVICEID");
                        String serviceName = (String) serviceRow.get("NAME");
                        JSONArray serviceTemplates = new JSONArray();
                        Criteria serviceCategoryCrit = new Criteria(Column.getColumn("RequestTemplate_List", "PARENT_SERVICE"), serviceId, 0);
                        Criteria getServiceTemplatesCrit = new Criteria(Column.getColumn("RequestTemplate_List", "IS_CATALOG_TEMPLATE"), true, 0);
                        Criteria crit = new Criteria(Column.getColumn("RequestTemplate_List", "ISDELETED"), Boolean.valueOf(false), 0);
                        serviceCategoryCrit = serviceCategoryCrit.and(getServiceTemplatesCrit).and(crit);

                        Iterator templateRowItr = allTemplDO.getRows("RequestTemplate_List", serviceCategoryCrit);
                        while (templateRowItr.hasNext()) {
                            Row templateRow = (Row) templateRowItr.next();
                            Long templateId = (Long) templateRow.get("TEMPLATEID");
                            String templateName = (String) templateRow.get("TEMPLATENAME");
                            // The "Default Service Item" template is left out by exact name.
                            if(!templateName.equals("Default Service Item")) {
                                serviceTemplates.put(new JSONObject().put("VALUE", templateId).put("TITLE", templateName));
                            }
                        }
                        JSONObject serviceCategory = new JSONObject();
                        serviceCategory.put("CATEGORY", serviceName);
                        serviceCategory.put("TEMPLATES", serviceTemplates);
                        templates.put(serviceCategory);
                    }
                } else {
                    // Non-catalog templates all go into one "Incident Templates" group.
                    JSONArray incidentTemplates = new JSONArray();
                    Criteria crit = new Criteria(Column.getColumn("RequestTemplate_List", "ISDELETED"), Boolean.valueOf(false), 0);
                    Criteria crt = crit.and(templateCriteria);

                    Iterator ruleFieldTemplates = allTemplDO.getRows("RequestTemplate_List", crt);
                    while (ruleFieldTemplates.hasNext()) {
                        Row templateRow = (Row) ruleFieldTemplates.next();
                        Long templateId = (Long) templateRow.get("TEMPLATEID");
                        String templateName = (String) templateRow.get("TEMPLATENAME");
                        if(!templateName.equals("Default Service Item")) {
                            incidentTemplates.put(new JSONObject().put("VALUE", templateId).put("TITLE", templateName));
                        }
                    }
                    JSONObject templatesCategory = new JSONObject();
                    templatesCategory.put("CATEGORY", "Incident Templates");
                    templatesCategory.put("TEMPLATES", incidentTemplates);
                    templates.put(templatesCategory);
                }
            } else if (module.equals("CHANGE")) {
                // Only in CHANGE is the given template id left out of the list. A CHANGE group has
                // TEMPLATES but no CATEGORY.
                Long tempId = new Long(templateid);
                JSONArray changeTemplates = new JSONArray();
                ReadOnlyMap<Long, String> changeTemplatesMap = ChangeTemplateUtil.getInstance().getAllTemplates();

                for (Object templateId : changeTemplatesMap.keySet()) {
                    if (!templateId.equals(tempId)) {
                        String templateName = (String) ((ReadOnlyMap) changeTemplatesMap).get(templateId);
                        changeTemplates.put(new JSONObject().put("VALUE", templateId).put("TITLE", templateName));
                    }
                }
                JSONObject templatesCategory = new JSONObject();
                templatesCategory.put("TEMPLATES", changeTemplates);
                templates.put(templatesCategory);
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception in getting templates list  for  module :: {0}", module);
            logger.log(Level.SEVERE, e.getMessage(), e);
        }
        return templates;

    }

    /**
     * This method is to get the inactive template array according to the module.
     *
     * @param module the module for which the JSON is to be retrieved.
     * @return the JSONArray containing the list of inactive templates available
     * for the different modules
     *
     */
    public JSONArray getInactiveTemplatesOfModule(String module) {

        // Unlike the active list, this returns a flat array of {VALUE, TITLE} with no category
        // groups. Any module other than SERVICE or INCIDENT, or any failure, gives an empty array.
        JSONArray inactiveTemplates = new JSONArray();
        try {
            if(module.equals("SERVICE") || module.equals("INCIDENT") ) {
                boolean isCatalog = false;
                if (module.equals("SERVICE")) {
                    isCatalog = true;
                }
                Long userId = ServiceDeskUtil.getInstance().getUserId();
                Criteria templateCriteria = new Criteria(Column.getColumn("RequestTemplate_List", "IS_CATALOG_TEMPLATE"), Boolean.valueOf(isCatalog), 0);

                DataObject allTemplDO = RequestTemplateCacheUtil.getInstance().getAllTemplatesDOFromCache();

            // Only services returned as active are walked. Deleted catalog templates whose service
            // is not in that set are never listed.
            if (isCatalog) {	//get templates by service for service catalog        
                DataObject dob = ServiceCatalogUtil.getInstance().getActiveServicesDO();
                Iterator rowIter = dob.getRows("ServiceDefinition");
                while (rowIter.hasNext()) {
                    Row serviceRow = (Row) rowIter.next();
                    Long serviceId = (Long) serviceRow.get("SERVICEID");
                    String serviceName = (String) serviceRow.get("NAME");
                    JSONArray serviceTemplates = new JSONArray();
                    Criteria serviceCategoryCrit = new Criteria(Column.getColumn("RequestTemplate_List", "PARENT_SERVICE"), serviceId, 0);
                    Criteria getServiceTemplatesCrit = new Criteria(Column.getColumn("RequestTemplate_List", "IS_CATALOG_TEMPLATE"), true, 0);
                    // ISDELETED true selects the inactive templates. The active list uses false.
                    Criteria crit = new Criteria(Column.getColumn("RequestTemplate_List", "ISDELETED"), Boolean.valueOf(true), 0);
                    serviceCategoryCrit = serviceCategoryCrit.and(getServiceTemplatesCrit).and(crit);

                    Iterator templateRowItr = allTemplDO.getRows("RequestTemplate_List", serviceCategoryCrit);
                    while (templateRowItr.hasNext()) {
                        Row templateRow = (Row) templateRowItr.next();
                        Long templateId = (Long) templateRow.get("TEMPLATEID");
                        String templateName = (String) templateRow.get("TEMPLATENAME");
                        if(!templateName.equals("Default Service Item")) {
                            inactiveTemplates.put(new JSONObject().put("VALUE", templateId).put("TITLE", templateName));
                        }
                    }
                }
            } else {

                Criteria crit = new Criteria(Column.getColumn("RequestTemplate_List", "ISDELETED"), Boolean.valueOf(true), 0);
                Criteria crt = crit.and(templateCriteria);

                Iterator ruleFieldTemplates = allTemplDO.getRows("RequestTemplate_List", crt);
                while (ruleFieldTemplates.hasNext()) {
                    Row templateRow = (Row) ruleFieldTemplates.next();
                    Long templateId = (Long) templateRow.get("TEMPLATEID");
                    String templateName = (String) templateRow.get("TEMPLATENAME");
                    if(!templateName.equals("Default Service Item")) {
                        inactiveTemplates.put(new JSONObject().put("VALUE", templateId).put("TITLE", templateName));
                    }
                }
            }
            }
        } catch (Exception e) {
        logger.log(Level.INFO, "Exception in getting inactive templates list  for  module :: {0}", module);
        logger.log(Level.SEVERE, e.getMessage(), e);
    }
        return inactiveTemplates;

}




    public JSONObject getSubModuleDetails(String module, Long templateId){
        JSONObject templateDetails = new JSONObject();
        try{
            String templateName = "";
            String templateComment = "";
            if(module.equals("INCIDENT")){
                module = "Request Template";
                Criteria moduleCriteria = new Criteria(Column.getColumn("RequestTemplate_List","TEMPLATEID"), templateId,0);
                // Incident and service templates share RequestTemplate_List and differ only by
                // this flag. An id of the other kind finds no row.
                moduleCriteria = moduleCriteria.and(new Criteria(Column.getColumn("RequestTemplate_List","IS_CATALOG_TEMPLATE"), false,0));
                Row templateRow =  DBUtilities.getInstance().getTheFirstRow("RequestTemplate_List", moduleCriteria); 
                templateName = (String)templateRow.get("TEMPLATENAME");     
                templateComment = (String)templateRow.get("COMMENTS");
            }
            else if(module.equals("SERVICE")){
                module = "Service Template";
                Criteria moduleCriteria = new Criteria(Column.getColumn("RequestTemplate_List","TEMPLATEID"), templateId,0);
                moduleCriteria = moduleCriteria.and(new Criteria(Column.getColumn("RequestTemplate_List","IS_CATALOG_TEMPLATE"), true,0));
                Row templateRow =  DBUtilities.getInstance().getTheFirstRow("RequestTemplate_List", moduleCriteria); 
                templateName = (String)templateRow.get("TEMPLATENAME");     
                templateComment = (String)templateRow.get("COMMENTS");
            }
            else if(module.equals("CHANGE")){
                module = "Change Template";
                Criteria moduleCriteria = new Criteria(Column.getColumn("ChangeTemplate","TEMPLATEID"), templateId,0);
                DataObject changeTpltDO = CMQueryUtil.getInstance().getChTpltDO();			
                templateName = (String)changeTpltDO.getValue("ChangeTemplate", "NAME", moduleCriteria);     	
                templateComment = (String)changeTpltDO.getValue("ChangeTemplate", "COMMENTS", moduleCriteria);
            }
            // Values are put only after every lookup succeeds. A failed lookup yields an empty
            // object, and an unknown module yields the module unchanged with empty name and
            // comment.
            templateDetails.put("module",module);
            templateDetails.put("templateName",templateName);
            templateDetails.put("templateComment",templateComment);
        }catch(Exception e){
            logger.log(Level.INFO,"Exception in getting sub module details  for template Id ::{0} of module :: {1}",new Object[]{templateId,module});
            logger.log(Level.SEVERE, e.getMessage(), e);
        }
        return templateDetails ;
    }

    /**
     * Mutates tab index, and in the fallback position, on the passed FieldDetail objects. Within
     * each column the input order is kept.
     */
    public ArrayList<FieldDetail> transformFieldsArray(ArrayList<FieldDetail> fields) {
        ArrayList<FieldDetail> newFdList = new ArrayList<FieldDetail>();
        ArrayList<FieldDetail> evenArray = new ArrayList<FieldDetail>();
        int fieldsCnt = fields.size();
        Integer oddIndex = 1, evenIndex = 2;
        Integer currentPosition = 0;
        for (int cnt = 0; cnt < fieldsCnt; cnt++) {
            FieldDetail fd = fields.get(cnt);
            try {
                String name=fd.getName();
                // CIID is dropped unless the Assets module is enabled. Fields at position -1 are
                // dropped too.
                if(!"CIID".equals(name) || ServiceDeskUtil.getInstance().isModuleEnabled("Assets")) {
                Integer pos = fd.getPosition();
                if (pos != -1) {
                    // An even position goes to the first list with odd tab indexes (1, 3, 5). An
                    // odd position goes to a second list with even tab indexes (2, 4, 6), which is
                    // appended after. Positions 0, 1, 2, 3 come out in the order 0, 2, 1, 3, with
                    // tab indexes 1, 3, 2, 4.
                    if (pos % 2 == 0) {
                        newFdList.add(fd);
                        fd.setTabIndex(oddIndex);
                        oddIndex += 2;
                    } else {
                        evenArray.add(fd);
                        fd.setTabIndex(evenIndex);
                        evenIndex += 2;
                    }
                    currentPosition = pos + 1;
                }
                }
            } catch (Exception e) {
                fd.setPosition(currentPosition);
                if (cnt % 2 == 0) {
                    newFdList.add(fd);
                    fd.setTabIndex(oddIndex);
                    oddIndex += 2;
                } else {
                    evenArray.add(fd);
                    fd.setTabIndex(evenIndex);
                    evenIndex += 2;
                }
                currentPosition++;
            }
        }
        if (!evenArray.isEmpty()) {
            Iterator<FieldDetail> evenItr = evenArray.iterator();
            while (evenItr.hasNext()) {
                FieldDetail gd = evenItr.next();
                newFdList.add(gd);
            }
        }
        return newFdList;
    }

    public void deleteFromTemplateGroupMapping(String queueName) {
        try {
            DataObject queuesDO = QueueUtil.getInstance().getAllQueuesDO(-1L);
            Criteria queueNameCrit = new Criteria(Column.getColumn("QueueDefinition", "QUEUENAME"), queueName, 0);
            Iterator queuesIterator = queuesDO.getRows("QueueDefinition", queueNameCrit);
            // Mappings are removed only when no queue with this name remains in QueueDefinition.
            // Call this after the queue itself is deleted, or nothing happens.
            if (!queuesIterator.hasNext()) {
                Criteria deleteCriteria = new Criteria(Column.getColumn("TemplateToGroupMapping", "QUEUENAME"), queueName, 0);
                ResourcesUtil.getInstance().delete(deleteCriteria);
                SelectQuery tempGrpMapSQL = new SelectQueryImpl(Table.getTable("TemplateToGroupMapping"));
                tempGrpMapSQL.addSelectColumn(Column.getColumn("TemplateToGroupMapping", "TEMPLATEID").distinct());
                UpdateQuery hasGrpUpdateQry = new UpdateQueryImpl("RequestTemplate_List");
                Criteria hasGroup = new Criteria(new Column("RequestTemplate_List", "HAS_GROUP"), true, 0);
                // The subquery is built after the delete above, so it reflects only the mappings
                // that remain once this queue's rows are gone. Only rows with HAS_GROUP true are
                // touched.
                hasGrpUpdateQry.setCriteria(hasGroup.and(new Criteria(new Column("RequestTemplate_List", "TEMPLATEID"), new DerivedColumn("DerivedColAlias", tempGrpMapSQL), 9)));
                hasGrpUpdateQry.setUpdateColumn("HAS_GROUP", Boolean.FALSE);
                ResourcesUtil.getInstance().update(hasGrpUpdateQry);
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, ex.getMessage(), ex);
        }
    }
    public JSONObject getRoleList() {
        JSONObject rolesList = new JSONObject();
        try {
            Map roles = UserAdminUtil.getInstance().getUserRoles();
            Iterator rolesIter = roles.entrySet().iterator();
            while (rolesIter.hasNext()) {
                Map.Entry roleEntry = (Map.Entry) rolesIter.next();
                // The role value is used as both key and value. Roles sharing a value collapse
                // into one entry.
                rolesList.put(roleEntry.getValue().toString(), roleEntry.getValue().toString());
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, e.getMessage(), e);
        }
        return rolesList;
    }
    
    public Hashtable getTemplatesHash(Long templateID, Boolean selectAll) throws Exception {
        List tableNames = new ArrayList();
        tableNames.add("RequestTemplate_List");
        tableNames.add("ServiceDefinition");
        // All and active templates are cached under separate keys. The cache entry is registered
        // with both tables named above.
        String key = selectAll ? "ALL_TEMPLATES" : "ACTIVE_TEMPLATES";
        Hashtable templateHash = (Hashtable) CacheUtil.getFromCache(key);
        if (templateHash == null) {
            // Re-read under the lock so that concurrent callers build the map only once per
            // instance.
            synchronized (this) {
                templateHash = (Hashtable) CacheUtil.getFromCache(key);
                if (templateHash == null) {
                    DataObject templateDO = RequestTemplateCacheUtil.getInstance().getAllTemplatesDOFromCache(selectAll);
                    Iterator templateIter = templateDO.getRows("RequestTemplate_List");
                    templateHash = new Hashtable();
                    while (templateIter.hasNext()) {
                        Row row = (Row) templateIter.next();
                        templateHash.put((row.get("TEMPLATEID")), (row.get("TEMPLATENAME")));
                    }
                    CacheUtil.addToCache(key, templateHash, tableNames);
                }
            }
        }
        if (templateID != null && templateHash.get(templateID) == null) {
            templateHash = woUtil.getDeletedDefinition(templateHash, "RequestTemplate_List", "TEMPLATEID", "TEMPLATENAME", templateID);
        }
        return templateHash;
    }

    public Long getRequestTemplateId(String name, Long currentTemplateId) throws Exception {
    	// Reverse lookup from name to id over all templates, not just active ones.
    	return (Long)SDUtil.getInstance().getKeyForValueFromMap(getInstance().getTemplatesHash(currentTemplateId, true), name);
    }

    public JSONObject getRequestTemplateAsJSON(Long templateId, Boolean selectAll) throws Exception {
        JSONObject templateJSON = null;
        if (templateId != null) {
            Hashtable templateHash = getTemplatesHash(null, selectAll);
            // Returns null when the id is null or not in the selected set. The id is written as a
            // string.
            if (templateHash.containsKey(templateId)) {
                templateJSON = new JSONObject().put("id", templateId.toString()).put("name", templateHash.get(templateId));
            }
        }
        return templateJSON;
    }

    public JSONObject getTemplateFieldsJSON(Long templateId, Long userId, String mode) {
        JSONObject returnJson = new JSONObject();
        try {
            String userType = ServiceDeskUtil.getInstance().getUserType(userId);
            // On any failure the error is logged and an empty object is returned.
            returnJson = getTemplateFieldsJSON(templateId, userId, mode, userType);
        } catch (Exception ex) {
            logger.log(Level.SEVERE, ex.getMessage(), ex);
        }
        return returnJson;
    }

    public JSONObject getTemplateFieldsJSON(Long templateId, Long userId, String mode, String userType) {
        JSONObject returnJson = new JSONObject();
        try {
            JSONObject fieldsJson = getTemplateFieldsJSON(templateId, mode, userType);
            SDResourceBundle bnd =  new SDResourceBundle(userId);
            // A request stored under "locale" in the thread-local overrides the user's bundle.
            if(SDPThreadLocal.get() != null && SDPThreadLocal.get().containsKey("locale")) {
                bnd = new SDResourceBundle((HttpServletRequest) SDPThreadLocal.get().get("locale")); // localize fields
            }
            Iterator<String> fieldsIterator = fieldsJson.keys();
            while (fieldsIterator.hasNext()) {
                String fieldKey = fieldsIterator.next();
                JSONObject fieldJson = fieldsJson.getJSONObject(fieldKey);
                // Changes go to a copy, so the localized label never replaces the resource key in
                // fieldsJson.
                org.json.JSONObject modifiedJson = new org.json.JSONObject(fieldJson.toString());
                // Labels here are resource-bundle keys. Fields starting with udf_ or res_ keep
                // their label as stored.
                if(fieldJson.has("label") && !fieldKey.startsWith("udf_") && !fieldKey.startsWith("res_")) {
                    modifiedJson.put("label", bnd.getString((String) fieldJson.get("label")));
                }
                returnJson.put(fieldKey, modifiedJson);
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, ex.getMessage(), ex);
        }
        return returnJson;
    }

    public JSONObject getTemplateFieldsJSON(Long templateId, String mode, String userType) throws JSONException {
        JSONObject templateFieldsJson = null;
        try {
            // The cache is separate per user type and mode and keyed by template id, so each
            // combination is built on its own.
            String cacheName = getTemplateFieldsCacheName(userType, mode);
            ArrayList tableNames = new ArrayList();
            tableNames.add("Form_Customizer");
            tableNames.add("ColumnAliases");
            tableNames.add("CatalogResource");
            tableNames.add("Resource_Question");
            tableNames.add("SiteDefinition");
            tableNames.add("ResourceTemplateMapping");
            templateFieldsJson = (JSONObject)CacheUtil.getFromLRUCache(cacheName,templateId);
            // An empty cached object counts as a miss, so an empty result is rebuilt on every
            // call.
            if(templateFieldsJson == null || templateFieldsJson.length() == 0) {
                synchronized (this) {
                    // Re-read under the lock so that only one thread per instance builds and
                    // caches the fields for this template.
                    templateFieldsJson = (JSONObject)CacheUtil.getFromLRUCache(cacheName,templateId);
                    if(templateFieldsJson == null || templateFieldsJson.length() == 0) {
                        templateFieldsJson = new JSONObject();
                        String templateName = getTemplateName(templateId);
                        DataObject formCustomizerDO = getFormCustomizerDO(templateName, userType, mode);
                        Boolean isCatalogTemplate = ServiceCatalogUtil.getInstance().isCatalogTemplate(templateId);
                        HashMap allDefaultFields = getDefaultFieldsMap(isCatalogTemplate, mode);
                        allDefaultFields.putAll(getUserDefinedFields(templateId, isCatalogTemplate));
                        ArrayList templateQuestionDetails = ServiceCatalogUtil.getInstance().getTemplateResourceQuestionsList(templateId, ("Technician".equalsIgnoreCase(userType) || "view".equalsIgnoreCase(mode)));
                        int position = 0;
                        if (formCustomizerDO.containsTable("Form_Customizer")) {
                            Iterator formCustIter = formCustomizerDO.getRows("Form_Customizer");
                            int oddPos = 1, evenPos = 0;
                            while (formCustIter.hasNext()) {
                                Row formCustRow = (Row) formCustIter.next();
                                String fieldName = (String) formCustRow.get("FIELD_NAME");
                                // Default-field keys are lowercase, so FIELD_NAME is lowercased to
                                // match. Rows with no matching field are skipped.
                                JSONObject fieldJSON = (JSONObject) allDefaultFields.get(fieldName.toLowerCase());
                                if (fieldJSON != null) {
                                    fieldJSON.put("requester_can_set", formCustRow.get("EDIT"));
                                    fieldJSON.put("requester_can_view", formCustRow.get("VIEWABLE"));
                                    fieldJSON.put("is_mandatory", formCustRow.get("MANDATORY"));
                                    int templatePos = 0;
                                    // Technicians and view mode use the technician order;
                                    // requesters otherwise use the requester order.
                                    if (userType.equalsIgnoreCase("Technician") || mode.equals("view")){
                                        templatePos = (Integer) formCustRow.get("INDEX_TECH");
                                    } else {
                                     templatePos = (Integer) formCustRow.get("INDEX_REQ");
                                    }
                                    // Subject and description get no position, so they never take
                                    // a slot in either column.
                                    if (!"subject".equals(fieldName) && !"description".equals(fieldName)) {
                                        // INDEX parity picks the column, and each column is
                                        // renumbered densely. Even rows get 0, 2, 4 and odd rows
                                        // get 1, 3, 5, so gaps in the stored indexes close up.
                                        if (templatePos % 2 == 0) {
                                            fieldJSON.put("position", evenPos);
                                            evenPos += 2;
                                        } else {
                                            fieldJSON.put("position", oddPos);
                                            oddPos += 2;
                                        }
                                    }
                                    templateFieldsJson.put(fieldJSON.get("field_name").toString(), fieldJSON);
                                }
                            }
                            // Next free slot after the renumbered fields, one more than the
                            // highest position given. Two even rows (0, 2) and one odd row (1)
                            // leave evenPos 4 and oddPos 3, so position is 3. With no rows it is
                            // 0, as it is when the table is absent.
                            position = (oddPos > evenPos ? oddPos : evenPos) - 1;
                        }
                        // Extra request fields are added starting at the computed next position,
                        // after the customized fields.
                        addRequestExtraFields(userType, templateFieldsJson, position, isCatalogTemplate, mode);
                        for (int i = 0; i < templateQuestionDetails.size(); i++) {
                            String apiName = (String) templateQuestionDetails.get(i);
                            JSONObject fieldJSON = (JSONObject) allDefaultFields.get(apiName.toLowerCase());
                            // Every question name must be present in allDefaultFields. Otherwise
                            // the exception skips the cache write and the partly built object is
                            // returned.
                            templateFieldsJson.put(fieldJSON.get("field_name").toString(), fieldJSON);
                        }
                        CacheUtil.addToLRUCache(cacheName,templateId,templateFieldsJson,tableNames);
                    }
                }
            }
        }catch (Exception ex) {
            logger.log(Level.SEVERE, ex.getMessage(), ex);
        }
        // Returns a new object built from the cached contents, so callers can add or remove keys
        // without altering the cache.
        return new JSONObject(templateFieldsJson.toMap());
    }

    public JSONObject getTemplateFieldsJSONForOperation(Long templateId, boolean isServiceRequest, String operationType, String userType) throws Exception {
        JSONObject templateFields = getTemplateFieldsJSON(templateId, operationType, userType);
        // Section-question removal applies only to service requests edited by technicians outside
        // view mode.
        if (isServiceRequest && !"view".equalsIgnoreCase(operationType) && "Technician".equalsIgnoreCase(userType)) {
            ArrayList removedSectionQuestions = ServiceCatalogUtil.getInstance().getRemovedTemplateSectionQuestions(templateId);
            for (Object obj : removedSectionQuestions) {
                String questionKey = (String) obj;
                if (templateFields.has(questionKey)) {
                    templateFields.remove(questionKey);
                }
            }
        }
        return templateFields;
    }

    /**
     * isCatalogTemplate is unboxed and must not be null. Keys are lowercase form names, and some
     * differ from field_name, such as title for subject and emailcc for email_ids_to_notify.
     * Labels are resource keys localized by the caller.
     */
    public HashMap getDefaultFieldsMap(Boolean isCatalogTemplate, String mode) throws Exception{
        HashMap defaultFields = new HashMap();
        defaultFields.put("status",new JSONObject().put("field_name","status").put("label","sdp.requests.common.status").put("display_type","pick_list").put("form_name", "status").put("fafr_key","STATUS"));
        defaultFields.put("mode",new JSONObject().put("field_name","mode").put("label","sdp.requests.common.mode").put("display_type","pick_list").put("form_name", "modeID").put("fafr_key","MODE"));
        defaultFields.put("level",new JSONObject().put("field_name","level").put("label","sdp.requests.common.level").put("display_type","pick_list").put("form_name", "level").put("fafr_key","LEVEL"));
        defaultFields.put("priority",new JSONObject().put("field_name","priority").put("label","sdp.requests.common.priority").put("display_type","pick_list").put("form_name", "priority").put("fafr_key","PRIORITY"));
        defaultFields.put("technician",new JSONObject().put("field_name","technician").put("label","sdp.requests.common.technician").put("display_type","pick_list").put("form_name", "technician").put("fafr_key","TECHNICIAN"));
        defaultFields.put("group",new JSONObject().put("field_name","group").put("label","sdp.requests.common.queue").put("display_type","pick_list").put("form_name", "group").put("fafr_key","GROUP"));
        defaultFields.put("category",new JSONObject().put("field_name","category").put("label","sdp.requests.common.category").put("display_type","pick_list").put("form_name", "category").put("fafr_key","CATEGORY"));
        defaultFields.put("subcategory",new JSONObject().put("field_name","subcategory").put("label","sdp.common.subcategory").put("display_type","pick_list").put("form_name", "subCategory").put("fafr_key","SUBCATEGORY"));
        defaultFields.put("item",new JSONObject().put("field_name","item").put("label","sdp.common.item").put("display_type","pick_list").put("form_name", "item").put("fafr_key","ITEM"));
        // Site is offered only when at least one site exists.
        if (HdServiceDeskUtil.getInstance().getAllSite().size() > 0){
            defaultFields.put("site",new JSONObject().put("field_name","site").put("label","sdp.requests.common.site").put("display_type","pick_list").put("form_name", "siteID").put("fafr_key","SITE"));
        }
        defaultFields.put("description",new JSONObject().put("field_name", "description").put("label","sdp.requests.common.desc").put("display_type","text_area").put("form_name", "description").put("fafr_key","DESCRIPTION"));
        defaultFields.put("title",new JSONObject().put("field_name", "subject").put("label","sdp.requests.common.title").put("display_type","single_line").put("form_name", "title").put("fafr_key","SUBJECT"));
        defaultFields.put("emailcc",new JSONObject().put("field_name", "email_ids_to_notify").put("label","sdp.requests.newrequest.emailcc").put("display_type","multi_select").put("form_name", "emailCC").put("fafr_key","EMAILCC"));
        defaultFields.put("requesttype",new JSONObject().put("field_name", "request_type").put("label","sdp.requests.common.requesttype").put("display_type","pick_list").put("form_name", "requestType").put("fafr_key","REQUESTTYPE"));
        defaultFields.put("impact",new JSONObject().put("field_name", "impact").put("label","sdp.problem.impact").put("display_type","pick_list").put("form_name", "impact").put("fafr_key","IMPACT"));
        defaultFields.put("impactdetails",new JSONObject().put("field_name", "impact_details").put("label","sdp.problem.impactdetails").put("display_type","multi_line").put("form_name", "impactDetails").put("fafr_key","IMPACTDETAILS"));
        defaultFields.put("urgency",new JSONObject().put("field_name", "urgency").put("label","sdp.itil.common.urgency").put("display_type","pick_list").put("form_name", "urgency").put("fafr_key","URGENCY"));
        // Non-catalog templates get the affected service. Catalog templates get editor and
        // approvers instead.
        if (!isCatalogTemplate) {
            defaultFields.put("service",new JSONObject().put("field_name", "service_category").put("label","sdp.request.serviceaffected").put("display_type","pick_list").put("form_name", "incidentService").put("fafr_key","SERVICECATEGORY"));
        } else {
            defaultFields.put("editor", new JSONObject().put("field_name", "editor").put("label", "sdp.requests.newrequest.editor").put("display_type", "Label").put("form_name", "editorName").put("fafr_key", "EDITOR"));
            defaultFields.put("approvers", new JSONObject().put("field_name", "service_approvers").put("label", "sdp.requests.newrequest.approvers").put("display_type", "multi_select").put("form_name", "approvers").put("fafr_key",""));
        }
        // Space needs the Space module, a helpdesk on the thread and the "facility" portal short
        // name.
        if (HdServiceDeskUtil.getInstance().isModuleEnabled("Space") && MDHThreadLocal.getHelpdesk() != null && "facility".equals(MDHSettings.getInstance().getPortalShortNameForHelpdesk())) {
            defaultFields.put("space", new JSONObject().put("field_name", "space").put("label", "space.field").put("display_type", "multi_select").put("form_name","space" ).put("fafr_key","SPACE"));
        }
        return defaultFields;
    }

    

    /**
     * This class builds the JSON field descriptors that make up a request template's form: UDFs, fixed
     * request fields and catalog resource questions.
     */


    /**
     * This returns a map from dynamic field name to a field descriptor for every request UDF alias
     * found in the cache. It returns an empty or partial map on failure, never null.
     */
    private HashMap getUserDefinedFields(Long templateId, Boolean isCatalogTemplate) {
        HashMap udfFields = new HashMap();
        try {

            ArrayList udfTableNames = RequestUDFUtil.getInstance().getUDFTableList(true, false, true, true);

            for (int i = 0; i < udfTableNames.size(); i++) {

                DataObject udfDO = RequestTemplateCacheUtil.getInstance().getAllRequestUDFDOFromCache().getDataObject("ColumnAliases",
                        new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), udfTableNames.get(i).toString(), 0));
                if (udfDO != null) {

                    Iterator udfIter = udfDO.getRows("ColumnAliases");

                    while (udfIter.hasNext()) {
                        Row udfRow = (Row) udfIter.next();
                        Long columnAliasID = (Long) udfRow.get("COLUMNALIASESID");
                        String columnName = (String) udfRow.get("COLUMNNAME");
                        String aliasName = (String) udfRow.get("ALIASNAME");
                        String fieldType = (String) udfRow.get("FIELD_TYPE");
                        String tableName = (String) udfRow.get("TABLENAME");

                        // A type ending in " Field" is trimmed, so "Single Line Field" becomes
                        // "Single Line". A match at index 0 is left as is, because the check is
                        // greater than zero.
                        if (fieldType.indexOf(" Field") > 0) {
                            fieldType = fieldType.substring(0, fieldType.indexOf(" Field"));
                        }

                        JSONObject fieldJSON = new JSONObject();
                        // getDynamicFieldName matches exact-case prefixes, while getFieldType
                        // lowercases first. Both work on the trimmed type, so the two can classify
                        // the same type differently.
                        String fieldName = getDynamicFieldName(fieldType, columnAliasID);
                        fieldJSON.put("field_name", fieldName);
                        fieldJSON.put("label", aliasName);
                        fieldJSON.put("display_type", getFieldType(fieldType));
                        // The form name and the fafr key are both built from the table and column,
                        // for example TABLE_COLUMN.
                        fieldJSON.put("form_name", tableName + "_" + columnName);
                        fieldJSON.put("fafr_key", tableName + "_" + columnName);
                        // The key contains the column alias id, so one entry exists per alias. An
                        // alias seen again in a later table overwrites the earlier entry.
                        udfFields.put(fieldName, fieldJSON);
                    }
                }
            }
        } catch (Exception ex) {
            logger.log(java.util.logging.Level.SEVERE, ex.getMessage(), ex);
        }
        return udfFields;
    }

    /**
     * Position is an Integer passed by value, so the increments below only number the fields
     * within this call and the caller's value does not change. Fields are numbered in the order
     * they are put, and fields that are skipped use no number. For example, starting at 5 with
     * Assets enabled for a requester: assets 5, created_by 6, department 7, template 8.
     */
    protected void addRequestExtraFields(String userType, JSONObject fieldsJSON, Integer position, Boolean isCatalogTemplate, String mode) {

        try {
            if (ServiceDeskUtil.getInstance().isModuleEnabled("Assets")) {
                fieldsJSON.put("assets", new JSONObject().put("field_name", "assets").put("label", "sdp.helpdesk.common.cis").put("display_type", "multi_select").put("position", position++).put("is_mandatory", false).put("requester_can_set", true).put("requester_can_view", true));
            }

            fieldsJSON.put("created_by", new JSONObject().put("field_name", "created_by").put("label", "sdp.requests.viewrequest.createdby").put("display_type", "Label").put("position", position++).put("is_mandatory", false).put("requester_can_set", false).put("requester_can_view", true));
            fieldsJSON.put("department", new JSONObject().put("field_name", "department").put("label", "sdp.requests.common.dept").put("display_type", "Label").put("position", position++).put("is_mandatory", false).put("requester_can_set", false).put("requester_can_view", true));

            if (userType.equalsIgnoreCase("Technician")) {
                fieldsJSON.put("sla", new JSONObject().put("field_name", "sla").put("label", "sdp.admin.sla.title").put("display_type", "Label").put("fafr_key", "SLA").put("position", position++).put("is_mandatory", false).put("requester_can_set", false).put("requester_can_view", false));
            }

            // A null isCatalogTemplate fails on unboxing here and ends the method.
            if (isCatalogTemplate) {
                fieldsJSON.put("service_category", new JSONObject().put("field_name", "service_category").put("label", "sdp.request.serviceaffected").put("display_type", "service").put("fafr_key", "SERVICECATEGORY").put("position", position++).put("is_mandatory", false).put("requester_can_set", false).put("requester_can_view", true));
                fieldsJSON.put("service_sla", new JSONObject().put("field_name", "service_sla").put("display_type", "service_sla").put("position", position++).put("is_mandatory", false).put("requester_can_set", true).put("requester_can_view", true));
            }

            fieldsJSON.put("template", new JSONObject().put("field_name", "template").put("label", "sdp.admin.requesttemplate.template").put("display_type", "Label").put("fafr_key", "TEMPLATE").put("position", position++).put("is_mandatory", false).put("requester_can_set", true).put("requester_can_view", true));

            fieldsJSON.put("created_time", new JSONObject().put("field_name", "created_time").put("label", "sdp.requests.common.createddate").put("display_type", "datetime").put("fafr_key", "CREATEDDATE").put("position", position++).put("is_mandatory", false).put("requester_can_set", false).put("requester_can_view", true));
            fieldsJSON.put("responded_time", new JSONObject().put("field_name", "responded_time").put("label", "sdp.requests.newrequest.respondeddate").put("display_type", "datetime").put("position", position++).put("is_mandatory", false).put("requester_can_set", false).put("requester_can_view", true));
            fieldsJSON.put("due_by_time", new JSONObject().put("field_name", "due_by_time").put("label", "sdp.requests.newrequest.duebydate").put("display_type", "datetime").put("fafr_key", "DUEBYDATE").put("position", position++).put("is_mandatory", false).put("requester_can_set", false).put("requester_can_view", true));
            fieldsJSON.put("resolved_time", new JSONObject().put("field_name", "resolved_time").put("label", "sdp.requests.viewrequest.resolveddate").put("display_type", "datetime").put("position", position++).put("is_mandatory", false).put("requester_can_set", false).put("requester_can_view", true));
            fieldsJSON.put("completed_time", new JSONObject().put("field_name", "completed_time").put("label", "sdp.requests.viewrequest.completeddate").put("display_type", "datetime").put("position", position++).put("is_mandatory", false).put("requester_can_set", false).put("requester_can_view", true));

            fieldsJSON.put("time_elapsed", new JSONObject().put("field_name", "time_elapsed").put("label", "sdp.reportcols.mod1.timespent").put("display_type", "Label").put("position", position++).put("is_mandatory", false).put("requester_can_set", false).put("requester_can_view", true));

            fieldsJSON.put("total_unassigned_time", new JSONObject().put("field_name", "total_unassigned_time").put("label", "sdp.request.reports.unassigned.time").put("display_type", "Label").put("position", position++).put("is_mandatory", false).put("requester_can_set", false).put("requester_can_view", true));
            fieldsJSON.put("age_after_violation", new JSONObject().put("field_name", "age_after_violation").put("label", "request.violation.age").put("display_type", "Label").put("position", position++).put("is_mandatory", false).put("requester_can_set", false).put("requester_can_view", true));
            fieldsJSON.put("onhold_time", new JSONObject().put("field_name", "onhold_time").put("label", "request.onhold.time").put("display_type", "Label").put("position", position++).put("is_mandatory", false).put("requester_can_set", false).put("requester_can_view", true));

            // The user type is compared literal-first from here on. The earlier check at the sla
            // field already fails on a null userType.
            if ("Technician".equalsIgnoreCase(userType)) {
                fieldsJSON.put("first_response_due_by_time", new JSONObject().put("field_name", "first_response_due_by_time").put("label", "sdp.request.details.responsetime").put("display_type", "datetime").put("position", position++).put("is_mandatory", false).put("requester_can_set", false).put("requester_can_view", false));
                fieldsJSON.put("sla_violated_group", new JSONObject().put("field_name", "sla_violated_group").put("label", "sla.violated.group").put("display_type", "Label").put("position", position++).put("is_mandatory", false).put("requester_can_set", false).put("requester_can_view", false));
                fieldsJSON.put("sla_violated_technician", new JSONObject().put("field_name", "sla_violated_technician").put("label", "sla.violated.technician").put("display_type", "Label").put("position", position++).put("is_mandatory", false).put("requester_can_set", false).put("requester_can_view", false));
                fieldsJSON.put("fr_sla_violated_group", new JSONObject().put("field_name", "fr_sla_violated_group").put("label", "fr.sla.violated.group").put("display_type", "Label").put("position", position++).put("is_mandatory", false).put("requester_can_set", false).put("requester_can_view", false));
                fieldsJSON.put("fr_sla_violated_technician", new JSONObject().put("field_name", "fr_sla_violated_technician").put("label", "fr.sla.violated.technician").put("display_type", "Label").put("position", position++).put("is_mandatory", false).put("requester_can_set", false).put("requester_can_view", false));
                fieldsJSON.put("closure_code", new JSONObject().put("field_name", "closure_code").put("label", "sdp.request.closurecode").put("display_type", "pick_list").put("position", position++).put("is_mandatory", false).put("requester_can_set", false).put("requester_can_view", false));
                fieldsJSON.put("closure_comments", new JSONObject().put("field_name", "closure_comments").put("label", "sdp.request.closurecomments").put("display_type", "multi_line").put("position", position++).put("is_mandatory", false).put("requester_can_set", false).put("requester_can_view", false));
            }

            // Last updated time is shown to technicians and in the requester's view mode
            if ("Technician".equalsIgnoreCase(userType) || "view".equalsIgnoreCase(mode)) {
                fieldsJSON.put("last_updated_time", new JSONObject().put("field_name", "last_updated_time").put("label", "sdp.requests.common.lastUpdateTime").put("display_type", "datetime").put("position", position++).put("is_mandatory", false).put("requester_can_set", false).put("requester_can_view", true));
            }

            if ("Technician".equalsIgnoreCase(userType) || "view".equalsIgnoreCase(mode)) {
                // Resolution is the only field here that gets no position, so the counter does not
                // advance for it.
                fieldsJSON.put("resolution", new JSONObject().put("field_name", "resolution").put("label", "sdp.requests.viewrequest.resolution").put("display_type", "text_area").put("is_mandatory", false).put("requester_can_set", false).put("requester_can_view", true));
            }

            if ("Technician".equalsIgnoreCase(userType)) {
                fieldsJSON.put("scheduled_start_time", new JSONObject().put("field_name", "scheduled_start_time").put("label", "sdp.common.scheduledstarttime").put("display_type", "datetime").put("position", position++).put("is_mandatory", false).put("requester_can_set", false).put("requester_can_view", false));
                fieldsJSON.put("scheduled_end_time", new JSONObject().put("field_name", "scheduled_end_time").put("label", "sdp.change.scheduledendtime").put("display_type", "datetime").put("position", position++).put("is_mandatory", false).put("requester_can_set", false).put("requester_can_view", false));
            }
        } catch (Exception ex) {
            logger.log(java.util.logging.Level.SEVERE, ex.getMessage(), ex);
        }
    }

    /**
     * Each resource becomes an entry keyed "res_" plus its id. Its questions are nested inside it
     * under each question's fieldName. If any resource is malformed, for example missing id,
     * isexpendable, questions or resorder, processing stops there. Resources already added stay in
     * fieldsJSON.
     */
    public void addResourceInfo(JSONObject catalogResources, JSONObject fieldsJSON) {
        try {
            if (catalogResources.has("resources")) {
                JSONArray resourcesArray = catalogResources.getJSONArray("resources");
                for (int i = 0; i < resourcesArray.length(); i++) {
                    JSONObject resourcesJSON = resourcesArray.getJSONObject(i);
                    Long resourceID = resourcesJSON.getLong("id");
                    Boolean isexpendable = resourcesJSON.getBoolean("isexpendable");
                    JSONObject resJson = new JSONObject();
                    resJson.put("field_name", "res_" + resourceID);
                    resJson.put("label", resourcesJSON.get("title").toString());
                    resJson.put("description", resourcesJSON.optString("description"));
                    JSONArray questionsArray = resourcesJSON.getJSONArray("questions");
                    for (int j = 0; j < questionsArray.length(); j++) {
                        JSONObject questionJson = questionsArray.getJSONObject(j);
                        JSONObject quesJSON = new JSONObject();
                        String name = questionJson.get("question").toString();
                        String fieldType = questionJson.get("answerType").toString();
                        Long quesId = questionJson.getLong("qid");
                        Long row = questionJson.getLong("quesorder");
                        Long col = questionJson.getLong("quescolumn");

                        String fieldName = questionJson.optString("fieldName");
                        String referenceBy = questionJson.get("referenceBy").toString();
                        // A referenceBy of "0" means no product type, stored as JSON null. Any
                        // other value is used as both the id and the name.
                        if (referenceBy.equals("0")) {
                            quesJSON.put("product_type", JSONObject.NULL);//No I18N
                        } else {
                            JSONObject prodType = new JSONObject();
                            prodType.put("id", referenceBy);//No I18N
                            prodType.put("name", referenceBy);//No I18N
                            quesJSON.put("product_type", prodType);//No I18N
                        }
                        quesJSON.put("label", name);
                        quesJSON.put("display_type", getFieldType(fieldType));
                        quesJSON.put("row_id", row);
                        quesJSON.put("column_id", col);
                        // The fafr key combines resource and question ids. For example, resource 7
                        // and question 3 give "RES_7_QUS_3".
                        quesJSON.put("fafr_key", "RES_" + resourceID + "_QUS_" + quesId);
                        quesJSON.put("is_pii", questionJson.optBoolean("isPII"));
                        quesJSON.put("has_images", questionJson.optBoolean("hasImages"));
                        quesJSON.put("has_cost", questionJson.optBoolean("isCostEnabled"));
                        resJson.put(fieldName, quesJSON);
                    }
                    resJson.put("position", resourcesJSON.getLong("resorder"));
                    // Expendable resources span two columns, and all others span one.
                    if (isexpendable) {
                        resJson.put("colspan", new Long(2));
                    } else {
                        resJson.put("colspan", new Long(1));
                    }
                    fieldsJSON.put(resJson.get("field_name").toString(), resJson);
                }
            }
        } catch (Exception ex) {
            logger.log(java.util.logging.Level.SEVERE, ex.getMessage(), ex);
        }
    }

    /**
     * The checks run in order on the lowercased value. Unknown types come back lowercased rather
     * than mapped, so "Radio" returns "radio". For example, "Pick List" becomes "pick list" and
     * maps to pick_list, and "Date/Time" maps to datetime. A null argument throws a
     * NullPointerException to the caller.
     */
    public String getFieldType(String fieldType) {
        fieldType = fieldType.toLowerCase();
        if (fieldType.startsWith("single") || fieldType.equals("text")) {
            return "single_line";
        } else if (fieldType.startsWith("multi line")) {
            return "multi_line";
        } else if (fieldType.startsWith("pick") || fieldType.equals("select")) {
            return "pick_list";
        } else if (fieldType.startsWith("multiselect")) {
            return "multi_select";
        } else if (fieldType.startsWith("numeric")) {
            return "numeric";
        } else if (fieldType.startsWith("date")) {
            return "datetime";
        } else if (fieldType.startsWith("decimal")) {
            return "decimal";
        } else if (fieldType.startsWith("checkbox")) {
            return "check_box";
        } else if (fieldType.startsWith("simple")) {
            return "simple_question";
        }
        return fieldType;
    }

    /**
     * This returns null when there is no UDF data object, no ColumnAliases table, no row for the
     * column, or an exception.
     */
    public Long getColumnAliasId(String tableName, String columnName) {
        Long columnAliasId = null;
        try {
            DataObject udfDO = ServiceDeskUtil.getInstance().getUDFDO(tableName);
            if (udfDO != null && udfDO.containsTable("ColumnAliases")) {
                Criteria columnCriteria = new Criteria(Column.getColumn("ColumnAliases", "COLUMNNAME"), columnName, 0);
                Row udfRow = udfDO.getRow("ColumnAliases", columnCriteria);
                if (udfRow != null) {
                    columnAliasId = (Long) udfRow.get("COLUMNALIASESID");
                }
            }
        } catch (Exception ex) {
            logger.log(java.util.logging.Level.SEVERE, ex.getMessage(), ex);
        }
        return columnAliasId;
    }

    /**
     * Technician takes precedence over mode, and the same order is used by
     * getTemplateFieldsCacheName, so each cache name matches one query shape. For a non-technician
     * user, a null mode throws a NullPointerException to the caller.
     */
    public DataObject getFormCustomizerDO(String templateName, String userType, String mode) throws Exception {
        SelectQuery formCustSQL = new SelectQueryImpl(Table.getTable("Form_Customizer"));
        formCustSQL.addSelectColumn(Column.getColumn("Form_Customizer", "*"));
        Criteria templateCrit = new Criteria(Column.getColumn("Form_Customizer", "FORM_NAME"), new String("WorkOrder_" + templateName), 0);
        
        if (userType.equalsIgnoreCase("Technician")) {
            templateCrit = templateCrit.and(new Criteria(Column.getColumn("Form_Customizer", "INDEX_TECH"), new Long(-1), 1));
            formCustSQL.addSortColumn(new SortColumn(Column.getColumn("Form_Customizer", "INDEX_TECH"), true));
        } else if (mode.equals("view")) { //mode to show only those fields requested to display in the requester's view list //No I18N
            templateCrit = templateCrit.and(new Criteria(Column.getColumn("Form_Customizer", "INDEX_TECH"), new Long(-1), 1));
            templateCrit = templateCrit.and(new Criteria(Column.getColumn("Form_Customizer", "VIEWABLE"), Boolean.TRUE, 0));
            formCustSQL.addSortColumn(new SortColumn(Column.getColumn("Form_Customizer", "INDEX_TECH"), true));
        } else {
            // The requester form uses its own index column for both the filter and the sort order.
            templateCrit = templateCrit.and(new Criteria(Column.getColumn("Form_Customizer", "INDEX_REQ"), new Long(-1), 1));
            formCustSQL.addSortColumn(new SortColumn(Column.getColumn("Form_Customizer", "INDEX_REQ"), true));
        }

        formCustSQL.setCriteria(templateCrit);
        return DataAccessUtil.getInstance().get(formCustSQL);

    }

    /**
     * Keep these branches in step with getFormCustomizerDO, because each name caches the result of
     * one of its three queries.
     */
    private String getTemplateFieldsCacheName(String userType, String mode) {
        if ("Technician".equalsIgnoreCase(userType)) {
            return "REQUEST_TEMPLATE_FIELDS_TECH";
        } else if ("view".equalsIgnoreCase(mode)) {
            return "REQUEST_TEMPLATE_FIELDS_REQ_VIEW";
        } else {
            return "REQUEST_TEMPLATE_FIELDS_REQ_SET";
        }
    }

    /**
     * Radio shares the pick prefix and CheckBox shares the multiselect prefix. Any other type, or
     * a lowercase one, falls back to "udf_" plus the id. For example, "Numeric" with id 301 gives
     * "udf_long_301", and a null id gives "udf_null".
     */
    public String getDynamicFieldName(String fieldType, Long columnAliasesId) throws Exception {
        String fieldName = "udf_" + columnAliasesId;
        if (fieldType.startsWith("Single Line")) {
            fieldName = "udf_sline_" + columnAliasesId;
        } else if (fieldType.startsWith("Multi Line")) {
            fieldName = "udf_mline_" + columnAliasesId;
        } else if (fieldType.startsWith("Pick List") || fieldType.startsWith("Radio")) {
            fieldName = "udf_pick_" + columnAliasesId;
        } else if (fieldType.startsWith("MultiSelect") || fieldType.startsWith("CheckBox")) {
            fieldName = "udf_multiselect_" + columnAliasesId;
        } else if (fieldType.startsWith("Numeric")) {
            fieldName = "udf_long_" + columnAliasesId;
        } else if (fieldType.startsWith("Date/Time")) {
            fieldName = "udf_date_" + columnAliasesId;
        } else if (fieldType.startsWith("Decimal")) {
            fieldName = "udf_decimal_" + columnAliasesId;
        }
        return fieldName;
    }

    /**
     * Matching is exact apart from case. Any type not listed returns an empty key. For example,
     * "Select" with question id 12 gives "qstn_select_12".
     */
    public String getResourceQuestionKey(String fieldType, Long questionID) throws Exception {
        String apiKey = "";
        if (fieldType.equalsIgnoreCase("text")) {
            apiKey = "qstn_text_" + questionID;
        } else if (fieldType.equalsIgnoreCase("select")) {
            apiKey = "qstn_select_" + questionID;
        } else if (fieldType.equalsIgnoreCase("checkbox")) {
            apiKey = "qstn_check_" + questionID;
        } else if (fieldType.equalsIgnoreCase("simple")) {
            apiKey = "qstn_simple_" + questionID;
        } else if (fieldType.equalsIgnoreCase("radio")) {
            apiKey = "qstn_radio_" + questionID;
        }
        return apiKey;
    }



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
            String tableNames[] = RequestUDFUtil.getInstance().getUDFTableList(true, false, true, false).toArray(new String[0]);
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
                Criteria ruleCrit = new Criteria(Column.getColumn("TimerStages", "ID"), column, 8);

                SelectQuery afterRuleQry = new SelectQueryImpl(Table.getTable("TimerStageAfterRuleMap"));
                afterRuleQry.addSelectColumn(Column.getColumn("TimerStageAfterRuleMap", "STAGEID"));
                afterRuleQry.setCriteria(new Criteria(Column.getColumn("TimerStageAfterRuleMap", "RULEID"), ruleIds.toArray(new Long[ruleIds.size()]), 8));
                DerivedColumn column1 = new DerivedColumn("TimerStages", afterRuleQry);
                ruleCrit = ruleCrit.or(new Criteria(Column.getColumn("TimerStages", "ID"), column1, 8));
                timerInitCriteria = timerInitCriteria.or(ruleCrit);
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
