package com.adventnet.servicedesk.setup.util;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The users' administration: the roles users can be given.
 */
public class UserAdminUtil {

    private static UserAdminUtil userAdminUtil = null;

    public static synchronized UserAdminUtil getInstance() {
        if (userAdminUtil == null) {
            userAdminUtil = new UserAdminUtil();
        }
        return userAdminUtil;
    }

    /** Every role, id to name. */
    public Map getUserRoles() throws Exception {
        Map roles = new LinkedHashMap();
        Iterator rows = DataAccessUtil.getInstance().get("AaaRole", (Criteria) null).getRows("AaaRole");
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            roles.put(row.get("ROLE_ID"), row.get("NAME"));
        }
        return roles;
    }
}
