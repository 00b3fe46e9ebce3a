/*
 * Reads the directory-management server URL from GlobalConfig on every call; the lazily created
 * instance keeps no copy.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;

/** The directory-management integration's settings. */
public class AdmpIntegUtil {

    private static AdmpIntegUtil instance;

    public static synchronized AdmpIntegUtil getInstance() {
        if (instance == null) {
            instance = new AdmpIntegUtil();
        }
        return instance;
    }

    /** The integration's server URL (GlobalConfig ADMPIntegration/ADMP_URL), or null when it is not set up. */
    public String getAdmpURL() throws Exception {
        // Uses the two-argument lookup with no default value, unlike the prefix and decimal
        // lookups.
        return GlobalConfigUtil.getInstance().getGlobalConfigValue("ADMP_URL", "ADMPIntegration");
    }
}
