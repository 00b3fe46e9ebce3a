package com.calvodex.sdpod.v3api.utils;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.SelectQuery;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Query helpers of the v3 API that read plain values rather than DataObjects.
 */
public class DButilities {

    private static DButilities dbUtilities = null;

    public static synchronized DButilities getInstance() {
        if (dbUtilities == null) {
            dbUtilities = new DButilities();
        }
        return dbUtilities;
    }

    /** The number in the given (1-based) column of the query's first row, such as a count. */
    public Long executeAndGetCountFromDB(SelectQuery query, int columnIndex) throws SQLException {
        List<Object> params = new ArrayList<>();
        String sql = RelationalAPI.getInstance().toSQL(query, params);
        try (Connection con = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = con.prepareStatement(sql)) {
            RelationalAPI.setParameters(ps, params);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getLong(columnIndex) : 0L;
            }
        }
    }

    /** The query's rows keyed by the value of the given id column, in result order. */
    public Map<Long, Object[]> executeAndGetValueFromDB(SelectQuery query, String pkColumn) throws SQLException {
        List<Object> params = new ArrayList<>();
        String sql = RelationalAPI.getInstance().toSQL(query, params);
        Map<Long, Object[]> result = new LinkedHashMap<>();
        try (Connection con = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = con.prepareStatement(sql)) {
            RelationalAPI.setParameters(ps, params);
            try (ResultSet rs = ps.executeQuery()) {
                int count = rs.getMetaData().getColumnCount();
                while (rs.next()) {
                    Object[] row = new Object[count];
                    for (int i = 0; i < count; i++) {
                        row[i] = rs.getObject(i + 1);
                    }
                    result.putIfAbsent(rs.getLong(pkColumn), row);
                }
            }
        }
        return result;
    }
}
