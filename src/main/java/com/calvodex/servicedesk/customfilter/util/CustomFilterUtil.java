/*
 * Looks up saved list filters by id within a module, through one lazily created shared instance.
 */
package com.calvodex.servicedesk.customfilter.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.utils.DBUtilities;

/**
 * The saved list filters (CustomFilter rows: module, internal name).
 */
public class CustomFilterUtil {

    private static CustomFilterUtil customFilterUtil = null;

    public static synchronized CustomFilterUtil getInstance() {
        if (customFilterUtil == null) {
            customFilterUtil = new CustomFilterUtil();
        }
        return customFilterUtil;
    }

    /** The internal name of the module's filter with the id; empty when there is none. */
    public String getInternalNameForFilterID(String module, Long filterId) throws Exception {
        // Both the filter id and the module must match, so an id saved under another module gives
        // no name. Only the INTERNALNAME column is read.
        Object name = DBUtilities.getInstance().getResultObject("CustomFilter", new Criteria(Column.getColumn("CustomFilter", "FILTERID"), filterId, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("CustomFilter", "MODULE"), module, QueryConstants.EQUAL)), "INTERNALNAME");
        // No match gives an empty string rather than null, so callers can compare the result
        // directly.
        return name == null ? "" : name.toString();
    }
}
