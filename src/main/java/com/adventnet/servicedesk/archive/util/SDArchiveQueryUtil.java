/*
 * Builds the select queries that read request descriptions and request notifications for the
 * clean-up's file output. Each call returns a new query with no criteria, so unless the caller
 * sets one it reads every row of its tables.
 */
package com.adventnet.servicedesk.archive.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;

/**
 * The queries that read the contents the request clean-up writes to files; the caller sets the criteria.
 */
public class SDArchiveQueryUtil {

    private static SDArchiveQueryUtil sdArchiveQueryUtil = null;

    public static synchronized SDArchiveQueryUtil getInstance() {
        if (sdArchiveQueryUtil == null) {
            sdArchiveQueryUtil = new SDArchiveQueryUtil();
        }
        return sdArchiveQueryUtil;
    }

    /** The descriptions of requests (WorkOrderToDescription). */
    public SelectQuery getSelectQueryForDescriptionArchive() {
        SelectQuery query = new SelectQueryImpl(Table.getTable("WorkOrderToDescription"));
        query.addSelectColumn(Column.getColumn("WorkOrderToDescription", "*"));
        return query;
    }

    /** Requests (WorkOrder) with their notifications (Notify_WorkOrder, RequestNotification) and the notifications' contents (RequestNotificationToDesc). */
    public SelectQuery getSelectQueryForNotificationArchive() {
        SelectQuery query = new SelectQueryImpl(Table.getTable("WorkOrder"));
        // Left joins keep requests that have no notification; their notification columns come back
        // empty.
        query.addJoin(new Join("WorkOrder", "Notify_WorkOrder", new String[] {"WORKORDERID"}, new String[] {"WORKORDERID"}, Join.LEFT_JOIN));
        query.addJoin(new Join("Notify_WorkOrder", "RequestNotification", new String[] {"NOTIFICATIONID"}, new String[] {"NOTIFICATIONID"}, Join.LEFT_JOIN));
        // The notification's contents are joined from Notify_WorkOrder by NOTIFICATIONID, beside
        // RequestNotification rather than through it.
        query.addJoin(new Join("Notify_WorkOrder", "RequestNotificationToDesc", new String[] {"NOTIFICATIONID"}, new String[] {"NOTIFICATIONID"}, Join.LEFT_JOIN));
        // Only WORKORDERID is read from WorkOrder itself, enough to tie each notification row to
        // its request, while every column of the three notification tables is read.
        query.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
        query.addSelectColumn(Column.getColumn("Notify_WorkOrder", "*"));
        query.addSelectColumn(Column.getColumn("RequestNotification", "*"));
        query.addSelectColumn(Column.getColumn("RequestNotificationToDesc", "*"));
        return query;
    }
}
