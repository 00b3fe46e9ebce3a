/*
 * Checks permissions for web calls by treating each permission name as a role name and asking
 * ServiceDeskUtil whether the thread's current user holds that role.
 */
package com.adventnet.servicedesk.utils;

import javax.servlet.http.HttpServletRequest;

/**
 * The permissions of the signed-in user: each permission is a role of that name (AaaRole).
 */
public class SDAuthorizationUtil {

    private static SDAuthorizationUtil sdAuthorizationUtil = null;

    /**
     * Lazily builds the one shared instance; synchronized so that concurrent first calls cannot
     * create two.
     */
    public static synchronized SDAuthorizationUtil getInstance() {
        if (sdAuthorizationUtil == null) {
            sdAuthorizationUtil = new SDAuthorizationUtil();
        }
        return sdAuthorizationUtil;
    }

    /** True when the user of the call holds the permission. */
    public boolean isUserPermitted(HttpServletRequest request, String permission) {
        return ServiceDeskUtil.getInstance().isUserContainsRole(permission);
    }
}
