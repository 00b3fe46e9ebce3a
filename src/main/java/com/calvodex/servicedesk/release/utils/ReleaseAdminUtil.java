package com.calvodex.servicedesk.release.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * The release module's settings: the stages of a release (ReleaseStageDefinition) and the statuses of
 * each stage (ReleaseStageBasedStatus), known by their internal names.
 */
public class ReleaseAdminUtil {

    private static ReleaseAdminUtil releaseAdminUtil = null;

    /** The stages the code names, by internal name. */
    public enum ReleaseStages {
        CLOSE("close");

        private final String internalName;

        ReleaseStages(String internalName) {
            this.internalName = internalName;
        }

        public String getInternalName() {
            return internalName;
        }
    }

    public static synchronized ReleaseAdminUtil getInstance() {
        if (releaseAdminUtil == null) {
            releaseAdminUtil = new ReleaseAdminUtil();
        }
        return releaseAdminUtil;
    }

    /** The id of the stage of that internal name, or null when there is none. */
    public Long getStageId(String internalName) throws DataAccessException {
        Criteria criteria = new Criteria(Column.getColumn("ReleaseStageDefinition", "INTERNALNAME"), internalName, QueryConstants.EQUAL);
        return (Long) DataAccessUtil.getInstance().get("ReleaseStageDefinition", criteria).getFirstValue("ReleaseStageDefinition", "STAGEID");
    }

    /** The ids of the stage's statuses that also meet the criteria (on ReleaseStageBasedStatus). */
    public ArrayList<Long> getReleaseStatuses(Long stageId, Criteria criteria) throws DataAccessException {
        Criteria stageCriteria = new Criteria(Column.getColumn("ReleaseStageBasedStatus", "STAGEID"), stageId, QueryConstants.EQUAL);
        ArrayList<Long> statusIds = new ArrayList<>();
        Iterator<?> it = DataAccessUtil.getInstance().get("ReleaseStageBasedStatus", criteria == null ? stageCriteria : stageCriteria.and(criteria))
                .getRows("ReleaseStageBasedStatus");
        while (it.hasNext()) {
            statusIds.add(((Row) it.next()).getLong("STATUSID"));
        }
        return statusIds;
    }

    /**
     * The stage's status of that internal name (or, with byInternalName false, of that display name):
     * id, name, internal_name and status_type; null when there is none.
     */
    public EntityBeanObject getStatusDetails(Long stageId, String name, boolean byInternalName) throws DataAccessException {
        Criteria criteria = new Criteria(Column.getColumn("ReleaseStageBasedStatus", "STAGEID"), stageId, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("ReleaseStageBasedStatus", byInternalName ? "INTERNALNAME" : "NAME"), name, QueryConstants.EQUAL));
        Row row = DataAccessUtil.getInstance().get("ReleaseStageBasedStatus", criteria).getFirstRow("ReleaseStageBasedStatus");
        if (row == null) {
            return null;
        }
        EntityBeanObject status = new EntityBeanObject();
        status.put("id", row.getLong("STATUSID"));
        status.put("name", row.getString("NAME"));
        status.put("internal_name", row.getString("INTERNALNAME"));
        status.put("status_type", row.getString("STATUSTYPE"));
        return status;
    }
}
