/*
 * Helpers for change notifications and lists: role display names, time formatting, filling
 * template variables from a change's ChangeDetails row, and the criteria that limits which changes
 * a user sees. A per-thread HashMap in thLocalRef caches values for one piece of work on a change.
 * getThreadValues creates it on first use, and getChangeDetailsFromThreadLocal and
 * setCloseMandFieldsInThreadLocal fill it. resetThreadLocal must be called when the work ends, so
 * a pooled thread does not carry the cached rows into its next request.
 */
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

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
        // One query fetches all three roles by NAME; a role with no ChangeRoles row is simply
        // absent from the map.
        DataObject roleDO = DataAccessUtil.getInstance().get("ChangeRoles", new Criteria(Column.getColumn("ChangeRoles", "NAME"), roles, QueryConstants.IN));
        HashMap displayNames = new HashMap();
        Iterator rows = roleDO.getRows("ChangeRoles");
        while (rows.hasNext()) {
            Row role = (Row) rows.next();
            // Example: a ChangeOwner row with DISPLAYNAME Owner puts TECHNICIAN -> Owner.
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
        // A medium date with a short time, in the locale ResourcesUtil returns for the user. A new
        // DateFormat is built per call, since DateFormat is not thread-safe and this singleton is
        // shared.
        DateFormat format = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, ResourcesUtil.getInstance().getLocale(userId));
        return format.format(new Date(time));
    }

    /** The change fields that field and form rules leave alone: the workflow sets them, not the form. */
    public List<String> getUnwantedFieldsForChangeFAFR() {
        return Arrays.asList("WFSTAGEID", "WFSTATUSID", "WORKFLOW", "CREATEDTIME", "COMPLETEDTIME");
    }

    /** Clears what a change API call left on the thread (the current change). */
    public void resetThreadLocal() {
        thLocalRef.remove();
    }

    /** Values cached for the current thread's work on a change (its rows, its role users, its closure fields). */
    public static final ThreadLocal<HashMap> thLocalRef = new ThreadLocal<>();

    /** The text with each variable of the replace list ({variable, ChangeDetails column}) set to the change's value; HTML-encoded for HTML. */
    public String getReplacedString(String text, DataObject changeDO, List<String[]> replaceList, Object userId, Object locale, boolean html) throws Exception {
        if (text == null) {
            return null;
        }
        // A missing change DataObject or ChangeDetails row turns every variable into an empty
        // string rather than leaving it in the text.
        Row change = changeDO == null ? null : changeDO.getRow("ChangeDetails");
        for (String[] variable : replaceList) {
            Object value = change == null ? null : change.get(variable[1]);
            // WFSTATUSID holds an id, so it is swapped for the status DISPLAYNAME from
            // Change_StatusDefinition before replacing.
            if ("WFSTATUSID".equals(variable[1]) && value != null) {
                value = DataAccessUtil.getInstance().get("Change_StatusDefinition",
                        new Criteria(Column.getColumn("Change_StatusDefinition", "WFSTATUSID"), value, QueryConstants.EQUAL)).getFirstValue("Change_StatusDefinition", "DISPLAYNAME");
            }
            String shown = value == null ? "" : value.toString();
            // Variables are replaced one after another, so a value that contains a later
            // variable's text gets replaced too. For HTML, replaceEach escapes in a single pass,
            // so the & of a new &lt; is not escaped again: A<B becomes A&lt;B.
            text = StringUtils.replace(text, variable[0], html ? StringUtils.replaceEach(shown, new String[] {"&", "<", ">"}, new String[] {"&amp;", "&lt;", "&gt;"}) : shown);
        }
        return text;
    }

    public String getReplacedString(String text, DataObject changeDO, List<String[]> replaceList, Object userId, boolean html) throws Exception {
        // Passes a null locale to the six-argument form.
        return getReplacedString(text, changeDO, replaceList, userId, null, html);
    }

    /** {"subject", "content"} with $ChangeLink set to the change's address in the API. */
    public Hashtable replaceLink(String subject, String content, Long userId, Long changeId) {
        Hashtable details = new Hashtable();
        // Example: change 42 gives /api/v3/changes/42.
        String link = "/api/v3/changes/" + changeId;
        // Hashtable rejects null values, so subject and content must both be non-null here.
        details.put("subject", StringUtils.replace(subject, "$ChangeLink", link));
        details.put("content", StringUtils.replace(content, "$ChangeLink", link));
        return details;
    }

    public String replaceVariable(String text, String variable, String value) {
        // A null value removes the variable from the text.
        return StringUtils.replace(text, variable, value == null ? "" : value);
    }

    /** Whether the notification carries a link that opens the change without signing in. */
    public boolean verifyNonLoginLink(String subject, String content) {
        // StringUtils.contains returns false for a null subject or content, so either may be null.
        return StringUtils.contains(subject, "$NonLoginLink") || StringUtils.contains(content, "$NonLoginLink");
    }

    /** The approvers of the change's CAB approvals as users of the CAB role: {CAB role id: [[user id, name], ...]}. */
    public HashMap<Long, ArrayList> getChangeCABUsers(DataObject cabList) throws Exception {
        HashMap<Long, ArrayList> cabUsers = new HashMap<>();
        // All AaaUser rows of the DataObject go into one list, each as [USER_ID, FIRST_NAME].
        ArrayList users = new ArrayList();
        Iterator rows = cabList.getRows("AaaUser");
        while (rows.hasNext()) {
            Row user = (Row) rows.next();
            users.add(new ArrayList(Arrays.asList(user.get("USER_ID"), user.get("FIRST_NAME"))));
        }
        // With no users the map stays empty and the CAB role is not looked up.
        if (!users.isEmpty()) {
            Object cab = DataAccessUtil.getInstance().get("ChangeRoles", new Criteria(Column.getColumn("ChangeRoles", "NAME"), "CAB", QueryConstants.EQUAL))
                    .getFirstValue("ChangeRoles", "ID");
            cabUsers.put((Long) cab, users);
        }
        return cabUsers;
    }

    /** The change's ChangeDetails row, read once per thread. */
    public DataObject getChangeDetailsFromThreadLocal(Long changeId) throws Exception {
        HashMap cached = getThreadValues();
        String key = "CHANGEDETAILS_" + changeId;
        // The key includes the change id, so several changes can be cached on one thread. Each is
        // read once and reused until resetThreadLocal.
        if (cached.get(key) == null) {
            cached.put(key, DataAccessUtil.getInstance().get("ChangeDetails",
                    new Criteria(Column.getColumn("ChangeDetails", "CHANGEID"), changeId, QueryConstants.EQUAL)));
        }
        return (DataObject) cached.get(key);
    }

    /** Keeps the closure fields found missing for the thread's caller. */
    public void setCloseMandFieldsInThreadLocal(JSONObject closeMandFields) {
        getThreadValues().put("CLOSE_MAND_FIELDS", closeMandFields);
    }

    private HashMap getThreadValues() {
        // Creates the thread's map on first use, including the first use after a resetThreadLocal.
        if (thLocalRef.get() == null) {
            thLocalRef.set(new HashMap());
        }
        return thLocalRef.get();
    }

    /**
     * The changes the user may see, over the sites given ("-2" all sites): an SDAdmin sees every
     * change, anyone else the changes they raised, own or manage.
     */
    public Criteria getSiteAndGroupRestrictionCriteriaForChange(String siteId, Object groups, Boolean includeUnassigned, Long userId) {
        // An SDAdmin gets CHANGEID not null, which matches every change.
        if (ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin", userId)) {
            return new Criteria(Column.getColumn("ChangeDetails", "CHANGEID"), null, QueryConstants.NOT_EQUAL);
        }
        // Everyone else sees a change only where they are its initiator, its owner technician or
        // its change manager.
        return new Criteria(Column.getColumn("ChangeDetails", "INITIATORID"), userId, QueryConstants.EQUAL)
                .or(Column.getColumn("ChangeDetails", "TECHNICIANID"), userId, QueryConstants.EQUAL)
                .or(Column.getColumn("ChangeDetails", "CHANGEMANAGERID"), userId, QueryConstants.EQUAL);
    }
}
