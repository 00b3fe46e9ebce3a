package com.calvodex.servicedesk.setup.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import java.util.ArrayList;
import java.util.Iterator;
import org.json.JSONObject;

/**
 * The statuses of requests and tasks (StatusDefinition).
 */
public class StatusUtil {

    private static StatusUtil statusUtil = null;

    public static synchronized StatusUtil getInstance() {
        if (statusUtil == null) {
            statusUtil = new StatusUtil();
        }
        return statusUtil;
    }

    /** The ids of the statuses that end the work (not pending), the deleted ones only when asked for. */
    public ArrayList<Long> getCompletedStatusIDs(boolean includeDeleted) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("StatusDefinition", "ISPENDING"), Boolean.FALSE, QueryConstants.EQUAL);
        if (!includeDeleted) {
            criteria = criteria.and(new Criteria(Column.getColumn("StatusDefinition", "ISDELETED"), Boolean.FALSE, QueryConstants.EQUAL));
        }
        ArrayList<Long> ids = new ArrayList<>();
        Iterator<?> it = DataAccessUtil.getInstance().get("StatusDefinition", criteria).getRows("StatusDefinition");
        while (it.hasNext()) {
            ids.add(((Row) it.next()).getLong("STATUSID"));
        }
        return ids;
    }

    /** The status of that internal name (id and name), or null. */
    public JSONObject getStatusWithInternalName(String internalName) throws Exception {
        Row row = DataAccessUtil.getInstance().get("StatusDefinition",
                new Criteria(Column.getColumn("StatusDefinition", "INTERNALNAME"), internalName, QueryConstants.EQUAL)).getFirstRow("StatusDefinition");
        return row == null ? null : new JSONObject().put("id", row.getLong("STATUSID")).put("name", row.getString("STATUSNAME"));
    }
}
