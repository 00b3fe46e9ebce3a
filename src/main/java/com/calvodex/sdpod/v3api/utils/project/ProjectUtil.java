/*
 * Tells whether a project status counts as completed, by its internal name.
 */
package com.calvodex.sdpod.v3api.utils.project;

import com.adventnet.servicedesk.helpdesk.util.SDUtil;

/**
 * Projects: their statuses.
 */
public class ProjectUtil {

    private static ProjectUtil projectUtil;

    public static synchronized ProjectUtil getInstance() {
        if (projectUtil == null) {
            projectUtil = new ProjectUtil();
        }
        return projectUtil;
    }

    /** Whether the status is a closed one (internal name Closed or Completed). */
    public boolean isCompletedStatus(Long statusId) throws Exception {
        String name = SDUtil.getStatusInternalName(statusId, "");
        // The match ignores case, e.g. "closed" or "COMPLETED" gives true and "In Progress" false.
        return "Closed".equalsIgnoreCase(name) || "Completed".equalsIgnoreCase(name);
    }
}
