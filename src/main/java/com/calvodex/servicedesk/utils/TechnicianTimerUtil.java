/*
 * Tracks one TechnicianTimer row per request and technician. updateTechTimer creates the row on
 * first use, then flips it between running and stopped, adding each finished run to TIMESPENT.
 * getWorklogDetails reads the same row, and deleteTimerEntriesForRequest drops every technician's
 * row for a request. Times are epoch milliseconds.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import org.json.JSONObject;

/**
 * The timers that technicians run on requests (TechnicianTimer rows): when a timer was started and the time
 * already spent.
 */
public class TechnicianTimerUtil {

    private static TechnicianTimerUtil technicianTimerUtil = null;

    public static synchronized TechnicianTimerUtil getInstance() {
        if (technicianTimerUtil == null) {
            technicianTimerUtil = new TechnicianTimerUtil();
        }
        return technicianTimerUtil;
    }

    public void deleteTimerEntriesForRequest(Long woId) throws Exception {
        // The criterion has no technician part, so all timers on the request are deleted.
        DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("TechnicianTimer", "WORKORDERID"), woId, QueryConstants.EQUAL));
    }

    /** The technician's timer on the request, {start_time, time_spent, is_running}; null when they have none. */
    public JSONObject getWorklogDetails(Long workOrderId, Long technicianId) throws Exception {
        Row timer = getTimerDO(workOrderId, technicianId).getFirstRow("TechnicianTimer");
        if (timer == null) {
            return null;
        }
        return new JSONObject().put("start_time", timer.get("STARTTIME")).put("time_spent", timer.get("TIMESPENT"))
                .put("is_running", timer.get("ISRUNNING"));
    }

    /**
     * Starts (start "true") or stops the current technician's timer on the request; a stopped timer adds its
     * run to the time spent. The worklog argument names no worklog yet: the time is kept on the timer.
     */
    public synchronized void updateTechTimer(Long workOrderId, String worklog, String start) throws Exception {
        // The technician is always the current user as reported by ServiceDeskUtil, never a
        // parameter.
        Long technicianId = ServiceDeskUtil.getInstance().getUserId();
        DataObject timerDO = getTimerDO(workOrderId, technicianId);
        Row timer = timerDO.getFirstRow("TechnicianTimer");
        long now = System.currentTimeMillis();
        // parseBoolean is true only for "true" in any letter case; null or any other text means
        // stop.
        boolean run = Boolean.parseBoolean(start);
        if (timer == null) {
            timer = new Row("TechnicianTimer");
            timer.set("WORKORDERID", workOrderId);
            timer.set("TECHNICIANID", technicianId);
            // A first call that stops leaves a stopped row with no start time and zero time spent.
            timer.set("STARTTIME", run ? now : null);
            timer.set("TIMESPENT", 0L);
            timer.set("ISRUNNING", run);
            timerDO.addRow(timer);
            DataAccessUtil.getInstance().add(timerDO);
            return;
        }
        // A null ISRUNNING counts as stopped.
        boolean running = Boolean.TRUE.equals(timer.get("ISRUNNING"));
        // Asking for the state the timer already has changes nothing, so a repeated start keeps
        // the first STARTTIME.
        if (running == run) {
            return;
        }
        if (run) {
            timer.set("STARTTIME", now);
        } else {
            // Adds the elapsed run; for example, TIMESPENT 60000, STARTTIME 1000000 and now
            // 1030000 give 90000.
            timer.set("TIMESPENT", timer.getLong("TIMESPENT") + now - timer.getLong("STARTTIME"));
        }
        timer.set("ISRUNNING", run);
        timerDO.updateRow(timer);
        DataAccessUtil.getInstance().update(timerDO);
    }

    private DataObject getTimerDO(Long workOrderId, Long technicianId) throws Exception {
        return DataAccessUtil.getInstance().get("TechnicianTimer", new Criteria(Column.getColumn("TechnicianTimer", "WORKORDERID"), workOrderId, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("TechnicianTimer", "TECHNICIANID"), technicianId, QueryConstants.EQUAL)));
    }
}
