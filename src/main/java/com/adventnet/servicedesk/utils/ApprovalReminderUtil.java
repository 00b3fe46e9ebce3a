/*
 * Finds a user by mail address and reads name fields from the rows found. getUserDO joins the
 * address through its user link to AaaUser and, where present, SDUser, returning the rows as one
 * DataObject. Each name getter takes one row from it and returns null for a null row.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

/** The approver's user details that approval mails are addressed with. */
public class ApprovalReminderUtil {

    private static final ApprovalReminderUtil instance = new ApprovalReminderUtil();

    public static ApprovalReminderUtil getInstance() {
        return instance;
    }

    /** The AaaUser and SDUser rows of the user with that address. */
    public DataObject getUserDO(String email) throws Exception {
        SelectQueryImpl query = new SelectQueryImpl(Table.getTable("AaaContactInfo"));
        query.addJoin(new Join("AaaContactInfo", "AaaUserContactInfo", new String[] {"CONTACTINFO_ID"}, new String[] {"CONTACTINFO_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("AaaUserContactInfo", "AaaUser", new String[] {"USER_ID"}, new String[] {"USER_ID"}, Join.INNER_JOIN));
        // The left join keeps a user who has no SDUser row, so the DataObject may hold an AaaUser
        // row without an SDUser row.
        query.addJoin(new Join("AaaUser", "SDUser", new String[] {"USER_ID"}, new String[] {"USERID"}, Join.LEFT_JOIN));
        query.addSelectColumn(Column.getColumn("AaaContactInfo", "*"));
        query.addSelectColumn(Column.getColumn("AaaUser", "*"));
        query.addSelectColumn(Column.getColumn("SDUser", "*"));
        query.setCriteria(new Criteria(Column.getColumn("AaaContactInfo", "EMAILID"), email, 0));
        return DataAccessUtil.getInstance().get(query);
    }

    /**
     * Takes the AaaUser row from getUserDO, while the getters below take its SDUser row.
     */
    public String getFullName(Row aaaUserRow) {
        return aaaUserRow == null ? null : (String) aaaUserRow.get("FIRST_NAME");
    }

    public String getFirstName(Row sdUserRow) {
        return sdUserRow == null ? null : (String) sdUserRow.get("FIRSTNAME");
    }

    public String getMiddleName(Row sdUserRow) {
        return sdUserRow == null ? null : (String) sdUserRow.get("MIDDLENAME");
    }

    public String getLastName(Row sdUserRow) {
        return sdUserRow == null ? null : (String) sdUserRow.get("LASTNAME");
    }
}
