/*
 * Reads configuration items (CI) and their types (CIType), and drops columns from tables.
 * getCITypeId and getResourceID share getCIValue, which loads the CI row by CIID and returns one
 * of its columns. The category checks share getCategory, which loads the CIType row and reads
 * CATEGORY. Some methods are instance methods reached through getInstance and others are static,
 * so callers use both forms.
 */
package com.adventnet.servicedesk.cmdb.util;

import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.persistence.Row;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Column;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;

/**
 * Changes to the tables of configuration items and additional fields.
 */
public class CMDBUtil {

    private static CMDBUtil cmdbUtil = null;

    /**
     * Creates the shared instance on first use; synchronized so that concurrent first calls build
     * only one.
     */
    public static synchronized CMDBUtil getInstance() {
        if (cmdbUtil == null) {
            cmdbUtil = new CMDBUtil();
        }
        return cmdbUtil;
    }

    /** Drops the column from the table. */
    public static void deleteColumn(String tableName, String columnName) throws Exception {
        try {
            // Both names pass through RelationalAPI.name before being joined into the statement
            // text.
            RelationalAPI.getInstance().executeUpdate("ALTER TABLE " + RelationalAPI.name(tableName) + " DROP COLUMN " + RelationalAPI.name(columnName), null);
        } finally {
            // Runs in finally, so cached table metadata is cleared whether the ALTER succeeded or
            // threw; any exception still propagates to the caller.
            MetaDataUtil.clear();
        }
    }

    /** The type of the configuration item (CI.CITYPEID). */
    public Long getCITypeId(long ciId) throws Exception {
        return (Long) getCIValue(ciId, "CITYPEID");
    }

    /** The id of the asset (resource) the configuration item stands for, or null. */
    public Long getResourceID(long ciId) throws Exception {
        return (Long) getCIValue(ciId, "RESOURCEID");
    }

    /** Whether the type's CATEGORY (CIType) is Asset or Component. */
    public boolean isAssetOrComponent(Long ciTypeId) throws Exception {
        String category = getCategory(ciTypeId);
        // A missing CIType row gives a null category and so false; the comparison is
        // case-sensitive.
        return "Asset".equals(category) || "Component".equals(category);
    }

    /** Whether the type's CATEGORY (CIType) is Service. */
    public static boolean checkIfCITypeIsService(Long ciTypeId) throws Exception {
        return "Service".equals(getCategory(ciTypeId));
    }

    private static Object getCIValue(long ciId, String column) throws Exception {
        // Filters CI on CIID equality and reads the column from the first CI row of the result;
        // the callers cast it to Long.
        return DataAccessUtil.getInstance().get("CI", new Criteria(Column.getColumn("CI", "CIID"), ciId, QueryConstants.EQUAL)).getFirstValue("CI", column);
    }

    private static String getCategory(Long ciTypeId) throws Exception {
        Row row = DataAccessUtil.getInstance().get("CIType", new Criteria(Column.getColumn("CIType", "CITYPEID"), ciTypeId, QueryConstants.EQUAL))
                .getFirstRow("CIType");
        // Null when no CIType row matches, which makes both category checks false.
        return row == null ? null : row.getString("CATEGORY");
    }
}
