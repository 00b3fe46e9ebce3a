/*
 * Returns the user id for an email address, adding the user when the address is unknown. A new
 * user is built as a set of rows (account, contact, the link between them, service desk user,
 * membership of the default helpdesk and requester roles) placed in one data object and added in
 * one call.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import java.util.Iterator;
import org.json.JSONObject;

/** Users added from the API and from mail. */
public class UserAPIUtil {

    /**
     * Created when the class loads, so getInstance needs no lock.
     */
    private static final UserAPIUtil instance = new UserAPIUtil();

    public static UserAPIUtil getInstance() {
        return instance;
    }

    /**
     * The id of the user with the input's email_id; a user not known yet is added as a requester of the
     * helpdesk with the input's name (else the address) and address, who may view and raise requests.
     */
    public Long addOrAssociateUserIntoInstance(JSONObject input, boolean isRequester) throws Exception {
        String email = input.optString("email_id", null);
        Long userId = email == null ? null : ServiceDeskUtil.getInstance().getUserIdForMail(email);
        // Returns the known user's id, or null without creating anyone when the input has no
        // email_id.
        if (userId != null || email == null) {
            return userId;
        }
        DataObject dob = DataAccessUtil.getInstance().constructDataObject();
        Row user = new Row("AaaUser");
        // Without a name the address itself becomes the first name.
        user.set("FIRST_NAME", input.optString("name", email));
        Row contact = new Row("AaaContactInfo");
        contact.set("EMAILID", email);
        Row userContact = new Row("AaaUserContactInfo");
        // The link rows copy the USER_ID and CONTACTINFO_ID held by the new rows before anything
        // is written; all of them go in through the single add below.
        userContact.set("USER_ID", user.get("USER_ID"));
        userContact.set("CONTACTINFO_ID", contact.get("CONTACTINFO_ID"));
        Row sdUser = new Row("SDUser");
        sdUser.set("USERID", user.get("USER_ID"));
        sdUser.set("STATUS", "ACTIVE");
        dob.addRow(user);
        dob.addRow(contact);
        dob.addRow(userContact);
        dob.addRow(sdUser);
        Row portalUser = new Row("PortalUsers");
        portalUser.set("USERID", user.get("USER_ID"));
        portalUser.set("HELPDESKID", MDHSettings.getInstance().getDefaultHelpdeskId());
        portalUser.set("STATUS", "ACTIVE");
        dob.addRow(portalUser);
        // A requester sees and raises requests (and their conversations).
        Iterator roles = DataAccessUtil.getInstance().get("AaaRole", new Criteria(Column.getColumn("AaaRole", "NAME"), new String[] {"ViewRequests", "CreateRequests"}, 8))
                .getRows("AaaRole");
        // One SDAuthorizedRole row is made for each role row found by those names; when none is
        // found the user gets no role rows.
        while (roles.hasNext()) {
            Row role = new Row("SDAuthorizedRole");
            role.set("USERID", user.get("USER_ID"));
            role.set("ROLE_ID", ((Row) roles.next()).get("ROLE_ID"));
            dob.addRow(role);
        }
        DataAccessUtil.getInstance().add(dob);
        // USER_ID is read from the same row object after the add.
        return (Long) user.get("USER_ID");
    }
}
