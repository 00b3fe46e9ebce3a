/*
 * Looks up technicians for the API. It checks that a user given as JSON is a technician in the
 * support groups of a site or group, and lists a technician's groups. Both read Queue_Technician,
 * the link between technicians and groups, through DataAccessUtil, with QueueDefinition supplying
 * each group's site.
 */
package com.adventnet.servicedesk.setup.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import org.json.JSONObject;

/**
 * Technicians as the API names them.
 */
public class HdUserAdminUtil {

    private static HdUserAdminUtil hdUserAdminUtil = null;

    public static synchronized HdUserAdminUtil getInstance() {
        if (hdUserAdminUtil == null) {
            hdUserAdminUtil = new HdUserAdminUtil();
        }
        return hdUserAdminUtil;
    }

    /**
     * The id of the user ({"id"}) when the user is a technician who serves the site (through a group of
     * that site) and, when given, is a member of the group; else null.
     */
    public Long validateAndGetTechIdForAPI(JSONObject user, Long siteId, Long groupId, Object options) throws Exception {
        // Null input or a missing "id" gives null rather than an error, but a non-numeric id makes
        // getLong throw.
        Long techId = user == null || !user.has("id") ? null : user.getLong("id");
        if (techId == null || !ServiceDeskUtil.getInstance().isTechnicianCheck(techId)) {
            return null;
        }
        // With neither a site nor a group given, being a technician is enough, and no query runs.
        if (siteId == null && groupId == null) {
            return techId;
        }
        SelectQuery query = new SelectQueryImpl(Table.getTable("Queue_Technician"));
        // The inner join supplies each group's SITEID for the site filter, and it drops links
        // whose group has no QueueDefinition row.
        query.addJoin(new Join("Queue_Technician", "QueueDefinition", new String[] {"QUEUEID"}, new String[] {"QUEUEID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("Queue_Technician", "*"));
        Criteria criteria = new Criteria(Column.getColumn("Queue_Technician", "TECHNICIANID"), techId, QueryConstants.EQUAL);
        if (siteId != null) {
            criteria = criteria.and(new Criteria(Column.getColumn("QueueDefinition", "SITEID"), siteId, QueryConstants.EQUAL));
        }
        if (groupId != null) {
            criteria = criteria.and(new Criteria(Column.getColumn("Queue_Technician", "QUEUEID"), groupId, QueryConstants.EQUAL));
        }
        query.setCriteria(criteria);
        // Any returned link row means at least one group passes every filter. For example, site 2
        // with group 5 succeeds only when the technician is in group 5 and group 5 belongs to site
        // 2.
        return DataAccessUtil.getInstance().get(query).containsTable("Queue_Technician") ? techId : null;
    }

    /** The groups (Queue_Technician) of the technician. */
    public Long[] getUserQueueIDs(Long userId) throws Exception {
        List<Long> queues = new ArrayList<>();
        Iterator<?> rows = DataAccessUtil.getInstance().get("Queue_Technician",
                new Criteria(Column.getColumn("Queue_Technician", "TECHNICIANID"), userId, QueryConstants.EQUAL)).getRows("Queue_Technician");
        while (rows.hasNext()) {
            // The ids follow the order of the rows returned; a technician with no groups gets an
            // empty array.
            queues.add(((Row) rows.next()).getLong("QUEUEID"));
        }
        return queues.toArray(new Long[0]);
    }
}
