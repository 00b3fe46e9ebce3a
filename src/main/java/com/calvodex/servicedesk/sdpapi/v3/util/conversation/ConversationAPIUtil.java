/*
 * Turns the list input of the conversations API into normalized paging values, then reads a
 * DataSet of conversation rows into JSON objects under those values. getInputJSON has to run
 * first, since getDetaisAsJson needs the int row_count it sets. When more rows exist,
 * getDetaisAsJson writes has_more_rows back onto that same input object.
 */
package com.calvodex.servicedesk.sdpapi.v3.util.conversation;

import com.adventnet.ds.query.DataSet;
import java.sql.SQLException;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The conversations of an entity (notifications sent and notes added) as the v3 API lists them.
 */
public class ConversationAPIUtil {

    private static ConversationAPIUtil conversationAPIUtil = null;

    public static synchronized ConversationAPIUtil getInstance() {
        if (conversationAPIUtil == null) {
            conversationAPIUtil = new ConversationAPIUtil();
        }
        return conversationAPIUtil;
    }

    /**
     * The list input with its defaults: start_index 1, row_count 10, sort_order as a boolean (true for
     * "asc", the default) and notes true.
     */
    public JSONObject getInputJSON(JSONObject input) {
        // Paging values are read from list_info when present, otherwise from the top level of the
        // input.
        JSONObject listInfo = input.optJSONObject("list_info") == null ? input : input.getJSONObject("list_info");
        // Works on a copy made through toString, so the caller's input is unchanged, and the
        // normalized values are put at the top level.
        JSONObject result = new JSONObject(input.toString());
        result.put("start_index", listInfo.optInt("start_index", 1));
        result.put("row_count", listInfo.optInt("row_count", 10));
        Object sortOrder = listInfo.opt("sort_order");
        // A Boolean is kept as given; any other value is compared as text, so "DESC" gives false
        // while a missing value ("null") or "asc" gives true.
        result.put("sort_order", sortOrder instanceof Boolean ? (Boolean) sortOrder : !"desc".equalsIgnoreCase(String.valueOf(sortOrder)));
        // notes is always read from the top level, never from list_info.
        result.put("notes", input.optBoolean("notes", true));
        return result;
    }

    /**
     * One object a row (id, type, created_time, created_by, title, has_attachments, stage) up to the
     * input's row_count; has_more_rows is set on the input when a further row was read.
     */
    public JSONArray getDetaisAsJson(DataSet ds, JSONObject inputData, String module) throws SQLException {
        JSONArray rows = new JSONArray();
        // Throws when row_count is missing or not numeric; getInputJSON always provides it.
        int rowCount = inputData.getInt("row_count");
        while (ds.next()) {
            // One row beyond the page is read to detect more: with row_count 10, the 11th row sets
            // has_more_rows and is not added. With no further row, the flag is left untouched.
            if (rows.length() == rowCount) {
                inputData.put("has_more_rows", true);
                break;
            }
            JSONObject row = new JSONObject();
            row.put("id", ds.getAsLong("ID"));
            row.put("type", ds.getAsString("TYPE"));
            // created_time carries ROW_NUM as a string value.
            row.put("created_time", new JSONObject().put("value", String.valueOf(ds.getAsLong("ROW_NUM"))));
            // putOpt with null leaves the key out, so rows without a creator have no created_by.
            row.putOpt("created_by", ds.getAsLong("CREATED_BY") == null ? null : new JSONObject().put("id", ds.getAsLong("CREATED_BY")));
            row.put("title", ds.getAsString("title"));
            // Anything other than "true" (case ignored), including null, becomes false.
            row.put("has_attachments", Boolean.parseBoolean(ds.getAsString("has_attachments")));
            Long stage = ds.getAsLong("stage");
            // A null or negative stage leaves the stage key out.
            row.putOpt("stage", stage == null || stage < 0 ? null : new JSONObject().put("id", stage));
            row.put("module", module);
            rows.put(row);
        }
        return rows;
    }
}
