// Stand-in for the list-view framework's model of a table view: the table model of the view's query.
package com.adventnet.client.components.table.web;

import com.adventnet.model.table.CVTableModelImpl;

public class TableViewModel {
    private final CVTableModelImpl tableModel;

    public TableViewModel(CVTableModelImpl tableModel) {
        this.tableModel = tableModel;
    }

    public Object getTableModel() {
        return tableModel;
    }
}
