/*
 * Answers which tables hold the values of request additional fields for a given use, finds the
 * request entity's dynamic field for a column alias, and reads table lists from the
 * additional-field configuration. It also builds the history diff row for a changed multi-select
 * field. The class holds no state beyond its singleton.
 */
package com.calvodex.sdpod.v3api.utils.workorder;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.entity.DynamicField;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handlerimpl.UDFValueHandler;
import com.calvodex.servicedesk.additionalfields.AdditionalFieldUtil;
import java.util.ArrayList;
import org.json.JSONArray;
import java.util.Objects;

/**
 * The tables that hold requests' additional fields (UDFs) and the request entity's additional fields.
 * Additional fields and the questions of catalog resources share one table, WorkOrder_Fields; archived
 * requests keep theirs in Arc_WorkOrder_Fields.
 */
public class RequestUDFUtil {

    private static RequestUDFUtil requestUDFUtil = null;

    /**
     * Created on first call; the lock keeps two threads from each building an instance.
     */
    public static synchronized RequestUDFUtil getInstance() {
        if (requestUDFUtil == null) {
            requestUDFUtil = new RequestUDFUtil();
        }
        return requestUDFUtil;
    }

    /**
     * The tables of request fields, archived request fields, fields common to requests and services, and
     * resource questions, as asked for.
     */
    public ArrayList<String> getUDFTableList(boolean requestFields, boolean archivedFields, boolean commonFields, boolean resourceQuestions) {
        ArrayList<String> tables = new ArrayList<>();
        // The three kinds share one table, so it is added once however many are asked, e.g. all
        // four true gives [WorkOrder_Fields, Arc_WorkOrder_Fields] and all false an empty list.
        if (requestFields || commonFields || resourceQuestions) {
            tables.add("WorkOrder_Fields");
        }
        if (archivedFields) {
            tables.add("Arc_WorkOrder_Fields");
        }
        return tables;
    }

    /** The request entity's additional field of a column alias, or null. */
    public DynamicField getRequestDynamicFieldObject(Long columnAliasId) throws Exception {
        // The request's additional fields hang off its udf_fields field.
        Field holder = EntityFields.getFieldByName(Entity.getByName("request"), "udf_fields");
        for (Field field : UDFValueHandler.getDynamicFields(holder).values()) {
            // The underscore anchors the match to the whole id, so alias 12 matches a name ending
            // _12 but not one ending _112; the first match in the map's order wins.
            if (field.getName().endsWith("_" + columnAliasId)) {
                return (DynamicField) field;
            }
        }
        return null;
    }

    /** The additional-field tables whose fields a request list may show. */
    public ArrayList<String> getTablesallowedForListView() {
        // That is [WorkOrder_Fields]: current request fields only.
        return getUDFTableList(true, false, false, false);
    }

    /** Adds a history diff of a multi-select additional field (its column, values before and after) when it changed. */
    public static void handleMultiSelectHistory(Field field, DataObject oldDO, DataObject newDO, DataObject historyDO) throws Exception {
        // A missing data object or table counts as null; only the first value of the column is
        // compared.
        Object oldValue = oldDO != null && oldDO.containsTable(field.getTableName()) ? oldDO.getFirstValue(field.getTableName(), field.getColumnName()) : null;
        Object newValue = newDO != null && newDO.containsTable(field.getTableName()) ? newDO.getFirstValue(field.getTableName(), field.getColumnName()) : null;
        // Nothing is added when both sides are equal or both null; a change from nothing still
        // adds a diff, with a null previous value.
        if (!Objects.equals(oldValue, newValue)) {
            Row diff = new Row("WorkOrderHistoryDiff");
            diff.set("COLUMNNAME", field.getColumnName());
            // Values are stored as their strings.
            diff.set("PREV_VALUE", oldValue == null ? null : oldValue.toString());
            diff.set("CURRENT_VALUE", newValue == null ? null : newValue.toString());
            historyDO.addRow(diff);
        }
    }

    /**
     * The request tables that a setting of conf/AdditionalFields.json names (such as current_multi_select_tables):
     * the tables themselves when current, their archive tables (Arc_) when archived.
     */
    public ArrayList<String> getTablesforConfig(String configName, boolean current, boolean archived) throws Exception {
        ArrayList<String> tables = new ArrayList<>();
        // The configuration value must be a JSON array; when absent the list is empty.
        JSONArray configured = (JSONArray) AdditionalFieldUtil.getConfig("request", configName);
        for (int i = 0; configured != null && i < configured.length(); i++) {
            // Names stay paired in configured order, e.g. [A, B] with both flags gives A, Arc_A,
            // B, Arc_B.
            if (current) {
                tables.add(configured.getString(i));
            }
            if (archived) {
                tables.add("Arc_" + configured.getString(i));
            }
        }
        return tables;
    }

    /** Whether the referenced entity's names depend on another entity: a department's on its site. */
    public boolean isDependentReferEntity(Entity referEntity) {
        // Every other entity gives false.
        return "department".equals(referEntity.getName());
    }
}
