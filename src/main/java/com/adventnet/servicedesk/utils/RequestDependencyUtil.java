/*
 * Removes requests from dependency groups through the shared DataAccessUtil, with one instance
 * from getInstance.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;

/**
 * Requests that depend on each other form a group (RequestDependency rows: GROUPID, WORKORDERID).
 */
public class RequestDependencyUtil {

    private static RequestDependencyUtil requestDependencyUtil = null;

    public static synchronized RequestDependencyUtil getInstance() {
        if (requestDependencyUtil == null) {
            requestDependencyUtil = new RequestDependencyUtil();
        }
        return requestDependencyUtil;
    }

    /** Takes the request out of its dependency group. */
    public void deleteRequestInDependencyGroup(Long woId) throws Exception {
        // delete is given only a criteria, so the RequestDependency table comes from its column.
        // Every row of the request is removed, whatever group it is in.
        DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("RequestDependency", "WORKORDERID"), woId, QueryConstants.EQUAL));
    }
}
