/*
 * Reads and writes GlobalConfig rows keyed by parameter and category, each holding its value in
 * PARAMVALUE. Every call goes through the private get, which fetches the rows matching both keys.
 * Readers take the first row's value. The writer changes that row or adds a new one, so one call
 * of updateGlobalConfigValue either inserts or updates.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.mdh.MDHThreadLocal;

/**
 * The server-wide settings kept in the GlobalConfig table, one value per category and parameter.
 */
public class GlobalConfigUtil {

    private static GlobalConfigUtil globalConfigUtil = null;

    public static synchronized GlobalConfigUtil getInstance() {
        if (globalConfigUtil == null) {
            globalConfigUtil = new GlobalConfigUtil();
        }
        return globalConfigUtil;
    }

    /** The value of the parameter in the category, or null when it is not set. */
    public String getGlobalConfigValue(String parameter, String category) throws DataAccessException {
        Row row = get(parameter, category).getFirstRow("GlobalConfig");
        return row == null ? null : row.getString("PARAMVALUE");
    }

    /**
     * Only a null value, meaning no row, falls back to defaultValue; any stored value is returned
     * as it is.
     */
    public String getGlobalConfigValue(String parameter, String category, String defaultValue) throws DataAccessException {
        String value = getGlobalConfigValue(parameter, category);
        return value == null ? defaultValue : value;
    }

    /** Sets the value, adding the row when the parameter is not set yet. */
    public void updateGlobalConfigValue(String parameter, String category, String value) throws DataAccessException {
        DataObject config = get(parameter, category);
        Row row = config.getFirstRow("GlobalConfig");
        if (row == null) {
            // A new row takes the helpdesk of the current thread's MDHThreadLocal context along
            // with both keys and the value.
            row = new Row("GlobalConfig");
            row.set("CATEGORY", category);
            row.set("PARAMETER", parameter);
            row.set("PARAMVALUE", value);
            row.set("HELPDESKID", MDHThreadLocal.getHelpdesk());
            config.addRow(row);
        } else {
            row.set("PARAMVALUE", value);
            config.updateRow(row);
        }
        // Nothing is written until here: addRow and updateRow only record the change on the
        // DataObject, and this update performs the insert or update.
        DataAccess.update(config);
    }

    private DataObject get(String parameter, String category) throws DataAccessException {
        // If several rows share the same parameter and category, the readers and the writer all
        // use only the first one returned.
        Criteria criteria = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), parameter, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), category, QueryConstants.EQUAL));
        return DataAccess.get("GlobalConfig", criteria);
    }
}
