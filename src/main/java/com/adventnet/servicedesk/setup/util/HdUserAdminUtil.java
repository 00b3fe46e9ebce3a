package com.adventnet.servicedesk.setup.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import org.json.JSONObject;

/**
 * Technicians as the admin pages and the API manage them.
 */
public class HdUserAdminUtil {

    private static HdUserAdminUtil hdUserAdminUtil;

    public static synchronized HdUserAdminUtil getInstance() {
        if (hdUserAdminUtil == null) {
            hdUserAdminUtil = new HdUserAdminUtil();
        }
        return hdUserAdminUtil;
    }

    /**
     * The id of the technician that the API input names ({"id"} or {"name"}), when it is a technician,
     * of the group if one is given; null otherwise. Technicians serve every site here.
     */
    public Long validateAndGetTechIdForAPI(JSONObject user, Long siteId, Long groupId, Object context) throws Exception {
        Long userId = user.has("id") ? Long.valueOf(user.get("id").toString()) : null;
        if (userId == null && user.has("name")) {
            userId = (Long) DataAccessUtil.getInstance().get("AaaUser", new Criteria(Column.getColumn("AaaUser", "FIRST_NAME"), user.getString("name"), QueryConstants.EQUAL))
                    .getFirstValue("AaaUser", "USER_ID");
        }
        if (userId == null || !ServiceDeskUtil.getInstance().isTechnicianCheck(userId)) {
            return null;
        }
        if (groupId != null && !getUserQueueIDsList(userId).contains(groupId)) {
            return null;
        }
        return userId;
    }

    /** The groups (Queue_Technician) of the technician. */
    public Long[] getUserQueueIDs(Long userId) throws Exception {
        return getUserQueueIDsList(userId).toArray(new Long[0]);
    }

    private List<Long> getUserQueueIDsList(Long userId) throws Exception {
        List<Long> queues = new ArrayList<>();
        Iterator rows = DataAccessUtil.getInstance().get("Queue_Technician", new Criteria(Column.getColumn("Queue_Technician", "TECHNICIANID"), userId, QueryConstants.EQUAL))
                .getRows("Queue_Technician");
        while (rows.hasNext()) {
            queues.add((Long) ((Row) rows.next()).get("QUEUEID"));
        }
        return queues;
    }
}
