// Stand-in for the vendor list-view framework's table model: the rows of a view's query, read at once.
package com.adventnet.model.table;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccessException;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class CVTableModelImpl implements CVTableModel {
    private final List<Object[]> rows = new ArrayList<>();

    /** Runs the query; each result row becomes a row of the model, its columns in the query's order. */
    public CVTableModelImpl(SelectQuery query) throws DataAccessException {
        List<Object> params = new ArrayList<>();
        String sql = RelationalAPI.getInstance().toSQL(query, params);
        try (Connection con = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = con.prepareStatement(sql)) {
            RelationalAPI.setParameters(ps, params);
            try (ResultSet rs = ps.executeQuery()) {
                int count = rs.getMetaData().getColumnCount();
                while (rs.next()) {
                    Object[] row = new Object[count];
                    for (int i = 0; i < count; i++) {
                        Object value = rs.getObject(i + 1);
                        row[i] = value instanceof Clob ? ((Clob) value).getSubString(1, (int) ((Clob) value).length()) : value;
                    }
                    rows.add(row);
                }
            }
        } catch (SQLException e) {
            throw new DataAccessException("Query failed: " + sql + " " + e.getMessage(), e);
        }
    }

    public int getRowCount() {
        return rows.size();
    }

    public Object getValueAt(int row, int column) {
        return row < rows.size() ? rows.get(row)[column] : null;
    }

    public long getTotalRecordsCount() {
        return rows.size();
    }
}
