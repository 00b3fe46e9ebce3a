/*
 * Finds the support groups a technician belongs to by joining QueueDefinition with its
 * Queue_Technician membership rows. The public method uses the signed-in user, while the
 * package-level one takes any technician id.
 */
package com.calvodex.servicedesk.utils;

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

/**
 * Templates offered to support groups: a template mapped to groups is offered to their technicians.
 */
public class TemplateToGroupUtil {

    private static TemplateToGroupUtil templateToGroupUtil = null;

    public static synchronized TemplateToGroupUtil getInstance() {
        if (templateToGroupUtil == null) {
            templateToGroupUtil = new TemplateToGroupUtil();
        }
        return templateToGroupUtil;
    }

    /** The names of the groups the signed-in technician belongs to. */
    public ArrayList<String> getTechnicianGroupsForLoggedInUser() throws Exception {
        // The user id comes from ServiceDeskUtil, so the answer is for whoever it reports as the
        // current user.
        return getTechnicianGroups(ServiceDeskUtil.getInstance().getUserId());
    }

    /** The names of the groups (Queue_Technician, QueueDefinition) that are not deleted and have the technician. */
    ArrayList<String> getTechnicianGroups(Long technicianId) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("QueueDefinition"));
        query.addJoin(new Join("QueueDefinition", "Queue_Technician", new String[] {"QUEUEID"}, new String[] {"QUEUEID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("QueueDefinition", "*"));
        query.addSelectColumn(Column.getColumn("Queue_Technician", "*"));
        query.setCriteria(new Criteria(Column.getColumn("Queue_Technician", "TECHNICIANID"), technicianId, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("QueueDefinition", "ISDELETED"), Boolean.TRUE, QueryConstants.NOT_EQUAL)));
        ArrayList<String> groups = new ArrayList<>();
        // Names are read from the QueueDefinition rows of the result, in the order the result
        // gives them; a technician with no memberships gets an empty list.
        Iterator rows = DataAccessUtil.getInstance().get(query).getRows("QueueDefinition");
        while (rows.hasNext()) {
            groups.add(((Row) rows.next()).getString("QUEUENAME"));
        }
        return groups;
    }
}
