// Stand-in for the vendor persistence framework's UNION of two select queries.
package com.adventnet.ds.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class UnionQueryImpl implements Query, Serializable {
    private final Query leftQuery;
    private final Query rightQuery;
    private final boolean retainDuplicateRows;
    private ArrayList<SortColumn> sortColumns = new ArrayList<>();
    private Range range;

    public UnionQueryImpl(Query leftQuery, Query rightQuery, boolean retainDuplicateRows) {
        this.leftQuery = leftQuery;
        this.rightQuery = rightQuery;
        this.retainDuplicateRows = retainDuplicateRows;
    }

    public Query getLeftQuery() {
        return leftQuery;
    }

    public Query getRightQuery() {
        return rightQuery;
    }

    public boolean isRetainDuplicateRows() {
        return retainDuplicateRows;
    }

    @Override
    public void addSortColumn(SortColumn sortColumn) {
        sortColumns.add(sortColumn);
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
    @SuppressWarnings("unchecked")
    public Object clone() {
        try {
            UnionQueryImpl copy = (UnionQueryImpl) super.clone();
            copy.sortColumns = (ArrayList<SortColumn>) sortColumns.clone();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
