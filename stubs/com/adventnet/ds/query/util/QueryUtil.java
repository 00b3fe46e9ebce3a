// Stand-in for the persistence framework's stored select queries: a SelectQuery row holds a query's table and its one condition.
package com.adventnet.ds.query.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import org.json.JSONArray;

public class QueryUtil {

    /** The stored query of that id (all columns of its table, its condition if any), or null when there is none. */
    public static SelectQuery getSelectQuery(Long queryId) throws DataAccessException {
        Row row = DataAccess.get("SelectQuery", new Criteria(Column.getColumn("SelectQuery", "QUERYID"), queryId, 0)).getFirstRow("SelectQuery");
        if (row == null) {
            return null;
        }
        String table = (String) row.get("TABLENAME");
        SelectQuery query = new SelectQueryImpl(Table.getTable(table));
        query.addSelectColumn(Column.getColumn(table, "*"));
        if (row.get("CRITERIA_COLUMN") != null) {
            Object[] values = new JSONArray((String) row.get("CRITERIA_VALUES")).toList().toArray();
            query.setCriteria(new Criteria(Column.getColumn(table, (String) row.get("CRITERIA_COLUMN")), values,
                    (Integer) row.get("COMPARATOR")));
        }
        return query;
    }

    /** Adds to the data object the SelectQuery row of the query (its id set when the data object is added) and returns it. */
    public static Row addSelectQueryIntoDO(SelectQuery query, DataObject dataObject) throws DataAccessException {
        Row row = new Row("SelectQuery");
        row.set("TABLENAME", query.getTableList().get(0).getTableName());
        Criteria criteria = query.getCriteria();
        if (criteria != null) {
            row.set("CRITERIA_COLUMN", criteria.getColumn().getColumnName());
            row.set("COMPARATOR", criteria.getComparator());
            row.set("CRITERIA_VALUES", new JSONArray(Criteria.asList(criteria.getValue())).toString());
        }
        dataObject.addRow(row);
        return row;
    }
}
