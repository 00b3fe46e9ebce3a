// Stand-in for the list-view framework's table model: the columns and rows of a select query's result.
package com.adventnet.model.table;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.idioms.tablenavigator.TableNavigatorModel;
import com.adventnet.persistence.DataAccess;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class CVTableModelImpl implements TableNavigatorModel, CVTableModel {
    private final List<String> columnNames = new ArrayList<>();
    private final List<Object[]> rows = new ArrayList<>();
    private final long totalRecordsCount;

    /** Runs the query; a column is named by its alias, else by its column name. */
    public CVTableModelImpl(SelectQuery query) throws SQLException {
        List<Object> params = new ArrayList<>();
        String sql = RelationalAPI.getInstance().toSQL(query, params);
        try (Connection con = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = con.prepareStatement(sql)) {
            RelationalAPI.setParameters(ps, params);
            try (ResultSet rs = ps.executeQuery()) {
                ResultSetMetaData meta = rs.getMetaData();
                for (int i = 1; i <= meta.getColumnCount(); i++) {
                    columnNames.add(meta.getColumnLabel(i));
                }
                while (rs.next()) {
                    Object[] row = new Object[columnNames.size()];
                    for (int i = 0; i < row.length; i++) {
                        row[i] = DataAccess.read(rs.getObject(i + 1));
                    }
                    rows.add(row);
                }
            }
        }
        totalRecordsCount = query.getRange() == null ? rows.size() : countWithoutRange(query);
    }

    private static long countWithoutRange(SelectQuery query) throws SQLException {
        SelectQuery all = (SelectQuery) query.clone();
        all.setRange(null);
        List<Object> params = new ArrayList<>();
        String sql = "SELECT COUNT(*) FROM (" + RelationalAPI.getInstance().toSQL(all, params) + ") q";
        try (Connection con = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = con.prepareStatement(sql)) {
            RelationalAPI.setParameters(ps, params);
            try (ResultSet rs = ps.executeQuery()) {
                rs.next();
                return rs.getLong(1);
            }
        }
    }

    public int getRowCount() {
        return rows.size();
    }

    public int getColumnCount() {
        return columnNames.size();
    }

    public String getColumnName(int column) {
        return columnNames.get(column);
    }

    /** The index of the column of that name (any case), or -1. */
    public int getColumnIndex(String name) {
        for (int i = 0; i < columnNames.size(); i++) {
            if (columnNames.get(i).equalsIgnoreCase(name)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public Object getValueAt(int row, int column) {
        return row < rows.size() ? rows.get(row)[column] : null;
    }

    @Override
    public long getTotalRecordsCount() {
        return totalRecordsCount;
    }
}
