package com.adventnet.servicedesk.utils;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.FieldDetail;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.util.QueueUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.change.db.CMQueryUtil;
import com.calvodex.servicedesk.utils.RequestTemplateCacheUtil;
import com.calvodex.servicedesk.utils.SDPThreadLocal;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import org.json.JSONException;
import org.json.JSONObject;

public class WOTemplateUtil {

    private static Logger logger = Logger.getLogger(WOTemplateUtil.class.getName());
    private static WorkOrderUtil woUtil = null;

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

    
}
