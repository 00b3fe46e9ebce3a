// Stand-in for the vendor persistence framework's SelectQueryImpl; RelationalAPI turns it into SQL.
package com.adventnet.ds.query;

import com.adventnet.db.api.RelationalAPI;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class SelectQueryImpl implements SelectQuery, Serializable {
    private final Table baseTable;
    private ArrayList<Column> selectColumns = new ArrayList<>();
    private ArrayList<Join> joins = new ArrayList<>();
    private ArrayList<SortColumn> sortColumns = new ArrayList<>();
    private Criteria criteria;
    private Range range;
    private GroupByClause groupByClause;

    public SelectQueryImpl(Table baseTable) {
        this.baseTable = baseTable;
    }

    @Override
    public void addSelectColumn(Column column) {
        selectColumns.add(column);
    }

    @Override
    public void addSelectColumn(Column column, int index) {
        selectColumns.add(Math.min(Math.max(index, 0), selectColumns.size()), column);
    }

    @Override
    public void addSelectColumns(List<Column> columns) {
        selectColumns.addAll(columns);
    }

    @Override
    public void removeSelectColumn(Column column) {
        selectColumns.remove(column);
    }

    /** A copy of the select columns: removing them while going over the list is safe. */
    @Override
    public List<Column> getSelectColumns() {
        return new ArrayList<>(selectColumns);
    }

    @Override
    public void addJoin(Join join) {
        joins.add(join);
    }

    @Override
    public List<Join> getJoins() {
        return joins;
    }

    @Override
    public void setCriteria(Criteria criteria) {
        this.criteria = criteria;
    }

    @Override
    public Criteria getCriteria() {
        return criteria;
    }

    @Override
    public void addSortColumn(SortColumn sortColumn) {
        sortColumns.add(sortColumn);
    }

    @Override
    public void addSortColumns(List<SortColumn> columns) {
        sortColumns.addAll(columns);
    }

    @Override
    public void removeSortColumn(SortColumn sortColumn) {
        sortColumns.remove(sortColumn);
    }

    @Override
    public List<SortColumn> getSortColumns() {
        return sortColumns;
    }

    @Override
    public void setRange(Range range) {
        this.range = range;
    }

    @Override
    public Range getRange() {
        return range;
    }

    @Override
    public void setGroupByClause(GroupByClause groupByClause) {
        this.groupByClause = groupByClause;
    }

    public void addGroupByColumn(Column column) {
        List<Column> columns = groupByClause == null ? new ArrayList<>() : new ArrayList<>(groupByClause.getGroupByColumns());
        columns.add(column);
        groupByClause = new GroupByClause(columns);
    }

    @Override
    public GroupByClause getGroupByClause() {
        return groupByClause;
    }

    @Override
    public List<Table> getTableList() {
        List<Table> tables = new ArrayList<>();
        tables.add(baseTable);
        for (Join join : joins) {
            tables.add(new Table(join.getReferencedTableName(), join.getReferencedTableAlias()));
        }
        return tables;
    }

    @Override
    public String getTableNameForTableAlias(String tableAlias) {
        for (Table table : getTableList()) {
            if (table.getTableAlias().equalsIgnoreCase(tableAlias)) {
                return table.getTableName();
            }
        }
        for (Join join : joins) {
            if (join.getBaseTableAlias().equalsIgnoreCase(tableAlias)) {
                return join.getBaseTableName();
            }
        }
        return null;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Object clone() {
        try {
            SelectQueryImpl copy = (SelectQueryImpl) super.clone();
            copy.selectColumns = (ArrayList<Column>) selectColumns.clone();
            copy.joins = (ArrayList<Join>) joins.clone();
            copy.sortColumns = (ArrayList<SortColumn>) sortColumns.clone();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        return RelationalAPI.getInstance().getSelectSQL(this);
    }
}
