// Stand-in for the vendor persistence framework's SelectQuery.
package com.adventnet.ds.query;

import java.util.List;

public interface SelectQuery extends Query {
    void addSelectColumn(Column column);

    void addSelectColumn(Column column, int index);

    void addSelectColumns(List<Column> columns);

    void removeSelectColumn(Column column);

    List<Column> getSelectColumns();

    void addJoin(Join join);

    List<Join> getJoins();

    void setCriteria(Criteria criteria);

    Criteria getCriteria();

    void addSortColumns(List<SortColumn> sortColumns);

    void removeSortColumn(SortColumn sortColumn);

    void setGroupByClause(GroupByClause groupByClause);

    GroupByClause getGroupByClause();

    /** The base table, then each joined table, with their aliases. */
    List<Table> getTableList();

    String getTableNameForTableAlias(String tableAlias);
}
