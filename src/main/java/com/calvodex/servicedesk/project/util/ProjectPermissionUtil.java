/*
 * Lazily created singleton that decides whether a user may see the projects tab, using two role
 * checks in ServiceDeskUtil.
 */
package com.calvodex.servicedesk.project.util;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;

/** Who may use the projects module. */
public class ProjectPermissionUtil {

    private static ProjectPermissionUtil instance;

    public static synchronized ProjectPermissionUtil getInstance() {
        if (instance == null) {
            instance = new ProjectPermissionUtil();
        }
        return instance;
    }

    /** Whether the user holds the SDAdmin or the ViewProjects role. */
    public boolean isUserAllowedToViewProjectsTab(Long userId) {
        // Short-circuits: the ViewProjects role is looked up only when the user lacks SDAdmin.
        return ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin", userId)
                || ServiceDeskUtil.getInstance().isUserContainsRole("ViewProjects", userId);
    }
}
