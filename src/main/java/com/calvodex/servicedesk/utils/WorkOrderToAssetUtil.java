/*
 * Reads the assets linked to a request through WorkOrderToAsset, either with names from Resources
 * or as plain id arrays, and writes a history diff when a request's asset set changes.
 * getAssociatedCIIDsFromAssets fetches the link rows and reuses getAssociatedASSETIDs.
 * updateHistory4WOToAsset delegates to addIdsDiff, which compares ids as sorted sets. Schedules
 * use their own SWorkOrderToAsset rows.
 */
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
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import org.apache.commons.lang3.StringUtils;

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
        // The query asks for ascending RESOURCENAME, so the list follows name order.
        query.addSortColumn(new SortColumn(Column.getColumn("Resources", "RESOURCENAME"), true));
        ArrayList<HashMap<String, Object>> assets = new ArrayList<>();
        // Rows are read from Resources, the joined table, so each entry carries its id and name; a
        // request with no assets gives an empty list.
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

    /** The assets of a request in its rows (WorkOrderToAsset). */
    public Long[] getAssociatedASSETIDs(DataObject woDO) throws Exception {
        List<Long> ids = new ArrayList<>();
        // A null DataObject, or one without the table, gives an empty array rather than null.
        if (woDO != null && woDO.containsTable("WorkOrderToAsset")) {
            Iterator rows = woDO.getRows("WorkOrderToAsset");
            while (rows.hasNext()) {
                ids.add(((Row) rows.next()).getLong("RESOURCEID"));
            }
        }
        return ids.toArray(new Long[0]);
    }

    /** The configuration items of the request's assets: the assets themselves. */
    public Long[] getAssociatedCIIDsFromAssets(Long woId) throws Exception {
        return getAssociatedASSETIDs(DataAccessUtil.getInstance().get("WorkOrderToAsset",
                new Criteria(Column.getColumn("WorkOrderToAsset", "WORKORDERID"), woId, QueryConstants.EQUAL)));
    }

    /** Adds a history diff of the request's assets (ASSETS, ids before and after) when they changed. */
    public void updateHistory4WOToAsset(Long[] newAssets, Long[] oldAssets, Long woId, Long userId, DataObject historyDO) throws Exception {
        // Old ids go first and new ids second, matching the parameter order of addIdsDiff.
        addIdsDiff("ASSETS", oldAssets, newAssets, historyDO);
    }

    /** A WorkOrderHistoryDiff row of the column with the ids before and after, comma-separated, when the sets differ. */
    public static void addIdsDiff(String columnName, Long[] oldIds, Long[] newIds, DataObject historyDO) throws Exception {
        // TreeSet drops duplicates and order, so [7,3,3] and [3,7] count as equal. A null array or
        // a null id throws NullPointerException.
        Set<Long> before = new TreeSet<>(Arrays.asList(oldIds));
        Set<Long> after = new TreeSet<>(Arrays.asList(newIds));
        // For example, old [3,7] and new [9,7] give PREV_VALUE "3,7" and CURRENT_VALUE "7,9", with
        // the ids joined in ascending order.
        if (!before.equals(after)) {
            Row diff = new Row("WorkOrderHistoryDiff");
            diff.set("COLUMNNAME", columnName);
            diff.set("PREV_VALUE", StringUtils.join(before, ","));
            diff.set("CURRENT_VALUE", StringUtils.join(after, ","));
            // The row is only added to historyDO; storing it is left to the caller.
            historyDO.addRow(diff);
        }
    }

    /** The assets (SWorkOrderToAsset.ASSETID) of a maintenance schedule's rows. */
    public Long[] getAllAssetsFromSReq(DataObject scheduleDO) throws Exception {
        List<Long> assets = new ArrayList<>();
        // scheduleDO must not be null here, unlike the argument of getAssociatedASSETIDs.
        Iterator rows = scheduleDO.getRows("SWorkOrderToAsset");
        while (rows.hasNext()) {
            Object asset = ((Row) rows.next()).get("ASSETID");
            // Null ASSETIDs are skipped and repeated ones kept once, in the order they are first
            // seen.
            if (asset != null && !assets.contains(asset)) {
                assets.add((Long) asset);
            }
        }
        return assets.toArray(new Long[0]);
    }
}
