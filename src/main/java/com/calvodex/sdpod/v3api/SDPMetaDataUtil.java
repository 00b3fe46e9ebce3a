package com.calvodex.sdpod.v3api;

import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.calvodex.sdpod.v3api.entity.Entity;

/**
 * Queries of entities' tables as their definitions relate them.
 */
public class SDPMetaDataUtil {

    /** The entity's main table with each of its one-to-one tables left-joined on the id; no select columns. */
    public static SelectQuery getSelectQueryWithoutSelectColumns(Entity entity, String personalityName) {
        SelectQuery query = new SelectQueryImpl(Table.getTable(entity.getTableName()));
        for (String table : entity.getAllTables()) {
            if (!table.equalsIgnoreCase(entity.getTableName())) {
                query.addJoin(new Join(entity.getTableName(), table, new String[] {entity.getIdColumn()},
                        new String[] {entity.getJoinColumn(table)}, Join.LEFT_JOIN));
            }
        }
        return query;
    }

    public static SelectQuery removeSelectColumns(SelectQuery query) {
        query.getSelectColumns().clear();
        return query;
    }
}
