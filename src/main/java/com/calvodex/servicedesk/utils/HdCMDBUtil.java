/*
 * Lowers the pending-request counters kept in CIRequestCount, one row per item and module. Each
 * item gets its own read and write, so an exception on a later item leaves the earlier decrements
 * stored.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;

/**
 * The counts of pending requests that each configuration item (a service or an asset) has, in
 * CIRequestCount (CIID, MODULE, COUNT).
 */
public class HdCMDBUtil {

    private static HdCMDBUtil hdCMDBUtil = null;

    public static synchronized HdCMDBUtil getInstance() {
        if (hdCMDBUtil == null) {
            hdCMDBUtil = new HdCMDBUtil();
        }
        return hdCMDBUtil;
    }

    /** One pending request of the module less for the service. */
    public void decrementCount(Long serviceId, String module, String ciType) throws Exception {
        // ciType is not used; the service id goes through the array version as a batch of one.
        decrementCount(new Long[] {serviceId}, module);
    }

    /** One pending request of the module less for each item, never below zero. */
    public void decrementCount(Long[] ciIds, String module) throws Exception {
        for (Long ciId : ciIds) {
            DataObject counts = DataAccessUtil.getInstance().get("CIRequestCount", new Criteria(Column.getColumn("CIRequestCount", "CIID"), ciId, QueryConstants.EQUAL)
                    .and(new Criteria(Column.getColumn("CIRequestCount", "MODULE"), module, QueryConstants.EQUAL)));
            Row row = counts.getFirstRow("CIRequestCount");
            // A missing row, or a count already at 0, is skipped without a write: a count of 1
            // drops to 0, and a further call leaves it at 0.
            if (row != null && ((Number) row.get("COUNT")).intValue() > 0) {
                row.set("COUNT", ((Number) row.get("COUNT")).intValue() - 1);
                counts.updateRow(row);
                DataAccessUtil.getInstance().update(counts);
            }
        }
    }
}
