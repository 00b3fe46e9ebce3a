package com.adventnet.servicedesk.change;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import java.text.DateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Change management helpers: the display names of the change roles and change times as text.
 */
public class ChangeManagementUtil {

    private static Logger logger = Logger.getLogger(ChangeManagementUtil.class.getName());
    private static ChangeManagementUtil changeManagementUtil = null;

    /** The change list column of each single-user role: the manager, the owner (technician), the requester (initiator). */
    private static final String[][] CMCOCR_COLUMNS = {{"ChangeManager", "CHANGEMANAGER"}, {"ChangeOwner", "TECHNICIAN"}, {"ChangeRequester", "INITIATOR"}};

    public static synchronized ChangeManagementUtil getInstance() {
        if (changeManagementUtil == null) {
            changeManagementUtil = new ChangeManagementUtil();
        }
        return changeManagementUtil;
    }

    /** The display names (ChangeRoles) of the change manager, owner and requester roles, by their change list column. */
    public HashMap getCMCOCRDisplayNames() throws Exception {
        String[] roles = new String[CMCOCR_COLUMNS.length];
        for (int i = 0; i < roles.length; i++) {
            roles[i] = CMCOCR_COLUMNS[i][0];
        }
        DataObject roleDO = DataAccessUtil.getInstance().get("ChangeRoles", new Criteria(Column.getColumn("ChangeRoles", "NAME"), roles, QueryConstants.IN));
        HashMap displayNames = new HashMap();
        Iterator rows = roleDO.getRows("ChangeRoles");
        while (rows.hasNext()) {
            Row role = (Row) rows.next();
            for (String[] roleColumn : CMCOCR_COLUMNS) {
                if (roleColumn[0].equals(role.get("NAME"))) {
                    displayNames.put(roleColumn[1], role.get("DISPLAYNAME"));
                }
            }
        }
        logger.log(Level.FINE, "Change role display names: {0}", displayNames);
        return displayNames;
    }

    /** The time as date and time text in the user's language (the default one for no user); "-" for no time. */
    public String getTimeAsString(Long userId, Long time) {
        if (time == null) {
            return "-";
        }
        DateFormat format = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, ResourcesUtil.getInstance().getLocale(userId));
        return format.format(new Date(time));
    }

    /** The change fields that field and form rules leave alone: the workflow sets them, not the form. */
    public List<String> getUnwantedFieldsForChangeFAFR() {
        return Arrays.asList("WFSTAGEID", "WFSTATUSID", "WORKFLOW", "CREATEDTIME", "COMPLETEDTIME");
    }

    /** Clears what a change API call left on the thread (the current change). */
    public void resetThreadLocal() {
        com.calvodex.servicedesk.utils.SDPThreadLocal.remove();
    }

    /**
     * The changes the user may see, over the sites given ("-2" all sites): an SDAdmin sees every
     * change, anyone else the changes they raised, own or manage.
     */
    public Criteria getSiteAndGroupRestrictionCriteriaForChange(String siteId, Object groups, Boolean includeUnassigned, Long userId) {
        if (ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin", userId)) {
            return new Criteria(Column.getColumn("ChangeDetails", "CHANGEID"), null, QueryConstants.NOT_EQUAL);
        }
        return new Criteria(Column.getColumn("ChangeDetails", "INITIATORID"), userId, QueryConstants.EQUAL)
                .or(Column.getColumn("ChangeDetails", "TECHNICIANID"), userId, QueryConstants.EQUAL)
                .or(Column.getColumn("ChangeDetails", "CHANGEMANAGERID"), userId, QueryConstants.EQUAL);
    }
}
