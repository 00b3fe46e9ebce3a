package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * The assets (configuration items) a request is about.
 */
public class WorkOrderToAssetUtil {

    private static WorkOrderToAssetUtil workOrderToAssetUtil = null;

    public static synchronized WorkOrderToAssetUtil getInstance() {
        if (workOrderToAssetUtil == null) {
            workOrderToAssetUtil = new WorkOrderToAssetUtil();
        }
        return workOrderToAssetUtil;
    }

    /** The request's assets as {ASSETID, ASSETNAME}, by name; the browser (user agent) does not change them. */
    public ArrayList<HashMap<String, Object>> getAssociatedAssetDetails(Long woId, String userAgent) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("WorkOrderToAsset"));
        query.addJoin(new Join("WorkOrderToAsset", "Resources", new String[] {"RESOURCEID"}, new String[] {"RESOURCEID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("WorkOrderToAsset", "*"));
        query.addSelectColumn(Column.getColumn("Resources", "*"));
        query.setCriteria(new Criteria(Column.getColumn("WorkOrderToAsset", "WORKORDERID"), woId, QueryConstants.EQUAL));
        query.addSortColumn(new SortColumn(Column.getColumn("Resources", "RESOURCENAME"), true));
        ArrayList<HashMap<String, Object>> assets = new ArrayList<>();
        Iterator rows = DataAccessUtil.getInstance().get(query).getRows("Resources");
        while (rows.hasNext()) {
            Row asset = (Row) rows.next();
            HashMap<String, Object> details = new HashMap<>();
            details.put("ASSETID", asset.get("RESOURCEID"));
            details.put("ASSETNAME", asset.get("RESOURCENAME"));
            assets.add(details);
        }
        return assets;
    }

    /** The assets (SWorkOrderToAsset.ASSETID) of a maintenance schedule's rows. */
    public Long[] getAllAssetsFromSReq(DataObject scheduleDO) throws Exception {
        List<Long> assets = new ArrayList<>();
        Iterator rows = scheduleDO.getRows("SWorkOrderToAsset");
        while (rows.hasNext()) {
            Object asset = ((Row) rows.next()).get("ASSETID");
            if (asset != null && !assets.contains(asset)) {
                assets.add((Long) asset);
            }
        }
        return assets.toArray(new Long[0]);
    }
}
