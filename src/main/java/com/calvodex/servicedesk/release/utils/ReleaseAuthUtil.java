/*
 * Scopes release visibility per user. One method narrows a caller's SelectQuery to the releases a
 * user may see. The other checks the current user's technician flag and role through
 * ServiceDeskUtil. The class keeps no state beyond its lazily created shared instance.
 */
package com.calvodex.servicedesk.release.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

/**
 * Which releases a user may see.
 */
public class ReleaseAuthUtil {

    private static ReleaseAuthUtil releaseAuthUtil = null;

    /**
     * Synchronized so that concurrent first calls still create only one instance.
     */
    public static synchronized ReleaseAuthUtil getInstance() {
        if (releaseAuthUtil == null) {
            releaseAuthUtil = new ReleaseAuthUtil();
        }
        return releaseAuthUtil;
    }

    /** Sets the query's criteria to the releases the user may see: all for an SDAdmin, else those they raised. */
    public void applyScopingRulesForSelectQuery(SelectQuery query, Long userId) {
        Criteria scope = ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin", userId)
                ? new Criteria(Column.getColumn("ReleaseDetails", "RELEASEID"), null, 1)
                : new Criteria(Column.getColumn("ReleaseDetails", "INITIATORID"), userId, 0);
        // The scope is ANDed onto any criteria the caller already set, so earlier filters are
        // kept; with none set, the scope alone becomes the criteria.
        query.setCriteria(query.getCriteria() == null ? scope : query.getCriteria().and(scope));
    }

    /** Whether the current user may open releases: a technician holding ViewReleases. */
    public boolean canAccessReleaseTab() {
        ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
        return sdUtil.isTechnician() && sdUtil.isUserContainsRole("ViewReleases");
    }
}
