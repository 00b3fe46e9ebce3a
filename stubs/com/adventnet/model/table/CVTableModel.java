// Stand-in for the vendor list-view framework's table model interface: the rows of a view's query.
package com.adventnet.model.table;

public interface CVTableModel {
    /** The number of rows the query yields without its range. */
    long getTotalRecordsCount();

    /** The value at a row and column (0-based), or null past the last row. */
    Object getValueAt(int row, int column);
}
