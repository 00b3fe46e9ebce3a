package com.adventnet.servicedesk.helpdesk.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.servicedesk.utils.DataAccessUtil;

/**
 * Lookups of the helpdesk's definition lists by name.
 */
public class SDUtil {

    private static SDUtil sdUtil = null;

    public static synchronized SDUtil getInstance() {
        if (sdUtil == null) {
            sdUtil = new SDUtil();
        }
        return sdUtil;
    }

    /** The id of the stage of that name (StageDefinition), or null when there is none. */
    public Long getStageID(String stageName) throws DataAccessException {
        Criteria criteria = new Criteria(Column.getColumn("StageDefinition", "NAME"), stageName, QueryConstants.EQUAL);
        return (Long) DataAccessUtil.getInstance().get("StageDefinition", criteria).getFirstValue("StageDefinition", "STAGEID");
    }
}
