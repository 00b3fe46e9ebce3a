// Stand-in for the vendor persistence framework's GROUP BY clause.
package com.adventnet.ds.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class GroupByClause implements Serializable {
    private final List<Column> groupByColumns;

    public GroupByClause(List<Column> groupByColumns) {
        this.groupByColumns = new ArrayList<>(groupByColumns);
    }

    public List<Column> getGroupByColumns() {
        return groupByColumns;
    }
}
