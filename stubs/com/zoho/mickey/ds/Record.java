// Stand-in for a record store's row: the values of one result row by column name.
package com.zoho.mickey.ds;

import java.util.Map;

/**
 * One row of a query's result.
 */
public class Record {

    private final Map<String, Object> values;

    public Record(Map<String, Object> values) {
        this.values = values;
    }

    public Object get(String column) {
        return values.get(column);
    }
}
