/*
 * Checks whether any change SLA is switched on, through a lazily created shared instance.
 */
package com.calvodex.servicedesk.change.admin;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.utils.DataAccessUtil;

/**
 * The SLAs of changes (ChangeSLA).
 */
public class ChangeSLAUtil {

    /**
     * Created on first use by the synchronized getInstance.
     */
    private static ChangeSLAUtil changeSLAUtil = null;

    public static synchronized ChangeSLAUtil getInstance() {
        if (changeSLAUtil == null) {
            changeSLAUtil = new ChangeSLAUtil();
        }
        return changeSLAUtil;
    }

    /** True when at least one change SLA is active. */
    public boolean isAtleastOneSLAActive() throws Exception {
        // Every active ChangeSLA row is fetched and counted, so the answer is false when none is
        // active.
        return DataAccessUtil.getInstance().get("ChangeSLA", new Criteria(Column.getColumn("ChangeSLA", "ISACTIVE"), true, QueryConstants.EQUAL)).size("ChangeSLA") > 0;
    }
}
