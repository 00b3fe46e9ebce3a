package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.calvodex.mdh.MDHThreadLocal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The request-template helper for service (catalog) templates: their forms are built as request templates'
 * are, and they have approvers and a cost.
 */
public class ServiceTemplateUtil extends WOTemplateUtil {

    private static ServiceTemplateUtil serviceTemplateUtil = null;

    public static synchronized ServiceTemplateUtil getInstance() throws Exception {
        if (serviceTemplateUtil == null) {
            WOTemplateUtil.getInstance();
            serviceTemplateUtil = new ServiceTemplateUtil();
        }
        return serviceTemplateUtil;
    }

    /** The users of the helpdesk who can approve service requests, by user id: {NAME, EMAIL}. */
    public Map getServiceApproverDetails() throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("PortalUsers"));
        query.addJoin(new Join("PortalUsers", "AaaUser", new String[] {"USERID"}, new String[] {"USER_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("AaaUser", "AaaUserContactInfo", new String[] {"USER_ID"}, new String[] {"USER_ID"}, Join.LEFT_JOIN));
        query.addJoin(new Join("AaaUserContactInfo", "AaaContactInfo", new String[] {"CONTACTINFO_ID"}, new String[] {"CONTACTINFO_ID"}, Join.LEFT_JOIN));
        query.addSelectColumn(Column.getColumn("PortalUsers", "*"));
        query.addSelectColumn(Column.getColumn("AaaUser", "*"));
        query.addSelectColumn(Column.getColumn("AaaUserContactInfo", "*"));
        query.addSelectColumn(Column.getColumn("AaaContactInfo", "*"));
        query.setCriteria(new Criteria(Column.getColumn("PortalUsers", "HELPDESKID"), MDHThreadLocal.getHelpdesk(), QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("PortalUsers", "STATUS"), "ACTIVE", QueryConstants.EQUAL)));
        DataObject users = DataAccessUtil.getInstance().get(query);
        Map approvers = new LinkedHashMap();
        Iterator rows = users.getRows("AaaUser");
        while (rows.hasNext()) {
            Row user = (Row) rows.next();
            HashMap details = new HashMap();
            details.put("NAME", user.get("FIRST_NAME"));
            Row link = users.getRow("AaaUserContactInfo", user);
            Row contact = link == null ? null : users.getRow("AaaContactInfo", link);
            details.put("EMAIL", contact == null ? null : contact.get("EMAILID"));
            approvers.put(String.valueOf(user.get("USER_ID")), details);
        }
        return approvers;
    }

    /** The template's cost and its display text, [cost, text]; empty when the template has no cost. */
    public ArrayList getTemplateCostDetails(Long templateId) throws Exception {
        ArrayList cost = new ArrayList();
        Row template = ServiceCatalogUtil.getInstance().getTemplateRow(templateId);
        if (template != null && template.get("TOTAL_COST") != null) {
            Double totalCost = (Double) template.get("TOTAL_COST");
            cost.add(totalCost);
            cost.add(CommonUtil.getDoubleAsStringBasedOnGlobalConfig(totalCost));
        }
        return cost;
    }
}
