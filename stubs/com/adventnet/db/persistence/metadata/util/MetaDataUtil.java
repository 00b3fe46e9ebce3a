// Stand-in for the vendor persistence framework's metadata lookups, answered from H2's INFORMATION_SCHEMA.
package com.adventnet.db.persistence.metadata.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MetaDataUtil {
    private static final Map<String, TableDefinition> DEFINITIONS = new ConcurrentHashMap<>();
    private static final TableDefinition NONE = new TableDefinition("");

    public static TableDefinition getTableDefinitionByName(String tableName) {
        if (tableName == null) {
            return null;
        }
        TableDefinition definition = DEFINITIONS.computeIfAbsent(tableName.toUpperCase(), key -> {
            TableDefinition read = read(tableName);
            return read == null ? NONE : read;
        });
        return definition == NONE ? null : definition;
    }

    public static List<TableDefinition> getTableDefinitions() throws SQLException {
        List<TableDefinition> definitions = new ArrayList<>();
        try (Connection con = RelationalAPI.getInstance().getConnection();
                PreparedStatement ps = con.prepareStatement(
                        "SELECT TABLE_NAME FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA = 'PUBLIC' ORDER BY TABLE_NAME");
                ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                definitions.add(getTableDefinitionByName(rs.getString(1)));
            }
        }
        return definitions;
    }

    public static ColumnDefinition getColumnDefinition(String tableName, String columnName) {
        TableDefinition definition = getTableDefinitionByName(tableName);
        return definition == null ? null : definition.getColumnDefinitionByName(columnName);
    }

    /** Forgets what was read, after tables were created or dropped. */
    public static void clear() {
        DEFINITIONS.clear();
    }

    private static TableDefinition read(String tableName) {
        try (Connection con = RelationalAPI.getInstance().getConnection()) {
            TableDefinition definition = null;
            try (PreparedStatement ps = con.prepareStatement("SELECT TABLE_NAME, COLUMN_NAME, DATA_TYPE, COLUMN_DEFAULT FROM INFORMATION_SCHEMA.COLUMNS "
                    + "WHERE TABLE_SCHEMA = 'PUBLIC' AND UPPER(TABLE_NAME) = UPPER(?) ORDER BY ORDINAL_POSITION")) {
                ps.setString(1, tableName);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        if (definition == null) {
                            definition = new TableDefinition(rs.getString(1));
                        }
                        definition.addColumnDefinition(new ColumnDefinition(rs.getString(1), rs.getString(2), rs.getString(3), rs.getString(4)));
                    }
                }
            }
            if (definition == null) {
                return null;
            }
            try (PreparedStatement ps = con.prepareStatement("SELECT k.COLUMN_NAME FROM INFORMATION_SCHEMA.TABLE_CONSTRAINTS c "
                    + "JOIN INFORMATION_SCHEMA.KEY_COLUMN_USAGE k ON k.CONSTRAINT_NAME = c.CONSTRAINT_NAME AND k.TABLE_SCHEMA = c.TABLE_SCHEMA "
                    + "WHERE c.TABLE_SCHEMA = 'PUBLIC' AND c.CONSTRAINT_TYPE = 'PRIMARY KEY' AND UPPER(c.TABLE_NAME) = UPPER(?) ORDER BY k.ORDINAL_POSITION")) {
                ps.setString(1, tableName);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        definition.addPrimaryKeyColumn(rs.getString(1));
                    }
                }
            }
            return definition;
        } catch (SQLException e) {
            throw new IllegalStateException("Cannot read the definition of " + tableName, e);
        }
    }
}
