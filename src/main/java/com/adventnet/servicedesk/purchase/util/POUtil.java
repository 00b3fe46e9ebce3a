package com.adventnet.servicedesk.purchase.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.servicedesk.utils.DataAccessUtil;

/**
 * Purchase orders and their statuses (POStatusDefinition).
 */
public class POUtil {

    private static POUtil poUtil = null;

    public static synchronized POUtil getInstance() {
        if (poUtil == null) {
            poUtil = new POUtil();
        }
        return poUtil;
    }

    /** The id of the purchase order status of that name, or null when there is none. */
    public Long getPOStatusId(String statusName) throws DataAccessException {
        Criteria criteria = new Criteria(Column.getColumn("POStatusDefinition", "STATUSNAME"), statusName, QueryConstants.EQUAL);
        return (Long) DataAccessUtil.getInstance().get("POStatusDefinition", criteria).getFirstValue("POStatusDefinition", "STATUSID");
    }
}
