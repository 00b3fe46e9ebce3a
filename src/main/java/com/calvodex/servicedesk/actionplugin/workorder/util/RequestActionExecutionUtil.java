/*
 * Looks up a custom request menu and decides whether it may run on a given request. getMenuDetails
 * turns the RequestActionMenu row into JSON. isAllowedMenu takes that JSON back, reads its MENUID,
 * and checks the request's template against the menu's template rows.
 */
package com.calvodex.servicedesk.actionplugin.workorder.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import org.json.JSONObject;

/**
 * The custom menus of a request (RequestActionMenu): what a menu shows, and on which requests it may
 * be run. A menu listed in RequestActionMenuTemplate is for requests of those templates only.
 */
public class RequestActionExecutionUtil {

    /**
     * Lazily created shared instance, made once by the synchronized getInstance.
     */
    private static RequestActionExecutionUtil requestActionExecutionUtil = null;

    public static synchronized RequestActionExecutionUtil getInstance() {
        if (requestActionExecutionUtil == null) {
            requestActionExecutionUtil = new RequestActionExecutionUtil();
        }
        return requestActionExecutionUtil;
    }

    /** The menu's columns that have a value (MENUID, NAME, SERVICEID, HTML_LOAD, DC_TOOLS); an unknown id throws. */
    public JSONObject getMenuDetails(Long menuId) throws Exception {
        Row menu = DataAccessUtil.getInstance().get("RequestActionMenu",
                new Criteria(Column.getColumn("RequestActionMenu", "MENUID"), menuId, QueryConstants.EQUAL)).getFirstRow("RequestActionMenu");
        // getFirstRow yields null when no row matches, and that is turned into this exception, so
        // callers need not check for a missing menu.
        if (menu == null) {
            throw new Exception("No request menu with id " + menuId);
        }
        JSONObject menuJson = new JSONObject();
        for (String column : menu.getColumns()) {
            // putOpt skips null values, so columns without a value are left out instead of being
            // stored as null.
            menuJson.putOpt(column, menu.get(column));
        }
        return menuJson;
    }

    /** True when the menu is for every template, or for the template of the request. */
    public boolean isAllowedMenu(JSONObject menuJson, String requestId) throws Exception {
        DataObject templates = DataAccessUtil.getInstance().get("RequestActionMenuTemplate",
                new Criteria(Column.getColumn("RequestActionMenuTemplate", "MENUID"), menuJson.getLong("MENUID"), QueryConstants.EQUAL));
        // No template rows for the menu means no restriction, so the request itself is never read.
        if (!templates.containsTable("RequestActionMenuTemplate")) {
            return true;
        }
        // Long.valueOf throws NumberFormatException when requestId is not a number.
        Row workOrder = DataAccessUtil.getInstance().get("WorkOrder",
                new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), Long.valueOf(requestId), QueryConstants.EQUAL)).getFirstRow("WorkOrder");
        Object templateId = workOrder == null ? null : workOrder.get("TEMPLATEID");
        // Once the menu is limited to templates, a missing request, or one without a template, is
        // refused.
        return templateId != null && templates.getRow("RequestActionMenuTemplate",
                new Criteria(Column.getColumn("RequestActionMenuTemplate", "TEMPLATEID"), templateId, QueryConstants.EQUAL)) != null;
    }
}
