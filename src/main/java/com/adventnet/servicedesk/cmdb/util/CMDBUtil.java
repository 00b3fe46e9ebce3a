package com.adventnet.servicedesk.cmdb.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;

/**
 * Changes to the tables of configuration items and additional fields.
 */
public class CMDBUtil {

    private static CMDBUtil cmdbUtil = null;

    public static synchronized CMDBUtil getInstance() {
        if (cmdbUtil == null) {
            cmdbUtil = new CMDBUtil();
        }
        return cmdbUtil;
    }

    /** Drops the column from the table. */
    public static void deleteColumn(String tableName, String columnName) throws Exception {
        try {
            RelationalAPI.getInstance().executeUpdate("ALTER TABLE " + RelationalAPI.name(tableName) + " DROP COLUMN " + RelationalAPI.name(columnName), null);
        } finally {
            MetaDataUtil.clear();
        }
    }
}
