/*
 * Serves the change list page. execute picks the live list or the trash list from two request
 * parameters and builds the rows with getChangeListQuery. It passes that query and the request to
 * ViewRenderer under VIEW_NAME, then wraps the rendered table in a bare HTML page titled with the
 * localized plural module name. getChangeListQuery is public and static, so callers can build the
 * same rows the view renders; the transformer test uses it to drive cell set-up without HTTP.
 */
package com.adventnet.servicedesk.change.action;

import com.adventnet.client.components.web.ViewRenderer;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.servicedesk.change.ChangeManagementUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;
import com.calvodex.servicedesk.security.XSSEncoder;
import java.io.PrintWriter;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Shows the change list: the view ChangeListView (its columns in ACColumnConfiguration, rendered by
 * ChangeListTransformer) over the changes, or over the trashed changes in the trash view.
 */
public class ChangeListViewAction {

    /**
     * Used by callers that look up this view's column configuration or build a ViewContext, so it
     * must match the view's configured name.
     */
    public static final String VIEW_NAME = "ChangeListView";

    /**
     * The mapping and form arguments are not read, which lets callers pass null for both.
     */
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        // Either parameter switches to the trash list; any other value, or none, gives the live
        // list.
        boolean trash = "true".equals(request.getParameter("trashView")) || "trashed_changes".equals(request.getParameter("FILTERID"));
        String list = ViewRenderer.render(VIEW_NAME, getChangeListQuery(trash), request);
        // The localized name is HTML-encoded once and then used in both the title and the heading.
        String title = XSSEncoder.getInstance().encodeHTML(new SDResourceBundle(request).getString("sdp.module.pluralname.change"));
        response.setContentType("text/html;charset=UTF-8");
        PrintWriter out = response.getWriter();
        // The rendered list is printed as it comes from ViewRenderer, since it is already markup.
        out.println("<!DOCTYPE html><html><head><title>" + title + "</title></head><body><h1>" + title + "</h1>");
        out.println(list);
        out.println("</body></html>");
        // Returns no forward because the page has already been written to the response.
        return null;
    }

    /**
     * The query of the change list: each change the current user may see (trashed ones, with a
     * DELETEDTIME, in the trash view) with its type, priority, urgency and the names of its
     * requester, owner and manager, under the names the view's columns and its transformer read.
     */
    public static SelectQuery getChangeListQuery(boolean trash) {
        // Every join is a left join, so a change without a type, priority, urgency or user still
        // gets a row and its cell shows a placeholder instead of disappearing.
        SelectQuery query = new SelectQueryImpl(Table.getTable("ChangeDetails"));
        query.addJoin(new Join("ChangeDetails", "ChangeTypeDefinition", new String[] {"CHANGETYPEID"}, new String[] {"CHANGETYPEID"}, Join.LEFT_JOIN));
        query.addJoin(new Join("ChangeDetails", "PriorityDefinition", new String[] {"PRIORITYID"}, new String[] {"PRIORITYID"}, Join.LEFT_JOIN));
        query.addJoin(new Join("ChangeDetails", "UrgencyDefinition", new String[] {"URGENCYID"}, new String[] {"URGENCYID"}, Join.LEFT_JOIN));
        // AaaUser is joined three times under the aliases ChangeRequester, ChangeOwner and
        // ChangeManager, one for each user id column, so the three names can be selected side by
        // side.
        query.addJoin(new Join("ChangeDetails", "AaaUser", new String[] {"INITIATORID"}, new String[] {"USER_ID"}, "ChangeDetails", "ChangeRequester", Join.LEFT_JOIN));
        query.addJoin(new Join("ChangeDetails", "AaaUser", new String[] {"TECHNICIANID"}, new String[] {"USER_ID"}, "ChangeDetails", "ChangeOwner", Join.LEFT_JOIN));
        query.addJoin(new Join("ChangeDetails", "AaaUser", new String[] {"CHANGEMANAGERID"}, new String[] {"USER_ID"}, "ChangeDetails", "ChangeManager", Join.LEFT_JOIN));
        for (String column : new String[] {"CHANGEID", "TITLE", "DESCRIPTION", "DELETEDTIME", "ISOVERDUE", "NOTESPRESENT"}) {
            query.addSelectColumn(Column.getColumn("ChangeDetails", column));
        }
        // The requester's id is exposed under the alias USER_ID rather than under its own column
        // name.
        query.addSelectColumn(Column.getColumn("ChangeDetails", "INITIATORID", "USER_ID"));
        query.addSelectColumn(Column.getColumn("ChangeTypeDefinition", "NAME", "CHANGETYPE"));
        query.addSelectColumn(Column.getColumn("ChangeTypeDefinition", "COLORCODE"));
        query.addSelectColumn(Column.getColumn("PriorityDefinition", "PRIORITYNAME"));
        query.addSelectColumn(Column.getColumn("PriorityDefinition", "PRIORITYCOLOR"));
        query.addSelectColumn(Column.getColumn("UrgencyDefinition", "NAME", "URGENCY"));
        query.addSelectColumn(Column.getColumn("ChangeRequester", "FIRST_NAME", "INITIATOR"));
        // The owner's first name is selected twice, under TECHNICIAN and OWNERNAME, so either
        // alias can be read.
        query.addSelectColumn(Column.getColumn("ChangeOwner", "FIRST_NAME", "TECHNICIAN"));
        query.addSelectColumn(Column.getColumn("ChangeOwner", "FIRST_NAME", "OWNERNAME"));
        query.addSelectColumn(Column.getColumn("ChangeManager", "FIRST_NAME", "CHANGEMANAGER"));
        // A null DELETEDTIME marks a live change. EQUAL against null keeps live changes and
        // NOT_EQUAL keeps trashed ones. The site and group restriction for the current user is
        // and-ed on, so a user without wider rights sees only the changes they raised, own or
        // manage.
        query.setCriteria(new Criteria(Column.getColumn("ChangeDetails", "DELETEDTIME"), null, trash ? QueryConstants.NOT_EQUAL : QueryConstants.EQUAL)
                .and(ChangeManagementUtil.getInstance().getSiteAndGroupRestrictionCriteriaForChange("-2", null, true, ServiceDeskUtil.getInstance().getUserId())));
        // Rows are ordered by CHANGEID.
        query.addSortColumn(new SortColumn("ChangeDetails", "CHANGEID", true));
        return query;
    }
}
