/*
 * Reads the dashboard tables into public fields the first time getInstance is called and serves
 * them from memory after that. emptyDashboardViewCache clears the shared instance, and the next
 * getInstance then reads the tables again. Callers that kept a reference to the old instance keep
 * seeing its old data.
 */
package com.calvodex.servicedesk.dashboard.util;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import org.json.JSONObject;

/**
 * What the dashboards are made of, read once and kept until emptyDashboardViewCache: the default
 * dashboards (DashboardViewDetails), the module of each built-in widget (DashboardWidget) and the
 * modules (DashboardModule).
 */
public class ManagerialDashBoardUtil {

    private static ManagerialDashBoardUtil dashBoardUtil = null;

    /** The id of each default dashboard to its name. */
    public JSONObject defaultDashboardIds = new JSONObject();
    /**
     * Maps a widget id to the name of its module; the name is null for a widget whose module has
     * no DashboardModule row.
     */
    public Map<Integer, String> dashboardwidgetIdVsModuleName = new HashMap<>();
    /** The ids and names of the modules, at the same index. */
    public List<Long> moduleIds = new ArrayList<>();
    public List<String> moduleNames = new ArrayList<>();

    public static synchronized ManagerialDashBoardUtil getInstance() throws DataAccessException {
        if (dashBoardUtil == null) {
            ManagerialDashBoardUtil util = new ManagerialDashBoardUtil();
            util.load();
            // The instance is published only after load finishes, so if load throws, the field
            // stays null and the next call tries again.
            dashBoardUtil = util;
        }
        return dashBoardUtil;
    }

    private void load() throws DataAccessException {
        DataAccessUtil dataAccess = DataAccessUtil.getInstance();
        Iterator<?> rows = dataAccess.get("DashboardViewDetails", (Criteria) null).getRows("DashboardViewDetails");
        while (rows.hasNext()) {
            Row view = (Row) rows.next();
            // Rows whose ISDEFAULT is false or null are skipped. The id is stored in string form
            // because JSONObject keys are strings.
            if (Boolean.TRUE.equals(view.getBoolean("ISDEFAULT"))) {
                defaultDashboardIds.put(view.get("DVDID").toString(), view.getString("NAME"));
            }
        }
        // Modules must be read before widgets, because the widget loop looks names up in this map.
        // A repeated MODULEID keeps the last name here but appears twice in the lists.
        Map<Long, String> moduleNameById = new HashMap<>();
        rows = dataAccess.get("DashboardModule", (Criteria) null).getRows("DashboardModule");
        while (rows.hasNext()) {
            Row module = (Row) rows.next();
            moduleIds.add(module.getLong("MODULEID"));
            moduleNames.add(module.getString("MODULENAME"));
            moduleNameById.put(module.getLong("MODULEID"), module.getString("MODULENAME"));
        }
        DataObject widgets = dataAccess.get("DashboardWidget", (Criteria) null);
        rows = widgets.getRows("DashboardWidget");
        while (rows.hasNext()) {
            Row widget = (Row) rows.next();
            dashboardwidgetIdVsModuleName.put(widget.getInt("WIDGETID"), moduleNameById.get(widget.getLong("MODULEID")));
        }
    }

    /** Drops what was read, so that the next use reads the dashboards again. */
    public void emptyDashboardViewCache() {
        // Locks the class, which is the same lock the static synchronized getInstance holds, so
        // clearing cannot interleave with a load.
        synchronized (ManagerialDashBoardUtil.class) {
            dashBoardUtil = null;
        }
    }
}
