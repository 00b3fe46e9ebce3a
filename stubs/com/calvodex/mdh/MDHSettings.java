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

    public boolean isDefaultHelpdesk(Long helpdeskId) {
        return getDefaultHelpdeskId().equals(helpdeskId);
    }

    /** No licence is held here: every helpdesk's licence counts as expired. */
    public boolean isLicenseExpiredHelpdesk(Long helpdeskId) {
        return true;
    }

    /** No licence is held here: every helpdesk's licence counts as expired. */
    public boolean isRetiredOrLicenseExpiredHelpdesk(Long helpdeskId) {
        return true;
    }

    /** The table of a per-helpdesk table name for the current helpdesk; with one helpdesk it is the name itself. */
    public String getDynamicTableName(String tableName) {
        return tableName;
    }

    /** The short name of the current helpdesk (HelpdeskDetails.SHORTNAME). */
    public String getPortalShortNameForHelpdesk() {
        try {
            DataObject helpdesks = DataAccess.get("HelpdeskDetails", new com.adventnet.ds.query.Criteria(
                    com.adventnet.ds.query.Column.getColumn("HelpdeskDetails", "HELPDESKID"), MDHThreadLocal.getHelpdesk(), 0));
            Row row = helpdesks.getFirstRow("HelpdeskDetails");
            return row == null ? null : row.getString("SHORTNAME");
        } catch (Exception e) {
            throw new IllegalStateException("The helpdesk cannot be read", e);
        }
    }
}
