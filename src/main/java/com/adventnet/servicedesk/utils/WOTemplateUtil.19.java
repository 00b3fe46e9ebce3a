package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.utils.workorder.RequestUDFUtil;
import com.calvodex.servicedesk.utils.RequestTemplateCacheUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This class builds the JSON field descriptors that make up a request template's form: UDFs, fixed
 * request fields and catalog resource questions.
 */
public class WOTemplateUtil {

    private static Logger logger = Logger.getLogger(WOTemplateUtil.class.getName());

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
        DataObject fcDO = DataAccessUtil.getInstance().get(formCustSQL);
        return fcDO;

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

}
