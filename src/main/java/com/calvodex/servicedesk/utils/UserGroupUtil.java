/*
 * Looks up a user's group memberships in UserGroupMember and returns their USERGROUPID values as a
 * list.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.utils.DBUtilities;
import java.util.ArrayList;

/**
 * User groups: the groups of requesters that templates can be offered to.
 */
public class UserGroupUtil {

    private static UserGroupUtil userGroupUtil = null;

    public static synchronized UserGroupUtil getInstance() {
        if (userGroupUtil == null) {
            userGroupUtil = new UserGroupUtil();
        }
        return userGroupUtil;
    }

    /** The ids of the groups the user is a member of (UserGroupMember). */
    public ArrayList<Long> getUserGroupsForUser(Long userId) throws Exception {
        // The column values from getResultVector are copied into a new ArrayList, so a user in no
        // group gets an empty one.
        return new ArrayList<Long>(DBUtilities.getInstance().getResultVector("UserGroupMember",
                new Criteria(Column.getColumn("UserGroupMember", "USERID"), userId, QueryConstants.EQUAL), "USERGROUPID"));
    }
}
