/*
 * Reads archived requests from the Arc_ tables: one request with its linked rows, an archived
 * notification, and the archived ids tied to a request. Access depends on the archived request's
 * requester and creator, and on the current user's technician status and ViewRequests role.
 * getRequestConversationDetails runs that check for requesters before returning a notification's
 * columns. All methods query through DataAccessUtil and keep no state beyond the singleton.
 */
package com.adventnet.servicedesk.archive.util;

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
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import java.util.ArrayList;
import java.util.List;

/**
 * Archived requests as they were archived.
 */
public class SDArchiveWOUtil {

    private static SDArchiveWOUtil sdArchiveWOUtil = null;
    /**
     * A shared join column array, used on both sides of joins that match by WORKORDERID.
     */
    private static final String[] WO = {"WORKORDERID"};

    public static synchronized SDArchiveWOUtil getInstance() {
        if (sdArchiveWOUtil == null) {
            sdArchiveWOUtil = new SDArchiveWOUtil();
        }
        return sdArchiveWOUtil;
    }

    /** An archived request with its resolution, assets (live and deleted), spaces and additional fields. */
    public DataObject getArchiveWorkOrder(Long woId) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("Arc_WorkOrder"));
        // The resolution is matched by its REQUESTID against the request's WORKORDERID, while the
        // other linked tables share the WORKORDERID name.
        query.addJoin(new Join("Arc_WorkOrder", "Arc_RequestResolution", WO, new String[] {"REQUESTID"}, Join.LEFT_JOIN));
        for (String table : new String[] {"Arc_WorkOrderToAsset", "Arc_WOToDeletedAsset", "Arc_SpaceToWorkOrderMapping", "Arc_WorkOrder_Fields"}) {
            // All joins are left joins, so the request comes back even with no resolution, assets,
            // spaces or extra fields.
            query.addJoin(new Join("Arc_WorkOrder", table, WO, WO, Join.LEFT_JOIN));
        }
        for (String table : new String[] {"Arc_WorkOrder", "Arc_RequestResolution", "Arc_WorkOrderToAsset", "Arc_WOToDeletedAsset",
            "Arc_SpaceToWorkOrderMapping", "Arc_WorkOrder_Fields"}) {
            query.addSelectColumn(Column.getColumn(table, "*"));
        }
        query.setCriteria(new Criteria(Column.getColumn("Arc_WorkOrder", "WORKORDERID"), woId, QueryConstants.EQUAL));
        return DataAccessUtil.getInstance().get(query);
    }

    /**
     * True when the current user may see the archived request: a technician holding the ViewRequests role, or
     * the request's requester or creator.
     */
    public boolean checkUserAccessPersmission(Long woId) throws Exception {
        Row workOrder = DataAccessUtil.getInstance().get("Arc_WorkOrder",
                new Criteria(Column.getColumn("Arc_WorkOrder", "WORKORDERID"), woId, QueryConstants.EQUAL)).getFirstRow("Arc_WorkOrder");
        // An unknown id denies access before any user lookup.
        if (workOrder == null) {
            return false;
        }
        ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
        Long userId = sdUtil.getUserId();
        // Both conditions are needed: a technician without ViewRequests falls through to the
        // requester and creator check.
        if (sdUtil.isTechnician() && sdUtil.isUserContainsRole("ViewRequests", userId)) {
            return true;
        }
        // Comparing from the current user's id means a null REQUESTERID or CREATEDBYID simply does
        // not match.
        return userId.equals(workOrder.getLong("REQUESTERID")) || userId.equals(workOrder.getLong("CREATEDBYID"));
    }

    /**
     * The archived notification (Arc_Notification) as a list of its columns, empty when there is none; for a
     * requester only when it belongs to a request the requester may see.
     */
    public List<Object> getRequestConversationDetails(String notificationId, boolean isRequester) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("Arc_Notification"));
        // Inner join: a notification not linked to an archived request is not found, and the
        // result is then empty.
        query.addJoin(new Join("Arc_Notification", "Arc_Notify_WorkOrder", new String[] {"NOTIFICATIONID"}, new String[] {"NOTIFICATIONID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("Arc_Notification", "*"));
        query.addSelectColumn(Column.getColumn("Arc_Notify_WorkOrder", "*"));
        // The id must be a decimal long, or Long.valueOf throws NumberFormatException.
        query.setCriteria(new Criteria(Column.getColumn("Arc_Notification", "NOTIFICATIONID"), Long.valueOf(notificationId), QueryConstants.EQUAL));
        DataObject notification = DataAccessUtil.getInstance().get(query);
        List<Object> details = new ArrayList<>();
        Row row = notification.getFirstRow("Arc_Notification");
        // The request checked is the one in the first Arc_Notify_WorkOrder row. Callers passing
        // isRequester false get the notification without this check.
        if (row == null || (isRequester && !checkUserAccessPersmission((Long) notification.getFirstValue("Arc_Notify_WorkOrder", "WORKORDERID")))) {
            return details;
        }
        // Values are added in the row's column order, so callers read them by position.
        for (String column : row.getColumns()) {
            details.add(row.get(column));
        }
        return details;
    }

    /** The archived copy of the request (its id), or null when the request was not archived. */
    public Long getParentArchivedRequest(Long woId) throws Exception {
        return (Long) WorkOrderUtil.getInstance().getRequestValue("Arc_WorkOrder", "WORKORDERID", woId, "WORKORDERID");
    }

    /** The archived request that the request had been merged into before it was archived, or null. */
    public Long getMergedArchivedRequest(Long woId) throws Exception {
        return (Long) WorkOrderUtil.getInstance().getRequestValue("Arc_MergedWorkOrder", "PARENTWORKORDERID", woId, "WORKORDERID");
    }
}
