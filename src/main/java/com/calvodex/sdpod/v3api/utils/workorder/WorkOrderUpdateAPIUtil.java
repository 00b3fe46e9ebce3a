/*
 * Sets a request's completion and resolution times when an update changes its status, and
 * registers the history write that runs after the update, through the same function that adds use.
 * updateHistoryRowWrtReplyFlow rewrites the history rows of a reply so they carry the reply's
 * time.
 */
package com.calvodex.sdpod.v3api.utils.workorder;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import java.util.Iterator;

/**
 * The update pipeline of a request: the times that a change of status sets, and the history of a
 * reply.
 */
public class WorkOrderUpdateAPIUtil {

    private static WorkOrderUpdateAPIUtil workOrderUpdateAPIUtil = null;

    public static synchronized WorkOrderUpdateAPIUtil getInstance() {
        if (workOrderUpdateAPIUtil == null) {
            workOrderUpdateAPIUtil = new WorkOrderUpdateAPIUtil();
        }
        return workOrderUpdateAPIUtil;
    }

    /**
     * Completes the changed rows of a request: a status that is no longer pending sets the
     * completed time (and Resolved the resolved time), a pending one clears them; the history
     * entries are written once the update is through.
     */
    public void invokeUpdateRequestDOHandling(APIRequest apiRequest, WorkOrder woNewBean, DataObject woDO) throws Exception {
        Row statesRow = woDO.getRow("WorkOrderStates");
        Row woRow = woDO.getRow("WorkOrder");
        // Without an old DataObject the old status is null, so any given status counts as a
        // change.
        DataObject oldDO = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(apiRequest).getOldDataObject();
        Object oldStatus = oldDO == null ? null : oldDO.getFirstValue("WorkOrderStates", "STATUSID");
        Long newStatus = statesRow == null ? null : statesRow.getLong("STATUSID");
        // Times change only when the status changes, so saving the same status again keeps them.
        if (newStatus != null && !newStatus.equals(oldStatus)) {
            HdServiceDeskUtil hdUtil = HdServiceDeskUtil.getInstance();
            boolean pending = hdUtil.getIsPending(newStatus);
            Long now = pending ? null : System.currentTimeMillis();
            woRow.set("COMPLETEDTIME", now);
            // Example: a change to Resolved sets both times to now. A change to another status
            // that is not pending sets the completed time and keeps the resolved time. A change to
            // a pending status clears both, since now is null.
            woRow.set("RESOLVEDTIME", newStatus.equals(hdUtil.getStatusID("Resolved")) ? now : (pending ? null : woRow.get("RESOLVEDTIME")));
            woDO.updateRow(woRow);
        }
        // Runs on every update, whether or not the status changed.
        WorkOrderAddAPIUtil.registerHistoryWrite(WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(apiRequest));
    }

    /**
     * A reply to the requester: the history entries of the update take the reply's time and, when
     * the reply ends the first-call resolution, say so.
     */
    public void updateHistoryRowWrtReplyFlow(DataObject historyDO, Long operationTime, boolean fcrRemoved, Long woId) throws Exception {
        Iterator rows = historyDO.getRows("WorkOrderHistory");
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            // Every history row of the update takes the one reply time. Example: a description
            // "Status changed" becomes "Status changed FCR removed", and a missing one becomes
            // "FCR removed".
            row.set("OPERATIONTIME", operationTime);
            if (fcrRemoved) {
                row.set("DESCRIPTION", row.get("DESCRIPTION") == null ? "FCR removed" : row.get("DESCRIPTION") + " FCR removed");
            }
            historyDO.updateRow(row);
        }
    }
}
