/*
 * Gives short reads of a single table through the persistence layer, and raw JDBC connections for
 * hand-written SQL. The row lookups read a table with a criteria, take the DataObject that comes
 * back and pull rows or column values out of it. getResultObject and getResultVector narrow that
 * to one value or a list. Connections come from RelationalAPI and go back through closeConnection.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Small single-table lookups and raw connections.
 */
public class DBUtilities {

    private static Logger logger = Logger.getLogger(DBUtilities.class.getName());
    private static DBUtilities dbUtilities = null;

    /**
     * Lazily creates the one shared instance. It is synchronized so that two threads making the
     * first call at once cannot each build one.
     */
    public static synchronized DBUtilities getInstance() {
        if (dbUtilities == null) {
            dbUtilities = new DBUtilities();
        }
        return dbUtilities;
    }

    /** A connection for raw SQL; the purpose is logged. The caller closes it. */
    public Connection getConnection(String purpose) throws SQLException {
        logger.log(Level.FINE, "Connection taken for {0}", purpose);
        return RelationalAPI.getInstance().getConnection();
    }

    /**
     * Accepts null, so a finally block can pass a connection that was never opened. A failed close
     * is logged as a warning and not rethrown, so the caller never learns of it.
     */
    public void closeConnection(Connection connection) {
        try {
            if (connection != null) {
                connection.close();
            }
        } catch (SQLException e) {
            logger.log(Level.WARNING, "Connection could not be closed", e);
        }
    }

    public DataObject getRows(String tableName, Criteria criteria) throws Exception {
        return DataAccess.get(tableName, criteria);
    }

    /** Rows of a table sorted by a column; a limit of -1 takes all. */
    public DataObject getRows(String tableName, Object criteria, String sortColumn, boolean ascending, int limit) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
        query.addSelectColumn(Column.getColumn(tableName, "*"));
        // Because of the cast, criteria must be a Criteria or null; any other object throws
        // ClassCastException before the query runs.
        query.setCriteria((Criteria) criteria);
        if (sortColumn != null) {
            query.addSortColumn(new SortColumn(Column.getColumn(tableName, sortColumn), ascending));
        }
        // Any negative limit, not only -1, leaves the range off and returns every matching row. A
        // limit of 0 or more sets Range(1, limit).
        if (limit >= 0) {
            query.setRange(new Range(1, limit));
        }
        return DataAccess.get(query);
    }

    public Row getTheFirstRow(String tableName, Criteria criteria) throws Exception {
        return DataAccess.get(tableName, criteria).getFirstRow(tableName);
    }

    /** The column's value in the first matching row, or null. */
    public Object getResultObject(String tableName, Criteria criteria, String columnName) throws Exception {
        Row row = getTheFirstRow(tableName, criteria);
        return row == null ? null : row.get(columnName);
    }

    /** The column's values over the matching rows. */
    public Vector getResultVector(String tableName, Criteria criteria, String columnName) throws Exception {
        Vector values = new Vector();
        // Reads the matching rows once and walks the column's values. The vector keeps the order
        // the DataObject gives and is empty, not null, when nothing matches.
        for (Iterator it = DataAccess.get(tableName, criteria).get(tableName, columnName); it.hasNext();) {
            values.add(it.next());
        }
        return values;
    }
}
