package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Row;

/**
 * Checks on requests (work orders): whether one is active, and whether the current user may see it.
 */
public class WorkOrderUtil {

    private static WorkOrderUtil workOrderUtil = null;

    public static synchronized WorkOrderUtil getInstance() {
        if (workOrderUtil == null) {
            workOrderUtil = new WorkOrderUtil();
        }
        return workOrderUtil;
    }

    /** True when the request exists and is not in the trash (a request in the trash is no longer ISPARENT). */
    public boolean checkTrash(long workOrderId) throws DataAccessException {
        Row workOrder = getWorkOrder(workOrderId);
        return workOrder != null && Boolean.TRUE.equals(workOrder.getBoolean("ISPARENT"));
    }

    /**
     * True when the current user may see the request: a technician holding the ViewRequests role, or
     * the request's requester or creator.
     */
    public boolean checkUserAccessPersmission(Long workOrderId) throws DataAccessException {
        Row workOrder = getWorkOrder(workOrderId);
        if (workOrder == null) {
            return false;
        }
        ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
        Long userId = sdUtil.getUserId();
        if (sdUtil.isTechnician() && sdUtil.isUserContainsRole("ViewRequests", userId)) {
            return true;
        }
        return userId.equals(workOrder.getLong("REQUESTERID")) || userId.equals(workOrder.getLong("CREATEDBYID"));
    }

    private Row getWorkOrder(Long workOrderId) throws DataAccessException {
        return DataAccessUtil.getInstance().get("WorkOrder",
                new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), workOrderId, QueryConstants.EQUAL)).getFirstRow("WorkOrder");
    }
}
