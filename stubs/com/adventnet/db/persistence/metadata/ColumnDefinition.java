// Stand-in for the vendor persistence framework's column metadata, read from the database.
package com.adventnet.db.persistence.metadata;

import java.io.Serializable;

public class ColumnDefinition implements Serializable {
    private final String tableName;
    private final String columnName;
    private final String dataType;
    private final String defaultValue;

    public ColumnDefinition(String tableName, String columnName, String dataType, String defaultValue) {
        this.tableName = tableName;
        this.columnName = columnName;
        this.dataType = dataType;
        this.defaultValue = defaultValue;
    }

    public String getTableName() {
        return tableName;
    }

    public String getColumnName() {
        return columnName;
    }

    /** The SQL type name, such as BIGINT, INTEGER, BOOLEAN, CHARACTER VARYING. */
    public String getDataType() {
        return dataType;
    }

    /** The column's default as an SQL expression, or null. */
    public String getDefaultValue() {
        return defaultValue;
    }

    /** The sequence that a generated id column takes its values from, or null. */
    public String getSequenceName() {
        if (defaultValue == null) {
            return null;
        }
        String upper = defaultValue.toUpperCase();
        int at = upper.indexOf("NEXT VALUE FOR ");
        return at < 0 ? null : defaultValue.substring(at + "NEXT VALUE FOR ".length()).replace(")", "").trim();
    }
}
