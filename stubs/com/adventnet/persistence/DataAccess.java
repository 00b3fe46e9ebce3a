// Stand-in for the vendor persistence framework's DataAccess on H2: query results as DataObjects, their operations written.
package com.adventnet.persistence;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Query;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.persistence.cache.CacheManager;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DataAccess {
    private static final Logger LOGGER = Logger.getLogger(DataAccess.class.getName());

    public static DataObject constructDataObject() {
        return new WritableDataObject();
    }

    public static DataObject get(String tableName, Criteria criteria) throws DataAccessException {
        SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
        query.addSelectColumn(Column.getColumn(tableName, "*"));
        query.setCriteria(criteria);
        return get(query);
    }

    /** The rows of a table whose columns hold the values set in the given row. */
    public static DataObject get(String tableName, Row condition) throws DataAccessException {
        Criteria criteria = null;
        for (String column : condition.getValueColumns()) {
            if (condition.get(column) != null) {
                Criteria c = new Criteria(Column.getColumn(tableName, column), condition.get(column), QueryConstants.EQUAL);
                criteria = criteria == null ? c : criteria.and(c);
            }
        }
        return get(tableName, criteria);
    }

    public static DataObject get(SelectQuery selectQuery) throws DataAccessException {
        SelectQuery query = (SelectQuery) selectQuery.clone();
        List<Column> columns = expandColumns(query);
        List<Object> params = new ArrayList<>();
        String sql = RelationalAPI.getInstance().toSQL(query, params);
        WritableDataObject dataObject = new WritableDataObject();
        dataObject.addJoins(query.getJoins());
        LOGGER.log(Level.FINER, "SQL: {0} {1}", new Object[] {sql, params});
        try (Connection con = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = con.prepareStatement(sql)) {
            RelationalAPI.setParameters(ps, params);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    Map<String, Row> rows = new LinkedHashMap<>();
                    Set<String> nonEmpty = new LinkedHashSet<>();
                    for (int i = 0; i < columns.size(); i++) {
                        Column column = columns.get(i);
                        if (!column.isPlainColumn() || column.getTableAlias() == null) {
                            continue;
                        }
                        String alias = column.getTableAlias();
                        Row row = rows.get(alias.toUpperCase());
                        if (row == null) {
                            String table = query.getTableNameForTableAlias(alias);
                            row = new Row(alias, table == null ? alias : table, false);
                            rows.put(alias.toUpperCase(), row);
                        }
                        Object value = read(rs.getObject(i + 1));
                        row.setLoaded(column.getColumnName(), value);
                        if (value != null) {
                            nonEmpty.add(alias.toUpperCase());
                        }
                    }
                    for (Map.Entry<String, Row> entry : rows.entrySet()) {
                        if (nonEmpty.contains(entry.getKey())) {
                            entry.getValue().rememberPK();
                            dataObject.addLoadedRow(entry.getValue());
                        }
                    }
                }
            }
        } catch (SQLException e) {
            throw new DataAccessException("Query failed: " + sql + " " + e.getMessage(), e);
        }
        return dataObject;
    }

    /** The select columns with each "table.*" replaced by the table's columns; an empty list or a bare * selects every table. */
    private static List<Column> expandColumns(SelectQuery query) {
        List<Column> given = new ArrayList<>(query.getSelectColumns());
        if (given.removeIf(column -> column.getTableAlias() == null && "*".equals(column.getColumnName())) || given.isEmpty()) {
            for (Table table : query.getTableList()) {
                given.add(Column.getColumn(table.getTableAlias(), "*"));
            }
        }
        List<Column> columns = new ArrayList<>();
        for (Column column : given) {
            if ("*".equals(column.getColumnName()) && column.getTableAlias() != null) {
                String table = query.getTableNameForTableAlias(column.getTableAlias());
                TableDefinition definition = MetaDataUtil.getTableDefinitionByName(table == null ? column.getTableAlias() : table);
                if (definition != null) {
                    for (String name : definition.getColumnNames()) {
                        columns.add(Column.getColumn(column.getTableAlias(), name));
                    }
                    continue;
                }
            }
            columns.add(column);
        }
        query.getSelectColumns().forEach(query::removeSelectColumn);
        query.addSelectColumns(columns);
        return columns;
    }

    /** A value as read from a result set, with CLOB text as a String and small integers as Integer. */
    public static Object read(Object value) throws SQLException {
        if (value instanceof Clob) {
            Clob clob = (Clob) value;
            return clob.getSubString(1, (int) clob.length());
        }
        if (value instanceof Short || value instanceof Byte) {
            return ((Number) value).intValue();
        }
        return value;
    }

    /** The values of the first column of a query's result, as for an IN list. */
    public static List<Object> getColumnValues(Query query) {
        List<Object> values = new ArrayList<>();
        List<Object> params = new ArrayList<>();
        String sql = RelationalAPI.getInstance().toSQL(query, params);
        try (Connection con = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = con.prepareStatement(sql)) {
            RelationalAPI.setParameters(ps, params);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    values.add(read(rs.getObject(1)));
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException("Query failed: " + sql, e);
        }
        return values;
    }

    public static DataObject add(DataObject dataObject) throws DataAccessException {
        return update(dataObject);
    }

    /** Writes every operation recorded in the DataObject, in order, in one transaction. */
    public static DataObject update(DataObject dataObject) throws DataAccessException {
        List operations = new ArrayList(dataObject.getOperations());
        if (operations.isEmpty()) {
            return dataObject;
        }
        Set<String> touched = new LinkedHashSet<>();
        RelationalAPI api = RelationalAPI.getInstance();
        boolean own = !api.isInTransaction();
        try {
            if (own) {
                api.beginTransaction();
            }
            for (Object o : operations) {
                ActionInfo info = (ActionInfo) o;
                write(info.getOperation(), info.getValue());
                touched.add(info.getValue().getOriginalTableName());
            }
            if (own) {
                api.commitTransaction();
            }
        } catch (SQLException e) {
            if (own) {
                try {
                    api.rollbackTransaction();
                } catch (SQLException ignored) {
                    LOGGER.log(Level.FINE, "rollback failed", ignored);
                }
            }
            throw new DataAccessException(e.getMessage(), e);
        }
        dataObject.clearOperations();
        Iterable<String> names = dataObject.getTableNames();
        for (String name : names) {
            Iterable<?> rows = () -> {
                try {
                    return dataObject.getRows(name);
                } catch (DataAccessException e) {
                    throw new IllegalStateException(e);
                }
            };
            for (Object row : rows) {
                ((Row) row).rememberPK();
            }
        }
        touched.forEach(DataAccess::tableModified);
        return dataObject;
    }

    private static void write(int operation, Row row) throws SQLException {
        String table = RelationalAPI.name(row.getOriginalTableName());
        List<Object> params = new ArrayList<>();
        String sql;
        if (operation == ActionInfo.INSERT) {
            StringJoiner names = new StringJoiner(", ");
            StringJoiner marks = new StringJoiner(", ");
            for (String column : row.getValueColumns()) {
                if (row.get(column) != null) {
                    names.add(RelationalAPI.name(column));
                    marks.add("?");
                    params.add(row.get(column));
                }
            }
            sql = "INSERT INTO " + table + " (" + names + ") VALUES (" + marks + ")";
        } else {
            Map<String, Object> key = row.getPKValuesOnRead();
            if (key.isEmpty() || key.containsValue(null)) {
                throw new SQLException("A row of " + row.getOriginalTableName() + " without its primary key cannot be written: " + row);
            }
            StringJoiner where = new StringJoiner(" AND ");
            List<Object> keyParams = new ArrayList<>();
            for (Map.Entry<String, Object> entry : key.entrySet()) {
                where.add(RelationalAPI.name(entry.getKey()) + " = ?");
                keyParams.add(entry.getValue());
            }
            if (operation == ActionInfo.DELETE) {
                sql = "DELETE FROM " + table + " WHERE " + where;
            } else {
                Set<String> columns = row.getChangedColumns().isEmpty() ? row.getValueColumns() : row.getChangedColumns();
                StringJoiner set = new StringJoiner(", ");
                for (String column : columns) {
                    set.add(RelationalAPI.name(column) + " = ?");
                    params.add(row.get(column));
                }
                if (params.isEmpty()) {
                    return;
                }
                sql = "UPDATE " + table + " SET " + set + " WHERE " + where;
            }
            params.addAll(keyParams);
        }
        RelationalAPI.getInstance().executeUpdate(sql, params);
    }

    /** Runs an update query: the new values for the rows that match its criteria (through its joins). */
    public static int update(UpdateQuery query) throws DataAccessException {
        RelationalAPI api = RelationalAPI.getInstance();
        List<Object> params = new ArrayList<>();
        StringJoiner set = new StringJoiner(", ");
        String table = query.getTableName();
        for (Map.Entry<String, Object> entry : query.getUpdateColumns().entrySet()) {
            Object value = entry.getValue();
            if (value instanceof Column) {
                set.add(RelationalAPI.name(entry.getKey()) + " = " + api.column((Column) value, params));
            } else {
                set.add(RelationalAPI.name(entry.getKey()) + " = ?");
                params.add(Row.convert(MetaDataUtil.getColumnDefinition(table, entry.getKey()), value));
            }
        }
        String sql = "UPDATE " + RelationalAPI.name(table) + " SET " + set + where(table, query.getJoins(), query.getCriteria(), params);
        try {
            int count = api.executeUpdate(sql, params);
            tableModified(table);
            return count;
        } catch (SQLException e) {
            throw new DataAccessException("Update failed: " + sql + " " + e.getMessage(), e);
        }
    }

    private static String where(String table, List<Join> joins, Criteria criteria, List<Object> params) {
        if (criteria == null) {
            return "";
        }
        if (joins == null || joins.isEmpty()) {
            return " WHERE " + RelationalAPI.getInstance().criteria(criteria, params);
        }
        SelectQuery rows = new SelectQueryImpl(Table.getTable(table));
        rows.addSelectColumn(Column.getColumn(table, "_ROWID_"));
        for (Join join : joins) {
            rows.addJoin(join);
        }
        rows.setCriteria(criteria);
        String sub = RelationalAPI.getInstance().toSQL(rows, params).replace("\"_ROWID_\"", "_ROWID_");
        return " WHERE _ROWID_ IN (" + sub + ")";
    }

    public static int delete(Criteria criteria) throws DataAccessException {
        Criteria leaf = criteria;
        while (leaf.getOperator() != null) {
            leaf = leaf.getLeftCriteria();
        }
        return delete(leaf.getColumn().getTableAlias(), criteria);
    }

    public static int delete(String tableName, Criteria criteria) throws DataAccessException {
        List<Object> params = new ArrayList<>();
        String sql = "DELETE FROM " + RelationalAPI.name(tableName) + where(tableName, null, criteria, params);
        try {
            int count = RelationalAPI.getInstance().executeUpdate(sql, params);
            tableModified(tableName);
            return count;
        } catch (SQLException e) {
            throw new DataAccessException("Delete failed: " + sql + " " + e.getMessage(), e);
        }
    }

    public static void dropTable(String tableName) throws DataAccessException {
        try {
            RelationalAPI.getInstance().executeUpdate("DROP TABLE IF EXISTS " + RelationalAPI.name(tableName), null);
        } catch (SQLException e) {
            throw new DataAccessException("Drop failed: " + tableName, e);
        } finally {
            MetaDataUtil.clear();
            tableModified(tableName);
        }
    }

    /** Drops the cached values read from a table that was written. */
    public static void tableModified(String tableName) {
        CacheManager.getCacheRepository().tableModified(tableName);
    }
}
