package com.calvodex.servicedesk.setup.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * The request and task statuses (StatusDefinition).
 */
public class StatusUtil {

    private static StatusUtil statusUtil;

    public static synchronized StatusUtil getInstance() {
        if (statusUtil == null) {
            statusUtil = new StatusUtil();
        }
        return statusUtil;
    }

    /** The ids of the statuses that end work: internal names Closed, Resolved, Completed and Cancelled. */
    public ArrayList getCompletedStatusIDs() throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("StatusDefinition", "INTERNALNAME"), new String[] {"Closed", "Resolved", "Completed", "Cancelled"},
                QueryConstants.IN);
        ArrayList ids = new ArrayList();
        Iterator rows = DataAccessUtil.getInstance().get("StatusDefinition", criteria).getRows("StatusDefinition");
        while (rows.hasNext()) {
            ids.add(((Row) rows.next()).get("STATUSID"));
        }
        return ids;
    }

    /** {"id", "name"} of the status of the internal name; the id is null when there is none. */
    public HashMap getStatusWithInternalName(String internalName) throws Exception {
        Row row = DataAccessUtil.getInstance().get("StatusDefinition",
                new Criteria(Column.getColumn("StatusDefinition", "INTERNALNAME"), internalName, QueryConstants.EQUAL)).getRow("StatusDefinition");
        HashMap status = new HashMap();
        status.put("id", row == null ? null : row.get("STATUSID"));
        status.put("name", row == null ? null : row.get("STATUSNAME"));
        return status;
    }
}
