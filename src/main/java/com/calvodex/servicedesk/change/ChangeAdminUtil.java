package com.calvodex.servicedesk.change;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.servicedesk.utils.DataAccessUtil;

/**
 * The change module's settings: the workflow stages of a change (Change_StageDefinition) and the
 * statuses of each stage (Change_StatusDefinition).
 */
public class ChangeAdminUtil {

    private static ChangeAdminUtil changeAdminUtil = null;

    public static synchronized ChangeAdminUtil getInstance() {
        if (changeAdminUtil == null) {
            changeAdminUtil = new ChangeAdminUtil();
        }
        return changeAdminUtil;
    }

    /** The id of the stage of that name, or null when there is none. */
    public Long getStageId(String stageName) throws DataAccessException {
        Criteria criteria = new Criteria(Column.getColumn("Change_StageDefinition", "NAME"), stageName, QueryConstants.EQUAL);
        return (Long) DataAccessUtil.getInstance().get("Change_StageDefinition", criteria).getFirstValue("Change_StageDefinition", "WFSTAGEID");
    }

    /** The id of the status of that name in the stage, or null when there is none. */
    public Long getStatusId(Long stageId, String statusName) throws DataAccessException {
        Criteria criteria = new Criteria(Column.getColumn("Change_StatusDefinition", "WFSTAGEID"), stageId, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("Change_StatusDefinition", "NAME"), statusName, QueryConstants.EQUAL));
        return (Long) DataAccessUtil.getInstance().get("Change_StatusDefinition", criteria).getFirstValue("Change_StatusDefinition", "WFSTATUSID");
    }
}
