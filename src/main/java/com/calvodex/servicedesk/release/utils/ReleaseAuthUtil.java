package com.calvodex.servicedesk.release.utils;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;

/**
 * Who may see the release module.
 */
public class ReleaseAuthUtil {

    private static ReleaseAuthUtil releaseAuthUtil = null;

    public static synchronized ReleaseAuthUtil getInstance() {
        if (releaseAuthUtil == null) {
            releaseAuthUtil = new ReleaseAuthUtil();
        }
        return releaseAuthUtil;
    }

    /** Whether the current user holds the ViewReleases permission. */
    public boolean canAccessReleaseTab() {
        return ServiceDeskUtil.getInstance().isUserContainsRole("ViewReleases");
    }
}
