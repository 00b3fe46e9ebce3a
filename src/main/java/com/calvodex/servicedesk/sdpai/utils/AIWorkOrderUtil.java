/*
 * Builds one query over WorkOrder joined with WorkOrderStates and WorkOrderToDescription, filters
 * on the label column, and sorts by request id descending. Each fetched request becomes an
 * AIWorkOrder holding its title, plain-text description and label. The module's action picks the
 * label: the template action uses WorkOrder.TEMPLATEID, and any other uses
 * WorkOrderStates.CATEGORYID. The result is either the rows or a one-element list holding their
 * count.
 */
package com.calvodex.servicedesk.sdpai.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.bean.AIModule;
import com.calvodex.servicedesk.utils.HtmlParser;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Collects the requests an AI module trains on: those whose label (category or template) is set,
 * newest first.
 */
public class AIWorkOrderUtil {

    private static AIWorkOrderUtil aiWorkOrderUtil = null;

    public static synchronized AIWorkOrderUtil getInstance() {
        if (aiWorkOrderUtil == null) {
            aiWorkOrderUtil = new AIWorkOrderUtil();
        }
        return aiWorkOrderUtil;
    }

    /**
     * The labelled requests as AIWorkOrder rows; without isDatasetRequired, a single Integer count.
     * The criteria narrow the requests further when given.
     */
    public List getWOList(Criteria criteria, AIModule aiModule, String operation, boolean isDatasetRequired, int minimumLimit) throws Exception {
        // Only the exact action "templateprediction" chooses templates; every other action,
        // including null, falls back to categories.
        String labelColumn = "templateprediction".equals(aiModule.getAction()) ? "TEMPLATEID" : "CATEGORYID";
        String labelTable = "TEMPLATEID".equals(labelColumn) ? "WorkOrder" : "WorkOrderStates";
        SelectQuery query = new SelectQueryImpl(Table.getTable("WorkOrder"));
        query.addSelectColumn(Column.getColumn("WorkOrder", "*"));
        query.addSelectColumn(Column.getColumn("WorkOrderStates", "*"));
        query.addSelectColumn(Column.getColumn("WorkOrderToDescription", "*"));
        query.addJoin(new Join("WorkOrder", "WorkOrderStates", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, 2));
        query.addJoin(new Join("WorkOrder", "WorkOrderToDescription", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, 1));
        Criteria labelled = new Criteria(Column.getColumn(labelTable, labelColumn), null, 1);
        // The label condition is ANDed onto the caller's criteria, so a null criteria means every
        // labelled request.
        query.setCriteria(criteria == null ? labelled : criteria.and(labelled));
        query.addSortColumn(new SortColumn(Column.getColumn("WorkOrder", "WORKORDERID"), false));
        DataObject woDO = DataAccessUtil.getInstance().get(query);
        List woList = new ArrayList();
        Iterator rows = woDO.getRows("WorkOrder");
        while (rows.hasNext()) {
            Row woRow = (Row) rows.next();
            Long woId = woRow.getLong("WORKORDERID");
            AIWorkOrder workorder = new AIWorkOrder();
            workorder.setWorkOrderId(woId);
            workorder.setSubject(woRow.getString("TITLE"));
            // Each request's description and state rows are looked up again inside the fetched
            // DataObject by WORKORDERID, not re-queried.
            Row descRow = woDO.getRow("WorkOrderToDescription", new Criteria(Column.getColumn("WorkOrderToDescription", "WORKORDERID"), woId, 0));
            // A missing description gives empty content; otherwise the HTML is reduced to plain
            // text.
            workorder.setContent(descRow == null ? "" : HtmlParser.getInstance().getPlainTextFromHtml(descRow.getString("FULLDESCRIPTION")));
            Row labelRow = "WorkOrder".equals(labelTable) ? woRow
                    : woDO.getRow("WorkOrderStates", new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), woId, 0));
            // String.valueOf turns the label id into text; for example, a category id of 5 becomes
            // "5", the label written to the corpus.
            workorder.setLabel(String.valueOf(labelRow.get(labelColumn)));
            woList.add(workorder);
        }
        // The count is taken only after every row is built, so counting costs as much as fetching
        // the full dataset.
        if (!isDatasetRequired) {
            List count = new ArrayList();
            count.add(woList.size());
            return count;
        }
        return woList;
    }
}
