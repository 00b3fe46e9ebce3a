// Stand-in for the vendor persistence framework's SortColumn.
package com.adventnet.ds.query;

import java.io.Serializable;

public class SortColumn implements Serializable {
    private final Column column;
    private final boolean ascending;

    public SortColumn(Column column, boolean ascending) {
        this.column = column;
        this.ascending = ascending;
    }

    public SortColumn(String tableAlias, String columnName, boolean ascending) {
        this(Column.getColumn(tableAlias, columnName), ascending);
    }

    public Column getColumn() {
        return column;
    }

    public String getColumnName() {
        return column.getColumnName();
    }

    public boolean isAscending() {
        return ascending;
    }
}
