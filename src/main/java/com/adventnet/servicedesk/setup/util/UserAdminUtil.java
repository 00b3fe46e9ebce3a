/*
 * Helpers for user-administration views and checks. They append icon markup to names in list
 * cells, list the roles, check a user's SDUser status, and check a requester's further mail
 * addresses. Each method reads its tables through DataAccessUtil or ServiceDeskUtil on every call,
 * with nothing cached here. The icon methods return or write HTML fragments for the list renderer.
 */
package com.adventnet.servicedesk.setup.util;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * User administration helpers: the marks that list views put beside a user's name, and the roles users can be given.
 */
public class UserAdminUtil {

    private static Logger logger = Logger.getLogger(UserAdminUtil.class.getName());
    private static UserAdminUtil userAdminUtil = null;

    public static synchronized UserAdminUtil getInstance() {
        if (userAdminUtil == null) {
            userAdminUtil = new UserAdminUtil();
        }
        return userAdminUtil;
    }

    /** The name, with the account-manager icon when the user holds the account-manager role. */
    public String getAccMgrNameWithIcon(String name, Long userId) {
        // The role check needs a user id, so a null id skips it and the name comes back unchanged.
        if (userId != null && ServiceDeskUtil.getInstance().isUserContainsRole("SDAccountManager", userId)) {
            // The image is a spacer, and its look comes from the accmgr-icon CSS class.
            return name + "<img align='absmiddle' class='accmgr-icon' src='/images/spacer.gif' hspace='2'>";
        }
        return name;
    }

    /** Adds the VIP icon to the cell's VALUE when the row's user (USER_ID) is a VIP user (SDUser.ISVIPUSER). */
    public void setVIPIconWithName(TransformerContext context) throws Exception {
        // The cast expects USER_ID to hold a Long; another type throws ClassCastException.
        Long userId = (Long) context.getAssociatedPropertyValue("USER_ID");
        if (userId == null) {
            return;
        }
        Row user = DataAccessUtil.getInstance().get("SDUser", new Criteria(Column.getColumn("SDUser", "USERID"), userId, QueryConstants.EQUAL)).getFirstRow("SDUser");
        // Boolean.TRUE.equals treats a null ISVIPUSER as not VIP, and a missing SDUser row also
        // leaves the cell unchanged.
        if (user != null && Boolean.TRUE.equals(user.getBoolean("ISVIPUSER"))) {
            HashMap attributes = context.getRenderedAttributes();
            // The icon is appended to VALUE inside the context's own attribute map, so the
            // renderer sees the change without anything being returned.
            attributes.put("VALUE", attributes.get("VALUE") + "<img align='absmiddle' class='vip-icon' src='/images/spacer.gif' hspace='2'>");
            logger.log(Level.FINE, "VIP icon set for user {0}", userId);
        }
    }

    /** Every role, id to name. */
    public Map getUserRoles() throws Exception {
        Map roles = new LinkedHashMap();
        // A null criteria fetches every AaaRole row, and the LinkedHashMap keeps the order the
        // rows come back in.
        Iterator rows = DataAccessUtil.getInstance().get("AaaRole", (Criteria) null).getRows("AaaRole");
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            roles.put(row.get("ROLE_ID"), row.get("NAME"));
        }
        return roles;
    }

    /** Whether the user's SDUser STATUS is the one given (e.g. "RESIGNED"). */
    public boolean checkSDUserStatus(Long userId, String status) throws com.adventnet.persistence.DataAccessException {
        Row row = DataAccessUtil.getInstance().get("SDUser", new Criteria(Column.getColumn("SDUser", "USERID"), userId, QueryConstants.EQUAL)).getFirstRow("SDUser");
        // The comparison ignores case, so "resigned" matches "RESIGNED"; when the user has no
        // SDUser row, the answer is false.
        return row != null && status.equalsIgnoreCase((String) row.get("STATUS"));
    }

    /** Whether one of the addresses is a further (not the first) address of the requester. */
    public boolean checkSecondaryReqEmail(Long requesterId, String[] addresses) throws com.adventnet.persistence.DataAccessException {
        Iterator links = DataAccessUtil.getInstance().get("AaaUserContactInfo", new Criteria(Column.getColumn("AaaUserContactInfo", "USER_ID"), requesterId, QueryConstants.EQUAL)).getRows("AaaUserContactInfo");
        java.util.List<Object> contactIds = new java.util.ArrayList<>();
        while (links.hasNext()) {
            contactIds.add(((Row) links.next()).get("CONTACTINFO_ID"));
        }
        // Sorting puts the lowest contact id first, and the loop skips it by starting at index 1.
        // For example, with ids 20, 10 and 14, only 14 and 20 are checked. The ids must be
        // mutually Comparable or the sort throws ClassCastException.
        java.util.Collections.sort((java.util.List) contactIds);
        for (int i = 1; i < contactIds.size(); i++) {
            // One query runs for each further contact, fetching its AaaContactInfo row.
            Row contact = DataAccessUtil.getInstance().get("AaaContactInfo", new Criteria(Column.getColumn("AaaContactInfo", "CONTACTINFO_ID"), contactIds.get(i), QueryConstants.EQUAL)).getFirstRow("AaaContactInfo");
            for (String address : addresses) {
                // Each address is trimmed and compared ignoring case; null addresses and missing
                // contact rows are passed over.
                if (contact != null && address != null && address.trim().equalsIgnoreCase((String) contact.get("EMAILID"))) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Whether the user's SDUser STATUS is ACTIVE. */
    public boolean isActiveUser(Long userId) throws Exception {
        Row user = DataAccessUtil.getInstance().get("SDUser", new Criteria(Column.getColumn("SDUser", "USERID"), userId, 0)).getFirstRow("SDUser");
        // Unlike checkSDUserStatus, this comparison is case-sensitive, so "active" does not count.
        return user != null && "ACTIVE".equals(user.get("STATUS"));
    }
}
