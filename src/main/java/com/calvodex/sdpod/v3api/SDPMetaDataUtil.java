/*
 * Builds SelectQuery objects that start from an entity's main table and left-join the other tables
 * that the entity definition relates to it. The select columns stay empty for the caller to add.
 * The list form reads the main table from the first element and joins each later table through the
 * recursive join helper. That helper records joined names in upper case, so each table is joined
 * at most once.
 */
package com.calvodex.sdpod.v3api;

import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Queries of entities' tables as their definitions relate them.
 */
public class SDPMetaDataUtil {

    /** The entity's main table with each of its one-to-one tables left-joined on the id; no select columns. */
    public static SelectQuery getSelectQueryWithoutSelectColumns(Entity entity, String personalityName) {
        SelectQuery query = new SelectQueryImpl(Table.getTable(entity.getTableName()));
        for (String table : entity.getAllTables()) {
            // The main table itself can appear in getAllTables, and it is skipped without regard
            // to case so that it is never joined to itself.
            if (!table.equalsIgnoreCase(entity.getTableName())) {
                query.addJoin(new Join(entity.getTableName(), table, new String[] {entity.getIdColumn()},
                        new String[] {entity.getJoinColumn(table)}, Join.LEFT_JOIN));
            }
        }
        return query;
    }

    /**
     * The first table, the main table of an entity, with the other tables left-joined: a one-to-one
     * table of that entity on its id, a referred entity's table through the field that refers to it.
     */
    public static SelectQuery getSelectQueryWithoutSelectColumns(List tables) {
        String base = String.valueOf(tables.get(0));
        // Every later table is related through this entity, so the first element must be the main
        // table of some entity, or the call throws.
        Entity entity = Entity.getByTableName(base);
        if (entity == null) {
            throw new IllegalArgumentException("No entity has the main table " + base);
        }
        SelectQuery query = new SelectQueryImpl(Table.getTable(base));
        List<String> joined = new ArrayList<>();
        // Names are compared in upper case, so "Dept" and "DEPT" count as the same table, and the
        // main table is never joined again.
        joined.add(base.toUpperCase());
        for (Object item : tables.subList(1, tables.size())) {
            join(query, entity, String.valueOf(item), joined);
        }
        return query;
    }

    /**
     * Tries a one-to-one table of the entity first, then a non-collection field whose referred
     * entity has this main table, and throws when neither matches.
     */
    private static void join(SelectQuery query, Entity entity, String table, List<String> joined) {
        if (joined.contains(table.toUpperCase())) {
            return;
        }
        if (entity.getJoinColumn(table) != null) {
            query.addJoin(new Join(entity.getTableName(), table, new String[] {entity.getIdColumn()},
                    new String[] {entity.getJoinColumn(table)}, Join.LEFT_JOIN));
            joined.add(table.toUpperCase());
            return;
        }
        for (Field field : entity.getFields()) {
            Entity referred = field.getRefEntity();
            if (!field.isCollection() && referred != null && referred.getTableName().equalsIgnoreCase(table)) {
                // The field's own table must be joined before the referred table can be joined
                // from it; when that table is the main table, the recorded name makes this call
                // return at once.
                join(query, entity, field.getTableName(), joined);
                query.addJoin(new Join(field.getTableName(), table, new String[] {field.getColumnName()},
                        new String[] {referred.getIdColumn()}, Join.LEFT_JOIN));
                joined.add(table.toUpperCase());
                return;
            }
        }
        throw new IllegalArgumentException("The table " + table + " is not related to " + entity.getName());
    }

    /**
     * Returns the same query object it was given, not a copy.
     */
    public static SelectQuery removeSelectColumns(SelectQuery query) {
        query.getSelectColumns().forEach(query::removeSelectColumn);
        return query;
    }
}
