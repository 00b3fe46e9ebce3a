// Stand-in for the vendor persistence framework's DataSet: a forward-only view of a query's result.
package com.adventnet.ds.query;

import java.sql.ResultSet;
import java.sql.SQLException;

public class DataSet {
    private final ResultSet resultSet;
    private final Query selectQuery;
    private final ResultSetAdapter adapter = new ResultSetAdapter();

    /** What the code may tell the reader of a result, such as that the query already applied its range. */
    public static class ResultSetAdapter {
        private boolean rangeHandled;

        public void setRangeHandled(boolean rangeHandled) {
            this.rangeHandled = rangeHandled;
        }

        public boolean isRangeHandled() {
            return rangeHandled;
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
        Object value = resultSet.getObject(columnName);
        if (value instanceof java.sql.Clob) {
            java.sql.Clob clob = (java.sql.Clob) value;
            return clob.getSubString(1, (int) clob.length());
        }
        return value;
    }

    public Object getValue(int index) throws SQLException {
        return resultSet.getObject(index);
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

    public Boolean getAsBoolean(String columnName) throws SQLException {
        Object value = getValue(columnName);
        return value == null ? null : value instanceof Boolean ? (Boolean) value : Boolean.valueOf(String.valueOf(value));
    }

    public int getColumnCount() throws SQLException {
        return resultSet.getMetaData().getColumnCount();
    }

    public String getColumnName(int index) throws SQLException {
        return resultSet.getMetaData().getColumnLabel(index);
    }

    public Query getSelectQuery() {
        return selectQuery;
    }

    public ResultSetAdapter getResultSetAdapter() {
        return adapter;
    }
}
