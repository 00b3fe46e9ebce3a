/*
 * Service catalog helper that reads service categories (ServiceDefinition rows) and request
 * templates (RequestTemplate_List rows) and turns them into the JSON, query criteria and sort
 * orders that the request screens and APIs use. A single shared instance comes from getInstance.
 * Most reads go through cached data objects: ACTIVE_SERVICE_DO, the all-templates object held by
 * RequestTemplateCacheUtil, and per-user scoping criteria. Template visibility is built from
 * user-group and technician-group mappings into Criteria, which then filter the cached template
 * rows into per-category JSON. Reordering seeds SORTINDEX values for categories and templates the
 * first time it is used, then checks and writes client-supplied indices. Resource sections and
 * their questions, archived request resources, option lists for resource fields and SLA rule
 * lookups are handled here as well.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Operation;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.util.SDCacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.mdh.MDHUsers;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.DynamicField;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.DButilities;
import com.calvodex.sdpod.v3api.workflow.action.InternalAPICallDetail;
import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.sdpapi.v2.executor.resources.ResourceQuestionUtil;
import com.calvodex.servicedesk.servicecatalog.Service;
import com.calvodex.servicedesk.servicecatalog.ServiceOffering;
import com.calvodex.servicedesk.v3api.utils.InlineImageUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class ServiceCatalogUtil {
    private static Logger logger = Logger.getLogger(ServiceCatalogUtil.class.getName());
    /**
     * Shared instance, created on first use. It is read and assigned only inside the synchronized
     * getInstance, so the class lock guards it.
     */
    private static ServiceCatalogUtil scUtil = null;
    
    public static final String SERVICE_STATUS_ACTIVE = "ACTIVE";
    public static final String SERVICE_STATUS_INACTIVE = "INACTIVE";
    
    /**
     * Name of the built-in incident template. Code here matches it by exact name, not by id: when
     * checking whether it sits inside a category, when flagging is_default_template, and when the
     * SSP setting hides it from non-technicians.
     */
    public final String defaultTemplate = "Default Request";
    /**
     * Template name that is kept out of every listing. constructTemplatesJSONArray skips rows with
     * this name, and several criteria below exclude it with NOT_EQUAL.
     */
    public final String defaultServiceItem = "Default Service Item";

    public static ArrayList<String> templatesTable = new ArrayList<String>(2);
    public static ArrayList<String> templatesTable4QC = new ArrayList<String>(1);
    
    static {
        templatesTable.add("RequestTemplate_List");
        templatesTable.add("TemplateStatistics");
        templatesTable4QC.add("RequestTemplate_List");
    }
    
    /**
     * JSON keys used when building category and template JSON. The readers in this class look up
     * cached template JSON by the same keys that constructServiceJSON and
     * constructTemplatesJSONArray write, so a key change has to be made on both sides.
     */
    public static final String JSON_ID = "id";
    public static final String JSON_NAME = "name";
    public static final String JSON_COMMENTS = "comments";
    public static final String JSON_ISSERVICE = "is_service_template";
    public static final String JSON_REQUEST_TEMPLATES = "request_templates";
    public static final String JSON_SERVICE_CATEGORIES = "service_categories";
    public static final String JSON_SERVICE_CATEGORY = "service_category";
    public static final String JSON_IMAGE = "image";
    public static final String JSON_SORTINDEX = "sort_index";

    public static final String QUESTION = "question";
    public static final String FIELD_KEY = "field_key";
    public static final String TYPE = "type";

    public static final String PRODUCT_TYPE = "product_type";

    public static final String HAS_COST = "has_cost";
    public static final String HAS_IMAGES = "has_images";

    public static final String OPTION_ID = "id";
    public static final String TEXT = "text";

    public static final String SELECT = "select";
    public static final String CHECK_BOX = "checkbox";

    public static final String RADIO = "radio";

    public static final String DELETED_IMAGES_DIRECTORY = "deleted_images_directory";
    public static final String DELETED_OPTION_IMAGES = "deleted_option_images";
    public static final String DELETED = "deleted";

      
    /**
     * Creates the shared instance on first use while holding the class lock. ServiceDeskUtil
     * supplies the implementation registered under SERVICECATALOG_UTIL, and a plain
     * ServiceCatalogUtil is created when it supplies none. Every later call returns that same
     * object, so overridable hooks below may run in a subclass.
     */
    public static synchronized ServiceCatalogUtil getInstance() throws Exception {
        if(scUtil == null) {
            ServiceDeskUtil.getInstance();
            scUtil = (ServiceCatalogUtil) ServiceDeskUtil.getUtilClassInstance("SERVICECATALOG_UTIL", null);
            if(scUtil == null) {
                scUtil = new ServiceCatalogUtil();
            }
        }
        return scUtil;
    }
    
    /**
     * Builds one Service bean per row of getAllServicesDO, so deleted and inactive services are
     * included, in NAME order. Any exception is logged and swallowed. A failure part way through
     * therefore returns the services read so far, or an empty list, instead of throwing.
     */
    public List getAllServices() throws Exception {
        List servList = new ArrayList(25);
        try {
            DataObject doobj = getAllServicesDO();
            Iterator servit = doobj.getRows("ServiceDefinition");
            while(servit.hasNext()){
                Row servRow = (Row)servit.next();
                Long servId = (Long) servRow.get("SERVICEID");
                String servName = (String) servRow.get("NAME");
                String serviceDescription = (String) servRow.get("DESCRIPTION");
                String serviceStatus = (String) servRow.get("STATUS");
                Long ownId = (Long) servRow.get("OWNERID");
                boolean isDeleted = (Boolean) servRow.get("ISDELETED");
                Service ssd = new Service();
                ssd.setName(servName);
                ssd.setId(servId);
                ssd.setDeleted(isDeleted);
                ssd.setStatus(serviceStatus);
                ssd.setDescription(serviceDescription);
                ssd.setOwner(ownId);
                servList.add(ssd);
            }
        }
        catch(Exception e) {
            logger.log(Level.SEVERE, "Exception occurred while fetching all services list",e);
        }
        return servList;
   }
    
    /**
     * Maps SERVICEID to NAME for every service, deleted or not. It goes through getAllServicesDO,
     * which is not cached, so each call runs a fresh query.
     */
    public Map getServiceMap() throws Exception {
        Map serviceMap = new HashMap(25);
        DataObject doobj = getAllServicesDO();
        Iterator servit = doobj.getRows("ServiceDefinition");
        while(servit.hasNext()){
                Row servRow = (Row)servit.next();
                Long servId = (Long) servRow.get("SERVICEID");
                String servName = (String) servRow.get("NAME");
                serviceMap.put(servId, servName);
        }
        return serviceMap;
   }
    
    /**
     * Looks in the cached active map first and falls back to the full query only when the id is
     * missing there. Names of inactive or deleted services therefore still resolve. Returns null
     * when the id is in neither map.
     */
    public String getServiceName(Long serviceId) throws Exception {
        Map serviceMap = getActiveServiceMap();
        String sName = (String)serviceMap.get(serviceId);
        if(sName == null){
            serviceMap = getServiceMap();
            sName = (String)serviceMap.get(serviceId);
        }
        return sName;
    }
    
    /**
     * Same id-to-name map as getServiceMap, but limited to active, non-deleted services from the
     * cached data object. The HashMap does not keep the query's sort order.
     */
    public Map getActiveServiceMap() throws Exception {
        Map serviceMap = new HashMap(25);
        DataObject doobj = getActiveServicesDO();
        Iterator servit = doobj.getRows("ServiceDefinition");
        while(servit.hasNext()){
                Row servRow = (Row)servit.next();
                Long servId = (Long) servRow.get("SERVICEID");
                String servName = (String) servRow.get("NAME");
                serviceMap.put(servId, servName);
        }
        return serviceMap;
   }
    
    /**
     * Ids of active, non-deleted services in the cached query's row order. That is SORTINDEX order
     * when custom ordering is on, otherwise NAME order.
     */
    public ArrayList<Long> getActiveServiceIds() throws Exception {
        DataObject doobj = getActiveServicesDO();
        ArrayList<Long> serviceIds = new ArrayList<Long>();
        Iterator servit = doobj.getRows("ServiceDefinition");
        while(servit.hasNext()){
                Row servRow = (Row)servit.next();
                Long servId = (Long) servRow.get("SERVICEID");
                serviceIds.add(servId);
        }
        return serviceIds;
   }
    
    public Row getTemplateRow(Long templateId) throws Exception {
        return getTemplateRow(templateId, null);
    }
    
    /**
     * Looks the template up in the cached all-templates data object rather than the database.
     * Returns null when that object is null or empty, or when the id is not in it.
     */
    public Row getTemplateRow(Long templateId, Long requestId) throws Exception {
        DataObject reqTemplateDO = getTemplatesDO();
        Criteria cri = new Criteria(Column.getColumn("RequestTemplate_List","TEMPLATEID"), templateId, QueryConstants.EQUAL);
        if (reqTemplateDO != null && !reqTemplateDO.isEmpty()) {
            return reqTemplateDO.getRow("RequestTemplate_List", cri);
        }
        return null;
    }
    
    /**
     * True when the work order's requester can see at least one template other than the work
     * order's current one. The module is 'all' when the catalog module is on and 'incident'
     * otherwise. Returns false when the data object has no WorkOrder table.
     */
    public boolean hasTemplatesForUser(DataObject woDO) throws Exception {
        if (woDO.containsTable("WorkOrder")) {
        	Row woRow = woDO.getFirstRow("WorkOrder");
        	Long requesterId = (Long) woRow.get("REQUESTERID");
        	Long templateId = (Long) woRow.get("TEMPLATEID");
        	return isTemplatesAvailable(requesterId, isServiceCatalogModuleEnabled()?"all":"incident", templateId);
        }
        return false;
    }
    
    /**
     * Builds the template-switch list for a request from the current user's cached categories,
     * split into incident_templates and service_templates. With module 'service' or 'incident'
     * only templates of that kind are kept, but the current template is kept either way. Module
     * 'all' keeps both kinds and falls back to 'incident' when the catalog module is off. Returns
     * null unless more than one template was counted: a user who can see only the current template
     * gets null, meaning no switch list.
     */
    public JSONObject getTemplateListForRequest(Long templateId, String module) throws Exception {

        if("all".equals(module) && !isServiceCatalogModuleEnabled()) {
            module = "incident";
        }

        // null means no kind filter. true or false is compared with each template's
        // is_service_template flag in the loop below.
        Boolean isService = null;
        if("incident".equals(module)) {
            isService = false;
        } else if("service".equals(module)) {
            isService = true;
        }

        JSONObject usersJSONObject = RequestTemplateCacheUtil.getInstance().getUserTemplatesJSON(ServiceDeskUtil.getInstance().getUserId());
        JSONArray usersServiceCategories = usersJSONObject.getJSONArray("service_categories");
        
        JSONObject requestTemplates=new JSONObject();
        JSONArray incidentTemplatesArray = new JSONArray();
        JSONArray serviceTemplatesArray = new JSONArray();
        
        // Parent category of the current template. -1 stands for no category; it matches the
        // Others entry, whose id constructServiceJSON writes as the string '-1' and getLong reads
        // back as -1.
        Long serviceId = WOTemplateUtil.getInstance().getParentService(templateId);
        if(serviceId==null){
            serviceId=-1L;
        }
        // Requesters do not see the default template when the setting that disables it is on.
        // Templates skipped this way are also not counted.
        boolean hideDefaultTemplate = "Requester".equalsIgnoreCase(ServiceDeskUtil.getInstance().getUserType()) && HdServiceDeskUtil.getInstance().isDefaultRequestTemplateDisabled();
        Long defaultTemplateId = WOTemplateUtil.getInstance().getDefaultTemplateID();

        // templateAvailable is set the first time the current template appears in any category and
        // stays set for the rest of the scan. templatesCount counts every template that passes the
        // default-template check, including those the kind filter then leaves out.
        boolean templateAvailable = false;
        int templatesCount = 0;

        // Hook for MSP or SCP editions. In this class addServiceCategoryInJsonArray does nothing.
        if(ServiceDeskUtil.isMSPOrSCP()) {
            addServiceCategoryInJsonArray(serviceId, usersServiceCategories);
        }
        for (int i = 0; i < usersServiceCategories.length(); i++) {
        	JSONObject category = usersServiceCategories.getJSONObject(i);
        	Long categoryId = category.getLong(JSON_ID);
        	JSONArray templatesList = category.getJSONArray(JSON_REQUEST_TEMPLATES);
        	
        	JSONArray incidentTemplateList = new JSONArray();
        	JSONArray serviceTemplateList = new JSONArray();
        	
        	for (int j = 0; j < templatesList.length(); j++) {
        		JSONObject templateJSON = templatesList.getJSONObject(j);
        		Long tempId = templateJSON.getLong(JSON_ID);
        		boolean isServiceTemplate = (Boolean) templateJSON.get(JSON_ISSERVICE);
        		if(hideDefaultTemplate && tempId.equals(defaultTemplateId)){
        			continue;
        		}
        		if (tempId.equals(templateId)) {
        			templateAvailable = true;
        		}
        		
        		// A template is kept when there is no kind filter, when it is the current
        		// template, or when its kind matches the filter. Example: with module 'incident',
        		// a service template is kept only if it is the one already on the request.
        		if(isService == null || tempId.equals(templateId) || isServiceTemplate == isService) {
        			if(isServiceTemplate) {
        				serviceTemplateList.put(templateJSON);
        			} else {
        				incidentTemplateList.put(templateJSON);
        			}
        		}
        		templatesCount++;
        	}
        	
        	if(!templateAvailable && categoryId.equals(serviceId)) { // If the requester removes permission for this template, the template is still shown in the drop down list.
        		// Adds the current template to its own parent category using the cached template
        		// row. IS_CATALOG_TEMPLATE decides whether it goes into the service list or the
        		// incident list.
        		Row row = getTemplateRow(templateId);
        		JSONObject templateObj = new JSONObject();
        		templateObj.put(JSON_ID, templateId);
        		templateObj.put(JSON_NAME, (String)row.get("TEMPLATENAME"));
        		if((Boolean) row.get("IS_CATALOG_TEMPLATE")) {
        			serviceTemplateList.put(templateObj);
        		} else {
        			incidentTemplateList.put(templateObj);
        		}
        		templateAvailable = true;
        		templatesCount++;
        	}
        	// A category is written out only if it ends up with templates. One source category can
        	// therefore appear in both output arrays, each time with a different template list.
        	if(serviceTemplateList.length() > 0) {
                JSONObject categoryObj = new JSONObject();
                categoryObj.put(JSON_ID,category.getLong(JSON_ID));
                categoryObj.put(JSON_NAME, category.getString(JSON_NAME));
                categoryObj.put(JSON_REQUEST_TEMPLATES, serviceTemplateList);
                serviceTemplatesArray.put(categoryObj);
        	}
        	if(incidentTemplateList.length() > 0) {
                JSONObject categoryObj= new JSONObject();
                categoryObj.put(JSON_ID,category.getLong(JSON_ID));
                categoryObj.put(JSON_NAME, category.getString(JSON_NAME));
                categoryObj.put(JSON_REQUEST_TEMPLATES, incidentTemplateList);
                incidentTemplatesArray.put(categoryObj);
        	}
        }
        // Reached when the current template's parent category was not among the user's categories
        // at all. A one-template category is built from the service name map and the cached
        // template row; with serviceId -1 the name lookup yields null.
        if(!templateAvailable) {
            JSONObject categoryObj=new JSONObject();
            categoryObj.put(JSON_ID,serviceId);
            categoryObj.put(JSON_NAME, (String)(getServiceMap().get(serviceId)));

            JSONArray templatesForCategory = new JSONArray();
            Row row = getTemplateRow(templateId);
            JSONObject templateObj=new JSONObject();
            templateObj.put(JSON_ID, templateId);
            templateObj.put(JSON_NAME, (String)row.get("TEMPLATENAME"));
            templatesForCategory.put(templateObj);
            
            categoryObj.put(JSON_REQUEST_TEMPLATES, templatesForCategory);
            
            if((Boolean) row.get("IS_CATALOG_TEMPLATE")) {
                serviceTemplatesArray.put(categoryObj);
            } else {
                incidentTemplatesArray.put(categoryObj);
            }
            
            templatesCount++;
        }
        // With one template or none there is nothing to switch to, so null is returned. Callers
        // must handle null.
        if(templatesCount > 1) {
            requestTemplates.put("incident_templates", incidentTemplatesArray);
            requestTemplates.put("service_templates", serviceTemplatesArray);
            return requestTemplates;
        }
        
        return null;
    }

    /**
     * Does nothing in this class. getInstance can return a class registered under
     * SERVICECATALOG_UTIL, which may override it.
     */
    public void addServiceCategoryInJsonArray(Long serviceId, JSONArray serviceCategoryArray) throws Exception {
    }

    /**
     * Uncached query of every service, deleted and inactive included, sorted by NAME. It is used
     * wherever deleted categories must still resolve.
     */
    private DataObject getAllServicesDO() throws Exception {
        SelectQuery sq = getAllServiceSQL();
        sq.addSortColumn(new SortColumn(Column.getColumn("ServiceDefinition", "NAME"), true));
        return DataAccessUtil.getInstance().get(sq);
    }
    
    /**
     * Returns the cached ACTIVE_SERVICE_DO. It is rebuilt when the entry is absent or has no
     * ServiceDefinition table, which is what a query with no rows produces. The entry is
     * registered with both ServiceDefinition and ServiceDefinitionSort.
     */
    public DataObject getActiveServicesDO() throws Exception {
    	ArrayList tblNames = new ArrayList(2);
        tblNames.add("ServiceDefinition");
        tblNames.add("ServiceDefinitionSort");
        DataObject doobj = (DataObject) CacheUtil.getFromCache("ACTIVE_SERVICE_DO");
        if (doobj == null || !doobj.containsTable("ServiceDefinition")) {
	        SelectQuery sq = getActiveServiceSQL();
	        doobj = DataAccessUtil.getInstance().get(sq);
	        CacheUtil.addToCache("ACTIVE_SERVICE_DO", doobj, tblNames);
        }
        return doobj;
    }
    
    /**
     * Adds the active and not-deleted filter to the base query. Rows are ordered by
     * ServiceDefinitionSort.SORTINDEX when custom ordering is on and by NAME otherwise.
     */
    private SelectQuery getActiveServiceSQL() throws Exception {
        SelectQuery sq = getAllServiceSQL();

        Criteria crt = new Criteria(Column.getColumn("ServiceDefinition", "STATUS"), SERVICE_STATUS_ACTIVE, QueryConstants.EQUAL, false);
        crt = crt.and(Column.getColumn("ServiceDefinition", "ISDELETED"), false, QueryConstants.EQUAL);
        sq.setCriteria(crt);

        if (isReorderEnabled()) {
            sq.addSortColumn(new SortColumn(Column.getColumn("ServiceDefinitionSort", "SORTINDEX"), true));
        } else {
            sq.addSortColumn(new SortColumn(Column.getColumn("ServiceDefinition", "NAME"), true));
        }

        return sq;
    }
    
    /**
     * Base service query. The left join to ServiceDefinitionSort keeps services that have no sort
     * row; those come back with a null SORTINDEX.
     */
    private SelectQuery getAllServiceSQL() throws Exception {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("ServiceDefinition"));
        sq.addJoin(new Join("ServiceDefinition", "ServiceDefinitionSort",
                new String[]{"SERVICEID"}, new String[]{"SERVICEID"}, Join.LEFT_JOIN));

        sq.addSelectColumn(Column.getColumn("ServiceDefinition", "SERVICEID"));
        sq.addSelectColumn(Column.getColumn("ServiceDefinition", "NAME"));
        sq.addSelectColumn(Column.getColumn("ServiceDefinition", "DESCRIPTION"));
        sq.addSelectColumn(Column.getColumn("ServiceDefinition", "STATUS"));
        sq.addSelectColumn(Column.getColumn("ServiceDefinition", "OWNERID"));
        sq.addSelectColumn(Column.getColumn("ServiceDefinition", "ISDELETED"));
        sq.addSelectColumn(Column.getColumn("ServiceDefinition", "IMAGENAME"));
        sq.addSelectColumn(Column.getColumn("ServiceDefinition", "CIID"));
        sq.addSelectColumn(Column.getColumn("ServiceDefinitionSort", "SORTINDEX"));
        return sq;
    } 
    
    /**
     * Reads from the cached active services, so an inactive or deleted service gives null. If
     * several rows matched, the last one would win. Any exception is logged and null is returned.
     */
    public String getServiceDescription (Long serviceId) {
        Criteria cr = new Criteria(Column.getColumn("ServiceDefinition", "SERVICEID"), serviceId, QueryConstants.EQUAL);
        try {
            DataObject doobj = getActiveServicesDO();
        Iterator it = doobj.getRows("ServiceDefinition", cr);
        String desc = null;
        while(it.hasNext()){
            Row r = (Row) it.next();
            desc = (String) r.get("DESCRIPTION");
        }
        return desc;
        }
        catch (Exception e) {
        logger.log(Level.SEVERE, "Exception occurred while getting service description ",e);
        }
        return null;
    }
    
    /**
     * Builds the template criteria for a technician from their support groups: templates mapped to
     * those groups in TemplateToGroupMapping, OR-ed with every template that has no group. Both
     * the template id list and the finished criteria are cached per user under keys made from the
     * table name and user id. A cached criteria object is returned before any group lookup is
     * made.
     */
    private Criteria getScopingCriteriaForTech(String module) {
        Criteria scopingCriteria = null;
        ArrayList<Long> validTemplates = new ArrayList<Long>(50);
        String tableName = null;
        String columnName = null;

        // All three accepted module values map to the same table. Any other value leaves tableName
        // null, and that null still goes into the cache keys.
        if (module.equals("service")||module.equals("incident")||module.equals("all")){
            tableName ="TemplateToGroupMapping";
            columnName ="TEMPLATEID";  
        }
        
        
        try {
                    ArrayList tableNamesArrayList = new ArrayList();
                    tableNamesArrayList.add(tableName);
                    tableNamesArrayList.add("Queue_Technician");
                    tableNamesArrayList.add("QueueDefinition");
        
                    long userId=ServiceDeskUtil.getInstance().getUserId();
                    logger.log(Level.FINE, "---------- S T A R T --------- {0} ## {1}",new Object[]{System.currentTimeMillis(),new java.util.Date().toString()});
                    scopingCriteria = (Criteria) CacheUtil.getFromCache(tableName+"_"+userId+"_CRITERIA");
                    logger.log(Level.FINE, "---------- END       --------- {0} ## {1}",new Object[]{System.currentTimeMillis(),new java.util.Date().toString()});
                    
                    if (scopingCriteria != null) {
                        return scopingCriteria;
                    }
                    DataObject mappingDo2;

                    logger.log(Level.FINE, "B4 getTechnicianGroupsForLoggedInUser ");
                    // When the technician has no groups, the criteria reduce to templates without
                    // a group (HAS_GROUP false), because an empty id list adds no IN clause.
                    ArrayList<String> validTechnicianGroups =TemplateToGroupUtil.getInstance().getTechnicianGroupsForLoggedInUser();
                    if(validTechnicianGroups !=null && !validTechnicianGroups.isEmpty()){
                        logger.log(Level.FINE, "TechnicianGroups size {0}, GroupNames :::: {1}", new Object[]{validTechnicianGroups.size(),validTechnicianGroups.toString()});
                        // An empty cached list is treated like a cache miss and triggers a fresh
                        // query.
                        validTemplates = (ArrayList<Long>) CacheUtil.getFromCache(tableName+"_"+userId+"_LIST");
                        logger.log(Level.FINE,"ValidTemplates $$$$$$$$$$ {0}",validTemplates); 
                        if(validTemplates!=null && !validTemplates.isEmpty() && validTemplates.size()>0){
                            logger.log(Level.FINE,"Valid Templates are fetched from Cache ");  
                            scopingCriteria = constructScopingCriteriaForTemplates(validTemplates);
                        }else{
                            logger.log(Level.FINE,"Cache is null >> going to retrieve templates from DB");
                            validTemplates = new ArrayList<Long>(50);
                            SelectQuery sqlMapping = new SelectQueryImpl(Table.getTable(tableName));
                            // DISTINCT on TEMPLATEID. The alias keeps the column name TEMPLATEID,
                            // so rows are read back under the same name through columnName.
                            Column col = Column.getColumn(tableName, "TEMPLATEID").distinct();
                            Column col2 = Column.getColumn(tableName, "MAPPINGID");
                            col.setColumnName("TEMPLATEID");
                            col.setColumnAlias("TEMPLATEID");
                            col.setTableAlias("TemplateToGroupMapping");
                            sqlMapping.addSelectColumn(col);
                            sqlMapping.addSelectColumn(col2);
                            // Keeps only mappings whose QUEUENAME is one of the technician's group
                            // names.
                            Criteria mappingCriteria = new Criteria(Column.getColumn(tableName, "QUEUENAME"), validTechnicianGroups.toArray(), QueryConstants.IN);
                            sqlMapping.setCriteria(mappingCriteria);
                            logger.log(Level.FINE,"mapping Criteria : {0}",new Object[]{mappingCriteria});
                            logger.log(Level.FINE," Select Query >> {0}",new Object[]{sqlMapping});
                            mappingDo2 = DataAccessUtil.getInstance().get(sqlMapping);
                            logger.log(Level.FINE,"mappingDo2 is {0}", new Object[]{mappingDo2});
                            Iterator mappingIt = mappingDo2.getRows(tableName);
                            while(mappingIt.hasNext()) {
                                        Row r = (Row)mappingIt.next();
                                        Long templateID = (Long)r.get(columnName);
                                        validTemplates.add(templateID);
                            }
                            logger.log(Level.FINE,"validTemplates list {0} and size {1}",new Object[]{validTemplates.size(),validTemplates});    
                            // The id list is cached under the per-user LIST key and registered
                            // with the mapping table and the two queue tables.
                            CacheUtil.addToCache(tableName+"_"+userId+"_LIST", validTemplates, tableNamesArrayList);
                        }

                        scopingCriteria = constructScopingCriteriaForTemplates(validTemplates);
                        }else{
                             logger.log(Level.FINE,"Technician {0} is not associated to any valid support groups and hence the template associated will be {1} ",new Object[]{userId,validTemplates}); 
                             scopingCriteria = constructScopingCriteriaForTemplates(validTemplates);
                        }

                        // Cached under the per-user CRITERIA key, so later calls return at the
                        // cache check before any group lookup.
                        CacheUtil.addToCache(tableName+"_"+userId+"_CRITERIA", scopingCriteria, tableNamesArrayList);   
                    
                        return scopingCriteria;  
            
        } catch (Exception e) {
            // On failure the method logs and returns whatever criteria had been built so far,
            // which may be null.
            logger.log(Level.SEVERE, "Unable to get mapping info");
            e.printStackTrace();
        }
        return scopingCriteria;
    }

    /**
     * Example: template ids [11, 12] give TEMPLATEID IN (11, 12) OR HAS_GROUP = false. An empty
     * list gives only HAS_GROUP = false, so templates without a group remain visible to every
     * technician.
     */
    private Criteria constructScopingCriteriaForTemplates(ArrayList<Long> validTemplates) {
            logger.log(Level.FINE, "inside constructScopingCriteria ");
            Criteria scopingCriteria = null;
            logger.log(Level.FINE, "validTemplates for tech  from cache are {0}", validTemplates);
            if (validTemplates.size() > 0) {
                    long[] vTemplates = new long[validTemplates.size()];
                    for (int i = 0; i < validTemplates.size(); i++) {
                            vTemplates[i] = validTemplates.get(i);
                    }
                    scopingCriteria = new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"), vTemplates, QueryConstants.IN);
            }
                   
        Criteria grpCriteria=new Criteria(Column.getColumn("RequestTemplate_List", "HAS_GROUP"),false,QueryConstants.EQUAL);
        if(scopingCriteria !=null ){
            scopingCriteria = scopingCriteria.or(grpCriteria);
        }else{
            scopingCriteria = grpCriteria;
        }

        logger.log(Level.FINE, "Returning the scoping criteria for Tech {0}", new Object[]{scopingCriteria});
        return scopingCriteria;
    }

    /**
     * Combines user-group access with technician-group access. Template ids granted to the user's
     * groups come from ServiceUserGroupMapping for module service or all, and from
     * TemplateUGMapping for incident or all. Requesters get those ids OR templates without user
     * groups. Other users get the technician criteria OR-ed with those ids when there are any, and
     * the technician criteria alone otherwise.
     */
    private Criteria getScopingCriteria(String module) {
        Long loggedInUser = null;
        String userType = null;
        try {
            userType = ServiceDeskUtil.getInstance().getUserType();
            loggedInUser = HdServiceDeskUtil.getInstance().getUserId();

        } catch(Exception e) {
            logger.log(Level.SEVERE, "Unable to get user info",e);
        }
        Criteria scopingCriteria = null;
        ArrayList<Long> validTemplates = new ArrayList<Long>(50);
        String tableName = null;
        String columnName = null;
        String userGroupId = null;
        try{
            // Both lookups append into the same validTemplates list. Module 'all' therefore merges
            // service and incident template ids, and duplicates are skipped.
            ArrayList<Long> validUserGroups = UserGroupUtil.getInstance().getUserGroupsForUser(loggedInUser);
            if(validUserGroups!=null) {
                logger.log(Level.FINE,"validUserGroups for user {0} are {1}",new Object[]{loggedInUser,validUserGroups});
                if (module.equalsIgnoreCase("service")||module.equalsIgnoreCase("all")){
                    tableName ="ServiceUserGroupMapping";
                    columnName ="SERVICETEMPLATEID";
                    userGroupId = "USERGROUPID";
                    getTemplatesForUserGroups(tableName, columnName, userGroupId, validUserGroups, validTemplates);
                }
                if(module.equalsIgnoreCase("incident")||module.equalsIgnoreCase("all")) {
                    tableName="TemplateUGMapping";
                    columnName="TEMPLATEID";
                    userGroupId = "USERGROUPID";
                    getTemplatesForUserGroups(tableName, columnName, userGroupId, validUserGroups, validTemplates);
                }
            }
        } catch(Exception e) {
            logger.log(Level.SEVERE, "Unable to get mapping info");
            e.printStackTrace();
        }

        long[] vTemplates = new long[validTemplates.size()];
        for (int i = 0; i < validTemplates.size(); i++) {
            vTemplates[i] = validTemplates.get(i);
        }
        logger.log(Level.FINE,"validTemplates for user {0} from cache are {1}",new Object[]{loggedInUser,validTemplates});
        if(validTemplates.size() > 0) {
            scopingCriteria = new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"), vTemplates, QueryConstants.IN);
        }
        // For requesters, templates not restricted to any user group are added to whatever their
        // groups grant. An empty grant leaves only that condition.
        if("Requester".equals(userType)){
            if(scopingCriteria !=null ){
               scopingCriteria = scopingCriteria.or(new Criteria(Column.getColumn("RequestTemplate_List", "HAS_USER_GROUP"), false, QueryConstants.EQUAL));
            }else{
                scopingCriteria = new Criteria(Column.getColumn("RequestTemplate_List", "HAS_USER_GROUP"), false, QueryConstants.EQUAL);
            }
        }
            try {
                if("Requester".equals(userType)){
                    return scopingCriteria;
                }
                if(scopingCriteria !=null ){
                    return getScopingCriteriaForTech(module).or(scopingCriteria);
                }else{
                    return getScopingCriteriaForTech(module);
                }
            } catch (Exception ex) {
                logger.log(Level.SEVERE,"Exception while getting scoping criteria.");
                ex.printStackTrace();
            }

        return scopingCriteria;
    }

    /**
     * Caches the whole mapping table as a map from group id to template ids under tableName plus
     * '_MAP'. It then appends the ids of each of the user's groups to validTemplates, skipping ids
     * already present. Example: map {5:[11,12], 6:[12,13]} with groups [5,6] gives [11,12,13].
     * validTemplates is an output parameter; nothing is returned.
     */
    private void getTemplatesForUserGroups(String tableName, String columnName, String userGroupId, ArrayList<Long> validUserGroups, ArrayList<Long> validTemplates) throws Exception {
        logger.log(Level.FINE,"getTemplatesForUserGroups are {0}",validTemplates);
        ArrayList arraylist = null;
        Long uGroupId =null;
        DataObject mappingDo;

        HashMap mapHash = (HashMap) CacheUtil.getFromCache(tableName+"_MAP");
        if(mapHash== null){
            SelectQuery sqMapping = new SelectQueryImpl(Table.getTable(tableName));
            sqMapping.addSelectColumn(Column.getColumn(tableName, "*"));
            mappingDo = DataAccessUtil.getInstance().get(sqMapping);
            mapHash =   new HashMap();
            Iterator mappingIt1 = mappingDo.getRows(tableName);
            while(mappingIt1.hasNext()) {
                Row r = (Row)mappingIt1.next();
                  uGroupId  = (Long)r.get(userGroupId);
                  Long tempId = (Long)r.get(columnName);

                  ArrayList tempAr = (ArrayList)mapHash.get(uGroupId);
                  if(tempAr==null){
                      tempAr = new ArrayList<Long>();
                  }
                  tempAr.add(tempId);
                  mapHash.put(uGroupId,tempAr);
            }
            ArrayList tableNames = new ArrayList();
            tableNames.add(tableName);
            CacheUtil.addToCache(tableName+"_MAP", mapHash,tableNames);
        }
        for(int i =0;i<validUserGroups.size();i++) {
            Long gid = (Long)validUserGroups.get(i);
            arraylist = (ArrayList)mapHash.get(gid);
            if(arraylist!=null){
                Iterator mappingIt = arraylist.iterator();
                while(mappingIt.hasNext()) {
                    Long tempID = (Long)mappingIt.next();
                    if(!validTemplates.contains(tempID)){
                        validTemplates.add(tempID); 
                    }
                }
             }
        }
    }
    
    /**
     * Every lookup in this class that uses getTemplatesDO reads the all-templates object held by
     * RequestTemplateCacheUtil, not the database.
     */
    public DataObject getTemplatesDO() throws Exception {
    	return RequestTemplateCacheUtil.getInstance().getAllTemplatesDOFromCache();
    }

    protected ArrayList getServiceOfferingsFromDO(DataObject dobj, Criteria crit) throws Exception
    {
        return getServiceOfferingsFromDO(dobj, crit, 0);
    }
    /**
     * count caps how many rows become beans, and 0 means no cap; count 5 yields at most five
     * offerings. Requesters see only templates with SHOWTOREQUESTER true, and that condition is
     * AND-ed with any criteria passed in.
     */
    private ArrayList getServiceOfferingsFromDO(DataObject dobj, Criteria crit, int count) throws Exception
    {
        logger.log(Level.FINE, "in getServiceOfferingsFromDO");
        ArrayList list = new ArrayList(100);
        String userType  = ServiceDeskUtil.getInstance().getUserType();
        if(userType.equals("Requester")){
            if(crit==null){
                crit = new Criteria(Column.getColumn("RequestTemplate_List", "SHOWTOREQUESTER"), true, QueryConstants.EQUAL);
            }
            else{
                crit = crit.and(new Criteria(Column.getColumn("RequestTemplate_List", "SHOWTOREQUESTER"), true, QueryConstants.EQUAL));
            }
        }
        Iterator iter = dobj.getRows("RequestTemplate_List", crit);
        int counter = 0;
        while(iter.hasNext() && (count==0||(counter < count))) {
            counter++;
            Row templateRow = (Row) iter.next();
            Long templateID = (Long) templateRow.get("TEMPLATEID");
            String templateName = (String) templateRow.get("TEMPLATENAME");
            String desc= (String) templateRow.get("COMMENTS");
            String status = (String) templateRow.get("STATUS");
            Double cost= (Double) templateRow.get("TOTAL_COST");
            Long parentService = (Long) templateRow.get("PARENT_SERVICE");
            boolean isDeleted = (Boolean)templateRow.get("ISDELETED");
            boolean isCatalogTemplate =  (Boolean)templateRow.get("IS_CATALOG_TEMPLATE");
            String comments =  (String) templateRow.get("COMMENTS");

            ServiceOffering so = new ServiceOffering();
            so.setId(templateID);
            so.setName(templateName);
            so.setComments(desc);
            so.setDeleted(isDeleted);
            so.setCost(cost);
            so.setStatus(status);
            so.setDesc(comments);

            if(isCatalogTemplate) {
                so.setAsServiceCatalog();
            }

            so.setParentService(parentService);
            list.add(so);
        }
        return list;
    }
  
    /**
     * A null service id means the uncategorised Others entry, looked up as category -1 in the
     * incident module. Otherwise the given category is looked up in the service module. If the
     * current user has no such category, getJSONObject throws.
     */
    public boolean checkServiceAvailability4User(Long serviceID,Long serviceTemplateID) throws Exception{
        boolean isTemplateAvailable = false;
        JSONObject userJSON = null;
        if(serviceID==null){
            userJSON=getUserServiceTemplates(new Long("-1"),"incident").getJSONObject("service_category");
        }else{
            userJSON=getUserServiceTemplates(serviceID,"service").getJSONObject("service_category");
        }
        isTemplateAvailable = checkServiceTemplateID(userJSON,serviceTemplateID);
        return isTemplateAvailable;
    }
    
    /**
     * Compares each stored id object with the Long through equals, and returns true on the first
     * match.
     */
    private boolean checkServiceTemplateID(JSONObject userJSON, Long serviceTemplateID) throws Exception{
            JSONArray userTemplatesArray = userJSON.getJSONArray("request_templates");
            for(int i=0;i<userTemplatesArray.length();i++){
                JSONObject templateJSON = userTemplatesArray.getJSONObject(i);
                if((templateJSON.get("id").equals(serviceTemplateID))) {
                    return true;
                }
            }
            return false;
    }
    
    public boolean checkTemplateAvailability4User(Long templateID) throws Exception{
        return checkTemplateAvailability4User(templateID,ServiceDeskUtil.getInstance().getUserId());
    }
    
    /**
     * A requester asking about the default template gets an answer from the disable setting alone.
     * Everyone else must have the id among their cached templates, searched across every category
     * in module 'all'.
     */
    public boolean checkTemplateAvailability4User(Long templateID,Long userId) throws Exception {
        if("Requester".equalsIgnoreCase(ServiceDeskUtil.getInstance().getUserType(userId)) && WOTemplateUtil.getInstance().getDefaultTemplateID().equals(templateID)) {
            if(HdServiceDeskUtil.getInstance().isDefaultRequestTemplateDisabled()){
                return false;
            }
            return true;
        }else{
                JSONObject userJSON = getUserServiceTemplates(userId,null,"all");
                JSONArray allServiceJSON = userJSON.getJSONArray("service_categories");
                for(int i=0; i<allServiceJSON.length(); i++){
                    JSONObject serviceJSON = allServiceJSON.getJSONObject(i);
                    JSONArray userTemplatesArray = serviceJSON.getJSONArray("request_templates");
                    for(int j=0;j<userTemplatesArray.length();j++){
                        JSONObject templateJSON = userTemplatesArray.getJSONObject(j);
                        if((templateJSON.get("id").equals(templateID))) {
                            return true;
                        }
                    }
                }
            return false;
        }
    }
    
    /**
     * Search criteria for templates: active, not deleted, optionally only incident or only
     * service, within the user's scope, with name or comments matching. Without a specific service
     * id, templates in categories whose name matches are also included. Templates under deleted
     * categories are then dropped, while templates with no category are kept.
     */
    private Criteria getSearchCriteria(Long serviceID,String searchStr,String searchOption) throws Exception {
        // The search text is wrapped in '*' on both sides for the LIKE match.
        searchStr = "*"+searchStr+"*";
        Criteria baseCrit = new Criteria(Column.getColumn("RequestTemplate_List", "ISDELETED"), Boolean.valueOf(false), QueryConstants.EQUAL);
        baseCrit = baseCrit.and(new Criteria(Column.getColumn("RequestTemplate_List","STATUS"),"ACTIVE",QueryConstants.EQUAL));
        if(searchOption.equals("incident")){
            baseCrit = baseCrit.and(new Criteria(Column.getColumn("RequestTemplate_List", "IS_CATALOG_TEMPLATE"), Boolean.valueOf(false), QueryConstants.EQUAL));
        }else if(searchOption.equals("service")){
            baseCrit = baseCrit.and(new Criteria(Column.getColumn("RequestTemplate_List", "IS_CATALOG_TEMPLATE"), Boolean.valueOf(true), QueryConstants.EQUAL));
        }
        Criteria scopingCriteria = getScopingCriteria(searchOption);
        if (scopingCriteria != null) {
                baseCrit = baseCrit.and(scopingCriteria);
        }
        Criteria searchCrit = new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATENAME"), searchStr, QueryConstants.LIKE,Boolean.FALSE);
        searchCrit = searchCrit.or(new Criteria(Column.getColumn("RequestTemplate_List", "COMMENTS"), searchStr, QueryConstants.LIKE,Boolean.FALSE));
        if(serviceID!=null && serviceID > 0){
            searchCrit = searchCrit.and(new Criteria(Column.getColumn("RequestTemplate_List", "PARENT_SERVICE"), serviceID,QueryConstants.EQUAL)); 
        } else {
            ArrayList matchingServices = new ArrayList();
            DataObject servDO = getActiveServicesDO();
            Criteria serviceCrit = new Criteria(Column.getColumn("ServiceDefinition", "NAME"), searchStr, QueryConstants.LIKE,Boolean.FALSE);
            Criteria parentServiceCrit = null;
            // The length includes the two added '*', so category descriptions are searched only
            // for terms of four or more characters. 'vpn' becomes '*vpn*' (length 5) and matches
            // names only; 'mail' becomes '*mail*' (length 6) and matches names and descriptions.
            if(searchStr.length()>5) {
            	serviceCrit = serviceCrit.or(new Criteria(Column.getColumn("ServiceDefinition", "DESCRIPTION"), searchStr, QueryConstants.LIKE,Boolean.FALSE));
            }
            
            // Categories are matched against the cached active services only.
            Iterator iter = servDO.getRows("ServiceDefinition", serviceCrit);
            while(iter.hasNext()){
                    Row sR = (Row) iter.next();
                    matchingServices.add((Long)sR.get("SERVICEID"));
            }
            logger.log(Level.FINE,"matchingServices are {0}",matchingServices);
            if(matchingServices.size()>0) {

                long[] mServices = new long[matchingServices.size()];
                for(int i=0; i<matchingServices.size(); i++){
                    mServices[i] = (Long)matchingServices.get(i);
                }
                // OR-ed in, so a template matches either by its own text or by belonging to a
                // matching category.
                searchCrit = searchCrit.or(new Criteria(Column.getColumn("RequestTemplate_List", "PARENT_SERVICE"), mServices, QueryConstants.IN));
            }

            Criteria deletedServiceCategories = new Criteria(Column.getColumn("ServiceDefinition", "ISDELETED"), Boolean.TRUE, QueryConstants.EQUAL);
            Iterator deletedIt = getAllServicesDO().getRows("ServiceDefinition", deletedServiceCategories);
            ArrayList<Long> deletedServiceCats = new ArrayList<Long>();
            while(deletedIt.hasNext()) {
                    deletedServiceCats.add((Long) ((Row) deletedIt.next()).get("SERVICEID"));
            }
            if(deletedServiceCats.size() > 0) {
                    Long[] a = new Long[deletedServiceCats.size()];
                    parentServiceCrit = new Criteria(Column.getColumn("RequestTemplate_List", "PARENT_SERVICE"), deletedServiceCats.toArray(a), QueryConstants.NOT_IN);
            }

            if(parentServiceCrit != null) {
                    // PARENT_SERVICE = null is OR-ed in so that templates without a category still
                    // pass the NOT IN filter on deleted categories.
                    parentServiceCrit = new Criteria(Column.getColumn("RequestTemplate_List", "PARENT_SERVICE"), null, QueryConstants.EQUAL).or(parentServiceCrit);
                    searchCrit = searchCrit.and(parentServiceCrit);
            }
        }
        baseCrit=baseCrit.and(searchCrit);
        return baseCrit;
    }
    /**
     * Any failure while reading the module state counts as disabled.
     */
    public boolean isServiceCatalogModuleEnabled() {
        try{
            return ServiceDeskUtil.getInstance().isModuleEnabled("ServiceCatalog");
        }
        catch(Exception e){
            e.printStackTrace();
        }
        return false;
    }
   
    public boolean autoSendApprovalNotification(Long requestTemplate, DataObject serviceApproverMappingDO) throws Exception {
        return autoSendApprovalNotification(requestTemplate, serviceApproverMappingDO, null);
    }
    /**
     * Reads AUTOAPPROVAL from the cached template row. Returns false when the template is not
     * found.
     */
    public boolean autoSendApprovalNotification(Long requestTemplate, DataObject serviceApproverMappingDO, Long requesterId) throws Exception {
        boolean isAutoApproval = false;
        DataObject reqTemplateDo = getTemplatesDO();
        Criteria c = new Criteria(Column.getColumn("RequestTemplate_List","TEMPLATEID"),requestTemplate,QueryConstants.EQUAL);
        if(reqTemplateDo!=null){
            Row r = reqTemplateDo.getRow("RequestTemplate_List",c);
            if(r!=null){
                isAutoApproval = (Boolean) r.get("AUTOAPPROVAL");
            }
        }
        return isAutoApproval;
    }
    /**
     * Reads ASSIGNTECHIFAPPROVED from the cached template row. Returns false when the template is
     * not found.
     */
    public boolean isAssignTechIfApprovedEnabled(Long requestTemplate, Long userId) throws Exception {
        boolean isEnabled = false;
        DataObject reqTemplateDo = getTemplatesDO();
        Criteria c = new Criteria(Column.getColumn("RequestTemplate_List","TEMPLATEID"),requestTemplate,QueryConstants.EQUAL);
        if(reqTemplateDo!=null){
            Row r = reqTemplateDo.getRow("RequestTemplate_List",c);
            if(r!=null){
                isEnabled = (Boolean) r.get("ASSIGNTECHIFAPPROVED");
            }
        }
        return isEnabled;
    }

    /**
     * This overload returns false without reading anything.
     */
    public boolean isAssignTechIfApprovedEnabled(Long requestTemplate, Long userId, Long accountId) throws Exception {
        boolean isEnabled = false;
        return isEnabled;
    }
    
    /**
     * Reads IS_CATALOG_TEMPLATE from the cached template row. Returns false when the template is
     * not found.
     */
    public boolean isCatalogTemplate(Long templateID) throws Exception{
        boolean isCatalog = false;
        DataObject reqTemplateDo = getTemplatesDO();
        Criteria c = new Criteria(Column.getColumn("RequestTemplate_List","TEMPLATEID"),templateID,QueryConstants.EQUAL);
        if(reqTemplateDo!=null){
            Row r = reqTemplateDo.getRow("RequestTemplate_List",c);
            if(r!=null){
                isCatalog = (Boolean) r.get("IS_CATALOG_TEMPLATE");
            }
        }
        return isCatalog;
    }
    
    /**
     * Reads the IS_CATALOG_TEMPLATE value stored on the WorkOrder row itself, not the value on the
     * template.
     */
    public boolean isServiceRequest(Long workOrderId) throws Exception{
         boolean isCatalog = false;
         isCatalog = (Boolean)WorkOrderUtil.getInstance().getRequestValue("WorkOrder", "IS_CATALOG_TEMPLATE", workOrderId.longValue(),"WORKORDERID");
         return isCatalog;
    }
    
    public JSONObject getQuestionDetails(Long questionID) throws Exception{
    	return getQuestionDetails(questionID, false);
    }
    
    /**
     * Fetches the field through an internal GET call on udf_field, run as the current user, and
     * maps it to question JSON: qid, question, answerType, referenceBy, fieldName, isPII,
     * isCostEnabled, hasImages, plus options when asked for. Returns null when the call fails.
     */
    public JSONObject getQuestionDetails(Long questionId, boolean includeOptions) throws Exception {
        InternalAPICallDetail.InternalAPICallResult internalAPICallResult = ((InternalAPICallDetail.CRUDAPICallBuilder) InternalAPICallDetail.InternalAPICallBuilder.getBuilderForGetAPI(Entity.getByName("udf_field"),questionId).setUserId(ServiceDeskUtil.getInstance().getUserId())).buildAndInvoke();
        if(internalAPICallResult.isAPICallSuccessfull()) {
        	JSONObject udfDetails = internalAPICallResult.getResultJSON().optJSONObject("udf_field");
        	String fieldType = udfDetails.optString("field_type");
        	JSONObject questionJSON = new JSONObject();
        	questionJSON.put("qid", questionId.toString());
        	questionJSON.put("question", udfDetails.optString("display_name"));
        	questionJSON.put("answerType", udfDetails.optString("field_type"));
        	JSONObject referenceEntity = udfDetails.optJSONObject("reference_entity");
        	if(referenceEntity != null){
        		questionJSON.put("referenceBy", referenceEntity.optString("name"));
        	} else{
        		// '0' marks a field that has no reference entity.
        		questionJSON.put("referenceBy", "0");
        	}
        	questionJSON.put("fieldName", udfDetails.optString("name"));
        	questionJSON.put("isPII", udfDetails.optBoolean("is_pii"));
        	JSONObject optionAdditionalAttributes = udfDetails.optJSONObject("options_additional_attribute_config");
        	Boolean hasCost = false;
        	Boolean hasImages = udfDetails.optBoolean("options_has_image");
        	// Reference fields take their cost and image flags from additional_attributes; an
        	// absent key leaves the earlier value in place. Other fields count as cost-enabled
        	// whenever the option attribute config has a cost object.
        	if(referenceEntity != null){
        		// JSONObject.NULL.equals is also true for a Java null, so this block runs only
        		// when additional_attributes is present as an object.
        		if(!org.json.JSONObject.NULL.equals(udfDetails.optJSONObject("additional_attributes"))){
        			JSONObject additionalAtr = udfDetails.optJSONObject("additional_attributes");
        			if(additionalAtr.opt("enable_cost") != null){
            			hasCost = additionalAtr.optBoolean("enable_cost");
            		} 
            		if(additionalAtr.opt("enable_image") != null){
            			hasImages = additionalAtr.optBoolean("enable_image");
            		}
        		}
        	} else if(optionAdditionalAttributes != null){
        		JSONObject costData = optionAdditionalAttributes.optJSONObject("cost");
        		hasCost = (costData != null);
        	}
        	questionJSON.put("isCostEnabled", hasCost);
        	questionJSON.put("hasImages", hasImages);
        	if(includeOptions){
        		JSONArray options = new JSONArray();
        		// Options are loaded only for pick list, checkbox and radio fields, resolved
        		// through the request entity's field of the same name. Other field types get an
        		// empty array.
        		if(fieldType.equalsIgnoreCase("Pick List") || fieldType.equalsIgnoreCase("CheckBox") || fieldType.equalsIgnoreCase("Radio")){
        			DynamicField fieldObj = (DynamicField) EntityFields.getFieldByName(Entity.getByName("request"), udfDetails.optString("name"));
        			options = getUDFOptionsForResource(fieldObj, null);
        		}
        		questionJSON.put("options", options);
        	}
        	return questionJSON;
        }
        else {
        	return null;
        }
    }
    
    public JSONObject getServiceResources(Long serviceID) throws Exception{
    	return getServiceResources(serviceID, false);
    }
    
    /**
     * Builds {serviceid, resources:[...]} for a service. Each CatalogResource row becomes a
     * resource, with its column and order taken from ResourceTemplateMapping. Resources that are
     * not fixed also list their questions with column and order. Questions whose details cannot be
     * fetched are skipped.
     */
    public JSONObject getServiceResources(Long serviceID, boolean includeOptions) throws Exception{
        JSONObject catResJson = new JSONObject();
        catResJson.put("serviceid", serviceID);
        ArrayList resList = new ArrayList(4);
        DataObject crDO = ResourceQuestionUtil.getInstance().getCataLogResourcesQuestionsDO(serviceID, true);
        logger.log(Level.FINE,"getServiceResources() - crDO:: {0}",crDO);
        if(crDO.containsTable("CatalogResource")){
            Iterator iter = crDO.getRows("CatalogResource");
            while(iter.hasNext()){
                Row resRow = (Row)iter.next();
                Long resid = (Long)resRow.get("UID");
                String title = (String)resRow.get("TITLE");
                String description = (String)resRow.get("DESCRIPTION");
                // Expects every resource to have a mapping row in the same data object. Its
                // RESOURCE_ORDER and RESOURCE_COLUMN place the resource on the form.
                Row resTempRow = crDO.getRow("ResourceTemplateMapping", new Criteria(Column.getColumn("ResourceTemplateMapping","RESOURCEID"),resid,QueryConstants.EQUAL));
                Integer resOrder = (Integer)resTempRow.get("RESOURCE_ORDER");
                Integer resColumn = (Integer)resTempRow.get("RESOURCE_COLUMN");
                Boolean isExpendable = (Boolean)resRow.get("IS_EXPENDABLE");
                Boolean fixed = (Boolean)resRow.get("FIXED");
                Boolean optional = (Boolean)resRow.get("IS_OPTIONAL");

                ArrayList qList = new ArrayList(4);
                // Fixed resources carry no questions, so their questions list stays empty.
                if(!fixed) {
                    DataObject qDO = ResourceQuestionUtil.getInstance().getCataLogResourcesQuestionsDO(serviceID, true);
                    logger.log(Level.FINE,"getServiceResources() - qDO:: {0}",qDO);
                    Iterator qiter = qDO.getRows("Resource_Question", new Criteria(Column.getColumn("Resource_Question","CatResID"),resid,QueryConstants.EQUAL));
                    while(qiter.hasNext()){
                        Row qR = (Row)qiter.next();
                        Long qid = (Long)qR.get("QUESTIONID");
                        JSONObject qJson= getQuestionDetails(qid, includeOptions);
                        if(qJson == null) {
                            continue;
                        }

                        qJson.put("quescolumn", (Integer)qR.get("QUESTION_COLUMN"));
                        qJson.put("quesorder", (Integer)qR.get("QUESTION_ORDER"));
                        qList.add(qJson);
                    }
                }
                    JSONObject resJson = new JSONObject();
                    resJson.put("id", resid);
                    resJson.put("title", title);
                    resJson.put("description", description);
                    resJson.put("rescolumn", resColumn);
                    resJson.put("resorder", resOrder);
                    resJson.put("isexpendable", isExpendable);
                    resJson.put("fixed", fixed);
                    resJson.put("optional", optional);
                    resJson.put("questions", qList);
                    resList.add(resJson);
            }
        }
        catResJson.put("resources", resList);
        logger.log(Level.FINE,"getServiceResources JSON data : \n{0}",catResJson);
        return catResJson;

    }
    
    /**
     * Collects the API_NAME of each resource question of the service, through the ColumnAliases
     * row whose id equals the question id. Questions without such a row are left out.
     * showInactiveResources is passed through to the lookup.
     */
    public ArrayList getTemplateResourceQuestionsList(Long serviceId, boolean showInactiveResources) throws Exception {

        ArrayList questionList = new ArrayList();
        
        DataObject qDO = ResourceQuestionUtil.getInstance().getCataLogResourcesQuestionsDO(serviceId, showInactiveResources);
        Iterator qiter = qDO.getRows("Resource_Question");
        while (qiter.hasNext()) {
            Row qR = (Row) qiter.next();
            Long qid = (Long) qR.get("QUESTIONID");

            Row columnAliasesRow = qDO.getRow("ColumnAliases", new Criteria(Column.getColumn("ColumnAliases", "COLUMNALIASESID"), qid, QueryConstants.EQUAL));
            if (columnAliasesRow != null) {
                String name = (String) columnAliasesRow.get("API_NAME");
                questionList.add(name);
            }
        }
        return questionList;
    }

    /**
     * Questions of one resource, ordered by column and then by order within the column, which is
     * the layout order on forms.
     */
    public SelectQuery getResourceQuestionsSQL(Long resid){
        SelectQuery sql = new SelectQueryImpl(Table.getTable("Resource_Question"));
        sql.setCriteria(new Criteria(Column.getColumn("Resource_Question","CatResID"),resid,QueryConstants.EQUAL));
        sql.addSelectColumn(Column.getColumn("Resource_Question","*"));
        List list = new ArrayList(2);
        list.add( new SortColumn( Column.getColumn("Resource_Question","QUESTION_COLUMN"), true));
        list.add( new SortColumn( Column.getColumn("Resource_Question","QUESTION_ORDER"), true));
        sql.addSortColumns(list);
        logger.log(Level.FINE,"getResourceQuestionsSQL sql : \n{0}",sql);
        return sql;
    }

    /**
     * Returns a work order's archived resources keyed by resource id as a string, each with its
     * questions and answers. Returns null for a null id or when no rows match.
     */
    public JSONObject getArchivedWorkOrderResources(Long workorderId) throws Exception {
        if (workorderId == null) {
            return null;
        }
        
        SelectQuery sq = new SelectQueryImpl(Table.getTable("Arc_WorkOrder_CatResources"));
        sq.addSelectColumn(Column.getColumn("Arc_WorkOrder_CatResources", "*"));
        sq.addSelectColumn(Column.getColumn("Arc_WorkOrder_CatResQuestions", "*"));
        Criteria c = new Criteria(Column.getColumn("Arc_WorkOrder_CatResources","WORKORDERID"),workorderId,QueryConstants.EQUAL);
        sq.setCriteria(c);
        // Inner join, so resources with no archived questions are not returned.
        Join j  = new Join("Arc_WorkOrder_CatResources", "Arc_WorkOrder_CatResQuestions", new String[]{"RESOURCEID"}, new String[]{"RESOURCEID"},Join.INNER_JOIN);
        sq.addJoin(j);
        
        DataObject dObj = DataAccessUtil.getInstance().get(sq);
        RelationalAPI.getInstance().getSelectSQL(sq);
        if(dObj.containsTable("Arc_WorkOrder_CatResources")){
            Iterator catRes = dObj.getRows("Arc_WorkOrder_CatResources");
            JSONObject resObj = new JSONObject();
            while(catRes.hasNext()){
                Row r = (Row)catRes.next();
                
                JSONObject res = new JSONObject();
                Long resId = (Long)r.get("RESOURCEID");
                res.put("resourceid", resId);
                res.put("workorderid", r.get("WORKORDERID"));
                res.put("title", r.get("TITLE"));
                res.put("description", r.get("DESCRIPTION"));
                
                if(dObj.containsTable("Arc_WorkOrder_CatResQuestions")){
                    Iterator catQues = dObj.getRows("Arc_WorkOrder_CatResQuestions",  new Criteria(Column.getColumn("Arc_WorkOrder_CatResQuestions","RESOURCEID"),resId,QueryConstants.EQUAL));
                    JSONArray qArr = new JSONArray();
                    JSONObject qs = null;
                    String q=null;
                    JSONArray aArr=null;
                    // Groups consecutive rows with the same QUESTION text into one entry with an
                    // answers array. Rows Q1/a, Q1/b, Q2/c give [{Q1,[a,b]},{Q2,[c]}]. A question
                    // that reappears after a different one starts a new entry.
                    while(catQues.hasNext()){
                        Row r1 = (Row)catQues.next();
                        if(q==null || !(q.equals((String)r1.get("QUESTION")))){
                            if(q!=null){
                                qs.put("answers", aArr);
                                qArr.put(qs);
                            }
                            q=(String)r1.get("QUESTION");
                            qs = new JSONObject();
                            qs.put("question", r1.get("QUESTION"));
                            aArr = new JSONArray();
                        }
                        
                        JSONObject answerObject = new JSONObject(2);
                            answerObject.put("name", r1.get("ANSWER"));
                            // The cost text is formatted through the global-configuration helper.
                            answerObject.put("cost", CommonUtil.getDoubleAsStringBasedOnGlobalConfig((Double)r1.get("ANSWERCOST")));
                            aArr.put(answerObject);
                    }
                    // Writes out the last open question; inside the loop a question is written
                    // only when the next one starts.
                    if(qs!=null && aArr!=null){
                        qs.put("answers", aArr);
                        qArr.put(qs);
                    }
                    res.put("questions", qArr);
                }
                
                resObj.put(resId.toString(),res);
            }
            return resObj;
        }
        return null;
    }
    
    /**
     * True only when the user has neither an incident template other than the default nor any
     * service template.
     */
    public boolean isRedirectedToNewRequest() {
        boolean isRedirected = false;
        isRedirected = (!isIncidentTemplatesAvailable() && !isServiceTemplatesAvailable())? true:false;
        return isRedirected;
    }
    
    /**
     * True when the default template, matched by name, appears in any incident category other than
     * Others for the current user. Others is recognised by its id being the string '-1', which is
     * how constructServiceJSON writes it. Any error counts as false.
     */
    public boolean isDefaultTemplateAssocToSCategory(){

        try{
            boolean defaultTempStatus = false;
            JSONObject userTemplates = getUserServiceTemplates("incident");
            // An empty object has no service_categories key, so it is treated as no templates
            // before getJSONArray is reached.
            if(userTemplates.length() == 0) {
                return defaultTempStatus;
            }
            else {
                JSONArray servicesArray = userTemplates.getJSONArray("service_categories");
                for(int i=0; i<servicesArray.length(); i++){
                    JSONObject serviceJSON = servicesArray.getJSONObject(i);
                    JSONArray templatesArray = serviceJSON.getJSONArray("request_templates");
                    for(int j=0; j<templatesArray.length(); j++){
                        JSONObject templateJSON = templatesArray.getJSONObject(j);
                        if(!serviceJSON.get("id").equals("-1")&&templateJSON.get("name").equals(defaultTemplate)) {
                            defaultTempStatus = true;
                            return defaultTempStatus;
                        }    
                    }
                }
                return defaultTempStatus;
            }
        }
        catch(Exception ex) {
            logger.log(Level.SEVERE, "Exception occured in isDefaultTemplateAssocToCategory()", ex);
            ex.printStackTrace();
        }
        return false;
    }
    
    /**
     * Returns true as soon as a non-empty category holds a template other than templateId, or any
     * template at all when templateId is null. Example: templateId 7 with a single category
     * holding only 7 gives false; adding template 8 anywhere gives true. Module 'service' with the
     * catalog module off gives false, and so does any error.
     */
    public boolean isTemplatesAvailable(Long userId,String module,Long templateId){
        try{
            if("service".equals(module) && !isServiceCatalogModuleEnabled()) {
                return false;
            }
            if(userId==null) {
                userId = ServiceDeskUtil.getInstance().getUserId();
            }
            JSONObject userTemplates = getUserServiceTemplates(userId, null, module);
            // An empty object, which getUserServiceTemplates also returns after an internal error,
            // means nothing is available.
            if(userTemplates.length() == 0) {
                return false;
            }
            else {
                JSONArray servicesArray = userTemplates.getJSONArray("service_categories");
                for(int i=0; i<servicesArray.length(); i++) {
                    JSONObject serviceJSON = servicesArray.getJSONObject(i);
                    JSONArray templatesArray = serviceJSON.getJSONArray("request_templates");
                    if(templatesArray.length()>0){
                        if(templateId == null) {
                            return true;
                        }
                        else {
                            for(int j=0; j<templatesArray.length(); j++) {
                                JSONObject templateObj = templatesArray.getJSONObject(j);
                                // getLong returns a primitive, so templateId is unboxed and the
                                // two ids are compared by value.
                                if(templateObj.getLong("id")!=templateId){
                                    return true;
                                }
                            }
                        }
                    }
                }
                return false;
            }
        }
        catch(Exception ex){
            logger.log(Level.SEVERE, "Exception occured in isTemplatesAvailable()", ex);
        }
        return false;
    }

    /**
     * Passes the default template id, so having only the default template does not count as
     * incident templates being available.
     */
    public boolean isIncidentTemplatesAvailable() {
        try{
            return isTemplatesAvailable(null,"incident", WOTemplateUtil.getInstance().getDefaultTemplateID());
        }
        catch(Exception ex) {
            logger.log(Level.SEVERE, "Exception occured in isTemplatesAvailable()", ex);
        }
        return false;
    }
    
    public boolean isServiceTemplatesAvailable() {
        return isTemplatesAvailable(null,"service",null);
    }

    /**
     * Lists the values of a request's resource-group fields as item names, wrapped as
     * {assetDetails:[{requestedItemDetails:[...]}]}. A checkbox contributes one item per selected
     * object. Radio and pick list contribute one item for their object. Other types contribute
     * their text when it is not empty. A failed API call returns the wrapper with an empty item
     * list.
     */
    public JSONObject getRequestedAssetDetails(Long serviceRequestId)
    	    throws Exception
    	  {
    	    JSONObject assetDetails = new JSONObject();
    	    LinkedHashMap requestedItems = new LinkedHashMap();
    	    ArrayList items = new ArrayList();

        InternalAPICallDetail.InternalAPICallResult internalAPICallResult = ((InternalAPICallDetail.CRUDAPICallBuilder) InternalAPICallDetail.InternalAPICallBuilder.getBuilderForGetAPI(Entity.getByName("request"),serviceRequestId).setUserId(HdServiceDeskUtil.getInstance().getUserId())).buildAndInvoke();
    	    if(internalAPICallResult.isAPICallSuccessfull()){
                  JSONObject requestDetails = internalAPICallResult.getResultJSON().optJSONObject("request");
                  if(requestDetails.optJSONObject("udf_fields")!= null){
                      JSONObject udfDetails = requestDetails.optJSONObject("udf_fields");
                      Iterator<String> udfKeysIter = udfDetails.keys(); 
                         while(udfKeysIter.hasNext()) {
                                String field = udfKeysIter.next();
                                DynamicField fieldObj = (DynamicField) EntityFields.getFieldByName(Entity.getByName("request"), field);
                                // Only fields in the 'resources' group are used. Each udf key must
                                // resolve to a request field, because fieldObj is used without a
                                // null check.
                                if("resources".equalsIgnoreCase(fieldObj.getFieldGroup())){
                                    String fieldType = fieldObj.getDisplayType();
                                    if("CheckBox".equalsIgnoreCase(fieldType)){
                                       JSONArray array = udfDetails.optJSONArray(field);
                                       if(array != null && array.length() > 0 ){
                                             for(int i =0; i < array.length(); i++){
                                                JSONObject data = array.optJSONObject(i);
                                                if(data != null){
                                                   LinkedHashMap itemDetail = new LinkedHashMap(); 
                                                   itemDetail.put("item_name", data.optString("name"));
                                                   items.add(itemDetail);
                                                }
                                            }
                                        }
                                     } else if("Radio".equalsIgnoreCase(fieldType) || "Pick List".equalsIgnoreCase(fieldType))
                                         {
                                        JSONObject data = udfDetails.optJSONObject(field);
                                        if(data != null){
                                            LinkedHashMap itemDetail = new LinkedHashMap(); 
                                            itemDetail.put("item_name", data.optString("name"));
                                            items.add(itemDetail);
                                          }
                                  }else{
                                      if(!"".equals(udfDetails.optString(field))){
                                            LinkedHashMap itemDetail = new LinkedHashMap(); 
                                            itemDetail.put("item_name", udfDetails.optString(field));
                                            items.add(itemDetail);
                                         }
                                     }
                                 }
                          }
                      }
                 }
    	      requestedItems.put("requestedItemDetails", items);
    	      ArrayList Item = new ArrayList();
    	      Item.add(requestedItems);
    	      assetDetails.put("assetDetails", Item);
    	      return assetDetails;
       }
    
    /**
     * Turns matching template rows into {id, name, comments, is_service_template}. forService adds
     * an IS_CATALOG_TEMPLATE filter, and null keeps both kinds. Rows named 'Default Service Item'
     * are skipped, a null name is compared as empty text, and an error ends the loop with whatever
     * was collected.
     */
    public JSONArray constructTemplatesJSONArray(DataObject reqTemDO,Criteria crit,Boolean forService ) {
        JSONArray templatesList=new JSONArray();
        try {

            if(forService != null) {
                Criteria cri = new Criteria(Column.getColumn("RequestTemplate_List","IS_CATALOG_TEMPLATE"), forService, QueryConstants.EQUAL);

                if(crit!=null) {
                    crit = crit.and(cri);
                } else {
                    crit = cri;
                }
            }
            
            Iterator templatesIter = reqTemDO.getRows("RequestTemplate_List", crit);

            while (templatesIter.hasNext()) {
                Row templateRow = (Row) templatesIter.next();
                JSONObject templateJSON = new JSONObject();
                Long tempId = (Long) templateRow.get("TEMPLATEID");
                String tempName = "";
                if(templateRow.get("TEMPLATENAME")!=null) {
                    tempName = (String) templateRow.get("TEMPLATENAME");
                }
                Boolean isCatalogTemplate = (Boolean) templateRow.get("IS_CATALOG_TEMPLATE");
                if (!tempName.equals(defaultServiceItem)) {
                    templateJSON.put(JSON_ID, tempId);
                    templateJSON.put(JSON_NAME, tempName);
                    if (templateRow.get("COMMENTS") == null) {
                        templateJSON.put(JSON_COMMENTS, "");
                    } else {
                        templateJSON.put(JSON_COMMENTS, (String) templateRow.get("COMMENTS"));
                    }
                    templateJSON.put(JSON_ISSERVICE, (Boolean) templateRow.get("IS_CATALOG_TEMPLATE"));
                    templatesList.put(templateJSON);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return templatesList;
    }
    
    /**
     * Builds one category entry with its visible templates. A null row stands for Others: id '-1'
     * as a string, name, image and description from global config, and the templates with no
     * parent. Templates are further limited to the user criteria when given, to rows not deleted
     * and not INACTIVE, and to incident templates when the catalog module is off.
     */
    public JSONObject constructServiceJSON(DataObject allTempDO,Row serviceRow,Criteria userCriteria){
        JSONObject serviceJSON = new JSONObject();
        try {
            Criteria serviceCrit = null;
                
            if (serviceRow == null) {
                serviceJSON.put(JSON_ID, "-1");
                serviceJSON.put(JSON_NAME, GlobalConfigUtil.getInstance().getGlobalConfigValue("Name", "Others_Category_Default_Value"));
                serviceJSON.put(JSON_IMAGE, GlobalConfigUtil.getInstance().getGlobalConfigValue("Image", "Others_Category_Default_Value"));
                serviceJSON.put(JSON_COMMENTS, GlobalConfigUtil.getInstance().getGlobalConfigValue("Description", "Others_Category_Default_Value"));
                serviceCrit = new Criteria(Column.getColumn("RequestTemplate_List", "PARENT_SERVICE"), null, QueryConstants.EQUAL);
            } else {
                Long serviceId = (Long) serviceRow.get("SERVICEID");
                serviceJSON.put(JSON_ID, serviceId);
                if (serviceRow.get("NAME") == null) {
                    serviceJSON.put(JSON_NAME, "");
                } else {
                    serviceJSON.put(JSON_NAME, (String) serviceRow.get("NAME"));
                }
                if (serviceRow.get("IMAGENAME") == null) {
                    serviceJSON.put(JSON_IMAGE, "scat-ico-file.gif");
                } else {
                    serviceJSON.put(JSON_IMAGE, (String) serviceRow.get("IMAGENAME"));
                }
                if (serviceRow.get("DESCRIPTION") == null) {
                    serviceJSON.put(JSON_COMMENTS, "");
                } else {
                    serviceJSON.put(JSON_COMMENTS, (String) serviceRow.get("DESCRIPTION"));
                }
                serviceCrit = new Criteria(Column.getColumn("RequestTemplate_List", "PARENT_SERVICE"), serviceId, QueryConstants.EQUAL);
            }
            if(userCriteria!= null) {
                serviceCrit = serviceCrit.and(userCriteria);
            } 
            serviceCrit = serviceCrit.and(new Criteria(Column.getColumn("RequestTemplate_List", "ISDELETED"), Boolean.FALSE, QueryConstants.EQUAL));
            serviceCrit=serviceCrit.and(new Criteria(Column.getColumn("RequestTemplate_List", "STATUS"),"INACTIVE",QueryConstants.NOT_EQUAL));
            JSONArray allTemplatesList=new JSONArray();
            if(ServiceDeskUtil.getInstance().isModuleEnabled("ServiceCatalog")){
                allTemplatesList = constructTemplatesJSONArray(allTempDO, serviceCrit, null);    
            }
            else{
                allTemplatesList = constructTemplatesJSONArray(allTempDO, serviceCrit, false);
            }
            serviceJSON.put(JSON_REQUEST_TEMPLATES, allTemplatesList);
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
        return serviceJSON;
    }
    
    /**
     * Case-insensitive check: the name is lowercased and looked up in the fixed list of built-in
     * request field names, so 'Priority' returns true.
     */
    public boolean checkSystemDefaultFieldNames(String udfName) throws Exception {
        String systemFields[] = {"status", "requesttype", "mode", "level", "priority", "technician", "group", "category", "subcategory", "item", "title", "description", "requesterdetails","resolution","emailcc","editor", "approvers", "impact", "impactdetails","urgency","site","service","asset","requester_name" } ;
        ArrayList systemFieldArray = new ArrayList();
        Collections.addAll(systemFieldArray, systemFields);
        if(systemFieldArray.contains(udfName.toLowerCase())){
            return true;
        }
        return false;
    }
     /**
      * Returns an empty string, not null, when the template is missing from the cache.
      */
     public String getServiceTemplateName(Long templateId) throws Exception {
        String tempName="";
        DataObject reqTemplateDo = getTemplatesDO();
        Criteria c = new Criteria(Column.getColumn("RequestTemplate_List","TEMPLATEID"),templateId,QueryConstants.EQUAL);
        if(reqTemplateDo!=null){
            Row r = reqTemplateDo.getRow("RequestTemplate_List",c);
            if(r!=null){
                tempName = (String) r.get("TEMPLATENAME");
            }
        }
        return tempName;
    }
    
    public JSONObject constructTemplatesJSON() {
        return constructTemplatesJSON(null);
    }
    
    /**
     * Builds category and template JSON from the all-templates cache. With a user id, users
     * holding none of the four roles get null, and the rest get templates filtered by their
     * template criteria; without a user id no filtering applies. With custom ordering, categories
     * follow the ServiceDefinitionSort rows and carry sort_index. Otherwise non-deleted categories
     * follow the cached order and Others is appended last.
     */
    public JSONObject constructTemplatesJSON(Long userId) {
        JSONObject userTempJSON = new JSONObject();
        
        try{
            if(userId!=null && !ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequestMaintenances", userId) && !ServiceDeskUtil.getInstance().isUserContainsRole("CreateRequests", userId) && !ServiceDeskUtil.getInstance().isUserContainsRole("IncidentRequestConfig") && !ServiceDeskUtil.getInstance().isUserContainsRole("ServiceRequestConfig")){
                return null;
            }
            DataObject allTemplDO = RequestTemplateCacheUtil.getInstance().getAllTemplatesDOFromCache();
            Criteria userCriteria = null;
            if(userId!=null) {
                userCriteria = RequestTemplateQueryUtil.getInstance().getUserCriteriaForTemplates(userId);
            }
            
            JSONArray allServiceTemplates = new JSONArray();
            if (isReorderEnabled()) {
                DataObject serviceSortOrderDO = RequestTemplateCacheUtil.getInstance().getServiceCategoriesReorderDO();
                Iterator serviceSortIndexIter = serviceSortOrderDO.getRows("ServiceDefinitionSort");
                while (serviceSortIndexIter.hasNext()) {
                    Row serviceSortIndexRow = (Row) serviceSortIndexIter.next();
                    Long serviceId = (Long) serviceSortIndexRow.get("SERVICEID");
                    
                    Criteria serviceCriteria = new Criteria(Column.getColumn("ServiceDefinition", "SERVICEID"), serviceId, QueryConstants.EQUAL);
                    serviceCriteria = serviceCriteria.and(new Criteria(Column.getColumn("ServiceDefinition", "ISDELETED"), Boolean.FALSE, QueryConstants.EQUAL));
                    // Sort rows whose category is missing or deleted are skipped. The sort row
                    // with a null SERVICEID finds no category row and is rendered as Others by
                    // constructServiceJSON.
                    Row serviceRow = allTemplDO.getRow("ServiceDefinition", serviceCriteria);
                    
                    if (serviceRow == null && serviceId != null) {
                        continue;
                    }
                    JSONObject serviceJSON = constructServiceJSON(allTemplDO, serviceRow, userCriteria);
                    serviceJSON.put(JSON_SORTINDEX, (Long) serviceSortIndexRow.get("SORTINDEX"));
                    allServiceTemplates.put(serviceJSON);
                }
            } else {
                // Without custom ordering, deleted categories are left out and the cached row
                // order is kept.
                Criteria activeServiceCriteria = new Criteria(Column.getColumn("ServiceDefinition", "ISDELETED"), Boolean.FALSE, QueryConstants.EQUAL);
                Iterator serviceIter = allTemplDO.getRows("ServiceDefinition", activeServiceCriteria);
                while (serviceIter.hasNext()) {
                    Row serviceRow = (Row) serviceIter.next();
                    JSONObject serviceJSON = constructServiceJSON(allTemplDO, serviceRow, userCriteria);
                    allServiceTemplates.put(serviceJSON);
                }
                
                JSONObject serviceJSON = constructServiceJSON(allTemplDO, null, userCriteria);
                allServiceTemplates.put(serviceJSON);
            }
            userTempJSON.put(JSON_SERVICE_CATEGORIES, allServiceTemplates);
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
        return userTempJSON;
    }
    
    /**
     * Throws the invalid-parameter exception naming the first key not in the allowed list;
     * otherwise returns true.
     */
    public Boolean isValidSearchField(JSONObject searchFields) throws Exception {
        String strArr[] = {"description","name", "created_by", "is_service_template", "is_service_category_required", "for","associated_entity_id", "service_category","status"};
        List<String>allowedSearchFields = new ArrayList<String>(Arrays.asList(strArr));
        Iterator keys = searchFields.keys();
        while (keys.hasNext()) {
            String attr = (String) keys.next();
            if(!allowedSearchFields.contains(attr)) {
               ArrayList paramList = new ArrayList();
                    paramList.add(attr);
                    throw MessageUtil.getInstance().constructSDException("sdp.api.validation.invalid",paramList );
             }
           }
        return true;
    }

    /**
     * Admin list of request templates with paging, sorting and search. Callers need incident or
     * service request configuration rights, otherwise an authorization exception is thrown.
     * listInfo is both input and output: row_count, end_index, total_count and has_more_rows are
     * written back into it, and an empty sort_field is removed.
     */
    public JSONObject getRequestTemplates( Long userId, String module, JSONObject listInfo ) throws Exception {
        JSONObject req_templates_list = new JSONObject();
        JSONArray templates = new JSONArray();
        if(!(HdServiceDeskUtil.getInstance().isIncidentRequestConfig() || HdServiceDeskUtil.getInstance().isServiceRequestConfig())) {
            throw MessageUtil.getInstance().constructSDException("sdp.common.operation.autherror");
        }else {
            Boolean sort_order = true;
            String sort_field;
            int start_index;
            int row_count;
            Boolean has_FAFR = false;
            Criteria tempCrit = null;
            Boolean isCatalog = false;
            JSONObject search_fields = null;
            String default_temp_name = null;
            Boolean add_range = Boolean.TRUE;
            String forStr = null;
            default_temp_name = defaultTemplate;
            // Any module other than 'all' and 'incident' selects service templates.
            if(!module.equals("all")) {
                isCatalog =  module.equalsIgnoreCase("incident")?false:true;
            }
            sort_field = listInfo.optString("sort_field");
            start_index = listInfo.getInt("start_index");
            // One more row than asked for is fetched, to detect whether a further page exists; see
            // has_more_rows below.
            row_count = listInfo.getInt("row_count") + 1;
            String sortOrder = listInfo.getString("sort_order");
            search_fields = listInfo.optJSONObject("search_fields");
            if (sortOrder.equals("D")) {
                sort_order = false;
            }
            SelectQuery sql = new SelectQueryImpl(Table.getTable("RequestTemplate_List"));
            sql.addSelectColumn(Column.getColumn("RequestTemplate_List", "*"));
            if ("sort_index".equals(sort_field)&&isReorderEnabled()){
                sql.addSortColumn(new SortColumn("RequestTemplate_List", "SORTINDEX", sort_order));
            }else{
                sql.addSortColumn(new SortColumn("RequestTemplate_List", "TEMPLATENAME", sort_order));
            }
            tempCrit=new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATENAME"), "Default Service Item", 1);
            if(!module.equals("all")) {
                tempCrit=tempCrit.and(new Criteria(Column.getColumn("RequestTemplate_List", "IS_CATALOG_TEMPLATE"), isCatalog, QueryConstants.EQUAL));
            }
            // Unknown search keys throw before any search criteria are added.
            if(search_fields != null) {
                 isValidSearchField(search_fields);
                if(search_fields.has("status")) {
            	   String status_value = search_fields.getString("status");
                        // 'all' applies no status filter. 'active' requires that STATUS and a
                        // template that is not deleted. Any other value accepts a template with
                        // that STATUS or a deleted one.
                        if(!status_value.equalsIgnoreCase("all")){
                            if(status_value.equalsIgnoreCase("active")){
                            tempCrit=tempCrit.and(new Criteria(Column.getColumn("RequestTemplate_List", "STATUS"), status_value, 0 ,false));
                            tempCrit=tempCrit.and(new Criteria(Column.getColumn("RequestTemplate_List", "ISDELETED"), Boolean.valueOf(false), 0,false));
                            }else{
                                Criteria inActiveCriteria=new Criteria(Column.getColumn("RequestTemplate_List", "STATUS"), status_value, 0 ,false);
                                Criteria isDeletedCriteria=new Criteria(Column.getColumn("RequestTemplate_List", "ISDELETED"), Boolean.valueOf(true), 0,false);
                                tempCrit=tempCrit.and(inActiveCriteria.or(isDeletedCriteria));
                            }
                        }
                }

                if(search_fields.has("name")) {
                    String field_value = search_fields.getString("name");
                    tempCrit=tempCrit.and(new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATENAME"), "*"+field_value+"*",QueryConstants.LIKE,false));
                }
                if(search_fields.has("description")) {
                     String field_value = search_fields.getString("description");
                     tempCrit=tempCrit.and(new Criteria(Column.getColumn("RequestTemplate_List", "COMMENTS"),"*"+field_value+"*",QueryConstants.LIKE,false));
                }
                // Searching by creator needs AaaUser joined in for FIRST_NAME.
                if(search_fields.has("created_by")) {
                    sql.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
                    sql.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));
                    Join userJoin  = new Join("RequestTemplate_List", "AaaUser", new String[]{"CREATEDBY"}, new String[]{"USER_ID"},Join.LEFT_JOIN);
                    sql.addJoin(userJoin);
                    String field_value = search_fields.getString("created_by");
                    tempCrit=tempCrit.and(new Criteria(Column.getColumn("AaaUser","FIRST_NAME"),"*"+field_value+"*",QueryConstants.LIKE,false));
                }
                if(search_fields.has("service_category")) {
                    Long parent_service = search_fields.getLong("service_category");
                    tempCrit=tempCrit.and(new Criteria(Column.getColumn("RequestTemplate_List", "PARENT_SERVICE"), parent_service,QueryConstants.EQUAL));
                }
                // 'lifecycle' and 'timer' callers get every matching row without paging, plus a
                // service_category object on each template.
                if(search_fields.has("for"))
                {
                    forStr = search_fields.getString("for");
                    if(forStr.equalsIgnoreCase("lifecycle") || forStr.equalsIgnoreCase("timer"))
                    {
                        add_range = Boolean.FALSE;
                    }
                }
            }
			if (listInfo.has("gsearch")) {
				String value = listInfo.getString("gsearch");
				Criteria cri = new Criteria(
						Column.getColumn("RequestTemplate_List", "TEMPLATENAME"), "*" + value + "*", QueryConstants.LIKE,
						false);
				cri = cri.or(new Criteria(Column.getColumn("RequestTemplate_List", "COMMENTS"),
						"*" + value + "*", QueryConstants.LIKE, false));
				tempCrit = tempCrit.and(cri);
			}
            if (!isServiceCatalogModuleEnabled()){
                tempCrit=tempCrit.and(new Criteria(Column.getColumn("RequestTemplate_List", "IS_CATALOG_TEMPLATE"), Boolean.valueOf(false),QueryConstants.EQUAL));
            }
            sql.setCriteria(tempCrit);
            // Hook for MSP or SCP editions; in this class it returns the query unchanged.
            if(ServiceDeskUtil.isMSPOrSCP()){
                sql = getModifiedSqlForRequestTemplate(sql, listInfo);   
            }
            DataObject totaltempDO = DataAccessUtil.getInstance().get(sql);

            // Counted before the range is set, so total_count covers every match and not just the
            // page.
            int total_count = totaltempDO.size("RequestTemplate_List");
            if(add_range) {
                Range range = new Range(start_index, row_count);
                sql.setRange(range);
            }
            // All template-to-checklist links are read once, then counted per template in memory.
            SelectQuery checklistSql = new SelectQueryImpl(Table.getTable("RequestTemplate_Checklist"));
            checklistSql.addSelectColumn(Column.getColumn("RequestTemplate_Checklist", "TEMPLATECHECKLISTID"));
            checklistSql.addSelectColumn(Column.getColumn("RequestTemplate_Checklist", "TEMPLATEID"));
            checklistSql.addSelectColumn(Column.getColumn("RequestTemplate_Checklist", "CHECKLISTID"));
            DataObject checklistsDO = DataAccessUtil.getInstance().get(checklistSql);
            // On non-MSP licenses the criteria are set back to tempCrit, replacing any criteria
            // the edition hook put on the query.
            if(!ServiceDeskUtil.isMSPLicense()) {
                sql.setCriteria(tempCrit);
            }
            DataObject templatesDO = DataAccessUtil.getInstance().get(sql);
            Iterator itr = templatesDO.getRows("RequestTemplate_List");
            Boolean has_more_rows;
            DataObject servicedefinitionDO = null;
            servicedefinitionDO = getAllServicesDO();
            while(itr.hasNext()){
                Row tempRow = (Row) itr.next();
                Long serviceCategoryId = (Long) tempRow.get("PARENT_SERVICE");
                has_FAFR=false;
                JSONObject tempJSON = new JSONObject();
                Long tempId = (Long) tempRow.get("TEMPLATEID");
                String tempName = (String) tempRow.get("TEMPLATENAME");
                String comments = (String) tempRow.get("COMMENTS");
                Boolean show_to_requester = (Boolean) tempRow.get("SHOWTOREQUESTER");
                Long created_by = (Long) tempRow.get("CREATEDBY");
                // Each template row costs one user-name lookup and one rules lookup.
                String userName = ServiceDeskUtil.getInstance().getUserName(created_by);
                // Whether a template is the default is decided by comparing its name with the
                // built-in default template name.
                Boolean is_default_template = default_temp_name.equals(tempName);
                Boolean isActive = !(Boolean) tempRow.get("ISDELETED");
                isCatalog = (Boolean) tempRow.get("IS_CATALOG_TEMPLATE");
                module = isCatalog?"SERVICE":"INCIDENT";
                JSONObject noOfRulesObj = WOTemplateUtil.getInstance().getNoOfTemplateRules(tempId,module);
                JSONObject no_of_rules_obj=new JSONObject(noOfRulesObj.toString());
                JSONObject userIdObj = new JSONObject();
                userIdObj.put("id", created_by);
                userIdObj.put("name", userName);
                // has_fafr, and the rules object further down, are set only when the template has
                // at least one rule.
                if(noOfRulesObj.getInt("total_count")> 0){
                    has_FAFR =true; 
                }
                tempJSON.put("id",tempId);
                tempJSON.put("name",tempName);
                tempJSON.put("description", comments);
                tempJSON.put("show_to_requester", show_to_requester);
                tempJSON.put("created_by",userIdObj);
                tempJSON.put("inactive",!isActive);
                tempJSON.put("is_service_template",isCatalog);
                tempJSON.put("has_fafr", has_FAFR);
                tempJSON.put("is_default_template", is_default_template);
                JSONObject icon = new JSONObject();
                // Uploaded icons get an API url carrying an image token for the current user.
                // Templates without one point to the default icon for their kind.
                if(tempRow.get("IMAGE_MEDIAID") != null) {
                    icon.put("id", tempRow.getLong("IMAGE_MEDIAID"));
                    String key = "?key=" + InlineImageUtil.getInstance().getImageToken("request_template",
                        tempId, ServiceDeskUtil.getInstance().getUserId());
                    icon.put("content-url", "/api/v3/request_templates/" + tempId + "/images/" + (tempRow.getLong("IMAGE_MEDIAID"))+key);
                } else {
                    if(isCatalog){
                        icon.put("content-url", "/custom/templateicons/service-default.svg");
                    } else{
                        icon.put("content-url", "/custom/templateicons/incident-default.svg");
                    }
                }
                tempJSON.putOpt("icon",icon);     		
                if(has_FAFR){
                    tempJSON.put("rules", no_of_rules_obj);
                }
                int associatecCL = 0;
                Criteria clCrit = new Criteria(Column.getColumn("RequestTemplate_Checklist", "TEMPLATEID"), tempId, QueryConstants.EQUAL);
            	DataObject clDo = checklistsDO.getDataObject("RequestTemplate_Checklist", clCrit);
                if(clDo != null && clDo.containsTable("RequestTemplate_Checklist")) {
            		associatecCL = clDo.size("RequestTemplate_Checklist");
            	}
                tempJSON.put("checklists", associatecCL);
                String status = (String) tempRow.get("STATUS");
                // is_enabled comes from STATUS, while inactive comes from ISDELETED; the two are
                // set independently.
                Boolean isEnabled = status.equals("ACTIVE");
                tempJSON.put("is_enabled", isEnabled);
                if(forStr!=null && (forStr.equalsIgnoreCase("lifecycle")||forStr.equalsIgnoreCase("timer")))
                {
                    JSONObject service_category=new JSONObject();
                    if(serviceCategoryId!=null)
                    {
	                    Criteria sd_crt=new Criteria(Column.getColumn("ServiceDefinition", "SERVICEID"), serviceCategoryId,QueryConstants.EQUAL);
	                    // Read from the uncached full service list, so deleted categories still
	                    // resolve and are reported with inactive set to true.
	                    Row sdrow = servicedefinitionDO.getRow("ServiceDefinition", sd_crt);
	                    String name = (String) sdrow.get("NAME");
	                    boolean isdeleted = (Boolean) sdrow.get("ISDELETED");                    
	                    service_category.put("id",serviceCategoryId);
	                    service_category.put("name",name);
	                    service_category.put("inactive", isdeleted);
                    }                    
                    tempJSON.put("service_category",(serviceCategoryId==null)?JSONObject.NULL:(service_category));
                }
                templates.put(tempJSON);
            }
            has_more_rows= false;
            // Example: a request for 10 rows makes row_count 11. If 11 rows come back,
            // has_more_rows is true and the eleventh is dropped, leaving 10 rows and end_index =
            // start_index + 9.
            if(templates.length() == row_count)
            {
                has_more_rows = true;
                templates.remove(row_count-1);
            }
            // A size of -1 is treated as no rows, and start_index is reset to 0.
            if(total_count == -1)
            {
                    total_count = 0;
                    listInfo.put("start_index", 0);
            }
            if(sort_field.equals("")) {
                listInfo.remove("sort_field");
            }
            listInfo.put("row_count", templates.length());
            listInfo.put("end_index", start_index + templates.length() -1);
            listInfo.put("total_count", total_count);
            listInfo.put("has_more_rows",has_more_rows);
            req_templates_list.put("request_templates", templates);
        }
        return req_templates_list;
    }
    
    /**
     * Returns the query unchanged in this class; a subclass obtained through getInstance may
     * change it.
     */
    protected SelectQuery getModifiedSqlForRequestTemplate(SelectQuery sql,JSONObject listInfo ) throws Exception{
        return sql;
    }
    
    public JSONObject getUserServiceTemplates(String module) throws Exception {
        return getUserServiceTemplates(ServiceDeskUtil.getInstance().getUserId(), null, module);
    }
    
    public JSONObject getUserServiceTemplates(Long serviceId,String module) throws Exception{
        return getUserServiceTemplates(ServiceDeskUtil.getInstance().getUserId(), serviceId, module);
    }
    
    public JSONObject getUserServiceTemplates(Long userId,Long serviceId,String module){
        return getUserServiceTemplates(userId,serviceId,module,false);
    }
    
    /**
     * Starts from the user's cached template JSON, or from all templates when userId is null, and
     * filters each category to the module unless it is 'all'. With serviceId null, categories that
     * have templates are returned under service_categories. With a serviceId, only that category
     * is returned, under service_category. The include flag sends every category to the list
     * branch, so service_category is not filled when the flag is set. Errors are printed and an
     * empty or partial object is returned.
     */
    public JSONObject getUserServiceTemplates(Long userId,Long serviceId,String module, boolean includeEmptyCategoriesForModule ){
        JSONObject userServiceTempJSON = new JSONObject();
        try {
            JSONObject userTemplatesJSON = new JSONObject();
            if(userId==null){
            userTemplatesJSON = RequestTemplateCacheUtil.getInstance().getAllTemplatesJSON();
            }
            else{
            userTemplatesJSON = RequestTemplateCacheUtil.getInstance().getUserTemplatesJSON(userId);
            }
            JSONArray allServiceTemplates = (JSONArray) userTemplatesJSON.get(JSON_SERVICE_CATEGORIES);
            JSONArray moduleBasedTemplates = new JSONArray();
            for(int i=0;i<allServiceTemplates.length();i++){
                JSONObject serviceJSON = allServiceTemplates.getJSONObject(i);
                // getLong also parses the Others id stored as the string '-1' into -1, so
                // serviceId -1 can match it.
                Long serId = (Long) serviceJSON.getLong(JSON_ID);
                if(!module.equalsIgnoreCase("all")){
                    serviceJSON = getModuleBasedTemplates(serviceJSON, module);
                }
                
                if((serviceId==null && serviceJSON.getJSONArray(JSON_REQUEST_TEMPLATES).length()!=0) || includeEmptyCategoriesForModule==true){
                    moduleBasedTemplates.put(serviceJSON);
                }
                else if(serId.equals(serviceId)){
                    userServiceTempJSON.put(JSON_SERVICE_CATEGORY, serviceJSON);
                    break;
                }
            }
            if(serviceId==null){
                userServiceTempJSON.put(JSON_SERVICE_CATEGORIES, moduleBasedTemplates);
            }
            
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
        return userServiceTempJSON;
    }
    
    /**
     * Copies id, name, image and comments, and keeps only templates of the module's kind. A module
     * other than 'service' or 'incident' keeps none, which is why callers skip this step for
     * 'all'.
     */
    public JSONObject getModuleBasedTemplates(JSONObject serviceJSON,String module) {
        JSONObject moduleBasedJSON = new JSONObject();
        try{
            if(serviceJSON != null){
                JSONArray templatesList = serviceJSON.getJSONArray(JSON_REQUEST_TEMPLATES);
                moduleBasedJSON.put(JSON_ID, serviceJSON.get(JSON_ID));
                moduleBasedJSON.put(JSON_NAME, serviceJSON.get(JSON_NAME));
                moduleBasedJSON.put(JSON_IMAGE, serviceJSON.get(JSON_IMAGE));
                moduleBasedJSON.put(JSON_COMMENTS, serviceJSON.get(JSON_COMMENTS));
                JSONArray newTemplatesList = new JSONArray();
                for(int i=0; i<templatesList.length(); i++){
                    JSONObject templateJSON = templatesList.getJSONObject(i);
                    Boolean isCatalog = (Boolean) templateJSON.get(JSON_ISSERVICE);
                    if((isCatalog && module.equalsIgnoreCase("service"))||(!isCatalog && module.equalsIgnoreCase("incident"))){
                        newTemplatesList.put(templateJSON);
                    }
                }
                moduleBasedJSON.put(JSON_REQUEST_TEMPLATES, newTemplatesList);
            }
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
        return moduleBasedJSON;
    }

    /**
     * Cached per resource id under CATALOG_RESOURCE_QUESTIONS_RESID followed by the id, and
     * registered with Resource_Question. On a miss it is loaded through getResourceQuestionsSQL,
     * which orders questions by column and order.
     */
    public DataObject getResourceQuestionsDO(Long resid) throws Exception{
        DataObject qDO=null;
        Object qObj = SDCacheUtil.getFromCache("CATALOG_RESOURCE_QUESTIONS_RESID"+resid);
        if(qObj!=null){
            qDO = (DataObject)qObj;
        }
        else{
            ArrayList qTablesList = new ArrayList();
            qTablesList.add("Resource_Question");
            qDO = DataAccessUtil.getInstance().get(getInstance().getResourceQuestionsSQL(resid));
            SDCacheUtil.addToCache("CATALOG_RESOURCE_QUESTIONS_RESID"+resid, qDO, qTablesList);
        }
        return qDO;
    }
    
    /**
     * Returns an empty list when the archived work order is missing or has no service cost.
     * Otherwise it returns [cost, second entry of the template's cost details], with an empty
     * string when there are no cost details.
     */
    public ArrayList getTemplateCostInfoForArchiveReq(Long arcWoId) throws Exception {
        ArrayList returnValue = new ArrayList();
        SelectQuery sq = new SelectQueryImpl(Table.getTable("Arc_WorkOrder"));
        sq.addSelectColumn(Column.getColumn("Arc_WorkOrder", "WORKORDERID"));
        sq.addSelectColumn(Column.getColumn("Arc_WorkOrder", "TEMPLATEID"));
        sq.addSelectColumn(Column.getColumn("Arc_WorkOrder", "SERVICE_COST"));


        Criteria cri = new Criteria(
                Column.getColumn("Arc_WorkOrder", "WORKORDERID"),
                arcWoId,
                QueryConstants.EQUAL);

        sq.setCriteria(cri);

        DataObject dob = DataAccessUtil.getInstance().get(sq);

        if(!dob.isEmpty()) {
            Row row = dob.getFirstRow("Arc_WorkOrder");
            Double serviceCost = (Double) row.get("SERVICE_COST");

            if (serviceCost != null) {
                returnValue.add(serviceCost);

                Long templateId = (Long) row.get("TEMPLATEID");
                ArrayList costInfo = ServiceTemplateUtil.getInstance().getTemplateCostDetails(templateId);

                if (!costInfo.isEmpty()) {
                    returnValue.add((String) costInfo.get(1));
                } else {
                    returnValue.add("");
                }
            }
        }
        return returnValue;
    }
	
    public void reorderServiceCategories(JSONObject sortIndexJSON) throws Exception {
        reorderCatalog(null, sortIndexJSON, "ServiceDefinitionSort", "SERVICEID");
    }

    /**
     * Both 0 and -1 denote the Others category, which is stored with a null parent service.
     */
    public void reorderTemplates(Long serviceID, JSONObject sortIndexJSON) throws Exception {
        if (serviceID != null && (serviceID == 0 || serviceID == -1)) {
            serviceID = null;
        }
        reorderCatalog(serviceID, sortIndexJSON, "RequestTemplate_List", "TEMPLATEID");
    }

    /**
     * Applies a client map of id to sort index. Reordering is seeded first if it was never
     * enabled. The key '-1' stands for the Others entry, which has a null id. Partial input is
     * completed from the stored order, the result is checked, and it is written only when it
     * differs from what is stored. Invalid input throws. A system log entry records success or
     * failure, and the exception is rethrown.
     */
    protected void reorderCatalog(Long serviceID, JSONObject sortIndexJSON, String tableName, String columnName) throws Exception {
        DataObject sortDO = ResourcesUtil.getInstance().constructDataObject();
        Map<Long, Long> sortIndexInput = new HashMap<>();
        if (!isReorderEnabled()) {
            initializeReorder();
        }
        try {
            Iterator keys = sortIndexJSON.keys();
            while (keys.hasNext()) {
                // A non-numeric key throws NumberFormatException here, which the catch below logs
                // and rethrows.
                String keyStr = (String) keys.next();
                Long key = Long.valueOf(keyStr);
                Long index = sortIndexJSON.getLong(keyStr);
                if ("-1".equals(keyStr)) {
                    key = null;
                }
                sortIndexInput.put(key, index);
            }
            DataObject reorderDO = getReorderDO(tableName);
            // Edits are made on a clone, so the object taken from the cache is not changed by this
            // method.
            reorderDO = (DataObject) reorderDO.clone();
            Map<Long, Long> sortIndexInDB = new HashMap<>();
            List invalidParamsList = new LinkedList<>();
            // With separate incident and service lists, the templates of one category have two
            // independent index ranges. The input is first tried against the incident list, and
            // against the service list only if that check fails.
            if ("RequestTemplate_List".equals(tableName) && isServiceCatalogModuleEnabled() && !HdServiceDeskUtil.getInstance().isIncidentAndServiceMerged()) {
                Map<Long, Long> incidentSortIndexMap = new HashMap<>();
                sortIndexInDB = getReorderDOAsMap(reorderDO, "RequestTemplate_List", serviceID, Boolean.FALSE);
                if (sortIndexInput.size() > 0 && sortIndexInput.size() <= sortIndexInDB.size()) {
                    incidentSortIndexMap = autoAdjustSortIndices(sortIndexInput, sortIndexInDB);
                }
                // If the adjustment above was skipped, the incident map is still empty, which
                // checkForValidSortIndex rejects, and control moves to the service list.
                invalidParamsList = checkForValidSortIndex(incidentSortIndexMap, sortIndexInDB);
                if (!invalidParamsList.isEmpty()) {
                    sortIndexInDB = getReorderDOAsMap(reorderDO, "RequestTemplate_List", serviceID, Boolean.TRUE);
                    if (sortIndexInput.size() > 0 && sortIndexInput.size() < sortIndexInDB.size()) {
                        sortIndexInput = autoAdjustSortIndices(sortIndexInput, sortIndexInDB);
                    }
                    invalidParamsList = checkForValidSortIndex(sortIndexInput, sortIndexInDB);
                } else {
                    sortIndexInput = incidentSortIndexMap;
                }
            } else {
                sortIndexInDB = getReorderDOAsMap(reorderDO, tableName, serviceID, null);
                if (sortIndexInput.size() > 0 && sortIndexInput.size() < sortIndexInDB.size()) {
                    sortIndexInput = autoAdjustSortIndices(sortIndexInput, sortIndexInDB);
                }
                invalidParamsList = checkForValidSortIndex(sortIndexInput, sortIndexInDB);
            }
            if (!invalidParamsList.isEmpty()) {
                logger.log(Level.INFO, "Sort index from input data >>> {0}", sortIndexInput);
                logger.log(Level.INFO, "Sort index from database >>> {0}", sortIndexInDB);
                logger.log(Level.INFO, "Invalid parameters >>> {0}", invalidParamsList);
                throw new ServiceDeskException("Invalid parameters passed for sorting");
            }else if(!sortIndexInput.equals(sortIndexInDB)){
                sortDO = updateSortIndex(reorderDO, sortIndexInput, tableName, columnName);
                ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Reorder Request Catalog", ("ServiceDefinitionSort".equals(tableName) ? "Service categories" : "Request templates") + " reordered successfully", "", 2, 2);
                ResourcesUtil.getInstance().update(sortDO);
            }
        } catch (Exception e) {
            ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Reorder Request Catalog", "Error while reordering request catalog", e.toString(), 1, 2);
            throw e;
        }
    }

    /**
     * Category indices come from the service sort data; every other table reads the all-templates
     * cache.
     */
    public DataObject getReorderDO(String tableName) throws Exception {
        if ("ServiceDefinitionSort".equals(tableName)) {
            return RequestTemplateCacheUtil.getInstance().getServiceCategoriesReorderDO();
        }
        return RequestTemplateCacheUtil.getInstance().getAllTemplatesDOFromCache();
    }

    /**
     * Returns id to SORTINDEX for one table. For templates it is limited to one parent service
     * and, when the lists are separate, to one kind. The LinkedHashMap keeps row order, which
     * autoAdjustSortIndices uses to pair the remaining ids with the remaining indices.
     */
    private Map<Long, Long> getReorderDOAsMap(DataObject allRowsDO, String tableName, Long serviceID, Boolean isService) throws Exception {
        Map<Long, Long> sortMapDB = new LinkedHashMap<>();
        Criteria crit = null;
        String columnName = "SERVICEID";
        if ("RequestTemplate_List".equals(tableName)) {
            columnName = "TEMPLATEID";
            crit = new Criteria(Column.getColumn("RequestTemplate_List", "PARENT_SERVICE"), serviceID, QueryConstants.EQUAL);
            if (isServiceCatalogModuleEnabled() && !HdServiceDeskUtil.getInstance().isIncidentAndServiceMerged()) {
                crit = crit.and(new Criteria(Column.getColumn("RequestTemplate_List", "IS_CATALOG_TEMPLATE"), isService, QueryConstants.EQUAL));
            }
        }
        Iterator allRows = allRowsDO.getRows(tableName, crit);
        while (allRows.hasNext()) {
            Row row = (Row) allRows.next();
            Long rowId = (Long) row.get(columnName);
            Long rowSortIndex = (Long) row.get("SORTINDEX");
            sortMapDB.put(rowId, rowSortIndex);
        }
        return sortMapDB;
    }
 
    /**
     * Expects the id to have a row in the reorder data object; the row's SORTINDEX is returned as
     * stored.
     */
    public Long getSortIndexForId(Long id, String tableName) throws Exception {
        DataObject allRowsDO = getReorderDO(tableName);
        String columnName = "SERVICEID";
        if ("RequestTemplate_List".equals(tableName)) {
            columnName = "TEMPLATEID";
        }
        Criteria crit = new Criteria(Column.getColumn(tableName, columnName), id, QueryConstants.EQUAL);
        Row row = allRowsDO.getRow(tableName, crit);
        return (Long) row.get("SORTINDEX");
    }

    public Long getMaximumSortIndex(String tableName) throws Exception {
        return getMaximumSortIndex(tableName, null, null);
    }
    
    /**
     * Largest SORTINDEX in the scope, or 0 when the scope is empty. For templates the scope is one
     * parent service and, when the lists are separate, one kind.
     */
    public Long getMaximumSortIndex(String tableName, Long serviceID, Boolean isService) throws Exception {
        Long maxSortIndex = 0L;
        Criteria crit = null;
        DataObject allRowsDO = getReorderDO(tableName);
        if ("RequestTemplate_List".equals(tableName)) {
            crit = new Criteria(Column.getColumn("RequestTemplate_List", "PARENT_SERVICE"), serviceID, QueryConstants.EQUAL);
            if (isServiceCatalogModuleEnabled() && HdServiceDeskUtil.getInstance().isIncidentAndServiceMerged() == false) {
                crit = crit.and(new Criteria(Column.getColumn("RequestTemplate_List", "IS_CATALOG_TEMPLATE"), isService, QueryConstants.EQUAL));
            }
        }
        Iterator allRows = allRowsDO.getRows(tableName, crit);
        while (allRows.hasNext()) {
            Row row = (Row) allRows.next();
            Long rowSortIndex = (Long) row.get("SORTINDEX");
            if (maxSortIndex < rowSortIndex) {
                maxSortIndex = rowSortIndex;
            }
        }
        return maxSortIndex;
    }

    /**
     * Completes a partial reorder. Ids missing from the input take the stored indices the input
     * did not use, paired in stored order. Example: stored {A:1,B:2,C:3,D:4} with input {C:1,A:3}
     * leaves keys B, D and indices 2, 4, giving {C:1,A:3,B:2,D:4}.
     */
    private Map<Long, Long> autoAdjustSortIndices(Map<Long, Long> inputReorderMap, Map<Long, Long> dbReorderMap) {
        Map<Long, Long> finalReorderMap = new HashMap<>();
        finalReorderMap.putAll(inputReorderMap);
        List<Long> inputReorderKeys = new ArrayList<>(inputReorderMap.keySet());
        List<Long> inputReorderValues = new ArrayList<>(inputReorderMap.values());
        List<Long> dbReorderKeys = new ArrayList<>(dbReorderMap.keySet());
        List<Long> dbReorderValues = new ArrayList<>(dbReorderMap.values());
        dbReorderKeys.removeAll(inputReorderKeys);
        dbReorderValues.removeAll(inputReorderValues);
        for (int i = 0; i < dbReorderKeys.size() && i < dbReorderValues.size(); i++) {
            finalReorderMap.put(dbReorderKeys.get(i), dbReorderValues.get(i));
        }
        return finalReorderMap;
    }

    /**
     * Returns the names of bad parameters, empty when the input is valid. The input must be
     * non-empty and no larger than the stored set, every id must exist, and each id's stored index
     * must appear among the input indices, so the input reuses the stored index values. Example:
     * stored {A:1,B:2} with input {A:2,B:1} is valid; input {A:3,B:1} is flagged 'index', because
     * B's stored 2 is not in {3,1}.
     */
    private List checkForValidSortIndex(Map<Long, Long> inputReorderMap, Map<Long, Long> dbReorderMap) throws Exception{
        List paramsList = new LinkedList<>();
        if (inputReorderMap.size() <= dbReorderMap.size() && inputReorderMap.size() > 0) {
            List<Long> inputReorderKeys = new ArrayList<>(inputReorderMap.keySet());
            List<Long> inputReorderValues = new ArrayList<>(inputReorderMap.values());
            List<Long> dbReorderKeys = new ArrayList<>(dbReorderMap.keySet());
            if (!dbReorderKeys.containsAll(inputReorderKeys)) {
                paramsList.add("id");
            }
            for (Long id : inputReorderKeys) {
                if (!inputReorderValues.contains(dbReorderMap.get(id))) {
                    paramsList.add("index");
                }
            }
        } else {
            paramsList.add("id");
            paramsList.add("index");
        }
        return paramsList;
    }

    /**
     * Writes each new index into the matching row of the given data object; ids without a row are
     * ignored. Only the data object changes, and the caller persists it.
     */
    public DataObject updateSortIndex(DataObject reorderDO, Map<Long, Long> inputReorderMap, String tableName, String columnName) throws Exception {
        for (Map.Entry<Long, Long> entry : inputReorderMap.entrySet()) {
            Row changeRow = reorderDO.getRow(tableName, new Criteria(Column.getColumn(tableName, columnName), entry.getKey(), QueryConstants.EQUAL));
            if (changeRow != null) {
                changeRow.set("SORTINDEX", entry.getValue());
                reorderDO.updateRow(changeRow);
            }
        }
        return reorderDO;
    }

    /**
     * Seeds SORTINDEX for every category and template from the current cache order, saves it, and
     * turns on Custom_Sort_Enabled. Categories are numbered 1, 2, 3 and so on, then categories
     * with no templates, and finally the Others entry with a null SERVICEID. Within a category,
     * incident templates are numbered first. Service templates restart at 1 when the lists are
     * separate, and otherwise continue after the incident ones.
     */
    private void initializeReorder() throws Exception {
        DataObject templatesDO = RequestTemplateCacheUtil.getInstance().getAllTemplatesDOFromCache();
        DataObject sortObj = ResourcesUtil.getInstance().constructDataObject();
        Long siTemp;
        Long siService = 0L;
        Row sortService;
        Row sortTemplate;
        Row sortTemplate1;
        Row sortTemplate2;
        Iterator services = templatesDO.getRows("ServiceDefinition");
        while (services.hasNext()) {
            Row service = (Row) services.next();
            Long serviceId = (Long) service.get("SERVICEID");
            sortService = new Row("ServiceDefinitionSort");
            sortService.set("SERVICEID", serviceId);
            sortService.set("SORTINDEX", siService = (siService + 1));
            sortObj.addRow(sortService);
            siTemp = 0L;
            // incident templates
            Criteria crit = new Criteria(Column.getColumn("RequestTemplate_List", "PARENT_SERVICE"), serviceId, QueryConstants.EQUAL);
            Criteria incidentCrit = crit.and(new Criteria(Column.getColumn("RequestTemplate_List", "IS_CATALOG_TEMPLATE"), false, QueryConstants.EQUAL));
            Criteria serviceCrit = crit.and(new Criteria(Column.getColumn("RequestTemplate_List", "IS_CATALOG_TEMPLATE"), true, QueryConstants.EQUAL));
            Iterator templates1 = templatesDO.getRows("RequestTemplate_List", incidentCrit);
            while (templates1.hasNext()) {
                Row template1 = (Row) templates1.next();
                sortTemplate1 = (Row) template1.clone();
                sortTemplate1.set("SORTINDEX", siTemp = (siTemp + 1));
                sortObj.updateBlindly(sortTemplate1);
            }
            //service templates
            if (isServiceCatalogModuleEnabled() && !HdServiceDeskUtil.getInstance().isIncidentAndServiceMerged()) {
                siTemp = 0L;
            }
            Iterator templates2 = templatesDO.getRows("RequestTemplate_List", serviceCrit);
            while (templates2.hasNext()) {
                Row template2 = (Row) templates2.next();
                sortTemplate2 = (Row) template2.clone();
                sortTemplate2.set("SORTINDEX", siTemp = (siTemp + 1));
                sortObj.updateBlindly(sortTemplate2);
            }
        }
        //service categories without templates
        SelectQuery sql = new SelectQueryImpl(Table.getTable("ServiceDefinition"));
        sql.addSelectColumn(Column.getColumn("ServiceDefinition", "SERVICEID"));
        // The left join filtered on TEMPLATEID = null keeps only categories with no template rows.
        // This step reads the database, not the cache.
        sql.addJoin(new Join("ServiceDefinition", "RequestTemplate_List", new String[]{"SERVICEID"}, new String[]{"PARENT_SERVICE"}, Join.LEFT_JOIN));
        sql.setCriteria(new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"), null, QueryConstants.EQUAL));
        DataObject emptyCategoriesDO = DataAccessUtil.getInstance().get(sql);
        Iterator emptyCategories = emptyCategoriesDO.getRows("ServiceDefinition");
        while (emptyCategories.hasNext()) {
            Row emptyCategory = (Row) emptyCategories.next();
            Long catId = (Long) emptyCategory.get("SERVICEID");
            Row row = new Row("ServiceDefinitionSort");
            row.set("SERVICEID", catId);
            row.set("SORTINDEX", siService = (siService + 1));
            sortObj.addRow(row);
        }
        //others category
        sortService = new Row("ServiceDefinitionSort");
        // The Others entry has a null SERVICEID and is numbered after every other category seeded
        // here.
        sortService.set("SERVICEID", null);
        sortService.set("SORTINDEX", siService = (siService + 1));
        sortObj.addRow(sortService);
        siTemp = 0L;
        // Templates with no parent are numbered 1, 2, 3 and so on, regardless of kind.
        Iterator templates = templatesDO.getRows("RequestTemplate_List", new Criteria(Column.getColumn("RequestTemplate_List", "PARENT_SERVICE"), null, QueryConstants.EQUAL));
        while (templates.hasNext()) {
            Row template = (Row) templates.next();
            sortTemplate = (Row) template.clone();
            sortTemplate.set("SORTINDEX", siTemp = (siTemp + 1));
            sortObj.updateBlindly(sortTemplate);
        }
        ResourcesUtil.getInstance().update(sortObj);
        // The flag is set only after the update succeeds. If the update fails, reordering stays
        // off, and reorderCatalog seeds again on its next call.
        GlobalConfigUtil.getInstance().updateGlobalConfigValue("Custom_Sort_Enabled", "Request_Catalog", "true");
    }

    public void moveServiceToLastIndex(Long id) throws Exception {
        moveItemToLastIndex(id, "ServiceDefinitionSort", "SERVICEID", null, null, null,false);
    }

    public void moveTemplateToLastIndex(Long id, Long parentService,Long newParentService, Boolean isService,boolean isEdit) throws Exception {
        moveItemToLastIndex(id, "RequestTemplate_List", "TEMPLATEID", parentService, newParentService, isService,isEdit);
    }

    /**
     * Moves an item to the end of its list with two updates: the items after it shift down by one,
     * then the item gets the end index. Example: indices 1 to 5 with the item at 2; items 3, 4, 5
     * become 2, 3, 4 and the item becomes 5. On an edit, the end index is the new parent's maximum
     * plus one, while the shift applies within the old parent.
     */
    private void moveItemToLastIndex(Long id, String tableName, String columnName, Long parentService, Long newParentService, Boolean isService,boolean isEdit) throws Exception {
        Long oldSortIndex = getSortIndexForId(id, tableName);
        Long maxSortIndex = null;
        if(isEdit){
           maxSortIndex = getMaximumSortIndex("RequestTemplate_List", newParentService, isService) + 1;
        }else{
            maxSortIndex = getMaximumSortIndex(tableName, parentService, isService);
            // The item is already last, so there is nothing to shift.
            if (oldSortIndex.equals(maxSortIndex)) {
               return; 
            }
        }
        
        UpdateQuery updateQuery = new UpdateQueryImpl(tableName);
        Criteria crit = new Criteria(Column.getColumn(tableName, "SORTINDEX"), oldSortIndex, QueryConstants.GREATER_THAN);
        if ("RequestTemplate_List".equals(tableName)) {
            crit = crit.and(new Criteria(Column.getColumn("RequestTemplate_List", "PARENT_SERVICE"), parentService, QueryConstants.EQUAL));
            if (isServiceCatalogModuleEnabled() && HdServiceDeskUtil.getInstance().isIncidentAndServiceMerged() == false) {
                crit = crit.and(new Criteria(Column.getColumn("RequestTemplate_List", "IS_CATALOG_TEMPLATE"), isService, QueryConstants.EQUAL));
            }
        }
        updateQuery.setCriteria(crit);
        // SORTINDEX minus 1, computed in the database as a BIGINT.
        Column sortCol = Column.createOperation(Operation.operationType.SUBTRACT, Column.getColumn(tableName, "SORTINDEX"), 1);
        sortCol.setType(Types.BIGINT);
        updateQuery.setUpdateColumn("SORTINDEX", sortCol);
        ResourcesUtil.getInstance().update(updateQuery);
        
        UpdateQuery updateQuery2 = new UpdateQueryImpl(tableName);
        updateQuery2.setCriteria(new Criteria(Column.getColumn(tableName, columnName), id, QueryConstants.EQUAL));
        updateQuery2.setUpdateColumn("SORTINDEX", maxSortIndex);
        ResourcesUtil.getInstance().update(updateQuery2);
    }

    /**
     * Only the text 'true', in any letter case, turns custom ordering on.
     */
    public Boolean isReorderEnabled() throws Exception {
        String isReorderEnabled = GlobalConfigUtil.getInstance().getGlobalConfigValue("Custom_Sort_Enabled", "Request_Catalog");
        if ("true".equalsIgnoreCase(isReorderEnabled)) {
            return true;
        }
        return false;
    }

    /**
     * Sets every template SORTINDEX to 0 and deletes the ServiceDefinitionSort rows whose index is
     * not null. The Custom_Sort_Enabled flag is not changed here.
     */
    public void resetReorderData() throws Exception {
        UpdateQuery updateQuery = new UpdateQueryImpl("RequestTemplate_List");
        updateQuery.setUpdateColumn("SORTINDEX", 0L);
        ResourcesUtil.getInstance().update(updateQuery);
        
        Criteria deleteCrit = new Criteria(Column.getColumn("ServiceDefinitionSort", "SORTINDEX"), null, QueryConstants.NOT_EQUAL);
        ResourcesUtil.getInstance().delete(deleteCrit);
    }

    /**
     * Builds the flags and template lists for the new-request page. Users without CreateRequests
     * get an empty object. The role check uses the servlet request when one is given and the user
     * id otherwise. Merged setups get a single 'mergedservice' list; other setups get separate
     * incident and service lists, each with empty categories removed. Errors are printed and
     * whatever was built is returned.
     */
    public JSONObject getUserTemplatesJSON(HttpServletRequest request, Long userId) throws Exception {
        JSONObject templateJSON = new JSONObject();
        try{
        boolean is_templates_available = false;
        boolean is_userInRole = false;
        if (request != null) {
            is_userInRole = (request).isUserInRole("CreateRequests");
        } else {
            is_userInRole = ServiceDeskUtil.getInstance().isUserContainsRole("CreateRequests", userId);
        }

        if ((is_userInRole)) {
            is_templates_available = true;
            boolean isServiceCatalogEnabled = isServiceCatalogModuleEnabled();
            boolean isIncidentAndServiceMerged = HdServiceDeskUtil.getInstance().isIncidentAndServiceMerged();
            boolean isIncidentTemplateAvailable = isIncidentTemplatesAvailable();
            boolean isServiceTemplateAvailable = isServiceTemplatesAvailable();

            templateJSON.put("is_incident_templates_available", isIncidentTemplateAvailable);
            templateJSON.put("is_service_templates_available", isServiceTemplateAvailable);
            templateJSON.put("is_service_catalog_enabled", isServiceCatalogEnabled);
            templateJSON.put("ismerged", isIncidentAndServiceMerged);
            templateJSON.put("is_default_template_enabled", !HdServiceDeskUtil.getInstance().isDefaultRequestTemplateDisabled());
            templateJSON.put("not_redirect_to_new_request", !isRedirectedToNewRequest());
            templateJSON.put("is_enabled", is_templates_available);
            templateJSON.put("is_default_template_in_servicecategory", isDefaultTemplateAssocToSCategory());
            templateJSON.put("default_template_id", WOTemplateUtil.getInstance().getDefaultTemplateID());
            if (isIncidentAndServiceMerged) {
                String module = "all";
                JSONObject originalTemplates = getUserServiceTemplates(userId, null, module);
                JSONObject templates = ServiceDeskUtil.getInstance().convertJsontoJson2(originalTemplates);
                removeServiceWithEmptyTemplateList(templates);
                templateJSON.put("mergedservice", templates);
            } else {
                String module = "incident";
                JSONObject originalTemplates = getUserServiceTemplates(userId, null, module);
                JSONObject incidentTemplates = ServiceDeskUtil.getInstance().convertJsontoJson2(originalTemplates);
                removeServiceWithEmptyTemplateList(incidentTemplates);

                module = "service";
                originalTemplates = getUserServiceTemplates(userId, null, module);
                JSONObject serviceTemplates = ServiceDeskUtil.getInstance().convertJsontoJson2(originalTemplates);
                removeServiceWithEmptyTemplateList(serviceTemplates);

                templateJSON.put("incidenttemplates", incidentTemplates);
                templateJSON.put("servicetemplates", serviceTemplates);
            }
        }
        }catch(Exception e){
            e.printStackTrace();
        }
        return templateJSON;
    }

    /**
     * Removes entries in place. i is stepped back after each removal so the element that slides
     * into the freed slot is checked as well. Example: [empty, empty, C] removes both empty
     * entries and keeps C.
     */
    private void removeServiceWithEmptyTemplateList(JSONObject allTempJSON) {
        try {
            JSONArray allServiceJSON = allTempJSON.getJSONArray("service_categories");
            for (int i = 0; i < allServiceJSON.length(); i++) {
                JSONObject serviceJSON = allServiceJSON.getJSONObject(i);
                if (serviceJSON.getJSONArray("request_templates").length() == 0) {
                    allServiceJSON.remove(i);
                    i--;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Distinct parent category ids of active templates visible to the current user.
     * 'hasIncidentTemplates', or the catalog module being off, limits this to incident templates;
     * 'hasServiceTemplates' limits it to service templates; any other value keeps both kinds.
     * Templates without a category are excluded.
     */
    public ArrayList<Long> getServiceCategoryIdsWithActiveTemplate(String templateType) throws Exception {
        DataObject allTemplDO = RequestTemplateCacheUtil.getInstance().getAllTemplatesDOFromCache();
        Criteria serviceCrit = new Criteria(Column.getColumn("RequestTemplate_List", "PARENT_SERVICE"), null, QueryConstants.NOT_EQUAL);
        serviceCrit = serviceCrit.and(new Criteria(Column.getColumn("RequestTemplate_List", "ISDELETED"), Boolean.valueOf(false), QueryConstants.EQUAL));
        serviceCrit=serviceCrit.and(new Criteria(Column.getColumn("RequestTemplate_List", "STATUS"),"INACTIVE",QueryConstants.NOT_EQUAL));
        if("hasIncidentTemplates".equals(templateType) || !isServiceCatalogModuleEnabled()) {
            serviceCrit = serviceCrit.and(new Criteria(Column.getColumn("RequestTemplate_List", "IS_CATALOG_TEMPLATE"), Boolean.valueOf(false), QueryConstants.EQUAL));
        } else if("hasServiceTemplates".equals(templateType)) {
            serviceCrit = serviceCrit.and(new Criteria(Column.getColumn("RequestTemplate_List", "IS_CATALOG_TEMPLATE"), Boolean.valueOf(true), QueryConstants.EQUAL));
        }
        serviceCrit = serviceCrit.and(RequestTemplateQueryUtil.getInstance().getUserCriteriaForTemplates(ServiceDeskUtil.getInstance().getUserId()));
        Iterator templatesIter = allTemplDO.getRows("RequestTemplate_List", serviceCrit);
        ArrayList<Long> categoryIds = new ArrayList<Long>();
        while (templatesIter.hasNext()) {
            Row row = (Row) templatesIter.next();
            Long categoryId = (Long) row.get("PARENT_SERVICE");
            if (!categoryIds.contains(categoryId)) {
                categoryIds.add(categoryId);
            }
        }
        return categoryIds;
    }
    
    /**
     * Distinct parent category ids of templates whose name or comments contain the text.
     * applyScope takes precedence over activeOrInActive and limits results to active templates
     * visible to the user. activeOrInActive true selects active templates and false selects
     * deleted or inactive ones. Templates without a category are not excluded, so the list may
     * contain null.
     */
    public ArrayList<Long> getMatchedServiceCategoryIds(String templateName, Boolean templateType, boolean applyScope, Boolean activeOrInActive) throws Exception {
        DataObject allTemplDO = RequestTemplateCacheUtil.getInstance().getAllTemplatesDOFromCache();
        Criteria criteria = null;
        if(applyScope) {
            criteria = new Criteria(Column.getColumn("RequestTemplate_List", "ISDELETED"), Boolean.valueOf(false), QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn("RequestTemplate_List","STATUS"),"INACTIVE",QueryConstants.NOT_EQUAL,false));
            criteria = criteria.and(RequestTemplateQueryUtil.getInstance().getUserCriteriaForTemplates(ServiceDeskUtil.getInstance().getUserId()));
        } else if(activeOrInActive!=null){
        	if(activeOrInActive){
                criteria = new Criteria(Column.getColumn("RequestTemplate_List", "ISDELETED"), Boolean.FALSE, QueryConstants.EQUAL);
                criteria = criteria.and(new Criteria(Column.getColumn("RequestTemplate_List","STATUS"),"INACTIVE",QueryConstants.NOT_EQUAL));
            } else{
                criteria = new Criteria(Column.getColumn("RequestTemplate_List", "ISDELETED"), Boolean.TRUE, QueryConstants.EQUAL);
                criteria = criteria.or(new Criteria(Column.getColumn("RequestTemplate_List","STATUS"),"INACTIVE",QueryConstants.EQUAL));
            }
        }
        if(!isServiceCatalogModuleEnabled()){
        	Criteria templateTypeCri = new Criteria(Column.getColumn("RequestTemplate_List", "IS_CATALOG_TEMPLATE"), Boolean.valueOf(false), QueryConstants.EQUAL);
            criteria =  (criteria == null) ? templateTypeCri : criteria.and(templateTypeCri);
        }
        else if(templateType!=null){
            Criteria templateTypeCri = new Criteria(Column.getColumn("RequestTemplate_List", "IS_CATALOG_TEMPLATE"), templateType, QueryConstants.EQUAL);
            criteria = (criteria == null) ? templateTypeCri : criteria.and(templateTypeCri);
        }
    	Criteria serviceCrit = new Criteria(Column.getColumn("RequestTemplate_List","TEMPLATENAME"), templateName, QueryConstants.CONTAINS,false);
        serviceCrit = serviceCrit.or(new Criteria(Column.getColumn("RequestTemplate_List","COMMENTS"), templateName, QueryConstants.CONTAINS,false));
        serviceCrit = (criteria == null) ? serviceCrit : criteria.and(serviceCrit);

        Iterator templatesIter = allTemplDO.getRows("RequestTemplate_List", serviceCrit);
        ArrayList<Long> categoryIds = new ArrayList<Long>();
        while (templatesIter.hasNext()) {
            Row row = (Row) templatesIter.next();
            Long categoryId = (Long) row.get("PARENT_SERVICE");
            if (!categoryIds.contains(categoryId)) {
                categoryIds.add(categoryId);
            }
        }
        return categoryIds;
    }
    /**
     * True when the current user can see at least one active incident template with no category.
     * 'Default Service Item' is excluded, the default template is excluded for non-technicians
     * when the SSP setting disables it, and, when templateName is given, only templates whose name
     * or comments contain it count.
     */
    public boolean hasIncidentTemplateWithoutServiceCategory(String templateName) throws Exception {
        DataObject allTemplDO = RequestTemplateCacheUtil.getInstance().getAllTemplatesDOFromCache();
        Criteria serviceCrit = new Criteria(Column.getColumn("RequestTemplate_List", "PARENT_SERVICE"), null, QueryConstants.EQUAL);
        serviceCrit = serviceCrit.and(RequestTemplateQueryUtil.getInstance().getUserCriteriaForTemplates(ServiceDeskUtil.getInstance().getUserId()));
        serviceCrit = serviceCrit.and(new Criteria(Column.getColumn("RequestTemplate_List", "ISDELETED"), Boolean.valueOf(false), QueryConstants.EQUAL));
        serviceCrit=serviceCrit.and(new Criteria(Column.getColumn("RequestTemplate_List", "STATUS"),"INACTIVE",QueryConstants.NOT_EQUAL,false));
        if(!ServiceDeskUtil.getInstance().isTechnician() && "true".equalsIgnoreCase(GlobalConfigUtil.getInstance().getGlobalConfigValue("DISABLE_DEFAULT_REQUEST_TEMPLATE", "SSP"))){
        	serviceCrit = serviceCrit.and(new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATENAME"), defaultTemplate, QueryConstants.NOT_EQUAL,false));
        }
        serviceCrit = serviceCrit.and(new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATENAME"), defaultServiceItem, QueryConstants.NOT_EQUAL,false));
        serviceCrit = serviceCrit.and(new Criteria(Column.getColumn("RequestTemplate_List", "IS_CATALOG_TEMPLATE"), Boolean.valueOf(false), QueryConstants.EQUAL));
        if(templateName!=null) {
            Criteria cri = new Criteria(Column.getColumn("RequestTemplate_List","TEMPLATENAME"), templateName, QueryConstants.CONTAINS,false);
            cri = cri.or(new Criteria(Column.getColumn("RequestTemplate_List","COMMENTS"), templateName, QueryConstants.CONTAINS,false));
            serviceCrit = serviceCrit.and(cri);
        }
        Iterator templatesIter = allTemplDO.getRows("RequestTemplate_List", serviceCrit);
        return templatesIter.hasNext();
	}
    
    public JSONArray getTemplatesForCategory(Long serviceId, Boolean templateType, boolean applyScope, HashMap searchOption, Boolean activeOrInActive) throws Exception {
        return getTemplatesForCategory(serviceId, templateType, applyScope, searchOption, activeOrInActive, null);
    }
     
    /**
     * Lists the templates of one category as API JSON; a null serviceId means Others. The
     * visibility filters follow the same rules as getMatchedServiceCategoryIds. searchOption may
     * carry 'name' and 'description', which are OR-ed contains matches, and an 'ids' set that is
     * applied in memory after the criteria.
     */
    public JSONArray getTemplatesForCategory(Long serviceId, Boolean templateType, boolean applyScope, HashMap searchOption, Boolean activeOrInActive, ListInfo listInfo) throws Exception {
        DataObject allTemplDO = RequestTemplateCacheUtil.getInstance().getAllTemplatesDOFromCache();
        JSONArray templatesArray = new JSONArray();
        Criteria cri = new Criteria(Column.getColumn("RequestTemplate_List", "PARENT_SERVICE"), serviceId, QueryConstants.EQUAL);
        if(serviceId==null){
            // For Others, the 'Default Service Item' template is excluded by name.
            cri = cri.and(new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATENAME"), defaultServiceItem, QueryConstants.NOT_EQUAL,false));
        }
        // Non-technicians do not see the default template when the SSP setting disables it.
        if(!ServiceDeskUtil.getInstance().isTechnician() && "true".equalsIgnoreCase(GlobalConfigUtil.getInstance().getGlobalConfigValue("DISABLE_DEFAULT_REQUEST_TEMPLATE", "SSP"))) {
        	cri = cri.and(new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATENAME"), defaultTemplate, QueryConstants.NOT_EQUAL,false));
        }
        if(!isServiceCatalogModuleEnabled()){
            cri = cri.and(new Criteria(Column.getColumn("RequestTemplate_List", "IS_CATALOG_TEMPLATE"), Boolean.valueOf(false), QueryConstants.EQUAL));
        }
        else if(templateType!=null){
            cri = cri.and(new Criteria(Column.getColumn("RequestTemplate_List", "IS_CATALOG_TEMPLATE"), templateType, QueryConstants.EQUAL));
        }
        // applyScope takes precedence over activeOrInActive. With neither set, deleted and
        // inactive templates are included too.
        if(applyScope) {
            cri = cri.and(RequestTemplateQueryUtil.getInstance().getUserCriteriaForTemplates(ServiceDeskUtil.getInstance().getUserId()));
            cri = cri.and(new Criteria(Column.getColumn("RequestTemplate_List", "ISDELETED"), Boolean.FALSE, QueryConstants.EQUAL));
            cri = cri.and(new Criteria(Column.getColumn("RequestTemplate_List","STATUS"),"INACTIVE",QueryConstants.NOT_EQUAL));
        } else if(activeOrInActive!=null){
            if(activeOrInActive){
                cri = cri.and(new Criteria(Column.getColumn("RequestTemplate_List", "ISDELETED"), Boolean.FALSE, QueryConstants.EQUAL));
                cri = cri.and(new Criteria(Column.getColumn("RequestTemplate_List","STATUS"),"INACTIVE",QueryConstants.NOT_EQUAL));
            } else{
                Criteria inactiveCri = new Criteria(Column.getColumn("RequestTemplate_List", "ISDELETED"), Boolean.TRUE, QueryConstants.EQUAL);
                inactiveCri = inactiveCri.or(new Criteria(Column.getColumn("RequestTemplate_List","STATUS"),"INACTIVE",QueryConstants.EQUAL));
                cri = cri.and(inactiveCri);
            }
        }
        String templateNameSearchStr = (String)searchOption.get("name");
        String templateDescriptionSearchStr = (String)searchOption.get("description");
        if(templateNameSearchStr != null || templateDescriptionSearchStr != null) {
            Criteria searchCri = null;
            if(templateNameSearchStr != null) {
                searchCri = new Criteria(Column.getColumn("RequestTemplate_List","TEMPLATENAME"), templateNameSearchStr, QueryConstants.CONTAINS,false);
            }
            if(templateDescriptionSearchStr != null) {
                Criteria descCri = new Criteria(Column.getColumn("RequestTemplate_List","COMMENTS"), templateDescriptionSearchStr, QueryConstants.CONTAINS,false);
                if(searchCri == null) {
                	searchCri = descCri;
                } else {
                	searchCri = searchCri.or(descCri);
                }
            }
            cri = cri.and(searchCri);
        }

        HashSet templateIdsToSearch = (HashSet)searchOption.get("ids");
                
        Iterator templatesIter = allTemplDO.getRows("RequestTemplate_List", cri);
        while(templatesIter.hasNext()) {
            Row templateRow = (Row)templatesIter.next();
            Long templateId = (Long)templateRow.get("TEMPLATEID");
            JSONObject template = new JSONObject();
            // Rows outside a non-null 'ids' set are skipped even when they match the criteria.
            if(templateIdsToSearch == null || templateIdsToSearch.contains(templateId)) {
                template.put("id", templateId);
                template.put("name", (String)templateRow.get("TEMPLATENAME"));
                template.put("description", (String)templateRow.get("COMMENTS"));
                template.put("is_service_template", (Boolean)templateRow.get("IS_CATALOG_TEMPLATE"));
               // sort_index is included only while custom ordering is on.
               if(isReorderEnabled()) {
                   template.put("sort_index", (Long) templateRow.get("SORTINDEX"));
               }
                template.put("inactive", (Boolean) templateRow.get("ISDELETED"));
                String status = (String) templateRow.get("STATUS");
                Boolean isEnabled = "ACTIVE".equals(status);
                template.put("is_enabled", isEnabled);
                if(templateRow.get("IMAGE_MEDIAID") != null) {
                    EntityBeanObject eob = EntityBeanObject.getNewBeanObject(Entity.getByName("media"));
                    eob.putOpt("id", templateRow.getLong("IMAGE_MEDIAID"));
                    String path;
    				// Users with a request configuration role get an API path built from the
    				// navigation info. Other users get a fixed request-template image path.
    				if(ServiceDeskUtil.getInstance().isUserContainsRole("IncidentRequestConfig") || ServiceDeskUtil.getInstance().isUserContainsRole("ServiceRequestConfig") ){
                        NavigationInfo navigationInfo = new NavigationInfo(Entity.getByName("request_template"), templateId, EntityFields.getFieldByName(Entity.getByName("request_template"), "images"), null);
                        path = "/api/v3" + SDPAPIUtil.constructPath(navigationInfo, Entity.getByName("media"), null, templateRow.get("IMAGE_MEDIAID").toString(), null,false);
                    } else {
                        path = "/api/v3/requests/template/" + templateId +"/images/" + (templateRow.get("IMAGE_MEDIAID")).toString();
                    }
                    eob.putOpt("content-url", path);
                    template.put("icon", eob);
                } else {
                    JSONObject icon = new JSONObject();
                    if((Boolean)templateRow.get("IS_CATALOG_TEMPLATE")){
                        icon.put("content-url", "/custom/templateicons/service-default.svg");
                    } else{
                        icon.put("content-url", "/custom/templateicons/incident-default.svg");
                    }
                    template.putOpt("icon",icon);
                }
                templatesArray.put(template);
            }
        }

        return templatesArray;
    }
    
    /**
     * Only parent requests qualify, and only when the recommended template is null or differs from
     * the current one. Portal technicians need the ModifyRequests role; other requesters need
     * allowedToModifyRequest to return 1. A non-null recommended template must also be available
     * to the requester.
     */
    public boolean checkRecommendTemplateAllowed(Long requestId, Long recommendTemplateId, DataObject dob) throws Exception{
        boolean isAllowed=false;
        if(requestId!=null && dob!=null && dob.containsTable("WorkOrder")){
            Row woRow = dob.getFirstRow("WorkOrder");
            if((Boolean) woRow.get("ISPARENT")){
                Long currentTemplateId = (Long) woRow.get("TEMPLATEID");
                if(recommendTemplateId == null || !recommendTemplateId.equals(currentTemplateId)){
                    Long requesterId = (Long) woRow.get("REQUESTERID");
                    if(MDHUsers.getInstance().isPortalTechnician(requesterId)) {
                        isAllowed = HdServiceDeskUtil.getInstance().isUserContainsRole("ModifyRequests", requesterId);
                    } else {                            
                        isAllowed = HdServiceDeskUtil.getInstance().allowedToModifyRequest(requestId, "Requester", dob, false).equals(1l);
                    }
                    if(isAllowed && recommendTemplateId != null) {
                    	isAllowed = checkTemplateAvailability4User(recommendTemplateId, requesterId);
                    } 
                }
            }
        }
        return isAllowed;
    }
    
    /**
     * Id of the first resource that is linked both to the template and to the question. The inner
     * joins require both links, and the method expects such a row to exist.
     */
    public Long getResourceId(Long templateId, Long questionId) throws Exception {
    	SelectQuery sql = new SelectQueryImpl(Table.getTable("CatalogResource"));
    	Join resJoin = new Join("CatalogResource", "ResourceTemplateMapping", new String[]{"UID"},new String[]{"RESOURCEID"},Join.INNER_JOIN);
    	Join joinResQues = new Join("CatalogResource", "Resource_Question", new String[]{"UID"},new String[]{"CatResID"},Join.INNER_JOIN);
    	sql.addJoin(resJoin);
    	sql.addJoin(joinResQues);
    	Criteria cri=new Criteria(Column.getColumn("ResourceTemplateMapping","TEMPLATEID"),templateId,QueryConstants.EQUAL);
    	cri=cri.and(new Criteria(Column.getColumn("Resource_Question","QUESTIONID"),questionId,QueryConstants.EQUAL));
    	sql.setCriteria(cri);
    	sql.addSelectColumn(Column.getColumn("CatalogResource","*"));
    	DataObject resourceQuestionDO = DataAccessUtil.getInstance().get(sql);
    	Row row = resourceQuestionDO.getFirstRow("CatalogResource");
    	return (Long)row.get("UID");
    	}
    
    /**
     * Takes a question out of its slot. Questions after it in the same resource and column move up
     * by one; orders 1 to 4 losing 2 leave 3 and 4 as 2 and 3. A question that already holds data
     * is kept but parked at column and order -1, and it is also marked deleted when called from
     * the resource section entity with a real order. Outside that entity, the section is deleted
     * through the API when no rows remain after filtering, or when exactly one row remains and the
     * question was not in use.
     */
    public void updateQuestionOrder(Long resourceId, Long questionId, Long resQuesAssoId, Integer columnOrder, Integer columnIndex, boolean isQuestionInUse, boolean fromResourceSectionEntity) throws Exception{
        UpdateQuery updateQuery = new UpdateQueryImpl("Resource_Question");
        Criteria crit = new Criteria(Column.getColumn("Resource_Question", "QUESTION_ORDER"), columnOrder, QueryConstants.GREATER_THAN);
        crit = crit.and(new Criteria(Column.getColumn("Resource_Question", "CatResID"), resourceId, QueryConstants.EQUAL));
        crit = crit.and(new Criteria(Column.getColumn("Resource_Question", "QUESTION_COLUMN"), columnIndex, QueryConstants.EQUAL));
        updateQuery.setCriteria(crit);
        Column questionOrder=Column.createOperation(Operation.operationType.SUBTRACT, Column.getColumn("Resource_Question","QUESTION_ORDER"), 1);
        questionOrder.setType(Types.BIGINT);
        updateQuery.setUpdateColumn("QUESTION_ORDER", questionOrder);
        ResourcesUtil.getInstance().update(updateQuery);
      	if(isQuestionInUse) {
      		UpdateQuery updateQry= new UpdateQueryImpl("Resource_Question");
              updateQry.setCriteria(new Criteria(Column.getColumn("Resource_Question","UID"),resQuesAssoId,QueryConstants.EQUAL));
              updateQry.setUpdateColumn("QUESTION_COLUMN",-1);
              updateQry.setUpdateColumn("QUESTION_ORDER",-1);
              if(fromResourceSectionEntity && columnOrder.intValue() != -1) {
            	  updateQry.setUpdateColumn("IS_DELETED",true);
              }
              ResourcesUtil.getInstance().update(updateQry);
        }
        
        if(!fromResourceSectionEntity) {
        	DataObject resDO = getInstance().getResourceQuestionsDO(resourceId);
        	if(isQuestionInUse) {
        		// For an in-use question, rows parked at -1 and the question itself are ignored
        		// when deciding whether the section is now empty.
        		Criteria cri = new Criteria(Column.getColumn("Resource_Question", "QUESTION_COLUMN"), (Integer)(-1), QueryConstants.NOT_EQUAL);
                cri = cri.and(new Criteria(Column.getColumn("Resource_Question", "QUESTIONID"), questionId, QueryConstants.NOT_EQUAL));
                resDO=resDO.getDataObject("Resource_Question", cri);
        	}
        	if(!resDO.containsTable("Resource_Question") || (resDO.size("Resource_Question") == 1 && !isQuestionInUse)) {
        		SDPAPIUtil.invokeAPICall("resource_section",resourceId , EntityOperation.DELETE, null, null, null, false, ServiceDeskUtil.getInstance().getUserId(), false, null);
        	}                       
        }
    }

    /**
     * Finds the next free slot in a resource as [column, order]. It takes the highest order in
     * column 1 and in column 2 and picks the shorter column, with column 1 winning a tie. When
     * only column 1 has questions, expendable resources start column 2 and other resources
     * continue column 1. Example: maximums 3 and 2 give [2, 3]; an empty resource gives [1, 1].
     */
    public ArrayList getQuestionOrderColumn(Long resID) throws Exception {
    	DataObject resDO = getInstance().getResourceQuestionsDO(resID);
        Iterator rows = resDO.getRows("Resource_Question");
        ArrayList list = new ArrayList();
        int orderCol1 = 0;
        int orderCol2 = 0;
        while(rows.hasNext()) {
        	Row row = (Row)rows.next();
        	if(orderCol1 < ((Integer)row.get("QUESTION_ORDER")).intValue() && ((Integer)row.get("QUESTION_COLUMN")).intValue() == 1) {
        		orderCol1 = (Integer)row.get("QUESTION_ORDER");
        	} else if(orderCol2 < ((Integer)row.get("QUESTION_ORDER")).intValue() && ((Integer)row.get("QUESTION_COLUMN")).intValue() == 2) {
        			orderCol2 = (Integer)row.get("QUESTION_ORDER");
        	}
        }	
        if(orderCol1 <= orderCol2) {
        	list.add(1);
        	list.add(orderCol1+1);
        } else if(orderCol2==0){
  		  DataObject catres = ResourceQuestionUtil.getInstance().getServiceResourcesDO();
  		  Criteria crit=new Criteria(Column.getColumn("CatalogResource","UID"),resID,QueryConstants.EQUAL);
  		  Row row = catres.getRow("CatalogResource", crit);
          if((Boolean)row.get("IS_EXPENDABLE")){
        	  list.add(2);
              list.add(orderCol2+1);
          }
          else{
        	  list.add(1);
              list.add(orderCol1+1);
          }
        } else if(orderCol1 > orderCol2) {
        	list.add(2);
            list.add(orderCol2+1);
        }
        return list;
    }
    
    /**
     * Checks whether any request stores a value in the question's column. The value must be
     * non-null, and for Single Line fields also non-empty, optionally only on work orders of the
     * given templates. At most one row is fetched, and 15 is passed to the executor, which the log
     * treats as a limit in seconds. Any failure returns true, so the question counts as in use
     * when the check cannot finish.
     */
    public boolean isResourceQuestionUsedInRequest(final String tableName, final String columnName, final String fieldType, final Object[] templateIds) throws Exception {
        SelectQuery sql = new SelectQueryImpl(Table.getTable(tableName));
        sql.addSelectColumn(Column.getColumn(tableName, columnName));
        sql.addSelectColumn(Column.getColumn(tableName, "WORKORDERID"));
        Criteria delCrit = new Criteria(Column.getColumn(tableName,columnName), null, QueryConstants.NOT_EQUAL);
        
        if("CheckBox".equalsIgnoreCase(fieldType)) {
        	sql.addSelectColumn(Column.getColumn(tableName, "ID"));
        } else if("Single Line".equalsIgnoreCase(fieldType)) {
        	delCrit = delCrit.and(new Criteria(Column.getColumn(tableName,columnName), "", QueryConstants.NOT_EQUAL));
        }
        
        if(templateIds!=null && templateIds.length > 0){
            sql.addJoin(new Join(tableName, "WorkOrder", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, Join.INNER_JOIN));
            delCrit = delCrit.and(new Criteria(Column.getColumn("WorkOrder", "TEMPLATEID"), templateIds, QueryConstants.IN));
        }

        sql.setCriteria(delCrit);
        sql.setRange(new Range(0,1));
        try{
        return SDQueryExecutor.execQuery(RelationalAPI.getInstance().getSelectSQL(sql), new SDQueryExecutor.SDDataSetTransformer<Boolean>(){
            @Override
            public Boolean transform(DataSet ds) throws SQLException{
                // ds.next() reports whether at least one row came back.
                return ds.next();
            }
        }, 15);
        }catch(Exception ex){
            if (ex instanceof SQLException ) {
                logger.log(Level.SEVERE, "The Query to check the question usage in request has exceed 15 seconds. Table : {0} | Column : {1} | Template : {2}.", new Object[]{tableName, columnName,templateIds});
            } else {
                logger.log(Level.SEVERE, "Exception occurred when trying to check the question usage in Requests. Table : {0} | Column : {1} | Template : {2}.\n Message : {3}", new Object[]{tableName, columnName,templateIds,ex.getMessage()});
            }
            return true;
        }
    }    

    /**
     * Checks the section's questions one at a time and stops at the first one that holds request
     * data. A section without questions is not in use. Each question id is expected to have a
     * ColumnAliases row.
     */
    public boolean isResourceSectionUsedInRequest( Long sectionId, Object[] templateIds) throws Exception {
		boolean isSectionInUse = false;
        DataObject resourceQuestionDO = getResourceQuestionsDO(sectionId);
        if( resourceQuestionDO.containsTable( "Resource_Question" )) {
        		Iterator questionsIterator =  resourceQuestionDO.getRows( "Resource_Question" );		   
			    DataObject columnAliasesDO = RequestTemplateCacheUtil.getInstance().getAllRequestUDFDOFromCache();		   
        		while(questionsIterator.hasNext() && !isSectionInUse) {
        			Row questionRow = (Row) questionsIterator.next();		   
        			Row columnAliasesRow = columnAliasesDO.getRow( "ColumnAliases", new Criteria( Column.getColumn( "ColumnAliases", "COLUMNALIASESID"), questionRow.getLong( "QUESTIONID"), QueryConstants.EQUAL));		   
        			isSectionInUse = isResourceQuestionUsedInRequest(columnAliasesRow.getString("TABLENAME"),columnAliasesRow.getString("COLUMNNAME"),columnAliasesRow.getString("FIELD_TYPE"),templateIds);
               }
        }     	   
		return isSectionInUse;
   }
	
    /**
     * Clears resource question values in the 'S'-prefixed copies of the request tables for work
     * orders of the given templates. usageObj maps a table name to the column names to clear; when
     * it is null, it is built from the resource's questions through their ColumnAliases rows. Each
     * table gets one update that sets all its listed columns to null, joined to SWorkOrder to
     * filter by TEMPLATEID.
     */
    public void deleteResourceDataInMaintenance(Long resourceId, Object[] templateIds, JSONObject usageObj) throws Exception {
    	if(usageObj == null) {
    		usageObj = new JSONObject();
        	Iterator resourceQuestionsIterator = getResourceQuestionsDO(resourceId).getRows("Resource_Question");
        	DataObject columnAliasesDO = RequestTemplateCacheUtil.getInstance().getAllRequestUDFDOFromCache();    	
        	while(resourceQuestionsIterator.hasNext()){
        		Row resourceQuestionRow = (Row)resourceQuestionsIterator.next();
        		Row columnAliasesRow = columnAliasesDO.getRow("ColumnAliases",new Criteria(Column.getColumn("ColumnAliases","COLUMNALIASESID"), resourceQuestionRow.getLong("QUESTIONID"),QueryConstants.EQUAL));
        		String tableName = columnAliasesRow.getString("TABLENAME");
        		String columnName = columnAliasesRow.getString("COLUMNNAME");
        		if(!usageObj.has(tableName)) {
        			usageObj.put(tableName, new JSONArray());
        		}
        		// Columns of the same table collect in one array, so each table receives a single
        		// update.
        		usageObj.getJSONArray(tableName).put(columnName);
        	}
       }
       Iterator<String> tableIterator = usageObj.keys();
       while(tableIterator.hasNext()) {
    	   String tableName = tableIterator.next();
    	   String maintenanceTableName = "S" + tableName;
    	   UpdateQuery updateQuery = new UpdateQueryImpl(maintenanceTableName);
    	   for(int colIndex=0;colIndex<usageObj.getJSONArray(tableName).length();colIndex++) {
    		   updateQuery.setUpdateColumn(usageObj.getJSONArray(tableName).getString(colIndex), null);	
    	   }
    	   updateQuery.addJoin(new Join(maintenanceTableName, "SWorkOrder", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"},Join.INNER_JOIN));
    	   updateQuery.setCriteria(new Criteria(Column.getColumn("SWorkOrder", "TEMPLATEID"), templateIds, QueryConstants.IN));
    	   DataAccessUtil.getInstance().update(updateQuery);
       }
    }
    
    /**
     * Filters the shared resource-question data object to the given question ids. Deleted
     * associations are excluded unless includeInActive is true.
     */
    public DataObject getResourceQuestionDOForQuestion(Long[] questionIds,boolean includeInActive ) throws Exception{
        DataObject qDO = ResourceQuestionUtil.getInstance().getResourceQuestionDO();
        Criteria crit = new Criteria(Column.getColumn("Resource_Question","QUESTIONID"), questionIds,QueryConstants.IN);
        if(!includeInActive) {
        	crit = crit.and(new Criteria(Column.getColumn("Resource_Question","IS_DELETED"), false,QueryConstants.EQUAL));
        }
        qDO = qDO.getDataObject("Resource_Question", crit);
        return qDO;
    }
    
    /**
     * Moves every active association of the given questions to the next free slot of its resource,
     * as computed by getQuestionOrderColumn, and saves all changes in one update.
     */
    public void resetTheQuestionPositionInResourceAsso(final Long[] questionIds) throws Exception {
    	DataObject dobj = ServiceCatalogUtil.getInstance().getResourceQuestionDOForQuestion(questionIds,false);
        Iterator iter = dobj.getRows("Resource_Question");
        while(iter.hasNext()) {
            Row row=(Row)iter.next();
            Long resQuesAssoId = (Long)row.get("UID");
            Long resId = (Long)row.get("CatResID");
            Long questionId = (Long)row.get("QUESTIONID");
        	ArrayList list = getQuestionOrderColumn(resId);
            row.set("QUESTION_COLUMN", list.get(0));
            row.set("QUESTION_ORDER", list.get(1));
            dobj.updateRow(row);
        }
        ResourcesUtil.getInstance().update(dobj);
        
    }

    /**
     * Requires both the catalog module to be enabled and the ServiceRequestConfig role in the API
     * context.
     */
    public boolean isUserHasAccessForServiceBR() throws Exception {
        return isServiceCatalogModuleEnabled() && ServiceDeskUtil.getInstance().isUserContainsRoleInAPIContext("ServiceRequestConfig");
    }
    
    public Boolean isUserSLAEnabled() throws Exception {
        String isUserSLAEnabled = GlobalConfigUtil.getInstance().getGlobalConfigValue("USER_SELECTION_ENABLED", "SERVICE_SLA");
        return "true".equalsIgnoreCase(isUserSLAEnabled);
    }
    
    /**
     * Loads a published field's selectable values through internal list API calls on its reference
     * entity, 100 at a time, as the current user. Each option gets id, name and order and, when
     * the field's additional attributes enable them, cost and images. Fields that are not
     * published get an empty array.
     */
    public JSONArray getUDFOptionsForResource(DynamicField fieldObj, JSONObject searchCriteria) throws Exception {
    	JSONArray options = new JSONArray();
    	if(!"published".equals(fieldObj.getStatus())) {
    		return options;
    	}
    	String entityName = fieldObj.getRefEntityName();
    	String apiUrl = "/requests/"+fieldObj.getName();
    	
    	JSONObject listInfo = new JSONObject();
        listInfo.put("start_index", 1);
        listInfo.put("row_count", "100");
        if(searchCriteria != null){
        	listInfo.put("search_criteria", searchCriteria);
        } 
       
        JSONObject additionalConfig = fieldObj.getAdditionalAttributes();
        Boolean enable_cost = (additionalConfig != null && additionalConfig.opt("enable_cost") != null && additionalConfig.optBoolean("enable_cost"));
        Boolean enable_image = (additionalConfig != null && additionalConfig.opt("enable_image") != null && additionalConfig.optBoolean("enable_image"));
        
        boolean hasMoreRows = true;
        while(hasMoreRows) {
        	InternalAPICallDetail.InternalAPICallResult internalAPICallResultForOptions = ((InternalAPICallDetail.GetListAPICallBuilder)((InternalAPICallDetail.GetListAPICallBuilder)((InternalAPICallDetail.GetListAPICallBuilder)((InternalAPICallDetail.GetListAPICallBuilder)((InternalAPICallDetail.GetListAPICallBuilder)InternalAPICallDetail.InternalAPICallBuilder.getBuilderForGetListAPI(Entity.getByName(entityName),listInfo).setAPIURL(apiUrl)).setNavInfo(APIFrameworkUtil.getNavigationInfo(apiUrl)))
                     .setSkipAuthorization(Boolean.FALSE)).setConvenienceOperation("allowed_values"))
                     .setUserId(ServiceDeskUtil.getInstance().getUserId())).buildAndInvoke();
        	// A failed call ends the loop and keeps the options gathered from earlier pages.
        	if(!internalAPICallResultForOptions.isAPICallSuccessfull()) {
        		hasMoreRows = false;
        		continue;
        	}
    		JSONObject resultObj = internalAPICallResultForOptions.getResultJSON();
    		JSONArray optionsArray = resultObj.getJSONArray(fieldObj.getName());
    		 
       		for(int i=0;i<optionsArray.length();i++) {
    			JSONObject optionObject = optionsArray.optJSONObject(i);
    			JSONObject udfOption = new JSONObject();
    			udfOption.put("id", optionObject.optString("id"));
    			udfOption.put("name", optionObject.optString("name"));
    			// order is the position within the current page, so it restarts at 0 on each page.
    			udfOption.put("order", i);
    			// For entities other than request_option, cost comes straight from the option, or
    			// 0.00 when missing or empty, and one image comes from the product or software
    			// primary icon. For request_option values, cost is read from additional_attributes
    			// and every picture flagged primary is kept.
    			if(entityName != null && !entityName.equalsIgnoreCase("request_option")){
    				if(enable_cost) {
        				if(optionObject.opt("cost") != null && !"".equals(optionObject.optString("cost"))){
        					udfOption.put("cost", optionObject.optString("cost"));
        				} else {
        					udfOption.put("cost", "0.00");
        				}
	                }
        			if(enable_image && (optionObject.optJSONObject("product_primary_icon") != null || optionObject.optJSONObject("software_primary_image") != null)){
        				JSONObject productIcon = (optionObject.optJSONObject("product_primary_icon") != null) ? optionObject.optJSONObject("product_primary_icon") : optionObject.optJSONObject("software_primary_image");
        				JSONArray imagesArray = new JSONArray();
        				imagesArray.put(productIcon.optString("content-url"));
        				udfOption.put("images", imagesArray);
        			} 
    			} else {
    				JSONObject additionalAttributes = optionObject.optJSONObject("additional_attributes");
    				if(enable_cost && additionalAttributes != null && additionalAttributes.has("cost")){
        				if(additionalAttributes.opt("cost") != null && !"".equals(additionalAttributes.optString("cost"))){
        					udfOption.put("cost", additionalAttributes.optString("cost"));
        				} else {
        					udfOption.put("cost", "0.00");
        				}
	                }
        			if(enable_image && optionObject.optJSONArray("pictures") != null){
        				JSONArray picturesArray = optionObject.optJSONArray("pictures");
        				JSONArray imagesArray = new JSONArray();
        				for(int j=0;j<picturesArray.length();j++) {
        					JSONObject imagesContent = picturesArray.optJSONObject(j);
        					if(imagesContent.has("primary") && imagesContent.optBoolean("primary")){
        						imagesArray.put(imagesContent.optString("content-url"));
        					}
        				}
        				udfOption.put("images", imagesArray);
        			}
    			}
    			options.put(udfOption);
    		}
       		hasMoreRows = (resultObj.get("list_info") instanceof JSONObject && resultObj.getJSONObject("list_info").has("has_more_rows") && resultObj.getJSONObject("list_info").getBoolean("has_more_rows"));
            // Only request_option fields and fields with criteria read past the first page; all
            // other fields stop after the first 100 values.
            if(!("request_option".equals(fieldObj.getRefEntityName())||fieldObj.getCriteria()!=null)){
                break;
            }
            listInfo.put("start_index", listInfo.getInt("start_index") + 100);
    	}
        return options;
    }

    /**
     * Builds a query, without select columns, for business rules that update the given SLA. It
     * matches top-level rules with an SLA update action for slaId, OR rules whose actions call a
     * sub-rule that has such an action. The sub-rule branch uses aliased joins back onto WFRule
     * and its action tables, and is embedded as an IN subquery on RULEID.
     */
    public SelectQuery getAssociatedRulesDO(Long slaId) throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable("WFRule"));
		Join actionMap = new Join("WFRule", "WFRule_Action_Map",
				new String[] { "RULEID" }, new String[] { "RULEID" },
				Join.INNER_JOIN);
		query.addJoin(actionMap);
		Join wfActionJoin = new Join("WFRule_Action_Map", "WFAction",
				new String[] { "ACTIONID" }, new String[] { "ACTIONID" },
				Join.INNER_JOIN);
		query.addJoin(wfActionJoin);
		Join wfslaMapping = new Join("WFAction", "RequestWFSLAUpdateAction",
				new String[] { "ACTIONID" }, new String[] { "ACTIONID" },
				Join.LEFT_JOIN);
		query.addJoin(wfslaMapping);
		Join ruleGroupJoin = new Join("WFRule", "WFGroup",
				new String[] { "GROUPID" }, new String[] { "ID" },
				Join.INNER_JOIN);
		query.addJoin(ruleGroupJoin);
		Criteria criteria = new Criteria(Column.getColumn("WFRule", "RULE_TYPE"),
				"business_rules", QueryConstants.EQUAL);
		criteria = criteria.and(new Criteria(Column.getColumn("WFRule",
				"IS_SUBRULE"), false, QueryConstants.EQUAL));
		criteria = criteria.and(new Criteria(Column.getColumn(
				"RequestWFSLAUpdateAction", "SLAID"), slaId, QueryConstants.EQUAL));

		// Query to fetch rules with SUB-rules associated to the SLA.. To apply
		// criteria on SLA..
		// SubRules are the rule which can be associated while configuring the
		// action in rules.
		SelectQuery selectQuery = new SelectQueryImpl(
				Table.getTable("WFRule"));

		Join join = new Join("WFRule", "WFRule_Action_Map",
				new String[] { "RULEID" }, new String[] { "RULEID" },
				Join.INNER_JOIN);
		selectQuery.addJoin(join);
		Join actionSubruleJoin = new Join("WFRule_Action_Map",
				"WFActionSubRule", new String[] { "ACTIONID" },
				new String[] { "ACTIONID" }, Join.LEFT_JOIN);
		selectQuery.addJoin(actionSubruleJoin);
		Join subruleJoin = new Join("WFActionSubRule", "WFRule",
				new String[] { "SUBRULEID" }, new String[] { "RULEID" },
				"WFActionSubRule", "WFRULE_ALIAS", Join.LEFT_JOIN);
		selectQuery.addJoin(subruleJoin);
		Join subruleActionMap = new Join("WFRule", "WFRule_Action_Map",
				new String[] { "RULEID" }, new String[] { "RULEID" },
				"WFRULE_ALIAS", "WFRULE_ACTION_MAP_ALIAS", Join.LEFT_JOIN);
		selectQuery.addJoin(subruleActionMap);
		Join subruleActionJoin = new Join("WFRule_Action_Map", "WFAction",
				new String[] { "ACTIONID" }, new String[] { "ACTIONID" },
				"WFRULE_ACTION_MAP_ALIAS", "WFACTION_ALIAS", Join.LEFT_JOIN);
		selectQuery.addJoin(subruleActionJoin);
		Join subruleslaMapping = new Join("WFAction",
				"RequestWFSLAUpdateAction", new String[] { "ACTIONID" },
				new String[] { "ACTIONID" }, "WFACTION_ALIAS",
				"REQUESTWFSLAUPDATEACTION_ALIAS", Join.LEFT_JOIN);
		selectQuery.addJoin(subruleslaMapping);
		Criteria subRuleCriteria = new Criteria(Column.getColumn(
				"WFRULE_ALIAS", "RULE_TYPE"), "business_rules",
				QueryConstants.EQUAL);
		subRuleCriteria = subRuleCriteria
				.and(new Criteria(Column.getColumn("WFRULE_ALIAS",
						"IS_SUBRULE"), true, QueryConstants.EQUAL));
		subRuleCriteria = subRuleCriteria.and(new Criteria(Column.getColumn(
				"REQUESTWFSLAUPDATEACTION_ALIAS", "SLAID"), slaId,
				QueryConstants.EQUAL));
		selectQuery.setCriteria(subRuleCriteria);
		selectQuery.addSelectColumn(Column.getColumn("WFRule", "RULEID"));
		DerivedColumn derivedColumn = new DerivedColumn("RULEID", selectQuery);
		Criteria criteria2 = new Criteria(Column.getColumn("WFRule",
				"RULEID"), derivedColumn, QueryConstants.IN);
		query.setCriteria(criteria.or(criteria2));
		return query;
	}

    /**
     * Adds a distinct RULEID count to that query. A null SLA id counts as 0, and Math.toIntExact
     * throws if the count does not fit in an int.
     */
    public Integer getAssociatedRulesCount(Long slaId) throws Exception {
        if(slaId != null) {
            SelectQuery query = getAssociatedRulesDO(slaId);
            query.addSelectColumn(Column.getColumn("WFRule","RULEID").distinct().count());
            Long count = DButilities.getInstance().executeAndGetCountFromDB(query,1);
            return Math.toIntExact(count);
        }
        return 0;
    }

    /**
     * Caches the ids of every service SLA once under SERVICE_SLA, registered with SLADefinition,
     * and tests whether slaId is among them.
     */
    public Boolean isServiceSLA(final Long slaId) throws Exception{
        DataObject slaDO = (DataObject)SDCacheUtil.getFromCache("SERVICE_SLA");
        if(slaDO == null) {
            ArrayList tablesList = new ArrayList();
            tablesList.add("SLADefinition");
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("SLADefinition"));
            sql.addSelectColumn(Column.getColumn("SLADefinition", "SLAID"));
            sql.setCriteria(new Criteria(Column.getColumn("SLADefinition", "ISSERVICESLA"), true,
                QueryConstants.EQUAL));
            slaDO = DataAccessUtil.getInstance().get(sql);
            SDCacheUtil.addToCache("SERVICE_SLA",slaDO,tablesList);
        }
        Row row = slaDO.getRow("SLADefinition",new Criteria(Column.getColumn("SLADefinition","SLAID"),slaId,QueryConstants.EQUAL));
        return (row != null);
    }

    /**
     * Double-checked fill: the cache is read again inside the lock on this instance, so callers
     * that race on a miss do not both run the query.
     */
    public DataObject getServiceDefinitionDetails() throws Exception {
        DataObject serviceDO = (DataObject) CacheUtil.getFromCache("SERVICE_CATEGORY_DETAILS");

        if (serviceDO == null) {
        	synchronized(this) {
        		serviceDO = (DataObject) CacheUtil.getFromCache("SERVICE_CATEGORY_DETAILS");
	        	if(serviceDO == null) {
		            SelectQuery sql = new SelectQueryImpl(Table.getTable("ServiceDefinition"));
		            sql.addSelectColumn(Column.getColumn("ServiceDefinition", "SERVICEID"));
		            sql.addSelectColumn(Column.getColumn("ServiceDefinition", "NAME"));
		            sql.addSelectColumn(Column.getColumn("ServiceDefinition", "CIID"));
		            sql.addSelectColumn(Column.getColumn("ServiceDefinition", "ISDELETED"));
		            serviceDO = DataAccessUtil.getInstance().get(sql);
		            List<String> tableList = new ArrayList<>();
		            tableList.add("ServiceDefinition");
		            CacheUtil.addToCache("SERVICE_CATEGORY_DETAILS", serviceDO, tableList);
	        	}
        	}
        }
        return serviceDO;
    }
    
    /**
     * Returns the API names of questions hidden from the service form: questions in a section that
     * is deleted or unplaced (column or order -1), or questions that are themselves deleted or
     * unplaced. Questions without a ColumnAliases row or API_NAME are skipped.
     */
    public ArrayList getRemovedTemplateSectionQuestions(Long serviceID) throws Exception {
    	ArrayList<String> returnList = new ArrayList<String>();
    	DataObject allQstnDO = ResourceQuestionUtil.getInstance().getCataLogResourcesQuestionsDO(serviceID, true);
    	Iterator iterator=allQstnDO.getRows("ResourceTemplateMapping");
    	while(iterator.hasNext()){
    		Row sectionMappingRow = (Row) iterator.next();
    		boolean isSectionAllowed = !sectionMappingRow.getBoolean("ISDELETED") && sectionMappingRow.getInt("RESOURCE_COLUMN") != -1 && sectionMappingRow.getInt("RESOURCE_ORDER") != -1;
    		Iterator iterator1=allQstnDO.getRows("Resource_Question", new Criteria(Column.getColumn("Resource_Question","CatResID"),sectionMappingRow.getLong("RESOURCEID"),QueryConstants.EQUAL));
    		while(iterator1.hasNext()) {
    			Row qstnMappingRow = (Row) iterator1.next();
    			boolean isQuestionAllowed = !qstnMappingRow.getBoolean("IS_DELETED") && qstnMappingRow.getInt("QUESTION_COLUMN") != -1 && qstnMappingRow.getInt("QUESTION_ORDER") != -1;
        		Row columnAliasesRow = allQstnDO.getRow("ColumnAliases", new Criteria(Column.getColumn("ColumnAliases","COLUMNALIASESID"),qstnMappingRow.get("QUESTIONID"),QueryConstants.EQUAL));
        		if(columnAliasesRow!=null && columnAliasesRow.get("API_NAME")!=null && (!isSectionAllowed || !isQuestionAllowed)) {
        			returnList.add(columnAliasesRow.getString("API_NAME"));
        		}
    	    }
    	}
		return returnList;
    }
    
}
