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
}
