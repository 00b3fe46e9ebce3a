// Stand-in for the record library's Filter: a test on a record.
package com.zoho.mickey.ds;

public interface Filter {

    boolean test(Record record);

    /** Passes a record that passes every filter. */
    static Filter and(Filter... filters) {
        return record -> {
            for (Filter filter : filters) {
                if (!filter.test(record)) {
                    return false;
                }
            }
            return true;
        };
    }
}
