// Stand-in for the multi-helpdesk framework's settings: one default helpdesk (portal), read from its table.
package com.calvodex.mdh;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

public class MDHSettings {
    private static MDHSettings instance;
    private Long defaultHelpdeskId;

    public static synchronized MDHSettings getInstance() {
        if (instance == null) {
            instance = new MDHSettings();
        }
        return instance;
    }

    /** The id of the default helpdesk, the first row of HelpdeskDetails. */
    public synchronized Long getDefaultHelpdeskId() {
        if (defaultHelpdeskId == null) {
            try {
                DataObject helpdesks = DataAccess.get("HelpdeskDetails", (com.adventnet.ds.query.Criteria) null);
                Row row = helpdesks.getFirstRow("HelpdeskDetails");
                defaultHelpdeskId = row == null ? null : row.getLong("HELPDESKID");
            } catch (Exception e) {
                throw new IllegalStateException("The default helpdesk cannot be read", e);
            }
        }
        return defaultHelpdeskId;
    }

    /** Whether the helpdesk (null: the current call's) is the default one. */
    public boolean isDefaultHelpdesk(Long helpdeskId) {
        return getDefaultHelpdeskId().equals(helpdeskId == null ? MDHThreadLocal.getHelpdesk() : helpdeskId);
    }

    /** No licence is held here: every helpdesk's licence counts as expired. */
    public boolean isLicenseExpiredHelpdesk(Long helpdeskId) {
        return true;
    }

    /** No licence is held here: every helpdesk's licence counts as expired. */
    public boolean isRetiredOrLicenseExpiredHelpdesk(Long helpdeskId) {
        return true;
    }

    /** The name a view (or a value kept for it) has in the current helpdesk: the name itself in the default one. */
    public String getPortalViewName(String name) {
        long helpdeskId = MDHThreadLocal.getHelpdesk();
        return isDefaultHelpdesk(helpdeskId) ? name : name + "_" + helpdeskId;
    }
}
