/*
 * Looks up EntityDefinition rows by name or by id through DBUtilities, using static methods with
 * no instance. The name lookup covers every entity, while the id lookups go through getModule,
 * which also requires ISCUSTOMMODULE, so a built-in entity's id returns null there.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.calvodex.common.util.SDModuleDetail;

/**
 * The registry of entities by id (EntityDefinition): the built-in ones additional fields can refer to, such
 * as product, and the custom modules.
 */
public class CustomModuleUtil {

    /** The id of an entity by name, or null. */
    public static Long getEntityID(String entityName) throws Exception {
        // The result is cast to Long, so the ENTITYID value must be a Long or the cast fails.
        return (Long) DBUtilities.getInstance().getResultObject("EntityDefinition",
                new Criteria(Column.getColumn("EntityDefinition", "ENTITYNAME"), entityName, QueryConstants.EQUAL), "ENTITYID");
    }

    /** The name of a custom module's entity, or null when the id is no custom module. */
    public static String getEntityName(Long moduleId) throws Exception {
        Row module = getModule(moduleId);
        return module == null ? null : module.getString("ENTITYNAME");
    }

    /** A custom module, or null when the id is no custom module. */
    public static SDModuleDetail getModuleDetails(Long moduleId) throws Exception {
        Row module = getModule(moduleId);
        // Only the entity name goes into the detail; no other column of the row is passed on.
        return module == null ? null : new SDModuleDetail(module.getString("ENTITYNAME"));
    }

    private static Row getModule(Long moduleId) throws Exception {
        // Both conditions must hold, so an unknown id and a built-in entity's id look the same to
        // callers.
        return DBUtilities.getInstance().getTheFirstRow("EntityDefinition",
                new Criteria(Column.getColumn("EntityDefinition", "ENTITYID"), moduleId, QueryConstants.EQUAL)
                        .and(new Criteria(Column.getColumn("EntityDefinition", "ISCUSTOMMODULE"), Boolean.TRUE, QueryConstants.EQUAL)));
    }
}
