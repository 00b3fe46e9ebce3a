package com.calvodex.servicedesk.purchase.repository;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The purchase requests raised from service requests (PurchaseRequestToWorkOrder rows).
 */
public class PurchaseRequestRepository {

    public Long[] getAssociatedPurchaseRequests(Long woId) throws Exception {
        List<Long> ids = new ArrayList<>();
        Iterator rows = DataAccessUtil.getInstance().get("PurchaseRequestToWorkOrder",
                new Criteria(Column.getColumn("PurchaseRequestToWorkOrder", "WORKORDERID"), woId, QueryConstants.EQUAL)).getRows("PurchaseRequestToWorkOrder");
        while (rows.hasNext()) {
            ids.add(((Row) rows.next()).getLong("PURCHASEREQUESTID"));
        }
        return ids.toArray(new Long[0]);
    }
}
