/*
 * Finds which entity an org role, a row of OrgRole, is resolved through. The class is a lazily
 * created singleton, and getEntityName makes one query on ID and reads the ENTITY column of the
 * first row it finds.
 */
package com.adventnet.servicedesk.orgroles.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.servicedesk.utils.DataAccessUtil;

/**
 * Org roles (OrgRole): roles such as a department head or a group's manager, each resolved to a person
 * through the entity it belongs to (USER, DEPARTMENT, SITE or GROUP).
 */
public class RoleUtils {

    private static RoleUtils roleUtils = null;

    public static synchronized RoleUtils getInstance() {
        if (roleUtils == null) {
            roleUtils = new RoleUtils();
        }
        return roleUtils;
    }

    /** The entity the org role is resolved through, or null for an unknown role. */
    public String getEntityName(Long orgRoleId) throws DataAccessException {
        Criteria criteria = new Criteria(Column.getColumn("OrgRole", "ID"), orgRoleId, QueryConstants.EQUAL);
        // The value is cast to String as it is stored; a role with no row makes the lookup give
        // null rather than throw.
        return (String) DataAccessUtil.getInstance().get("OrgRole", criteria).getFirstValue("OrgRole", "ENTITY");
    }
}
