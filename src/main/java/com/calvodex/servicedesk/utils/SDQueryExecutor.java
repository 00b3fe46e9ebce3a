/*
 * Runs read queries on a pooled connection and passes the rows, wrapped in a DataSet, to a
 * caller's transformer, whose return value becomes the method's result. The Query form first
 * renders SQL with bound parameters, while the text form runs raw SQL with an optional row cap.
 * Updates go straight to RelationalAPI.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Query;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Runs a query and hands its result, as a DataSet, to a transformer; the connection is closed after.
 */
public class SDQueryExecutor {

    private static Logger logger = Logger.getLogger(SDQueryExecutor.class.getName());

    public interface SDDataSetTransformer<T> {
        T transform(DataSet ds) throws SQLException;
    }

    public static <T> T execQuery(Query query, SDDataSetTransformer<T> transformer) throws SQLException {
        List<Object> params = new ArrayList<>();
        // toSQL fills params in placeholder order and setParameters binds them in that same order,
        // so the list must not be altered between the two calls.
        String sql = RelationalAPI.getInstance().toSQL(query, params);
        logger.log(Level.FINE, "execQuery: {0}", sql);
        try (Connection con = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = con.prepareStatement(sql)) {
            RelationalAPI.setParameters(ps, params);
            try (ResultSet rs = ps.executeQuery()) {
                // The result set, statement and connection close as soon as transform returns, so
                // the transformer has to read everything it needs then and must not keep the
                // DataSet.
                return transformer.transform(new DataSet(rs, query));
            }
        }
    }

    /** Runs SQL text, reading at most maxRows rows (0 or less for all). */
    public static <T> T execQuery(String sql, SDDataSetTransformer<T> transformer, int maxRows) throws SQLException {
        logger.log(Level.FINE, "execQuery: {0}", sql);
        try (Connection con = RelationalAPI.getInstance().getConnection(); Statement st = con.createStatement()) {
            // A cap of zero or less leaves the driver's default, so all rows are read; a cap of 50
            // reads at most 50 rows.
            if (maxRows > 0) {
                st.setMaxRows(maxRows);
            }
            try (ResultSet rs = st.executeQuery(sql)) {
                return transformer.transform(new DataSet(rs, null));
            }
        }
    }

    public static int execUpdate(String sql) throws SQLException {
        logger.log(Level.FINE, "execUpdate: {0}", sql);
        return RelationalAPI.getInstance().executeUpdate(sql, null);
    }
}
