// Stand-in for the multi-helpdesk framework's user lookups: the service desk administrators of the current helpdesk.
package com.calvodex.mdh;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Row;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class MDHUtil {

    private static MDHUtil mdhUtil = null;

    public static synchronized MDHUtil getInstance() {
        if (mdhUtil == null) {
            mdhUtil = new MDHUtil();
        }
        return mdhUtil;
    }

    /** The users holding the SDAdmin role, user id to the helpdesk. */
    public Map<Long, Long> getSDAdminList() throws DataAccessException {
        SelectQuery query = new SelectQueryImpl(Table.getTable("SDAuthorizedRole"));
        query.addJoin(new Join("SDAuthorizedRole", "AaaRole", new String[] {"ROLE_ID"}, new String[] {"ROLE_ID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("SDAuthorizedRole", "*"));
        query.addSelectColumn(Column.getColumn("AaaRole", "*"));
        query.setCriteria(new Criteria(Column.getColumn("AaaRole", "NAME"), "SDAdmin", 0));
        Map<Long, Long> admins = new LinkedHashMap<>();
        Iterator rows = DataAccess.get(query).getRows("SDAuthorizedRole");
        while (rows.hasNext()) {
            admins.put(((Row) rows.next()).getLong("USERID"), MDHThreadLocal.getHelpdesk());
        }
        return admins;
    }
}
