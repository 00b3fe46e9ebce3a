/*
 * Builds the JSON answer of a list call. The rows and messages sit in the inherited response, and
 * getResultJSON adds a list_info object built from the held ListInfo, the row count and the
 * more-rows flag.
 */
package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.message.EntityMessages;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The response of a list call: the rows under the entity's plural name, the list_info (row count,
 * start index, sort, more rows, total count) and the response_status.
 */
public class ListResponse extends EntityOrRelationshipResponse {

    private final ListInfo listInfo;
    private final int count;
    private final boolean hasMoreRows;

    public ListResponse(String name, JSONArray rows, ListInfo listInfo, EntityMessages messages, int count, boolean hasMoreRows) {
        super(name);
        this.data = rows;
        this.listInfo = listInfo;
        this.messages = messages;
        this.count = count;
        this.hasMoreRows = hasMoreRows;
    }

    @Override
    public JSONObject getResultJSON(EntityOperation operation) {
        // list_info is added to the JSON the parent builds, beside the keys the parent already
        // wrote.
        JSONObject result = super.getResultJSON(operation);
        JSONObject info = new JSONObject();
        info.put("has_more_rows", hasMoreRows);
        info.put("row_count", count);
        info.put("start_index", listInfo.getStartIndex());
        // The sort keys appear only when a sort field is set, and sort_order then reads asc or
        // desc from isAscending.
        if (listInfo.getSortField() != null) {
            info.put("sort_field", listInfo.getSortField());
            info.put("sort_order", listInfo.isAscending() ? "asc" : "desc");
        }
        // A negative total count leaves total_count out, while a total of zero is still written.
        if (listInfo.getTotalCount() >= 0) {
            info.put("total_count", listInfo.getTotalCount());
        }
        result.put("list_info", info);
        return result;
    }

    /** An empty list of that name, with no failures yet. */
    public ListResponse(String name) {
        // The count is 0 and more rows is false, so getResultJSON reports zero rows and no further
        // rows.
        this(name, new JSONArray(), new ListInfo(), new EntityMessages(), 0, false);
    }
}
