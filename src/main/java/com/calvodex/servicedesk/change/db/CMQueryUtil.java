package com.calvodex.servicedesk.change.db;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DataAccessUtil;

/**
 * Queries of change management.
 */
public class CMQueryUtil {

    private static CMQueryUtil cmQueryUtil = null;

    public static synchronized CMQueryUtil getInstance() {
        if (cmQueryUtil == null) {
            cmQueryUtil = new CMQueryUtil();
        }
        return cmQueryUtil;
    }

    /** Every change template. */
    public DataObject getChTpltDO() throws Exception {
        return DataAccessUtil.getInstance().get("ChangeTemplate", (Criteria) null);
    }
}
