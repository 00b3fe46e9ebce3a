/*
 * Gives the sites a user works in; every user is given every site, as returned by
 * HdServiceDeskUtil.
 */
package com.adventnet.servicedesk.setup.util;

import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import java.util.Map;

/**
 * Sites and the users who serve them.
 */
public class SiteUtil {

    private static SiteUtil siteUtil;

    public static synchronized SiteUtil getInstance() {
        if (siteUtil == null) {
            siteUtil = new SiteUtil();
        }
        return siteUtil;
    }

    /** The sites the user serves in the module, id to name: no user is tied to sites here, so every site. */
    public Map getUserSites(Long userId, String module) throws Exception {
        // The map comes straight from getAllSite, so its key types, value types and order are
        // those of that call.
        return HdServiceDeskUtil.getInstance().getAllSite();
    }
}
