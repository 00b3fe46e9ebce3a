/*
 * Central shared helper for the service desk. It reads the calling user from the thread-local set
 * at sign-in and answers type and role questions with queries over SDAuthorizedRole/AaaRole and
 * portal membership. It caches the id of the login named system, which background work and the
 * system log fall back to when no user is set. Most other methods are thin lookups over
 * ResourcesUtil, DataAccessUtil, GlobalConfigUtil and HdServiceDeskUtil, server settings read
 * through SDPServer, and request or session attributes for pages. Every licence question answers
 * that nothing is held. User-dependent answers need the thread's user, and where used its
 * helpdesk, set before the call.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.helpdesk.CommonListForm;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.mdh.MDHUsers;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.servicedesk.security.XSSEncoder;
import com.calvodex.servicedesk.server.SDPServer;
import com.calvodex.servicedesk.utils.SDQueryExecutor;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.servlet.http.HttpServletRequest;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

/**
 * The service desk's common answers: who the current user is, their type and roles, the system user,
 * the replaceable util classes, the system log and the licence.
 */
public class ServiceDeskUtil {

    private static Logger logger = Logger.getLogger(ServiceDeskUtil.class.getName());
    private static ServiceDeskUtil serviceDeskUtil = null;
    /**
     * Filled by the first successful getSystemUser call and never reset afterwards; reads and
     * writes happen only under that method's lock.
     */
    private Long systemUserId = null;

    /**
     * Lazily built shared instance; the class lock keeps concurrent first calls from creating two.
     */
    public static synchronized ServiceDeskUtil getInstance() {
        if (serviceDeskUtil == null) {
            serviceDeskUtil = new ServiceDeskUtil();
        }
        return serviceDeskUtil;
    }

    /**
     * The user of the current call (set by the sign-in, or by background work as the system user), or
     * null when nobody is signed in.
     */
    public Long getUserId() {
        return MDHThreadLocal.getUserId();
    }

    public String getUserType() {
        return getUserType(getUserId());
    }

    /** "Technician" for a technician of the current helpdesk, else "Requester". */
    public String getUserType(Long userId) {
        // There is no third type: any id that isTechnicianCheck does not confirm is reported as
        // "Requester".
        return isTechnicianCheck(userId) ? "Technician" : "Requester";
    }

    public boolean isTechnician() {
        return isTechnicianCheck(getUserId());
    }

    public boolean isTechnicianCheck(Long userId) {
        // Technician status comes from portal membership through MDHUsers, not from roles, so a
        // user with technician roles but no technician membership still counts as a requester.
        return MDHUsers.getInstance().isPortalTechnician(userId);
    }

    public boolean isUserContainsRole(String roleName) {
        return isUserContainsRole(roleName, getUserId());
    }

