package com.calvodex.servicedesk.purchase.repository;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.utils.DBUtilities;

/**
 * Purchase data: the priorities of purchase requests and orders (PurchasePriority).
 */
public class PurchaseRepository {

    /** The purchase priority of that name (in any case), or null when there is none. */
    public Long getPriorityID(String priorityName) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("PurchasePriority", "NAME"), priorityName, QueryConstants.EQUAL, false);
        return (Long) DBUtilities.getInstance().getResultObject("PurchasePriority", criteria, "PRIORITYID");
    }
}
