// Stand-in for the multi-helpdesk framework's users: the helpdesk's users (PortalUsers) and technicians.
package com.calvodex.mdh;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Row;

public class MDHUsers {
    private static MDHUsers instance;

    public static synchronized MDHUsers getInstance() {
        if (instance == null) {
            instance = new MDHUsers();
        }
        return instance;
    }

    /** True when the user belongs to the current helpdesk. */
    public boolean isPortalUser(Long userId) {
        return getPortalUser(userId, false) != null;
    }

    /** True when the user is an active technician of the current helpdesk. */
    public boolean isPortalTechnician(Long userId) {
        Row portalUser = getPortalUser(userId, true);
        try {
            return portalUser != null
                    && DataAccess.get("PortalTechnicians", new Criteria(Column.getColumn("PortalTechnicians", "ID"), portalUser.get("ID"), QueryConstants.EQUAL))
                            .containsTable("PortalTechnicians");
        } catch (DataAccessException e) {
            throw new IllegalStateException("The user type of " + userId + " cannot be read", e);
        }
    }

    private Row getPortalUser(Long userId, boolean activeOnly) {
        if (userId == null) {
            return null;
        }
        Criteria criteria = new Criteria(Column.getColumn("PortalUsers", "USERID"), userId, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("PortalUsers", "HELPDESKID"), MDHThreadLocal.getHelpdesk(), QueryConstants.EQUAL));
        if (activeOnly) {
            criteria = criteria.and(new Criteria(Column.getColumn("PortalUsers", "STATUS"), "ACTIVE", QueryConstants.EQUAL));
        }
        try {
            return DataAccess.get("PortalUsers", criteria).getFirstRow("PortalUsers");
        } catch (DataAccessException e) {
            throw new IllegalStateException("The portal user " + userId + " cannot be read", e);
        }
    }
}
