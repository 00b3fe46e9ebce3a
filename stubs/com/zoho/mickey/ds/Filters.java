// Stand-in for the record library's Filters: the filter of a column's value.
package com.zoho.mickey.ds;

import java.util.Objects;

public class Filters {

    /** Passes a record whose column holds the value (compared as text). */
    public static Filter equal(String column, Object value) {
        return record -> Objects.equals(record.getString(column), value == null ? null : value.toString());
    }
}
