// Stand-in for the vendor persistence framework's Row: one row's column values; a new row gets its generated id at once.
package com.adventnet.persistence;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class Row implements Serializable, Cloneable {
    private final String tableName;
    private final String originalTableName;
    private LinkedHashMap<String, Object> values = new LinkedHashMap<>();
    private LinkedHashSet<String> changed = new LinkedHashSet<>();
    private Map<String, Object> pkOnRead;
    int operationIndex;

    public Row(String tableName) {
        this(tableName, tableName, true);
    }

    /** A row as read from the database under a table alias; no defaults or id are generated. */
    public Row(String tableAlias, String originalTableName, boolean fresh) {
        this.tableName = tableAlias;
        this.originalTableName = originalTableName;
        TableDefinition definition = MetaDataUtil.getTableDefinitionByName(originalTableName);
        if (!fresh || definition == null) {
            return;
        }
        for (ColumnDefinition column : definition.getColumnList()) {
            String sequence = column.getSequenceName();
            if (sequence != null) {
                values.put(column.getColumnName().toUpperCase(), nextValue(sequence));
            } else if (column.getDefaultValue() != null) {
                values.put(column.getColumnName().toUpperCase(), defaultValue(column));
            }
        }
    }

    private static Long nextValue(String sequence) {
        try (Connection con = RelationalAPI.getInstance().getConnection();
                PreparedStatement ps = con.prepareStatement("SELECT NEXT VALUE FOR " + sequence);
                ResultSet rs = ps.executeQuery()) {
            rs.next();
            return rs.getLong(1);
        } catch (SQLException e) {
            throw new IllegalStateException("Cannot take the next value of " + sequence, e);
        }
    }

    private static Object defaultValue(ColumnDefinition column) {
        String text = column.getDefaultValue().trim();
        if (text.startsWith("'") && text.endsWith("'")) {
            return convert(column, text.substring(1, text.length() - 1).replace("''", "'"));
        }
        if ("NULL".equalsIgnoreCase(text)) {
            return null;
        }
        try {
            return convert(column, text);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** The value as the column's type holds it: Long for BIGINT, Integer for INTEGER, and so on. */
    static Object convert(ColumnDefinition column, Object value) {
        if (column == null || value == null) {
            return value;
        }
        String type = column.getDataType().toUpperCase();
        if (value instanceof Enum) {
            value = ((Enum<?>) value).name();
        }
        try {
            switch (type) {
                case "BIGINT":
                    return value instanceof Number ? ((Number) value).longValue() : value instanceof String ? (Object) Long.valueOf(((String) value).trim()) : value;
                case "INTEGER":
                case "SMALLINT":
                case "TINYINT":
                    return value instanceof Number ? ((Number) value).intValue() : value instanceof String ? (Object) Integer.valueOf(((String) value).trim()) : value;
                case "BOOLEAN":
                    return value instanceof String ? (Object) Boolean.valueOf(((String) value).trim()) : value;
                case "DOUBLE PRECISION":
                case "REAL":
                case "FLOAT":
                    return value instanceof Number ? ((Number) value).doubleValue() : value instanceof String ? (Object) Double.valueOf(((String) value).trim()) : value;
                case "CHARACTER VARYING":
                case "CHARACTER LARGE OBJECT":
                case "CHARACTER":
                    return value instanceof String ? value : String.valueOf(value);
                default:
                    return value;
            }
        } catch (NumberFormatException e) {
            return value;
        }
    }

    private ColumnDefinition definition(String columnName) {
        return MetaDataUtil.getColumnDefinition(originalTableName, columnName);
    }

    public String getTableName() {
        return tableName;
    }

    public String getOriginalTableName() {
        return originalTableName;
    }

    public void set(String columnName, Object value) {
        String key = columnName.toUpperCase();
        values.put(key, convert(definition(columnName), value));
        changed.add(key);
    }

    /** Sets a value read from the database, without marking it changed. */
    public void setLoaded(String columnName, Object value) {
        values.put(columnName.toUpperCase(), value);
    }

    public Object get(String columnName) {
        return columnName == null ? null : values.get(columnName.toUpperCase());
    }

    public Long getLong(String columnName) {
        Object v = get(columnName);
        return v == null ? null : v instanceof Number ? ((Number) v).longValue() : Long.valueOf(String.valueOf(v).trim());
    }

    public int getInt(String columnName) {
        Object v = get(columnName);
        return v == null ? 0 : v instanceof Number ? ((Number) v).intValue() : Integer.parseInt(String.valueOf(v).trim());
    }

    public double getDouble(String columnName) {
        Object v = get(columnName);
        return v == null ? 0 : v instanceof Number ? ((Number) v).doubleValue() : new BigDecimal(String.valueOf(v).trim()).doubleValue();
    }

    public Boolean getBoolean(String columnName) {
        Object v = get(columnName);
        return v == null ? null : v instanceof Boolean ? (Boolean) v : Boolean.valueOf(String.valueOf(v).trim());
    }

    public String getString(String columnName) {
        Object v = get(columnName);
        return v == null ? null : String.valueOf(v);
    }

    /** The table's column names, or the names set on this row when the table is unknown. */
    public List<String> getColumns() {
        TableDefinition definition = MetaDataUtil.getTableDefinitionByName(originalTableName);
        if (definition != null) {
            return definition.getColumnNames();
        }
        return new ArrayList<>(values.keySet());
    }

    /** Columns holding a value, in the order they were set or read. */
    public Set<String> getValueColumns() {
        return values.keySet();
    }

    public Set<String> getChangedColumns() {
        return changed;
    }

    void clearChanges() {
        changed.clear();
        pkOnRead = null;
    }

    public List<String> getPKColumns() {
        TableDefinition definition = MetaDataUtil.getTableDefinitionByName(originalTableName);
        return definition == null ? new ArrayList<>() : definition.getPrimaryKeyColumns();
    }

    /** The primary key values as they were when the row was read, so an update can change them. */
    Map<String, Object> getPKValuesOnRead() {
        if (pkOnRead != null) {
            return pkOnRead;
        }
        return getPKValues();
    }

    void rememberPK() {
        pkOnRead = getPKValues();
    }

    public Map<String, Object> getPKValues() {
        Map<String, Object> pk = new LinkedHashMap<>();
        for (String column : getPKColumns()) {
            pk.put(column, get(column));
        }
        return pk;
    }

    /** 1 when the row waits to be inserted, 2 to be updated, 3 to be deleted, 0 otherwise. */
    public int getOperationIndex() {
        return operationIndex;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Object clone() {
        try {
            Row copy = (Row) super.clone();
            copy.values = (LinkedHashMap<String, Object>) values.clone();
            copy.changed = (LinkedHashSet<String>) changed.clone();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Rows are the same row when their tables and primary keys are, or, without a key, all their values. */
    public boolean isSameRow(Row other) {
        if (other == null || !tableName.equalsIgnoreCase(other.tableName)) {
            return false;
        }
        List<String> pk = getPKColumns();
        if (pk.isEmpty() || getPKValues().containsValue(null)) {
            return values.equals(other.values);
        }
        return Objects.equals(getPKValues().toString(), other.getPKValues().toString());
    }

    @Override
    public String toString() {
        return tableName + values;
    }
}
