// Stand-in for the vendor persistence framework's Join: a base table joined to a referenced table by column pairs.
package com.adventnet.ds.query;

import java.io.Serializable;

public class Join implements Serializable {
    public static final int LEFT_JOIN = 1;
    public static final int INNER_JOIN = 2;

    private final String referencedTableName;
    private final String baseTableAlias;
    private final String referencedTableAlias;
    private final String[] baseTableColumns;
    private final String[] referencedTableColumns;
    private final int joinType;

    public Join(String baseTable, String referencedTable, String[] baseColumns, String[] referencedColumns, int joinType) {
        this(baseTable, referencedTable, baseColumns, referencedColumns, baseTable, referencedTable, joinType);
    }

    public Join(String baseTable, String referencedTable, String[] baseColumns, String[] referencedColumns,
            String baseTableAlias, String referencedTableAlias, int joinType) {
        this.referencedTableName = referencedTable;
        this.baseTableColumns = baseColumns;
        this.referencedTableColumns = referencedColumns;
        this.baseTableAlias = baseTableAlias == null ? baseTable : baseTableAlias;
        this.referencedTableAlias = referencedTableAlias == null ? referencedTable : referencedTableAlias;
        this.joinType = joinType;
    }

    public String getBaseTableAlias() {
        return baseTableAlias;
    }

    public String getReferencedTableName() {
        return referencedTableName;
    }

    public String getReferencedTableAlias() {
        return referencedTableAlias;
    }

    public String getBaseTableColumn(int index) {
        return baseTableColumns[index];
    }

    public String getReferencedTableColumn(int index) {
        return referencedTableColumns[index];
    }

    public int getNumberOfColumns() {
        return baseTableColumns.length;
    }

    public int getJoinType() {
        return joinType;
    }
}
