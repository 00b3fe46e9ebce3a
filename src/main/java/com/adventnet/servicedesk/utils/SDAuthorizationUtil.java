package com.adventnet.servicedesk.utils;

import javax.servlet.http.HttpServletRequest;

/**
 * Whether the user of a call holds a permission (a role).
 */
public class SDAuthorizationUtil {

    /** True when the current user holds the role of that name. */
    public boolean isUserPermitted(HttpServletRequest request, String permission) {
        return ServiceDeskUtil.getInstance().isUserContainsRole(permission);
    }
}
