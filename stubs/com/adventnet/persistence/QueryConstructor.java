// Stand-in for the vendor persistence framework's QueryConstructor: a query over related tables.
package com.adventnet.persistence;

import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import java.util.ArrayList;
import java.util.List;

public class QueryConstructor {

    /**
     * The first table with each further table joined (left where the flag says so, else inner)
     * on a table already in the query that holds the key column: the first table's primary key
     * in the further table, or the further table's primary key in a joined table. Every column of
     * the tables is selected.
     */
    public static SelectQuery get(List tableNames, boolean[] isLeftJoins, Criteria criteria) throws DataAccessException {
        String base = String.valueOf(tableNames.get(0));
        SelectQuery query = new SelectQueryImpl(Table.getTable(base));
        List<String> joined = new ArrayList<>();
        joined.add(base);
        for (int i = 1; i < tableNames.size(); i++) {
            String table = String.valueOf(tableNames.get(i));
            int type = isLeftJoins == null || i >= isLeftJoins.length || isLeftJoins[i] ? Join.LEFT_JOIN : Join.INNER_JOIN;
            query.addJoin(getJoin(joined, table, type));
            joined.add(table);
        }
        for (String table : joined) {
            query.addSelectColumn(com.adventnet.ds.query.Column.getColumn(table, "*"));
        }
        query.setCriteria(criteria);
        return query;
    }

    private static Join getJoin(List<String> joined, String table, int type) throws DataAccessException {
        TableDefinition definition = MetaDataUtil.getTableDefinitionByName(table);
        for (String existing : joined) {
            TableDefinition existingDefinition = MetaDataUtil.getTableDefinitionByName(existing);
            for (String key : existingDefinition.getPrimaryKeyColumns()) {
                if (definition.getColumnDefinitionByName(key) != null) {
                    return new Join(existing, table, new String[] {key}, new String[] {key}, type);
                }
            }
            for (String key : definition.getPrimaryKeyColumns()) {
                if (existingDefinition.getColumnDefinitionByName(key) != null) {
                    return new Join(existing, table, new String[] {key}, new String[] {key}, type);
                }
            }
        }
        throw new DataAccessException("The table " + table + " is not related to " + joined);
    }
}
