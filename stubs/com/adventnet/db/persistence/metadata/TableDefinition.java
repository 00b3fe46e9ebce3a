// Stand-in for the vendor persistence framework's table metadata, read from the database.
package com.adventnet.db.persistence.metadata;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TableDefinition implements Serializable {
    private final String tableName;
    private final Map<String, ColumnDefinition> columns = new LinkedHashMap<>();
    private final List<String> primaryKey = new ArrayList<>();

    public TableDefinition(String tableName) {
        this.tableName = tableName;
    }

    public void addColumnDefinition(ColumnDefinition column) {
        columns.put(column.getColumnName().toUpperCase(), column);
    }

    public void addPrimaryKeyColumn(String columnName) {
        primaryKey.add(columnName);
    }

    public String getTableName() {
        return tableName;
    }

    public List<String> getColumnNames() {
        List<String> names = new ArrayList<>();
        for (ColumnDefinition column : columns.values()) {
            names.add(column.getColumnName());
        }
        return names;
    }

    public List<ColumnDefinition> getColumnList() {
        return new ArrayList<>(columns.values());
    }

    public ColumnDefinition getColumnDefinitionByName(String columnName) {
        return columnName == null ? null : columns.get(columnName.toUpperCase());
    }

    public List<String> getPrimaryKeyColumns() {
        return primaryKey;
    }
}
