/*
 * Removes TechAvailabilityStatus rows, either for one technician or, when given 0, through a
 * criterion with a null TECHNICIANID value.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.servicedesk.utils.DataAccessUtil;

/** The technicians' availability statuses (TechAvailabilityStatus), which the start clears. */
public class TechnicianAvailabilityUtil {

    private static TechnicianAvailabilityUtil instance;

    public static synchronized TechnicianAvailabilityUtil getInstance() {
        if (instance == null) {
            instance = new TechnicianAvailabilityUtil();
        }
        return instance;
    }

    /** Deletes the availability status of the technician, or of every technician for 0. */
    public void deleteTechAvailabilityStatus(Long technicianId) throws Exception {
        // technicianId is unboxed for the == 0 test, so a null argument throws
        // NullPointerException before any delete.
        Criteria criteria = technicianId == 0 ? new Criteria(Column.getColumn("TechAvailabilityStatus", "TECHNICIANID"), null, 1)
                : new Criteria(Column.getColumn("TechAvailabilityStatus", "TECHNICIANID"), technicianId, 0);
        DataAccessUtil.getInstance().delete(criteria);
    }
}
