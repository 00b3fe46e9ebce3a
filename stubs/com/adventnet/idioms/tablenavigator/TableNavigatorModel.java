// Stand-in for the list-view framework's navigable table model: a result's rows, read by row and column.
package com.adventnet.idioms.tablenavigator;

public interface TableNavigatorModel {
    /** The number of rows the query yields without its range. */
    long getTotalRecordsCount();

    /** The value at the row and column, or null past the last row. */
    Object getValueAt(int row, int column);
}
