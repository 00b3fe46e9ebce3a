/*
 * Adds a request-level edit check to the inherited SDAuthorizationUtil rules, with one shared
 * instance from getInstance.
 */
package com.adventnet.servicedesk.utils;

/**
 * The helpdesk's per-request permissions.
 */
public class HdSDAuthorizationUtil extends SDAuthorizationUtil {

    private static HdSDAuthorizationUtil hdSDAuthorizationUtil = null;

    public static synchronized HdSDAuthorizationUtil getInstance() {
        if (hdSDAuthorizationUtil == null) {
            hdSDAuthorizationUtil = new HdSDAuthorizationUtil();
        }
        return hdSDAuthorizationUtil;
    }

    /** True when the current user is the request's editor (WorkOrderStates.EDITORID). */
    public boolean isEditor(Long woId) throws Exception {
        Object editor = WorkOrderUtil.getInstance().getRequestValue("WorkOrderStates", "EDITORID", woId, "WORKORDERID");
        // Object.equals compares by value, so a stored Long matches the same Long user id. An
        // unset editor, or no current user, gives false.
        return editor != null && editor.equals(HdServiceDeskUtil.getInstance().getUserId());
    }
}
