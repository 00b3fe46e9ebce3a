/*
 * Answers questions about the purchase orders and purchase requests tied to a request: whether the
 * current user may see orders, which orders are linked along with the status of one of them, and
 * how many purchase requests exist. Both lookups join the link table to the order or request
 * table, and they leave out rows marked deleted unless asked to keep them.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The purchase orders and purchase requests raised for a service request (WorkOrderToPurchaseOrder,
 * PurchaseRequestToWorkOrder).
 */
public class WorkOrderToPurchaseOrderUtil {

    private static WorkOrderToPurchaseOrderUtil workOrderToPurchaseOrderUtil = null;

    public static synchronized WorkOrderToPurchaseOrderUtil getInstance() {
        if (workOrderToPurchaseOrderUtil == null) {
            workOrderToPurchaseOrderUtil = new WorkOrderToPurchaseOrderUtil();
        }
        return workOrderToPurchaseOrderUtil;
    }

    /** Whether the user may see the orders of a request: a technician always, a requester when the setting Requester_View / Purchase_Order is on. */
    public boolean canUserViewAssociatedPO() throws Exception {
        // Technicians pass without the setting being read. For others, equalsIgnoreCase treats a
        // null or missing value as off and "TRUE" as on.
        return ServiceDeskUtil.getInstance().isTechnician()
                || "true".equalsIgnoreCase(GlobalConfigUtil.getInstance().getGlobalConfigValue("Requester_View", "Purchase_Order"));
    }

    /**
     * The orders of the request, id to name, and under "purchaseStatus" the status of the latest one; null when
     * it has none. With deleted true, deleted orders count too.
     */
    public Map<String, String> getAssociatedPOs(Long workOrderId, boolean deleted) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("WorkOrderToPurchaseOrder"));
        query.addJoin(new Join("WorkOrderToPurchaseOrder", "PurchaseOrder", new String[] {"PURCHASEORDERID"}, new String[] {"PURCHASEORDERID"}, Join.INNER_JOIN));
        // A left join, so an order with no matching status still appears, with a null status.
        query.addJoin(new Join("PurchaseOrder", "POStatusDefinition", new String[] {"STATUSID"}, new String[] {"STATUSID"}, Join.LEFT_JOIN));
        query.addSelectColumn(Column.getColumn("PurchaseOrder", "*"));
        query.addSelectColumn(Column.getColumn("POStatusDefinition", "*"));
        Criteria criteria = new Criteria(Column.getColumn("WorkOrderToPurchaseOrder", "WORKORDERID"), workOrderId, QueryConstants.EQUAL);
        if (!deleted) {
            // Orders whose ISDELETED is TRUE are dropped only when deleted is false.
            criteria = criteria.and(new Criteria(Column.getColumn("PurchaseOrder", "ISDELETED"), Boolean.TRUE, QueryConstants.NOT_EQUAL));
        }
        query.setCriteria(criteria);
        DataObject orders = DataAccessUtil.getInstance().get(query);
        // No linked orders gives null rather than an empty map, so callers must check for null.
        if (!orders.containsTable("PurchaseOrder")) {
            return null;
        }
        Map<String, String> associated = new LinkedHashMap<>();
        String status = null;
        Iterator rows = orders.getRows("PurchaseOrder");
        while (rows.hasNext()) {
            Row order = (Row) rows.next();
            // Order ids become string keys mapped to the order's NAME, e.g. "31" to its name.
            associated.put(String.valueOf(order.get("PURCHASEORDERID")), order.getString("NAME"));
            // The status row is looked up within the fetched result by the order's STATUSID.
            Row statusRow = orders.getRow("POStatusDefinition", new Criteria(Column.getColumn("POStatusDefinition", "STATUSID"), order.get("STATUSID"), QueryConstants.EQUAL));
            // status is overwritten on each pass, so purchaseStatus ends up as the status of the
            // last order the iterator returns, or null when that order has none.
            status = statusRow == null ? null : statusRow.getString("STATUSNAME");
        }
        // purchaseStatus shares the map with the order ids, so callers listing orders must skip
        // this key.
        associated.put("purchaseStatus", status);
        return associated;
    }

    /** How many purchase requests were raised for the request; with deleted true, deleted ones count too. */
    public int getAssociatedPRCount(Long workOrderId, boolean deleted) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("PurchaseRequestToWorkOrder"));
        query.addJoin(new Join("PurchaseRequestToWorkOrder", "PurchaseRequest", new String[] {"PURCHASEREQUESTID"}, new String[] {"PURCHASEREQUESTID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("PurchaseRequest", "*"));
        Criteria criteria = new Criteria(Column.getColumn("PurchaseRequestToWorkOrder", "WORKORDERID"), workOrderId, QueryConstants.EQUAL);
        if (!deleted) {
            criteria = criteria.and(new Criteria(Column.getColumn("PurchaseRequest", "ISDELETED"), Boolean.TRUE, QueryConstants.NOT_EQUAL));
        }
        query.setCriteria(criteria);
        // The count is the number of PurchaseRequest rows fetched, one per linked request.
        return DataAccessUtil.getInstance().get(query).size("PurchaseRequest");
    }
}
