/*
 * Reads the data behind service catalog templates: the active users of the current helpdesk who
 * may approve, a template's cost, the service SLAs offered on it filtered by the user's site, and
 * the approvers of each approval stage. Each method runs its own query through DataAccessUtil and
 * turns the rows into maps, lists or JSON, and nothing is cached between calls. getSlaAssociations
 * checks each SLA row through isAllowedSLAAssociation, which fetches that SLA again and compares
 * its site with the user's.
 */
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
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.calvodex.mdh.MDHThreadLocal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The request-template helper for service (catalog) templates: their forms are built as request templates'
 * are, and they have approvers and a cost.
 */
public class ServiceTemplateUtil extends WOTemplateUtil {

    private static ServiceTemplateUtil serviceTemplateUtil = null;

    /**
     * Created lazily under the class lock. The base getInstance runs first, so if it throws, the
     * field stays null and the next call tries again.
     */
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
        // Only ACTIVE portal users of the helpdesk held in MDHThreadLocal for this thread are
        // read, so the calling thread must have its helpdesk set.
        query.setCriteria(new Criteria(Column.getColumn("PortalUsers", "HELPDESKID"), MDHThreadLocal.getHelpdesk(), QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("PortalUsers", "STATUS"), "ACTIVE", QueryConstants.EQUAL)));
        DataObject users = DataAccessUtil.getInstance().get(query);
        // LinkedHashMap keeps the order in which AaaUser rows come back; a repeated USER_ID would
        // overwrite the earlier entry.
        Map approvers = new LinkedHashMap();
        Iterator rows = users.getRows("AaaUser");
        while (rows.hasNext()) {
            Row user = (Row) rows.next();
            HashMap details = new HashMap();
            // NAME holds FIRST_NAME alone.
            details.put("NAME", user.get("FIRST_NAME"));
            Row link = users.getRow("AaaUserContactInfo", user);
            // Contact info comes through two left joins, so either link may be missing; in that
            // case EMAIL is null rather than the user being dropped.
            Row contact = link == null ? null : users.getRow("AaaContactInfo", link);
            details.put("EMAIL", contact == null ? null : contact.get("EMAILID"));
            // Keys are the user id as a string, e.g. "12", not a Long.
            approvers.put(String.valueOf(user.get("USER_ID")), details);
        }
        return approvers;
    }

    /** The template's cost and its display text, [cost, text]; empty when the template has no cost. */
    public ArrayList getTemplateCostDetails(Long templateId) throws Exception {
        ArrayList cost = new ArrayList();
        Row template = ServiceCatalogUtil.getInstance().getTemplateRow(templateId);
        // A template that is absent, or has a null TOTAL_COST, yields an empty list that callers
        // can test with isEmpty.
        if (template != null && template.get("TOTAL_COST") != null) {
            // The cast expects the column to hold a Double. For example, 150.0 gives [150.0, its
            // text formatted per the global number setting].
            Double totalCost = (Double) template.get("TOTAL_COST");
            cost.add(totalCost);
            cost.add(CommonUtil.getDoubleAsStringBasedOnGlobalConfig(totalCost));
        }
        return cost;
    }

    /** Whether service SLAs are offered on the template (ServiceSLAAssociation). */
    public Boolean hasSLAAssociations(Long templateId) throws Exception {
        // True when the fetch returned any row of the table for this template.
        return DataAccessUtil.getInstance().get("ServiceSLAAssociation",
                new Criteria(Column.getColumn("ServiceSLAAssociation", "TEMPLATEID"), templateId, QueryConstants.EQUAL)).containsTable("ServiceSLAAssociation");
    }

    /** The service SLAs of the template that the user may choose, [{id, name, selected}], the current one selected. */
    public JSONArray getSlaAssociations(Long templateId, Long currentSLA, Long userId) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("ServiceSLAAssociation"));
        query.addJoin(new Join("ServiceSLAAssociation", "SLADefinition", new String[] {"SLAID"}, new String[] {"SLAID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("ServiceSLAAssociation", "*"));
        query.addSelectColumn(Column.getColumn("SLADefinition", "*"));
        query.setCriteria(new Criteria(Column.getColumn("ServiceSLAAssociation", "TEMPLATEID"), templateId, QueryConstants.EQUAL));
        JSONArray slas = new JSONArray();
        Iterator rows = DataAccessUtil.getInstance().get(query).getRows("SLADefinition");
        while (rows.hasNext()) {
            Row sla = (Row) rows.next();
            // Each row costs one more query in isAllowedSLAAssociation, and SLAs outside the
            // user's site are left out.
            if (isAllowedSLAAssociation(userId, sla.getLong("SLAID"))) {
                // selected compares the SLAID value with currentSLA by equals, so a null
                // currentSLA selects none. For example, SLAs 5 and 7 with current 7 give
                // [{5,false},{7,true}].
                slas.put(new JSONObject().put("id", sla.get("SLAID")).put("name", sla.get("SLANAME")).put("selected", sla.get("SLAID").equals(currentSLA)));
            }
        }
        return slas;
    }

    /** Whether the SLA is within the user's scope: an SLA of no site, or of the user's site. */
    public boolean isAllowedSLAAssociation(Long userId, Long slaId) throws Exception {
        Row sla = DataAccessUtil.getInstance().get("SLADefinition", new Criteria(Column.getColumn("SLADefinition", "SLAID"), slaId, QueryConstants.EQUAL))
                .getFirstRow("SLADefinition");
        // An unknown slaId gives false. A null SITEID opens the SLA to every site; otherwise
        // SITEID must equal the user's site from ServiceDeskUtil.
        return sla != null && (sla.get("SITEID") == null || sla.get("SITEID").equals(ServiceDeskUtil.getInstance().getUserSite(userId)));
    }

    /** The approvers (user ids) of the stage of the service template's approval (ServiceApprovers). */
    public List getApproversForService(long templateId, int stage) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("ServiceApprovers", "TEMPLATEID"), templateId, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("ServiceApprovers", "STAGE"), stage, QueryConstants.EQUAL));
        List approvers = new ArrayList();
        Iterator rows = DataAccessUtil.getInstance().get("ServiceApprovers", criteria).getRows("ServiceApprovers");
        while (rows.hasNext()) {
            // APPROVERID values are added as stored, one per row; no matching rows give an empty
            // list.
            approvers.add(((Row) rows.next()).get("APPROVERID"));
        }
        return approvers;
    }
}
