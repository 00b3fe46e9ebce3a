/*
 * Builds a Criteria on RequestTemplate_List instead of reading templates. It gathers the ids of
 * templates mapped to the user's groups, then ORs an IN on those ids onto a flag criterion for
 * templates without groups. Requesters and technicians are checked against different flags, and
 * only technicians add support-group templates.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Which request templates a user may use. A template with user groups is offered to their members, one
 * with support groups to the groups' technicians; a template without either is offered to everyone, and
 * requesters only get templates shown to requesters.
 */
public class RequestTemplateQueryUtil {

    private static RequestTemplateQueryUtil requestTemplateQueryUtil = null;

    public static synchronized RequestTemplateQueryUtil getInstance() {
        if (requestTemplateQueryUtil == null) {
            requestTemplateQueryUtil = new RequestTemplateQueryUtil();
        }
        return requestTemplateQueryUtil;
    }

    /** The criteria on RequestTemplate_List of the templates the user may use. */
    public Criteria getUserCriteriaForTemplates(Long userId) throws Exception {
        Set<Long> templates = new LinkedHashSet<>();
        // For each user group, ids come from both template mapping tables. The LinkedHashSet drops
        // an id that appears more than once.
        for (Long group : UserGroupUtil.getInstance().getUserGroupsForUser(userId)) {
            templates.addAll(ids("TemplateUGMapping", "TEMPLATEID", "USERGROUPID", group));
            templates.addAll(ids("ServiceUserGroupMapping", "SERVICETEMPLATEID", "USERGROUPID", group));
        }
        if (!ServiceDeskUtil.getInstance().isTechnicianCheck(userId)) {
            Criteria offered = new Criteria(Column.getColumn("RequestTemplate_List", "HAS_USER_GROUP"), Boolean.FALSE, QueryConstants.EQUAL);
            // For ids {4, 9} a requester gets SHOWTOREQUESTER = true AND (HAS_USER_GROUP = false
            // OR TEMPLATEID IN (4, 9)).
            return new Criteria(Column.getColumn("RequestTemplate_List", "SHOWTOREQUESTER"), Boolean.TRUE, QueryConstants.EQUAL).and(in(offered, templates));
        }
        for (String group : TemplateToGroupUtil.getInstance().getTechnicianGroups(userId)) {
            // Support-group templates are matched by QUEUENAME equal to the group's name.
            templates.addAll(ids("TemplateToGroupMapping", "TEMPLATEID", "QUEUENAME", group));
        }
        // A technician is never checked against SHOWTOREQUESTER: a template with no support group,
        // or one whose id was gathered, qualifies.
        return in(new Criteria(Column.getColumn("RequestTemplate_List", "HAS_GROUP"), Boolean.FALSE, QueryConstants.EQUAL), templates);
    }

    private static Criteria in(Criteria offeredToAll, Set<Long> templates) {
        // With no gathered ids, no IN clause is built and only the offered-to-all criterion
        // remains.
        return templates.isEmpty() ? offeredToAll
                : offeredToAll.or(new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"), templates.toArray(new Long[0]), QueryConstants.IN));
    }

    private static ArrayList<Long> ids(String table, String templateColumn, String groupColumn, Object group) throws Exception {
        // Returns the values of templateColumn from every row whose groupColumn equals group.
        return new ArrayList<Long>(DBUtilities.getInstance().getResultVector(table, new Criteria(Column.getColumn(table, groupColumn), group, QueryConstants.EQUAL), templateColumn));
    }
}
