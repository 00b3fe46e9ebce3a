// Stand-in for the vendor persistence framework's DerivedColumn: a sub-query used as a column or an IN list.
package com.adventnet.ds.query;

public class DerivedColumn extends Column {
    private final Query subQuery;

    public DerivedColumn(String columnAlias, Query subQuery) {
        super(null, columnAlias, columnAlias);
        this.subQuery = subQuery;
    }

    public Query getSubQuery() {
        return subQuery;
    }
}
