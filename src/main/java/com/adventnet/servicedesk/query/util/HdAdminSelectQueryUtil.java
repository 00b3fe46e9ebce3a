/*
 * Builds the select queries behind the admin lookup list views and wraps each one in a table
 * model. getCVModel(String) looks up a key's table and column names in HdAdminUtil's configuration
 * map and turns them into a query sorted by name. getCVModel(SelectQuery) wraps a query the caller
 * has already built. Both are reached through one lazily created shared instance.
 */
package com.adventnet.servicedesk.query.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.model.table.CVTableModel;
import com.adventnet.model.table.CVTableModelImpl;
import com.adventnet.servicedesk.admin.util.HdAdminUtil;

/**
 * The queries of the helpdesk admin list views.
 */
public class HdAdminSelectQueryUtil {

    private static HdAdminSelectQueryUtil hdAdminSelectQueryUtil = null;

    /**
     * Synchronized so that threads racing on the first call still end up sharing a single
     * instance.
     */
    public static synchronized HdAdminSelectQueryUtil getInstance() {
        if (hdAdminSelectQueryUtil == null) {
            hdAdminSelectQueryUtil = new HdAdminSelectQueryUtil();
        }
        return hdAdminSelectQueryUtil;
    }

    /**
     * The list view of an admin lookup list, by its key in HdAdminUtil's configuration map: the id,
     * name, description and ISDELETED of each entry, by name. Null for a key with no list.
     */
    public CVTableModelImpl getCVModel(String modelName) throws Exception {
        String[] details = (String[]) HdAdminUtil.getInstance().getConfModelDetails().get(modelName);
        if (details == null) {
            return null;
        }
        // The details array holds the table name at index 0 and the id, name and description
        // columns at 1, 2 and 3, so it needs at least four entries.
        String table = details[0];
        SelectQuery query = new SelectQueryImpl(Table.getTable(table));
        for (String column : new String[] {details[1], details[2], details[3], "ISDELETED"}) {
            query.addSelectColumn(Column.getColumn(table, column));
        }
        // The sort is ascending on details[2], the name column, which gives the list its
        // alphabetical order.
        query.addSortColumn(new SortColumn(table, details[2], true));
        return new CVTableModelImpl(query);
    }

    /** The table model of a query's rows. */
    public CVTableModel getCVModel(SelectQuery query) throws Exception {
        return new CVTableModelImpl(query);
    }
}
