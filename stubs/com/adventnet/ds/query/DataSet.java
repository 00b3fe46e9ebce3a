// Stand-in for the vendor persistence framework's DataSet: a forward-only view of a query's result.
package com.adventnet.ds.query;

import com.adventnet.persistence.DataAccess;
import java.sql.ResultSet;
import java.sql.SQLException;

public class DataSet {
    private final ResultSet resultSet;
    private final Query selectQuery;
    private final ResultSetAdapter adapter = new ResultSetAdapter();

    /** What the code may tell the reader of a result. */
    public static class ResultSetAdapter {
        /** Says the query applied its range itself; this stand-in always puts the range in the SQL, so nothing changes. */
        public void setRangeHandled(boolean rangeHandled) {
        }
    }

    public DataSet(ResultSet resultSet, Query selectQuery) {
        this.resultSet = resultSet;
        this.selectQuery = selectQuery;
    }

    public boolean next() throws SQLException {
        return resultSet.next();
    }

    public Object getValue(String columnName) throws SQLException {
        return DataAccess.read(resultSet.getObject(columnName));
    }

    public Object getValue(int index) throws SQLException {
        return DataAccess.read(resultSet.getObject(index));
    }

    public String getAsString(String columnName) throws SQLException {
        Object value = getValue(columnName);
        return value == null ? null : String.valueOf(value);
    }

    public Long getAsLong(String columnName) throws SQLException {
        Object value = getValue(columnName);
        if (value == null) {
            return null;
        }
        return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(String.valueOf(value).trim());
    }

    /** The query that gave this result (null for SQL text). */
    public int getColumnCount() throws SQLException {
        return resultSet.getMetaData().getColumnCount();
    }

    public Query getSelectQuery() {
        return selectQuery;
    }

    public ResultSetAdapter getResultSetAdapter() {
        return adapter;
    }
}
