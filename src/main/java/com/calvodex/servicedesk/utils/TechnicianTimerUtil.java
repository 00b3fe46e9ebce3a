package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.utils.DataAccessUtil;

/**
 * The timers that technicians run on requests (TechnicianTimer rows).
 */
public class TechnicianTimerUtil {

    private static TechnicianTimerUtil technicianTimerUtil = null;

    public static synchronized TechnicianTimerUtil getInstance() {
        if (technicianTimerUtil == null) {
            technicianTimerUtil = new TechnicianTimerUtil();
        }
        return technicianTimerUtil;
    }

    public void deleteTimerEntriesForRequest(Long woId) throws Exception {
        DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("TechnicianTimer", "WORKORDERID"), woId, QueryConstants.EQUAL));
    }
}
