package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.change.ChangeManagementUtil;
import com.adventnet.servicedesk.common.FieldDetail;
import com.adventnet.servicedesk.helpdesk.CommonListForm;
import com.calvodex.sdpod.v3api.workflow.util.lifecycle.RequestLifeCycleUtil;
import com.calvodex.servicedesk.common.ReadOnlyMap;
import com.calvodex.servicedesk.utils.ChangeTemplateUtil;
import com.calvodex.servicedesk.utils.RequestTemplateCacheUtil;
import com.calvodex.servicedesk.utils.SDPThreadLocal;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;
import com.calvodex.servicedesk.utils.ServiceTemplateUtil;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds the field and template JSON that the field-form-rule and template screens read for the
 * INCIDENT, SERVICE, PAGESCRIPT, CHANGE and CM modules. Every public method catches its own
 * exceptions and returns whatever it had built so far.
 */
public class WOTemplateUtil {

    private static Logger logger = Logger.getLogger(WOTemplateUtil.class.getName());

    private static WorkOrderUtil woUtil = null;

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
                String categorykey = (String) keys.next();
                JSONArray category = CSI.getJSONArray(categorykey);
                JSONObject serviceObject = category.getJSONObject(1);
                String categoryVal = category.get(0).toString();

                Iterator<String> servicekeys = serviceObject.keys();
                while (servicekeys.hasNext()) {
                    String servicekey = (String) servicekeys.next();
                    JSONArray service = serviceObject.getJSONArray(servicekey);
                    String serviceVal = service.get(0).toString();

                    SubCategoryJSONOld.put(servicekey, serviceVal);
                    serviceVal = serviceVal + ">>" + categoryVal;
                    subCategoryJSON.put(servicekey, serviceVal);

                    JSONObject itemObject = service.getJSONObject(1);
                    Iterator<String> itemkeys = itemObject.keys();
                    while (itemkeys.hasNext()) {
                        String itemkey = (String) itemkeys.next();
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
                    viewId = (String) fieldMap.get(viewId);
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
                    fieldtype = (String) fieldType.get(fieldtype);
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

}
