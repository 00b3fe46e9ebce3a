// Stand-in for the vendor persistence framework's Join: a base table joined to a referenced table by column pairs or a criteria.
package com.adventnet.ds.query;

import java.io.Serializable;

public class Join implements Serializable {
    public static final int LEFT_JOIN = 1;
    public static final int INNER_JOIN = 2;

    private final String baseTableName;
    private final String referencedTableName;
    private final String baseTableAlias;
    private final String referencedTableAlias;
    private final String[] baseTableColumns;
    private final String[] referencedTableColumns;
    private final Criteria criteria;
    private final int joinType;

    public Join(String baseTable, String referencedTable, String[] baseColumns, String[] referencedColumns, int joinType) {
        this(baseTable, referencedTable, baseColumns, referencedColumns, baseTable, referencedTable, joinType);
    }

    public Join(Table baseTable, Table referencedTable, String[] baseColumns, String[] referencedColumns, int joinType) {
        this(baseTable.getTableName(), referencedTable.getTableName(), baseColumns, referencedColumns,
                baseTable.getTableAlias(), referencedTable.getTableAlias(), joinType);
    }

    public Join(String baseTable, String referencedTable, String[] baseColumns, String[] referencedColumns,
            String baseTableAlias, String referencedTableAlias, int joinType) {
        this.baseTableName = baseTable;
        this.referencedTableName = referencedTable;
        this.baseTableColumns = baseColumns;
        this.referencedTableColumns = referencedColumns;
        this.baseTableAlias = baseTableAlias == null ? baseTable : baseTableAlias;
        this.referencedTableAlias = referencedTableAlias == null ? referencedTable : referencedTableAlias;
        this.criteria = null;
        this.joinType = joinType;
    }

    public Join(String baseTable, String referencedTable, Criteria criteria, int joinType) {
        this.baseTableName = baseTable;
        this.referencedTableName = referencedTable;
        this.baseTableAlias = baseTable;
        this.referencedTableAlias = referencedTable;
        this.baseTableColumns = new String[0];
        this.referencedTableColumns = new String[0];
        this.criteria = criteria;
        this.joinType = joinType;
    }

    public String getBaseTableName() {
        return baseTableName;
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

    public Criteria getCriteria() {
        return criteria;
    }

    public int getJoinType() {
        return joinType;
    }
}
