/*
 * Parses the list_info JSON once, in the constructor, into typed paging, sort, field and search
 * settings. Rarer keys such as filter_by, group_by and sort_fields are read straight from the JSON
 * on each call. Setters change only the parsed values, never the JSON, so getListInfo keeps
 * showing what the client sent. The handler fills searchRule, allowedValuesInfo and totalCount
 * later, while building the list.
 */
package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.rule.Rule;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The list_info of a list call: row count, start index, sort, search fields, search criteria, filter,
 * required fields and whether the total count is asked for.
 */
public class ListInfo {

    private final JSONObject listInfo;
    /**
     * Defaults used when the JSON omits a key: 10 rows from index 1, ascending, with no sort
     * field.
     */
    private int rowCount = 10;
    private int startIndex = 1;
    private String sortField;
    private boolean ascending = true;
    private List<String> requiredFields;
    private final List<SearchInput> searchInput = new ArrayList<>();
    private Rule searchRule;
    private JSONObject allowedValuesInfo;
    /**
     * -1 means not counted; a real count is 0 or more.
     */
    private long totalCount = -1;

    public ListInfo() {
        this(new JSONObject());
    }

    public ListInfo(JSONObject listInfo) {
        this.listInfo = listInfo;
        rowCount = listInfo.optInt("row_count", rowCount);
        // The start index is at least 1, so a start_index of 0 or -5 becomes 1, while row_count is
        // taken as given, even 0 or negative.
        startIndex = Math.max(1, listInfo.optInt("start_index", startIndex));
        sortField = listInfo.optString("sort_field", null);
        // Only "desc", in any case, sorts descending; a missing sort_order reads as an empty
        // string and sorts ascending.
        ascending = !"desc".equalsIgnoreCase(listInfo.optString("sort_order"));
        JSONArray fields = listInfo.optJSONArray("fields_required");
        // requiredFields stays null when the key is absent, so null and an empty list are
        // different cases for the caller.
        if (fields != null) {
            requiredFields = new ArrayList<>();
            for (Object field : fields) {
                requiredFields.add(String.valueOf(field));
            }
        }
        JSONObject searchFields = listInfo.optJSONObject("search_fields");
        if (searchFields != null) {
            for (String name : searchFields.keySet()) {
                Object value = searchFields.get(name);
                // An object value becomes refEntitySearch with a null fieldValue; anything else
                // becomes its text, so 5 becomes "5" and a JSON null becomes "null".
                searchInput.add(new SearchInput(name, value instanceof JSONObject ? null : String.valueOf(value),
                        value instanceof JSONObject ? (JSONObject) value : null));
            }
        }
    }

    /** The list_info as given. */
    public JSONObject getListInfo() {
        // This is the same object that was passed to the constructor, not a copy, so changes made
        // by the caller show here.
        return listInfo;
    }

    public int getRowCount() {
        return rowCount;
    }

    public void setRowCount(int rowCount) {
        this.rowCount = rowCount;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public void setStartIndex(int startIndex) {
        // Unlike the constructor, this does not raise a value below 1.
        this.startIndex = startIndex;
    }

    public String getSortField() {
        return sortField;
    }

    public void setSortField(String sortField) {
        this.sortField = sortField;
    }

    /** The sort_fields: [{"field": ..., "order": "asc"|"desc"}], or null. */
    public JSONArray getSortFields() {
        return listInfo.optJSONArray("sort_fields");
    }

    /** The sort object of the list_info, or null. */
    public JSONObject getSortJSON() {
        return listInfo.optJSONObject("sort");
    }

    public boolean isAscending() {
        return ascending;
    }

    public void setAscending(boolean ascending) {
        this.ascending = ascending;
    }

    /** The fields_required, or null when the list_info names none. */
    public List<String> getRequiredFields() {
        return requiredFields;
    }

    public void setFieldsRequired(List<String> requiredFields) {
        this.requiredFields = requiredFields;
    }

    /** The search_fields, one per field. */
    public List<SearchInput> getSearchInput() {
        return searchInput;
    }

    /** The search_criteria as a rule, once the handler has read it. */
    public Rule getSearchRule() {
        return searchRule;
    }

    public void setSearchRule(Rule searchRule) {
        this.searchRule = searchRule;
    }

    /** The filter_by object as JSON text, or null. */
    public String getFilterBy() {
        JSONObject filterBy = listInfo.optJSONObject("filter_by");
        return filterBy == null ? null : filterBy.toString();
    }

    /** The name of the filter_by, or null. */
    public String getFilterName() {
        JSONObject filterBy = listInfo.optJSONObject("filter_by");
        return filterBy == null ? null : filterBy.optString("name", null);
    }

    /**
     * Builds a new list on each call from group_by; returns null when the key is absent.
     */
    public List<String> getGroupByFields() {
        JSONArray groupBy = listInfo.optJSONArray("group_by");
        if (groupBy == null) {
            return null;
        }
        List<String> fields = new ArrayList<>();
        for (Object field : groupBy) {
            fields.add(String.valueOf(field));
        }
        return fields;
    }

    /** The global_search text, or null. */
    public String getGlobalSearchString() {
        return listInfo.optString("global_search", null);
    }

    /** Set when the list is of the allowed values of a referring field: {field, entity, id}. */
    public JSONObject getAllowedValuesInfo() {
        return allowedValuesInfo;
    }

    public void setAllowedValuesInfo(JSONObject allowedValuesInfo) {
        this.allowedValuesInfo = allowedValuesInfo;
    }

    public boolean isGetTotalCount() {
        // False when get_total_count is absent.
        return listInfo.optBoolean("get_total_count");
    }

    /** The total count of matching rows, or -1 when it was not asked for. */
    public long getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(long totalCount) {
        this.totalCount = totalCount;
    }

    /** One field of search_fields: its value, or for a referenced entity the object to match. */
    public static class SearchInput {

        private final String fieldName;
        private final String fieldValue;
        private final JSONObject refEntitySearch;

        public SearchInput(String fieldName, String fieldValue, JSONObject refEntitySearch) {
            this.fieldName = fieldName;
            this.fieldValue = fieldValue;
            this.refEntitySearch = refEntitySearch;
        }

        public String getFieldName() {
            return fieldName;
        }

        public String getFieldValue() {
            return fieldValue;
        }

        public JSONObject getRefEntitySearch() {
            return refEntitySearch;
        }
    }
}