    /** True when the user holds the role of that name (AaaRole) through SDAuthorizedRole. */
    public boolean isUserContainsRole(String roleName, Long userId) {
        SelectQuery query = new SelectQueryImpl(Table.getTable("SDAuthorizedRole"));
        // The inner join keeps only grants whose ROLE_ID has an AaaRole row, so the criteria below
        // can filter on AaaRole.NAME.
        query.addJoin(new Join("SDAuthorizedRole", "AaaRole", new String[] {"ROLE_ID"}, new String[] {"ROLE_ID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("SDAuthorizedRole", "*"));
        // Both conditions must hold: the grant belongs to this user and the joined role carries
        // exactly this name.
        query.setCriteria(new Criteria(Column.getColumn("SDAuthorizedRole", "USERID"), userId, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("AaaRole", "NAME"), roleName, QueryConstants.EQUAL)));
        try {
            // The callback advances the result once, so one or more matching grants give true and
            // none gives false; duplicate grants make no difference.
            return SDQueryExecutor.execQuery(query, DataSet::next);
        } catch (SQLException e) {
            // SQL failures become unchecked, so permission checks throw instead of quietly
            // answering false.
            throw new IllegalStateException("The roles of " + userId + " cannot be read", e);
        }
    }

    /** The user that background work runs as: the user of the login "system". */
    public synchronized Long getSystemUser() {
        // Only the first call queries AaaLogin; later calls return the cached id at once.
        if (systemUserId == null) {
            try {
                Row login = ResourcesUtil.getInstance().get("AaaLogin",
                        new Criteria(Column.getColumn("AaaLogin", "NAME"), "system", QueryConstants.EQUAL)).getFirstRow("AaaLogin");
                // A missing system login throws instead of caching null, so every later call
                // queries again until the login exists.
                if (login == null) {
                    throw new IllegalStateException("The login table has no system user");
                }
                systemUserId = login.getLong("USER_ID");
            } catch (DataAccessException e) {
                throw new IllegalStateException("The system user cannot be read", e);
            }
        }
        return systemUserId;
    }

    /** A replacement of a util class registered under the name by the setting util.class.NAME; null when none is registered. */
    public static Object getUtilClassInstance(String name, Object argument) throws Exception {
        // The setting key is built from the name; for a name "Foo" it is util.class.Foo.
        String className = SDPServer.getSetting("util.class." + name);
        // A missing or blank setting means no replacement, and null tells the caller to keep its
        // default.
        if (className == null || className.trim().isEmpty()) {
            return null;
        }
        // The class name is trimmed before loading; the class needs a no-argument constructor,
        // otherwise NoSuchMethodException propagates to the caller.
        Constructor<?> constructor = Class.forName(className.trim()).getDeclaredConstructor();
        // setAccessible lets a private or package-private constructor be used.
        constructor.setAccessible(true);
        // A new instance is created on every call; nothing is cached.
        return constructor.newInstance();
    }

    /**
     * Adds a system log entry (ErrorLog). Type 1 is an error, 2 information, 3 a warning; action 1 is an
     * add, 2 an update, 3 a delete.
     */
    public void populateSystemLog(String module, String subModule, String message, String cause, int type, int action) throws DataAccessException {
        String[] types = {"Error", "Info", "Warning"};
        String[] actions = {"Add", "Update", "Delete"};
        // Codes outside 1 to 3 are not rejected but written as their number; for example, type 5
        // with action 2 logs type "5" and action "Update".
        addLog(module, subModule, message, cause, type >= 1 && type <= 3 ? types[type - 1] : String.valueOf(type),
                action >= 1 && action <= 3 ? actions[action - 1] : String.valueOf(action));
    }

    void addLog(String module, String subModule, String message, String cause, String type, String action) throws DataAccessException {
        // The owner is the thread's user; background work with no user set falls back to the
        // system user, which can throw IllegalStateException when the system login is missing.
        Long owner = MDHThreadLocal.getUserId();
        Row log = new Row("ErrorLog");
        // OCCURREDTIME holds epoch milliseconds at the moment of logging.
        log.set("OCCURREDTIME", System.currentTimeMillis());
        log.set("ERRORMODULE", module);
        log.set("SUBERRORMODULE", subModule);
        log.set("MESSAGE", message);
        log.set("PROBABLECAUSE", cause);
        log.set("TYPE", type);
        log.set("ACTION", action);
        log.set("OWNERID", owner == null ? getSystemUser() : owner);
        // A fresh DataObject holds only this row, and the add below persists it on its own.
        DataObject logDO = ResourcesUtil.getInstance().constructDataObject();
        logDO.addRow(log);
        ResourcesUtil.getInstance().add(logDO);
        // The FINE echo comes after the database add, so it appears only when the add did not
        // throw.
        logger.log(Level.FINE, "System log: {0} / {1}: {2}", new Object[] {module, subModule, message});
    }

    /** Empty: no licence is held. */
    public Properties getLicenseProperties() {
        // A new empty Properties object each call, so a caller may change its copy freely.
        return new Properties();
    }

    /** False for every module: no licence is held. */
    public boolean isModuleEnabled(String module) {
        return false;
    }

    /** False: no licence is held. */
    public static boolean isMSPLicense() {
        return false;
    }

    /** False: no licence is held. */
    public static boolean isSCPLicense() {
        return false;
    }

    public static boolean isMSPOrSCP() {
        // Always false while both licence checks answer false.
        return isMSPLicense() || isSCPLicense();
    }

    public static SDAuthorizationUtil getSDAuthorizationUtil() {
        // Returns the same shared instance that SDAuthorizationUtil.getInstance gives everywhere
        // else.
        return SDAuthorizationUtil.getInstance();
    }

    /** The users whose e-mail address (AaaContactInfo) is one of the given ones, in any case: user id to address. */
    public HashMap getUserIDforEmailIDList(Set emailIds) {
        SelectQuery query = new SelectQueryImpl(Table.getTable("AaaUserContactInfo"));
        // The join pairs each user with every one of their contact rows, so a user with several
        // addresses can come back as several rows.
        query.addJoin(new Join("AaaUserContactInfo", "AaaContactInfo", new String[] {"CONTACTINFO_ID"}, new String[] {"CONTACTINFO_ID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("AaaUserContactInfo", "USER_ID"));
        query.addSelectColumn(Column.getColumn("AaaContactInfo", "EMAILID"));
        // The set's elements become the IN list, and the trailing false turns off case
        // sensitivity, so addresses match regardless of case.
        query.setCriteria(new Criteria(Column.getColumn("AaaContactInfo", "EMAILID"), emailIds.toArray(), QueryConstants.IN, false));
        try {
            return SDQueryExecutor.execQuery(query, ds -> {
                HashMap<Long, String> users = new HashMap<>();
                while (ds.next()) {
                    // The map is keyed by user id, so a user with two matching addresses keeps
                    // only the last row read, while different users sharing one address each
                    // appear once.
                    users.put(ds.getAsLong("USER_ID"), ds.getAsString("EMAILID"));
                }
                return users;
            });
        } catch (SQLException e) {
            // The failure becomes unchecked and names the requested addresses.
            throw new IllegalStateException("The users of " + emailIds + " cannot be read", e);
        }
    }

    /** True when notifications are sent as HTML: GlobalConfig parameter HtmlEnabled, category Notification. */
    public boolean isHtmlEnabledForNotification() throws DataAccessException {
        // parseBoolean turns a missing (null) value, or anything other than "true" in any case,
        // into false.
        return Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue("HtmlEnabled", "Notification"));
    }

    /** A copy of the JSON that the caller may change without touching the original (such as a cached one). */
    public JSONObject convertJsontoJson2(JSONObject json) {
        // A round trip through the JSON text builds an independent deep copy, so nested objects
        // are not shared with the original.
        return new JSONObject(json.toString());
    }

    /** The additional-field (ColumnAliases) rows of a table, or of every table for null. */
    public DataObject getUDFDO(String tableName) throws DataAccessException {
        // A null table name gives a null criteria, and that reads every ColumnAliases row.
        Criteria criteria = tableName == null ? null : new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), tableName, QueryConstants.EQUAL);
        return ResourcesUtil.getInstance().get("ColumnAliases", criteria);
    }

    public String getUserName(Long userId) throws Exception {
        return HdServiceDeskUtil.getInstance().getUserName(userId);
    }

    /** Whether the user of the current API call (else the signed-in user) holds the role. */
    public boolean isUserContainsRoleInAPIContext(String roleName) {
        return isUserContainsRole(roleName, APIContext.getLoggedInUserId());
    }

    /** False: page scripts are a licensed module, and no licence is held. */
    public boolean isPageScriptEnabled() {
        return isModuleEnabled("PageScript");
    }

    /** Whether the helpdesk has sites. */
    public boolean isSiteEnabled() throws Exception {
        // Any site at all turns sites on; the result depends on getAllSite returning a map and not
        // null.
        return !HdServiceDeskUtil.getInstance().getAllSite().isEmpty();
    }

    /** The scheme of the server's links (http: the server listens on this machine only). */
    public String getScheme() {
        return "http";
    }

    /** The server's host and port, as its links give them. */
    public String getSDWebUrl() {
        return "127.0.0.1:" + SDPServer.getSetting("server.port");
    }

    /** The user with that name (AaaUser FIRST_NAME), or null. */
    public Long getUserIdForName(String name) throws DataAccessException {
        // Only FIRST_NAME is matched; when several users share that first name, the first row in
        // the result wins.
        Row row = DataAccessUtil.getInstance().get("AaaUser", new Criteria(Column.getColumn("AaaUser", "FIRST_NAME"), name, QueryConstants.EQUAL)).getFirstRow("AaaUser");
        return row == null ? null : (Long) row.get("USER_ID");
    }

    /** The text of the HTML, its line breaks kept. */
    public String getHTMLStrippedValue(String html) {
        // Before parsing, a newline is appended after each <br>, <br/>, </div> and </p> in any
        // case, so the text keeps the line breaks; for example, "a<br>b" is parsed as "a<br>\nb".
        // Null input is parsed as empty text.
        Document doc = Jsoup.parse(html == null ? "" : html.replaceAll("(?i)<br\\s*/?>|</(div|p)>", "$0\n"));
        // trim drops the newline left after a final closing tag, along with any leading or
        // trailing whitespace.
        return doc.wholeText().trim();
    }

    /** Whether mail can be sent: the outbox folder, which stands in for the mail server, is there or can be made. */
    public boolean isOutgoingMailConfigured() {
        return HdServiceDeskUtil.getInstance().isOutgoingMailConfigured();
    }

    /** The ids of the services that the configuration items belong to (ServiceCI). */
    public ArrayList getServiceIDsForCIs(ArrayList ciIds) throws DataAccessException {
        return getServiceCIValues("CIID", ciIds, "SERVICEID");
    }

    /** The ids of the configuration items of the services (ServiceCI). */
    public ArrayList<Long> getCIIDsForServices(ArrayList serviceIds) throws DataAccessException {
        return getServiceCIValues("SERVICEID", serviceIds, "CIID");
    }

    private ArrayList<Long> getServiceCIValues(String keyColumn, ArrayList keys, String column) throws DataAccessException {
        ArrayList<Long> values = new ArrayList<>();
        // Each key is converted through its text to Long, so Integer, Long and numeric String ids
        // all work, while a non-numeric key throws NumberFormatException.
        Iterator<?> it = ResourcesUtil.getInstance().get("ServiceCI", new Criteria(Column.getColumn("ServiceCI", keyColumn),
                keys.stream().map(key -> Long.valueOf(String.valueOf(key))).toArray(), QueryConstants.IN)).getRows("ServiceCI");
        while (it.hasNext()) {
            // One value per matching ServiceCI row, so a value linked through several rows appears
            // several times.
            values.add(((Row) it.next()).getLong(column));
        }
        return values;
    }

    /** The absolute server root folder (the server.home setting). */
    public String getServerHomeDir() {
        // A relative server.home is resolved against the JVM's working folder.
        return new File(SDPServer.getSetting("server.home")).getAbsolutePath();
    }

    /** The active technicians of the current portal, user id to name. */
    public Map<Long, String> getAllTechnician() throws Exception {
        Map<Long, String> technicians = new TreeMap<>();
        // The source map is name to id; the entries are swapped into id to name, and the TreeMap
        // orders them by id.
        for (Object entry : HdServiceDeskUtil.getInstance().getAllTechnicianAsTree().entrySet()) {
            Map.Entry tech = (Map.Entry) entry;
            technicians.put((Long) tech.getValue(), (String) tech.getKey());
        }
        return technicians;
    }

    /** When a requester's reply reopens a closed request: Never, Always or TimePeriod (GlobalConfig RequesterFeatures/ReOpenOption). */
    public String getGlobalReqReOpenOption() throws DataAccessException {
        return GlobalConfigUtil.getInstance().getGlobalConfigValue("ReOpenOption", "RequesterFeatures");
    }

    /** The days after closing within which a reply reopens the request (GlobalConfig RequesterFeatures/ReOpenAging). */
    public String getReOpenAgingConf() throws DataAccessException {
        return GlobalConfigUtil.getInstance().getGlobalConfigValue("ReOpenAging", "RequesterFeatures");
    }

    public String getUserEMailID(Long userId) throws DataAccessException {
        return HdServiceDeskUtil.getInstance().getUserEMailID(userId);
    }

    public Map getAllSite() throws Exception {
        return HdServiceDeskUtil.getInstance().getAllSite();
    }

    /** The user the current API call runs as, else the signed-in user. */
    public Long getUserIdFromAPIContext() {
        return APIContext.getLoggedInUserId();
    }


    /** The site of that name, or null. */
    public Long getSiteId(String siteName) throws DataAccessException {
        Row row = DataAccessUtil.getInstance().get("SiteDefinition", new Criteria(Column.getColumn("SiteDefinition", "NAME"), siteName, QueryConstants.EQUAL)).getFirstRow("SiteDefinition");
        return row == null ? null : (Long) row.get("SITEID");
    }

    public boolean isSystemUserInAPI() {
        // getSystemUser is the receiver of equals, so a null API user gives false, while a missing
        // system login throws.
        return getSystemUser().equals(getUserIdFromAPIContext());
    }

    /** The user of the name (AaaUser.FIRST_NAME), or null. */
    public Long getUserID(String name) throws Exception {
        // This is the same FIRST_NAME match as getUserIdForName, read through ResourcesUtil and
        // Row.getLong.
        Row user = ResourcesUtil.getInstance().get("AaaUser", new Criteria(Column.getColumn("AaaUser", "FIRST_NAME"), name, QueryConstants.EQUAL)).getFirstRow("AaaUser");
        return user == null ? null : user.getLong("USER_ID");
    }

    /** The user of the e-mail address, or null. */
    public Long getUserIdForMail(String emailId) throws Exception {
        // The list maps each user id to its address.
        for (Object userId : getUserIDforEmailIDList(Collections.singleton(emailId)).keySet()) {
            // Returns the first key in HashMap order; when several users share the address, which
            // of them is returned is not defined.
            return (Long) userId;
        }
        // No user with that address gives null.
        return null;
    }

    public boolean isRestrictedAccess(String module) throws Exception {
        // Uses the API call's user, not getUserId, so the answer follows the API context.
        return isRestrictedAccess(module, getUserIdFromAPIContext());
    }

    /** A technician who is no administrator and is associated with sites sees only those sites' records. */
    public boolean isRestrictedAccess(String module, Long userId) throws Exception {
        // Short-circuit order spares the role and site queries for non-technicians, and SDAdmin
        // holders are never restricted; for example, a technician without SDAdmin who has one site
        // for the module gives true, and one with no sites gives false.
        return isTechnicianCheck(userId) && !isUserContainsRole("SDAdmin", userId) && !HdServiceDeskUtil.getInstance().getSites(userId, module, false).isEmpty();
    }

    /** The first site of the user, or -1 when the user has none. */
    public Long getUserSite(Long userId) throws Exception {
        Vector sites = HdServiceDeskUtil.getInstance().getSites(userId, null, false);
        // -1 stands for no site, so the result is never null; the first element must be a Long,
        // otherwise the cast throws.
        return sites.isEmpty() ? -1L : (Long) sites.get(0);
    }

    /** The site's row with its region. */
    public DataObject getSiteDetails(Long siteId) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("SiteDefinition"));
        // The left join keeps a site that has no region, whose region columns then come back
        // empty.
        query.addJoin(new Join("SiteDefinition", "RegionDefinition", new String[] {"REGIONID"}, new String[] {"REGIONID"}, Join.LEFT_JOIN));
        query.addSelectColumn(Column.getColumn("SiteDefinition", "*"));
        query.addSelectColumn(Column.getColumn("RegionDefinition", "*"));
        query.setCriteria(new Criteria(Column.getColumn("SiteDefinition", "SITEID"), siteId, QueryConstants.EQUAL));
        return ResourcesUtil.getInstance().get(query);
    }

