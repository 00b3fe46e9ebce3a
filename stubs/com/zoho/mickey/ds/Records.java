// Stand-in for a record store's query entry: runs a select query on the database.
package com.zoho.mickey.ds;

import com.adventnet.ds.query.SelectQuery;
import com.calvodex.servicedesk.utils.SDQueryExecutor;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

/**
 * The rows of a select query as a stream of records.
 */
public class Records {

    public static Stream<Record> query(SelectQuery query) throws Exception {
        List<Record> records = SDQueryExecutor.execQuery(query, ds -> {
            List<Record> rows = new ArrayList<>();
            while (ds.next()) {
                Map<String, Object> values = new LinkedHashMap<>();
                for (int i = 1; i <= ds.getColumnCount(); i++) {
                    values.put(String.valueOf(i), ds.getValue(i));
                }
                rows.add(new Record(values));
            }
            return rows;
        });
        return records.stream();
    }
}
