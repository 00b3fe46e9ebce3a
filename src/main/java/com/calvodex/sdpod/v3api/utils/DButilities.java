/*
 * Runs select queries through SDQueryExecutor and copies the results into plain values, either a
 * single count or rows keyed by an id column. Callers therefore need no DataObject.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SelectQuery;
import com.calvodex.servicedesk.utils.SDQueryExecutor;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Query helpers of the v3 API that read plain values rather than DataObjects.
 */
public class DButilities {

    private static DButilities dbUtilities = null;

    /**
     * Creates the shared instance on first use, under the class lock.
     */
    public static synchronized DButilities getInstance() {
        if (dbUtilities == null) {
            dbUtilities = new DButilities();
        }
        return dbUtilities;
    }

    /** The number in the given (1-based) column of the query's first row, such as a count. */
    public Long executeAndGetCountFromDB(SelectQuery query, int columnIndex) throws SQLException {
        return SDQueryExecutor.execQuery(query, ds -> {
            // Only the first row is read; an empty result or a null value gives 0.
            Object value = ds.next() ? ds.getValue(columnIndex) : null;
            return value == null ? 0L : ((Number) value).longValue();
        });
    }

    /** The query's rows keyed by the value of the given id column (0 for none), in result order. */
    public Map<Long, Object[]> executeAndGetValueFromDB(SelectQuery query, String pkColumn) throws SQLException, QueryConstructionException {
        return SDQueryExecutor.execQuery(query, ds -> {
            Map<Long, Object[]> result = new LinkedHashMap<>();
            int count = ds.getColumnCount();
            while (ds.next()) {
                // Result columns are 1-based while the array is 0-based, hence i + 1.
                Object[] row = new Object[count];
                for (int i = 0; i < count; i++) {
                    row[i] = ds.getValue(i + 1);
                }
                Long id = ds.getAsLong(pkColumn);
                // The first row for each id is kept and later rows with that id are dropped. Rows
                // with a null id all share key 0, so only the first of them survives.
                // LinkedHashMap keeps the rows in result order.
                result.putIfAbsent(id == null ? 0L : id, row);
            }
            return result;
        });
    }
}
