// Stand-in for the vendor persistence framework's Query: what select and union queries share.
package com.adventnet.ds.query;

import java.util.List;

public interface Query extends Cloneable {
    void addSortColumn(SortColumn sortColumn);

    List<SortColumn> getSortColumns();

    void setRange(Range range);

    Range getRange();

    Object clone();
}
