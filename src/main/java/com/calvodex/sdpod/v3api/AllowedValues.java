/*
 * Renders a list response under the referring field's name instead of the entity's.
 */
package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.message.EntityMessages;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The allowed values of a referring field: the rows of the referred entity it may take, under the
 * field's name.
 */
public class AllowedValues extends ListResponse {

    public AllowedValues(String fieldName, JSONArray rows, ListInfo listInfo, EntityMessages messages, int count, boolean hasMoreRows) {
        super(fieldName, rows, listInfo, messages, count, hasMoreRows);
    }

    /** {"<field>": [rows]} */
    public JSONObject getAllowedValuesAsJSON() {
        // With org.json, putting a null value drops the key, so a null data gives an empty object.
        return new JSONObject().put(name, data);
    }
}
