package com.adventnet.servicedesk.archive.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;

/**
 * Archived requests as they were archived.
 */
public class SDArchiveWOUtil {

    private static SDArchiveWOUtil sdArchiveWOUtil = null;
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
        query.addJoin(new Join("Arc_WorkOrder", "Arc_RequestResolution", WO, new String[] {"REQUESTID"}, Join.LEFT_JOIN));
        for (String table : new String[] {"Arc_WorkOrderToAsset", "Arc_WOToDeletedAsset", "Arc_SpaceToWorkOrderMapping", "Arc_WorkOrder_Fields"}) {
            query.addJoin(new Join("Arc_WorkOrder", table, WO, WO, Join.LEFT_JOIN));
        }
        for (String table : new String[] {"Arc_WorkOrder", "Arc_RequestResolution", "Arc_WorkOrderToAsset", "Arc_WOToDeletedAsset",
            "Arc_SpaceToWorkOrderMapping", "Arc_WorkOrder_Fields"}) {
            query.addSelectColumn(Column.getColumn(table, "*"));
        }
        query.setCriteria(new Criteria(Column.getColumn("Arc_WorkOrder", "WORKORDERID"), woId, QueryConstants.EQUAL));
        return DataAccessUtil.getInstance().get(query);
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