    /** Removes an item that is gone from every user's recent items. */
    public void deleteRecentItems(Long itemId, Long userId, String module) throws Exception {
        DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("RecentItems", "ITEMID"), itemId, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("RecentItems", "MODULE"), module, QueryConstants.EQUAL)));
    }

    /** Whether this is a cloud pay-as-you-go instance: the setting cloud.aws.payg, off by default. */
    public boolean isAwsPAYGInstance() {
        // parseBoolean makes a missing setting false.
        return Boolean.parseBoolean(SDPServer.getSetting("cloud.aws.payg"));
    }

    /** Whether this runs on a cloud instance: the setting cloud.aws.instance, off by default. */
    public boolean isAwsInstance() {
        // As above, a missing or non-"true" setting gives false.
        return Boolean.parseBoolean(SDPServer.getSetting("cloud.aws.instance"));
    }

    /** Writes why the server could not start to logs/startupfailure.txt under the server root. */
    public void populateStartupFailure(String message) throws IOException {
        // The file lives at <server.home>/logs/startupfailure.txt; with no server.home setting,
        // File treats the path as relative to the working folder.
        File file = new File(SDPServer.getSetting("server.home"), "logs" + File.separator + "startupfailure.txt");
        // Creates the logs folder when it is missing; the mkdirs result is not checked, so any
        // failure shows up in the write below.
        file.getParentFile().mkdirs();
        // Files.write with no options creates or truncates the file, so each call replaces the
        // earlier message instead of appending to it.
        Files.write(file.toPath(), (message + System.lineSeparator()).getBytes(StandardCharsets.UTF_8));
    }

    /** Starts the named schedule's period from now when its Periodic row has no START_DATE yet. */
    public void updatePeriodicSchedule(String scheduleName) throws DataAccessException {
        Long scheduleId = getIDFromParentTable("Schedule", "SCHEDULE_NAME", "SCHEDULE_ID", scheduleName);
        DataObject periodic = ResourcesUtil.getInstance().get("Periodic", new Criteria(Column.getColumn("Periodic", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL));
        Row row = periodic.getFirstRow("Periodic");
        // Only the first Periodic row is looked at, and an existing START_DATE is never
        // overwritten, so repeated calls keep the first start.
        if (row != null && row.get("START_DATE") == null) {
            row.set("START_DATE", new Timestamp(System.currentTimeMillis()));
            // updateRow marks the row as changed so that the update call writes it.
            periodic.updateRow(row);
            ResourcesUtil.getInstance().update(periodic);
        }
    }

    /** The id column's value of the table's row whose name column has the value, or null. */
    public Long getIDFromParentTable(String tableName, String nameColumn, String idColumn, String value) throws DataAccessException {
        Row row = ResourcesUtil.getInstance().get(tableName, new Criteria(Column.getColumn(tableName, nameColumn), value, QueryConstants.EQUAL)).getFirstRow(tableName);
        // The id value is cast to Long, so a column holding another type throws
        // ClassCastException.
        return row == null ? null : (Long) row.get(idColumn);
    }

    /** All GlobalConfig rows. */
    public DataObject getGlobalConfigCache() throws DataAccessException {
        // A null criteria reads the whole table; the cast selects the Criteria overload of get.
        return ResourcesUtil.getInstance().get("GlobalConfig", (Criteria) null);
    }

    /** Whether the data was migrated from an earlier version (GlobalConfig Server_StartUp/IS_MIGRATED_SETUP is true). */
    public boolean isMigratedSetup() throws DataAccessException {
        return HdServiceDeskUtil.getInstance().getGlobalConfigParamValueAsBooleanLiteral("Server_StartUp", "IS_MIGRATED_SETUP");
    }

    /** The operational hours (OperationalHoursDef) of the helpdesk, or of every helpdesk for null. */
    public DataObject getOperationalHoursDO(Long helpdeskId) throws DataAccessException {
        // Same rule as getUDFDO: a null helpdesk id gives a null criteria, and that returns every
        // helpdesk's hours.
        return ResourcesUtil.getInstance().get("OperationalHoursDef", helpdeskId == null ? null
                : new Criteria(Column.getColumn("OperationalHoursDef", "HELPDESKID"), helpdeskId, QueryConstants.EQUAL));
    }

    /** Sets the account's preference (ACUserPreference) of that name to the value. */
    public void setUserPreference(long accountId, String prefName, Long value) throws DataAccessException {
        // The pair of account and preference name identifies at most one row.
        Criteria criteria = new Criteria(Column.getColumn("ACUserPreference", "ACCOUNT_ID"), accountId, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("ACUserPreference", "PREFNAME"), prefName, QueryConstants.EQUAL));
        DataObject preferences = ResourcesUtil.getInstance().get("ACUserPreference", criteria);
        Row row = preferences.getFirstRow("ACUserPreference");
        // A missing preference is created with its key columns, and an existing one is marked for
        // update; in both cases VALUE is set afterwards and one update call writes the insert or
        // the change.
        if (row == null) {
            row = new Row("ACUserPreference");
            row.set("ACCOUNT_ID", accountId);
            row.set("PREFNAME", prefName);
            preferences.addRow(row);
        } else {
            preferences.updateRow(row);
        }
        // Stored as text, so a null value becomes the four letters "null".
        row.set("VALUE", String.valueOf(value));
        ResourcesUtil.getInstance().update(preferences);
    }

    /** The value of the global setting (GlobalConfig) of the category and parameter, or null. */
    public Object getGlobalConfigParamValue(String category, String parameter) throws DataAccessException {
        // The argument order is swapped here: GlobalConfigUtil takes the parameter first and the
        // category second.
        return GlobalConfigUtil.getInstance().getGlobalConfigValue(parameter, category);
    }

    /** Whether approvers must comment on their approval actions (ApprovalAction/MandateComments). */
    public boolean isMandateApprovalComments() throws DataAccessException {
        // Only an exact, case-sensitive "true" counts.
        return "true".equals(getGlobalConfigParamValue("ApprovalAction", "MandateComments"));
    }

    /** Shows a failure message on the page of this call (request attribute failureMessage); encode escapes it as HTML. */
    public static void addFailureMessage(HttpServletRequest request, String message, boolean encode) {
        // One message per call: a second call replaces the first.
        request.setAttribute("failureMessage", encode ? XSSEncoder.getInstance().encodeHTML(message) : message);
    }

    /** Keeps a failure message for the next page of the session (session attribute failureMessage). */
    public static void addFailureMessageToSession(HttpServletRequest request, String message, boolean encode) {
        // getSession() creates a session when none exists, so the message survives into the next
        // request.
        request.getSession().setAttribute("failureMessage", encode ? XSSEncoder.getInstance().encodeHTML(message) : message);
    }

    /** Whether requesters who signed themselves up wait for approval (setting Enabled / Unapproved_Requester). */
    public static boolean isUnapprovedRequesterEnabled() throws DataAccessException {
        // As with the other flags, a missing value or anything other than "true" gives false.
        return Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue("Enabled", "Unapproved_Requester"));
    }

    /** Whether a request of an unapproved requester is shown as such (setting Show_Info / Unapproved_Requester). */
    public boolean showUnapprovedRequesterInfo() throws DataAccessException {
        return Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue("Show_Info", "Unapproved_Requester"));
    }

    public boolean getGlobalConfigParamValueAsBooleanLiteral(String category, String parameter) throws DataAccessException {
        return HdServiceDeskUtil.getInstance().getGlobalConfigParamValueAsBooleanLiteral(category, parameter);
    }

    public String getUserTypeFromAPIContext() {
        return getUserType(APIContext.getLoggedInUserId());
    }

    public String getUserNameFromAPIContext() throws Exception {
        return HdServiceDeskUtil.getInstance().getUserNameFromAPIContext();
    }

    /** True: this program is the service desk build. */
    public boolean isServiceDeskBuild() {
        return true;
    }

    /** Puts the choices of an id-to-name map in the request attribute; sorted by name when sort is true. */
    public static void getAsArrayList(Map map, HttpServletRequest request, String attributeName, boolean sort) {
        ArrayList<CommonListForm> list = new ArrayList<>();
        if (map != null) {
            for (Object entry : map.entrySet()) {
                Map.Entry choice = (Map.Entry) entry;
                list.add(new CommonListForm(String.valueOf(choice.getKey()), String.valueOf(choice.getValue())));
            }
        }
        // The sort compares names as Strings, case-sensitively; without it, the list keeps the
        // map's own order.
        if (sort) {
            list.sort(Comparator.comparing(CommonListForm::getName));
        }
        // The attribute is set even for a null map, with an empty list, so pages always find it.
        request.setAttribute(attributeName, list);
    }
}
