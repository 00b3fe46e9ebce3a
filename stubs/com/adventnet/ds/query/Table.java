// Stand-in for the vendor persistence framework's Table: a table name with an optional alias.
package com.adventnet.ds.query;

import java.io.Serializable;

public class Table implements Serializable {
    private final String tableName;
    private final String tableAlias;

    public Table(String tableName) {
        this(tableName, tableName);
    }

    public Table(String tableName, String tableAlias) {
        this.tableName = tableName;
        this.tableAlias = tableAlias == null ? tableName : tableAlias;
    }

    public static Table getTable(String tableName) {
        return new Table(tableName);
    }

    public String getTableName() {
        return tableName;
    }

    public String getTableAlias() {
        return tableAlias;
    }

    /** Same name and alias, in any case: the code asks whether a query's table list contains a table. */
    @Override
    public boolean equals(Object o) {
        return o instanceof Table && ((Table) o).tableAlias.equalsIgnoreCase(tableAlias) && ((Table) o).tableName.equalsIgnoreCase(tableName);
    }

    @Override
    public int hashCode() {
        return tableAlias.toUpperCase().hashCode();
    }
}
