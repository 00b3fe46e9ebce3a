// Stand-in for the record library's Indexes: an index names the columns a store looks records up by.
package com.zoho.mickey.ds;

import java.util.Arrays;
import java.util.List;

public class Indexes {

    /** An index over the columns that several records may share. */
    public static List<String> createNonUniqueIndex(String... columns) {
        return Arrays.asList(columns);
    }
}
