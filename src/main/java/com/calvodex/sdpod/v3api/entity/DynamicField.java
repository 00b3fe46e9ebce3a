/*
 * Builds a field from a run-time definition under a holder field, taking its entity from the
 * holder. When relational_mapping contains a dot, the table and column come from that mapping
 * instead of the table and column keys. The getters read further keys of the same definition, each
 * with a fallback.
 */
package com.calvodex.sdpod.v3api.entity;

import org.json.JSONObject;

/**
 * A field defined at run time under a field holder (an additional field): its definition gives its
 * name, type and relational_mapping "Table.COLUMN".
 */
public class DynamicField extends Field {

    public DynamicField(Field holder, JSONObject definition, Long id) {
        super(holder.getEntity(), definition.getString("name"), definition);
        String mapping = definition.optString("relational_mapping", null);
        // Splits at the first dot, so "T.COL" gives table T and column COL; without a dot, the
        // values set by Field's constructor stay.
        if (mapping != null && mapping.contains(".")) {
            this.tableName = mapping.substring(0, mapping.indexOf('.'));
            this.columnName = mapping.substring(mapping.indexOf('.') + 1);
        }
    }

    @Override
    public boolean isDynamicField() {
        return true;
    }

    public String getFieldGroup() {
        return definition.optString("field_group", null);
    }

    public JSONObject getAdditionalAttributes() {
        JSONObject attributes = definition.optJSONObject("additional_attributes");
        // Returns a new empty object when additional_attributes is absent, so callers need no null
        // check.
        return attributes == null ? new JSONObject() : attributes;
    }

    /** The field's type as forms show it, such as "Pick List". */
    public String getDisplayType() {
        return definition.optString("display_type", null);
    }

    /** The field's status, such as "published". */
    public String getStatus() {
        return definition.optString("status", null);
    }

    /** The criteria that limit the field's allowed values, or null. */
    public Object getCriteria() {
        return definition.opt("criteria");
    }

    /** The name the field is shown with. */
    public String getDisplayValue() {
        // Falls back to the field name when display_name is absent.
        return definition.optString("display_name", name);
    }
}
