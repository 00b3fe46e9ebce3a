// Stand-in for a record store's row: the values of one result row by column name.
package com.zoho.mickey.ds;

import java.util.Map;
import java.util.TreeMap;

/**
 * One row of a query's result; column names in any case.
 */
public class Record {

    /** Where a record's values are held; here always in memory. */
    public enum Type { IN_MEMORY }

    private final Map<String, Object> values = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    public Record(Map<String, Object> values) {
        this.values.putAll(values);
    }

    public Object getObject(String column) {
        return values.get(column);
    }

    public String getString(String column) {
        Object value = values.get(column);
        return value == null ? null : value.toString();
    }
}
