/*
 * Maps a site and a kind of setting to the site whose settings apply; in this code every site maps
 * to itself.
 */
package com.adventnet.servicedesk.setup.util;

/** Site settings: which site's settings a site uses. */
public class AdminOperationalUtil {

    private static final AdminOperationalUtil instance = new AdminOperationalUtil();

    public static AdminOperationalUtil getInstance() {
        return instance;
    }

    /**
     * The site whose settings of the given kind (4: groups) the site uses. Every site here keeps its own
     * settings, so that is the site itself.
     */
    public Long getReferedSiteID(Long siteId, int settingType) {
        // The given id is returned unchanged, so a null siteId comes back as null.
        return siteId;
    }
}
