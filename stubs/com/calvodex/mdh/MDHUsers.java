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

    /** True when the user is an active technician of the current helpdesk. */
    public boolean isPortalTechnician(Long userId) throws DataAccessException {
        Row portalUser = getPortalUser(userId);
        return portalUser != null
                && DataAccess.get("PortalTechnicians", new Criteria(Column.getColumn("PortalTechnicians", "ID"), portalUser.get("ID"), QueryConstants.EQUAL))
                        .containsTable("PortalTechnicians");
    }

    /** The user's active PortalUsers row in the current helpdesk, or null. */
    private Row getPortalUser(Long userId) throws DataAccessException {
        if (userId == null) {
            return null;
        }
        Criteria criteria = new Criteria(Column.getColumn("PortalUsers", "USERID"), userId, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("PortalUsers", "HELPDESKID"), MDHThreadLocal.getHelpdesk(), QueryConstants.EQUAL))
                .and(new Criteria(Column.getColumn("PortalUsers", "STATUS"), "ACTIVE", QueryConstants.EQUAL));
        return DataAccess.get("PortalUsers", criteria).getFirstRow("PortalUsers");
    }
}
