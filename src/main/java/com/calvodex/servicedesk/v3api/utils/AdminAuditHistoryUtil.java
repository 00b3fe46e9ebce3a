/*
 * Records admin configuration changes as rows of AdminAuditHistory, each holding the operation,
 * module, entity, earlier and current values and a JSON list of field changes. Callers build the
 * details with getParamMapForAdminAudit, add currentValue themselves if they have one, and pass
 * them to either populateAdminAuditHistory form. The DataObject form works out the changed columns
 * row by row and hands them to the list form, which writes the row. The acting user and the time
 * are taken when the row is written, from the API context and the clock.
 */
package com.calvodex.servicedesk.v3api.utils;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.FieldDiff;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The history of admin changes (AdminAuditHistory): who added, edited or deleted which configuration, and
 * what changed.
 */
public class AdminAuditHistoryUtil {

    private static AdminAuditHistoryUtil adminAuditHistoryUtil = null;

    /**
     * Synchronized so that concurrent first calls still create only one instance.
     */
    public static synchronized AdminAuditHistoryUtil getInstance() {
        if (adminAuditHistoryUtil == null) {
            adminAuditHistoryUtil = new AdminAuditHistoryUtil();
        }
        return adminAuditHistoryUtil;
    }

    /** The details of an entry: the operation (add, edit, delete), the module, the entity and its earlier value. */
    public static HashMap getParamMapForAdminAudit(String operation, String moduleName, Long entityId, Object previousValue) {
        HashMap params = new HashMap();
        params.put("module", moduleName);
        // Both keys carry the same name because the writer reads module and moduleName into
        // separate columns.
        params.put("moduleName", moduleName);
        params.put("operation", operation);
        params.put("entityId", entityId);
        params.put("previousValue", previousValue);
        return params;
    }

    /** Adds an entry with the field changes; the details give module, moduleName, operation, entityId, previousValue and currentValue. */
    public void populateAdminAuditHistory(List<FieldDiff> fieldDiffs, Object oldObject, Map params) throws Exception {
        JSONArray diff = new JSONArray();
        for (FieldDiff fieldDiff : fieldDiffs) {
            // JSONObject.NULL keeps the old and new keys present, since org.json drops a key put
            // with a Java null; e.g. a cleared field gives {"field":"X","old":"a","new":null}.
            diff.put(new JSONObject().put("field", fieldDiff.getFieldOrColName()).put("old", fieldDiff.getOldValue() == null ? JSONObject.NULL : fieldDiff.getOldValue())
                    .put("new", fieldDiff.getNewValue() == null ? JSONObject.NULL : fieldDiff.getNewValue()));
        }
        Row entry = new Row("AdminAuditHistory");
        entry.set("MODULE", params.get("module"));
        entry.set("MODULENAME", params.get("moduleName"));
        entry.set("OPERATION", params.get("operation"));
        entry.set("ENTITYID", params.get("entityId"));
        entry.set("PREVIOUSVALUE", params.get("previousValue") == null ? null : String.valueOf(params.get("previousValue")));
        // getParamMapForAdminAudit never sets currentValue, so this column stays null unless the
        // caller adds that key.
        entry.set("CURRENTVALUE", params.get("currentValue") == null ? null : String.valueOf(params.get("currentValue")));
        entry.set("DIFF", diff.toString());
        entry.set("USERID", APIContext.getLoggedInUserId());
        entry.set("AUDITTIME", System.currentTimeMillis());
        DataObject audit = ResourcesUtil.getInstance().constructDataObject();
        audit.addRow(entry);
        ResourcesUtil.getInstance().add(audit);
    }

    /** Adds an entry with the columns whose values differ between the old rows and the new ones. */
    public void populateAdminAuditHistory(DataObject oldDO, DataObject newDO, Map params) throws Exception {
        ArrayList<FieldDiff> diffs = new ArrayList<>();
        // Only the new rows are walked, so a row present only in the old DataObject produces no
        // change entry.
        for (String table : newDO.getTableNames()) {
            for (Iterator rows = newDO.getRows(table); rows.hasNext();) {
                Row newRow = (Row) rows.next();
                // Null when the row is new; then every non-null column counts as changed from
                // null.
                Row oldRow = find(oldDO, newRow);
                for (String column : newRow.getColumns()) {
                    Object oldValue = oldRow == null ? null : oldRow.get(column);
                    // Null-safe inequality: new "A" against old null is a change, while both null
                    // is not.
                    if (newRow.get(column) != null ? !newRow.get(column).equals(oldValue) : oldValue != null) {
                        diffs.add(new FieldDiff(table + "." + column, oldValue, newRow.get(column)));
                    }
                }
            }
        }
        populateAdminAuditHistory(diffs, oldDO, params);
    }

    /**
     * Linear scan of the same table in the other DataObject, matching by Row.isSameRow; null when
     * none matches.
     */
    private static Row find(DataObject dataObject, Row row) throws Exception {
        for (Iterator rows = dataObject.getRows(row.getTableName()); rows.hasNext();) {
            Row candidate = (Row) rows.next();
            if (candidate.isSameRow(row)) {
                return candidate;
            }
        }
        return null;
    }
}
