/*
 * Collects a workflow's history entries for one record and turns them into WorkOrderHistory rows,
 * which persistHistoryEntries writes and then drops.
 */
package com.calvodex.sdpod.v3api.workflow.util;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import java.util.ArrayList;
import java.util.List;

/**
 * The history entries that a workflow adds to the record it acts on: each entry becomes a
 * WorkOrderHistory row of the record, owned by the system user at the time it was made.
 */
public class WorkFlowHistory {

    private String extendedModule;
    private Long ownerId;
    /**
     * Each entry holds an operation and its description, in that order, written as OPERATION and
     * DESCRIPTION.
     */
    private final List<String[]> entries = new ArrayList<>();

    public String getExtendedModule() {
        return extendedModule;
    }

    /** The history rows of the entries for the record of the DataObject. */
    public DataObject constructHistoryDO(DataObject entityDO) throws Exception {
        DataObject historyDO = DataAccessUtil.getInstance().constructDataObject();
        Object workOrderId = entityDO.getFirstValue("WorkOrder", "WORKORDERID");
        // One time for all rows, taken when the rows are built, so all entries of one write share
        // it.
        long now = System.currentTimeMillis();
        for (String[] entry : entries) {
            Row row = new Row("WorkOrderHistory");
            row.set("WORKORDERID", workOrderId);
            // Every row carries the same owner, ownerId, and the id of the first WorkOrder row as
            // its record.
            row.set("OPERATIONOWNERID", ownerId);
            row.set("OPERATIONTIME", now);
            row.set("OPERATION", entry[0]);
            row.set("DESCRIPTION", entry[1]);
            historyDO.addRow(row);
        }
        return historyDO;
    }

    /** Writes the entries for the record of the DataObject, once. */
    public void persistHistoryEntries(DataObject entityDO) {
        try {
            // An empty list skips the write. Entries are cleared only after a successful add, so a
            // failure keeps them for another try, while a second call after success writes
            // nothing.
            if (!entries.isEmpty()) {
                DataAccessUtil.getInstance().add(constructHistoryDO(entityDO));
                entries.clear();
            }
        } catch (Exception e) {
            throw new IllegalStateException("The workflow history cannot be written", e);
        }
    }
}
