/*
 * Gives the label that a request's history shows for a changed column. It looks first at
 * additional-field aliases in ColumnAliases, then at the resource bundle.
 */
package com.adventnet.servicedesk.helpdesk.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.SDResourceBundle;

/**
 * The names a request's history shows for the columns it changed.
 */
public class RequestHistoryUtils {

    private static RequestHistoryUtils requestHistoryUtils = null;

    public static synchronized RequestHistoryUtils getInstance() {
        if (requestHistoryUtils == null) {
            requestHistoryUtils = new RequestHistoryUtils();
        }
        return requestHistoryUtils;
    }

    /**
     * The display name of a changed column: an additional field's alias (ColumnAliases of the table, of any
     * table for null), else the text of sdp.history.field.<column>, else the column itself.
     */
    public String getFieldName(SDResourceBundle bundle, String columnName, Object tableName) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("ColumnAliases", "COLUMNNAME"), columnName, QueryConstants.EQUAL);
        if (tableName != null) {
            // Without a table name the criteria match the column in any table.
            criteria = criteria.and(new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), tableName, QueryConstants.EQUAL));
        }
        // Only columns starting with UDF_ are looked up; other columns, and null, skip the query,
        // so a system column never takes an alias.
        Object alias = columnName != null && columnName.startsWith("UDF_") ? DBUtilities.getInstance().getResultObject("ColumnAliases", criteria, "ALIASNAME") : null;
        if (alias != null) {
            return alias.toString();
        }
        String key = "sdp.history.field." + columnName;
        String name = bundle.getString(key);
        // When the bundle gives back the key itself it holds no text for it, so the raw column is
        // shown: STATUSID then shows as STATUSID.
        return key.equals(name) ? columnName : name;
    }
}
