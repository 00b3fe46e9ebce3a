/*
 * Reads StatusDefinition rows to tell which request statuses are complete and to find a status by
 * its internal name. Each call queries the table afresh with nothing cached, and the lazily made
 * single instance holds no state.
 */
package com.calvodex.servicedesk.setup.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import java.util.ArrayList;
import java.util.Iterator;
import org.json.JSONObject;

/**
 * Request statuses.
 */
public class StatusUtil {

    private static StatusUtil statusUtil = null;

    public static synchronized StatusUtil getInstance() {
        if (statusUtil == null) {
            statusUtil = new StatusUtil();
        }
        return statusUtil;
    }

    /** The ids of the statuses that complete a request: those that stop being pending (closed, resolved, cancelled). */
    public ArrayList getCompletedStatusIDs() throws Exception {
        ArrayList ids = new ArrayList();
        // Filters on ISPENDING alone, so deleted statuses are included and the result matches
        // getCompletedStatusIDs(true). The raw list holds Long ids in the order the rows come
        // back.
        Iterator rows = DataAccessUtil.getInstance().get("StatusDefinition", new Criteria(Column.getColumn("StatusDefinition", "ISPENDING"), false, 0))
                .getRows("StatusDefinition");
        while (rows.hasNext()) {
            ids.add(((Row) rows.next()).getLong("STATUSID"));
        }
        return ids;
    }

    /** {id, name} of the status with that internal name; empty when there is none. */
    public JSONObject getStatusWithInternalName(String internalName) throws Exception {
        Row row = DataAccessUtil.getInstance().get("StatusDefinition", new Criteria(Column.getColumn("StatusDefinition", "INTERNALNAME"), internalName, 0))
                .getFirstRow("StatusDefinition");
        // A missing row yields an empty object, not null, so callers must check for the "id" key;
        // a found row gives {"id": STATUSID, "name": STATUSNAME}.
        return row == null ? new JSONObject() : new JSONObject().put("id", row.getLong("STATUSID")).put("name", row.getString("STATUSNAME"));
    }

    /** The ids of the statuses that complete a request, the deleted ones only when asked for. */
    public ArrayList getCompletedStatusIDs(boolean includeDeleted) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("StatusDefinition", "ISPENDING"), false, 0);
        if (!includeDeleted) {
            // The combined criteria is assigned back so the query uses both conditions; with
            // includeDeleted true, only ISPENDING filters.
            criteria = criteria.and(new Criteria(Column.getColumn("StatusDefinition", "ISDELETED"), false, 0));
        }
        ArrayList ids = new ArrayList();
        Iterator rows = DataAccessUtil.getInstance().get("StatusDefinition", criteria).getRows("StatusDefinition");
        while (rows.hasNext()) {
            ids.add(((Row) rows.next()).getLong("STATUSID"));
        }
        return ids;
    }
}
