// Stand-in for the list-view framework's transformer context: a view's column, the row being rendered, its attributes.
package com.adventnet.client.components.web;

import com.adventnet.client.components.table.web.TableViewModel;
import com.adventnet.model.table.CVTableModelImpl;
import com.adventnet.persistence.DataObject;
import java.util.HashMap;
import javax.servlet.http.HttpServletRequest;

public class TransformerContext {
    private final ViewContext viewContext;
    private final DataObject columnConfiguration;
    private final String propertyName;
    private final int columnIndex;
    private int rowIndex = -1;
    private HashMap renderedAttributes = new HashMap();

    /**
     * A column of the view, configured by its ACColumnConfiguration row; its property is the query
     * column named by the column's alias, none when the query has no such column.
     */
    public TransformerContext(ViewContext viewContext, DataObject columnConfiguration, int columnIndex) throws Exception {
        this.viewContext = viewContext;
        this.columnConfiguration = columnConfiguration;
        this.columnIndex = columnIndex;
        String alias = (String) columnConfiguration.getFirstValue("ACColumnConfiguration", "COLUMNALIAS");
        this.propertyName = getTableModel().getColumnIndex(alias) < 0 ? null : alias;
    }

    private CVTableModelImpl getTableModel() {
        return (CVTableModelImpl) ((TableViewModel) viewContext.getViewModel()).getTableModel();
    }

    public HttpServletRequest getRequest() {
        return viewContext.getRequest();
    }

    public ViewContext getViewContext() {
        return viewContext;
    }

    public DataObject getColumnConfiguration() {
        return columnConfiguration;
    }

    public String getPropertyName() {
        return propertyName;
    }

    public Object getPropertyValue() {
        return propertyName == null ? null : getAssociatedPropertyValue(propertyName);
    }

    /** The value of the named query column in the current row; null when the query has no such column. */
    public Object getAssociatedPropertyValue(String name) {
        int column = getTableModel().getColumnIndex(name);
        return column < 0 ? null : getTableModel().getValueAt(rowIndex, column);
    }

    public HashMap getRenderedAttributes() {
        return renderedAttributes;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public int getColumnIndex() {
        return columnIndex;
    }

    /** Moves to a row (0-based) and starts its cell with no rendered attributes. */
    public void setRowIndex(int rowIndex) {
        this.rowIndex = rowIndex;
        this.renderedAttributes = new HashMap();
    }
}
