/*
 * Suspends or resumes a maintenance schedule by rewriting its SWorkOrder row, and appends a
 * RequestMaintenanceHistory row for each suspend, resume and request creation. Both public methods
 * end in addHistory, which writes one row in its own data object stamped with the current time.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;

/** The maintenance schedules of requests (SWorkOrder): their suspension and history (RequestMaintenanceHistory). */
public class RequestMaintenanceUtil {

    private static RequestMaintenanceUtil instance;

    /**
     * Created on first call; the lock keeps two threads from each building an instance.
     */
    public static synchronized RequestMaintenanceUtil getInstance() {
        if (instance == null) {
            instance = new RequestMaintenanceUtil();
        }
        return instance;
    }

    /** Suspends the schedule with the reason, or resumes it, and records that in its history. */
    public void handleMaintenanceSuspendResume(Long maintenanceId, boolean suspend, String reason) throws Exception {
        DataObject schedule = DataAccessUtil.getInstance().get("SWorkOrder", new Criteria(Column.getColumn("SWorkOrder", "WORKORDERID"), maintenanceId, 0));
        // The schedule must exist; the first SWorkOrder row of the query is the one changed.
        Row row = schedule.getFirstRow("SWorkOrder");
        row.set("IS_SUSPENDED", suspend);
        // Resuming clears the reason, so an old suspend reason never stays on a running schedule.
        row.set("SUSPEND_REASON", suspend ? reason : null);
        schedule.updateRow(row);
        // updateRow puts the changed row in the data object; update then writes that object.
        DataAccessUtil.getInstance().update(schedule);
        // The history is written only after the schedule update returns; the given reason is
        // recorded on resume too, and no request id is stored.
        addHistory(maintenanceId, null, suspend ? "Suspend" : "Resume", reason);
    }

    /** Records in the schedule's history that it created the request. */
    public void addHistoryForMaintenanceCreation(String workOrderId, Long maintenanceId) throws Exception {
        // The request id arrives as text; a non-numeric one throws NumberFormatException before
        // any history is written.
        addHistory(maintenanceId, Long.valueOf(workOrderId), "RequestCreated", null);
    }

    private void addHistory(Long maintenanceId, Long workOrderId, String operation, String description) throws Exception {
        Row history = new Row("RequestMaintenanceHistory");
        history.set("MAINTENANCEID", maintenanceId);
        history.set("WORKORDERID", workOrderId);
        history.set("OPERATION", operation);
        history.set("DESCRIPTION", description);
        history.set("OPERATIONTIME", System.currentTimeMillis());
        DataObject historyDO = DataAccessUtil.getInstance().constructDataObject();
        historyDO.addRow(history);
        DataAccessUtil.getInstance().add(historyDO);
    }
}
