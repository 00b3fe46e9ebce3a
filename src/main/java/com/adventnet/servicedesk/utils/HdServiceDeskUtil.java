/*
 * Answers the helpdesk's everyday questions for pages and services: who the current user is, their
 * type, roles and sites, the state of settings, and small lookups of statuses, names, sites and
 * technicians. Most user and role questions pass through the shared ServiceDeskUtil held in
 * sdUtil. Settings come from GlobalConfigUtil, single values from WorkOrderUtil.getRequestValue,
 * and table reads from DataAccessUtil or ResourcesUtil. Current-user answers depend on the
 * thread's MDHThreadLocal and APIContext state, so they only make sense on the thread serving the
 * call. The static helpers turn maps into CommonListForm lists and put them, or messages, on the
 * servlet request or session.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.helpdesk.CommonListForm;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIContext;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;
import javax.servlet.http.HttpServletRequest;

/**
 * The helpdesk's view of the common answers: the current user (null when none), their type and roles,
 * the system user, the licence, the error log, and lookups of statuses, users, sites and technicians.
 */
public class HdServiceDeskUtil {

    private static HdServiceDeskUtil hdServiceDeskUtil = null;
    /**
     * Taken once, when the instance is built, so every call uses the ServiceDeskUtil instance
     * current at that time.
     */
    private final ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();

    public static synchronized HdServiceDeskUtil getInstance() {
        // Synchronized lazy creation; this first call also fixes sdUtil.
        if (hdServiceDeskUtil == null) {
            hdServiceDeskUtil = new HdServiceDeskUtil();
        }
        return hdServiceDeskUtil;
    }

    /** The user of the current call, or null when no user is set. */
    public Long getUserId() {
        return MDHThreadLocal.getUserId();
    }

    /** The signed-in user of the request: the user the sign-in set for this call. */
    public Long getLoggedInUserID(HttpServletRequest request) {
        // The request is not read; the answer is the same thread-bound user id that getUserId
        // returns.
        return getUserId();
    }

    public String getUserType() {
        return sdUtil.getUserType();
    }

    public String getUserType(Long userId) {
        return sdUtil.getUserType(userId);
    }

    public String getUserTypeFromCache() {
        // Makes the same call as getUserType(); no separate cache is read here.
        return sdUtil.getUserType();
    }

    public boolean isTechnician() {
        return sdUtil.isTechnician();
    }

    public boolean isTechnicianCheck(Long userId) {
        return sdUtil.isTechnicianCheck(userId);
    }

    public boolean isUserContainsRole(String roleName, Long userId) {
        return sdUtil.isUserContainsRole(roleName, userId);
    }

    /** With all true, the user must hold every role; else any one of them. */
    public boolean isUserContainsRole(String[] roleNames, Long userId, boolean all) {
        for (String roleName : roleNames) {
            // Stops at the first role whose check differs from all. With all true that is a
            // missing role, giving false; with all false it is a held role, giving true. Example:
            // roles {A, B}, and the user holds only B. With all=true the loop fails at A and
            // returns false; with all=false it passes A and returns true at B. An empty array
            // returns all itself.
            if (sdUtil.isUserContainsRole(roleName, userId) != all) {
                return !all;
            }
        }
        return all;
    }

    public Long getSystemUser() {
        return sdUtil.getSystemUser();
    }

    /** False for every module: no licence is held. */
    public boolean isModuleEnabled(String module) {
        return sdUtil.isModuleEnabled(module);
    }

    /** Adds an error entry of the module to the system log (ErrorLog). */
    public void populateErrorLog(String module, String message, String cause) throws DataAccessException {
        sdUtil.addLog(module, "", message, cause, "Error", "");
    }

    /** The id of the request status of that name (StatusDefinition), or null when there is none. */
    public Long getStatusID(String statusName) {
        Criteria criteria = new Criteria(Column.getColumn("StatusDefinition", "STATUSNAME"), statusName, QueryConstants.EQUAL);
        try {
            // A read failure is wrapped in an IllegalStateException that names the status, so this
            // method declares no checked exception, unlike its neighbours.
            return (Long) DataAccessUtil.getInstance().get("StatusDefinition", criteria).getFirstValue("StatusDefinition", "STATUSID");
        } catch (DataAccessException e) {
            throw new IllegalStateException("The status " + statusName + " cannot be read", e);
        }
    }

    /** True when the request status (StatusDefinition) counts as pending; false for an unknown one. */
    public boolean getIsPending(Long statusId) throws DataAccessException {
        Criteria criteria = new Criteria(Column.getColumn("StatusDefinition", "STATUSID"), statusId, QueryConstants.EQUAL);
        // Boolean.TRUE.equals turns a missing row, a null ISPENDING or any non-Boolean value into
        // false instead of throwing.
        return Boolean.TRUE.equals(DataAccessUtil.getInstance().get("StatusDefinition", criteria).getFirstValue("StatusDefinition", "ISPENDING"));
    }

    /** The user's e-mail address (AaaContactInfo), or null when there is none. */
    public String getUserEMailID(Long userId) throws DataAccessException {
        Criteria criteria = new Criteria(Column.getColumn("AaaUserContactInfo", "USER_ID"), userId, QueryConstants.EQUAL);
        Object contactId = DataAccessUtil.getInstance().get("AaaUserContactInfo", criteria).getFirstValue("AaaUserContactInfo", "CONTACTINFO_ID");
        // Works in two steps: the user's link row gives the contact id, then the contact row gives
        // the address. When there is no link row, the method stops early with null.
        if (contactId == null) {
            return null;
        }
        criteria = new Criteria(Column.getColumn("AaaContactInfo", "CONTACTINFO_ID"), contactId, QueryConstants.EQUAL);
        return (String) DataAccessUtil.getInstance().get("AaaContactInfo", criteria).getFirstValue("AaaContactInfo", "EMAILID");
    }

    public static SDAuthorizationUtil getSDAuthorizationUtil() {
        return HdSDAuthorizationUtil.getInstance();
    }

    /** The choices of an id-to-name map, by name. */
    public static ArrayList getAsArrayList(Map map) {
        ArrayList<CommonListForm> list = new ArrayList<>();
        // A null map gives an empty list rather than an exception.
        if (map != null) {
            for (Object entry : map.entrySet()) {
                Map.Entry choice = (Map.Entry) entry;
                list.add(new CommonListForm(String.valueOf(choice.getKey()), String.valueOf(choice.getValue())));
            }
        }
        // Sorts by name, the map value, in natural order. For strings this puts all upper-case
        // letters before lower-case ones, so "Zed" precedes "alpha". A null value has already
        // become the text "null" through String.valueOf.
        list.sort(Comparator.comparing(CommonListForm::getName));
        return list;
    }

    /** The choices of a name-to-id map, in its order. */
    public static ArrayList getAsArrayListTM(TreeMap map) {
        ArrayList<CommonListForm> list = new ArrayList<>();
        // Keys and values are swapped into the form's id and name. The list follows the TreeMap's
        // key order, that is by name. Unlike getAsArrayList, a null map throws
        // NullPointerException.
        for (Object entry : map.entrySet()) {
            Map.Entry choice = (Map.Entry) entry;
            list.add(new CommonListForm(String.valueOf(choice.getValue()), String.valueOf(choice.getKey())));
        }
        return list;
    }

    /** The sites that are not deleted, id to name. */
    public Map getAllSite() throws Exception {
        return getAllSite(false);
    }

    /** With all true every site, deleted ones included. */
    public Map getAllSite(boolean all) throws Exception {
        // A null criteria reads every row; otherwise rows whose ISDELETED is TRUE are left out.
        Criteria criteria = all ? null : new Criteria(Column.getColumn("SiteDefinition", "ISDELETED"), Boolean.TRUE, QueryConstants.NOT_EQUAL);
        // LinkedHashMap keeps the order the rows came back in. The caller gets a new map it may
        // change, as getTechnicianSites does.
        Map sites = new LinkedHashMap();
        Iterator rows = DataAccessUtil.getInstance().get("SiteDefinition", criteria).getRows("SiteDefinition");
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            sites.put(row.get("SITEID"), row.get("NAME"));
        }
        return sites;
    }

    /** The active technicians of the current helpdesk, name to user id. */
    public TreeMap getAllTechnicianAsTree() throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("PortalUsers"));
        // The inner joins keep only portal users that have both a PortalTechnicians row and an
        // AaaUser row.
        query.addJoin(new Join("PortalUsers", "PortalTechnicians", new String[] {"ID"}, new String[] {"ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("PortalUsers", "AaaUser", new String[] {"USERID"}, new String[] {"USER_ID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("PortalUsers", "*"));
        query.addSelectColumn(Column.getColumn("AaaUser", "*"));
        query.setCriteria(new Criteria(Column.getColumn("PortalUsers", "HELPDESKID"), MDHThreadLocal.getHelpdesk(), QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("PortalUsers", "STATUS"), "ACTIVE", QueryConstants.EQUAL)));
        TreeMap technicians = new TreeMap();
        Iterator users = DataAccessUtil.getInstance().get(query).getRows("AaaUser");
        while (users.hasNext()) {
            Row user = (Row) users.next();
            // Keyed by first name, so two technicians who share a first name leave only the later
            // one. A null first name makes TreeMap.put throw NullPointerException.
            technicians.put(user.get("FIRST_NAME"), user.get("USER_ID"));
        }
        return technicians;
    }

    public String getDepartmentName(Long departmentId) throws Exception {
        return (String) WorkOrderUtil.getInstance().getRequestValue("DepartmentDefinition", "DEPTNAME", departmentId, "DEPTID");
    }

    public String getUserName(Long userId) throws Exception {
        return (String) WorkOrderUtil.getInstance().getRequestValue("AaaUser", "FIRST_NAME", userId, "USER_ID");
    }

    /** The user the current API call runs as, else the signed-in user. */
    public Long getUserIdFromAPIContext() {
        return APIContext.getLoggedInUserId();
    }

    /** Whether requesters may not raise requests with the default template (setting DISABLE_DEFAULT_REQUEST_TEMPLATE / SSP). */
    public boolean isDefaultRequestTemplateDisabled() throws Exception {
        return "true".equalsIgnoreCase(GlobalConfigUtil.getInstance().getGlobalConfigValue("DISABLE_DEFAULT_REQUEST_TEMPLATE", "SSP"));
    }

    /** Whether incident and service templates are offered as one catalog (setting Incident_Service_Merged / Request_Catalog). */
    public boolean isIncidentAndServiceMerged() throws Exception {
        return "true".equalsIgnoreCase(GlobalConfigUtil.getInstance().getGlobalConfigValue("Incident_Service_Merged", "Request_Catalog"));
    }

    public boolean isIncidentRequestConfig() {
        return sdUtil.isUserContainsRole("IncidentRequestConfig");
    }

    public boolean isServiceRequestConfig() {
        return sdUtil.isUserContainsRole("ServiceRequestConfig");
    }

    /** 1 when the request may still be modified by the user type: its status is a pending one; 0 otherwise. */
    public Long allowedToModifyRequest(Long requestId, String userType, DataObject requestDO, boolean fromClient) throws Exception {
        // A loaded requestDO that contains WorkOrderStates saves a read; otherwise the status is
        // read from the database by request id.
        Object statusId = requestDO != null && requestDO.containsTable("WorkOrderStates") ? requestDO.getFirstValue("WorkOrderStates", "STATUSID")
                : WorkOrderUtil.getInstance().getRequestValue("WorkOrderStates", "STATUSID", requestId, "WORKORDERID");
        // Returns a Long of 1 or 0 rather than a boolean. A missing status gives 0 without reading
        // StatusDefinition.
        return statusId != null && getIsPending((Long) statusId) ? 1L : 0L;
    }

    public boolean isHtmlEnabledForNotification() throws DataAccessException {
        return sdUtil.isHtmlEnabledForNotification();
    }

    /**
     * With intelligent notification on (GlobalConfig Notification/IntelligentNotification), the recipients
     * without the mail address of the user who made the change, who needs no mail about it; null when no
     * one is left. Otherwise, and for other modes than E-Mail, the recipients as they are.
     */
    public String checkForIntelligentNotification(String toAddress, String notificationType, String mode) throws Exception {
        // Continues only for E-Mail mode, a non-null list, and the setting parsed as true;
        // Boolean.parseBoolean treats an unset value as false.
        if (toAddress == null || !"E-Mail".equals(mode)
                || !Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue("IntelligentNotification", "Notification"))) {
            return toAddress;
        }
        String own = NotificationFactory.getInstance().getNotifyToAddress(APIContext.getLoggedInUserId(), mode);
        List<String> kept = new ArrayList<>();
        // Splits on commas, trims each address, drops empty ones and compares case-insensitively.
        // Example: "p1, P2 ," with own address "p2" keeps only "p1". A null own address matches
        // nothing, so the list comes back trimmed and rejoined.
        for (String address : toAddress.split(",")) {
            if (!address.trim().isEmpty() && !address.trim().equalsIgnoreCase(own)) {
                kept.add(address.trim());
            }
        }
        // An empty result is null, not "", so callers can tell that no one is left to mail.
        return kept.isEmpty() ? null : String.join(",", kept);
    }

    /** The scheme of the server's web address. */
    public String getScheme() {
        return ServiceDeskUtil.getInstance().getScheme();
    }

    public String getSDWebUrl() {
        return ServiceDeskUtil.getInstance().getSDWebUrl();
    }

    /** The server's address for the user's links of the kind (e.g. "Approval"); one helpdesk here, so always the server's. */
    public String getSDWebUrl(Long userId, String urlType) {
        return getSDWebUrl();
    }

    /** The site of the group (QueueDefinition SITEID), or null. */
    public Long getSiteForGroup(Long groupId) throws DataAccessException {
        Row row = DataAccessUtil.getInstance().get("QueueDefinition", new Criteria(Column.getColumn("QueueDefinition", "QUEUEID"), groupId, QueryConstants.EQUAL)).getFirstRow("QueueDefinition");
        // The cast expects SITEID to be a Long; a group with no row gives null.
        return row == null ? null : (Long) row.get("SITEID");
    }

    /** Whether the current API call runs as the system user. */
    public boolean isSystemUserInAPI() {
        // equals is called on getSystemUser(), so a null system user would throw
        // NullPointerException. Long.equals compares the two ids by value.
        return getSystemUser().equals(getUserIdFromAPIContext());
    }

    public String getUserNameFromAPIContext() throws Exception {
        return getUserName(getUserIdFromAPIContext());
    }

    public boolean isUserContainsRoleInAPIContext(String roleName) {
        return sdUtil.isUserContainsRoleInAPIContext(roleName);
    }

    /** A default configuration flag (category DefaultConfig) as a Boolean; false when unset. */
    public Object getDefaultConfigValue(String parameter) throws Exception {
        // Boolean.valueOf is case-insensitive, so "TRUE" counts as true; any other stored text,
        // such as "yes", gives false.
        return Boolean.valueOf(GlobalConfigUtil.getInstance().getGlobalConfigValue(parameter, "DefaultConfig", "false"));
    }

    /** False: the CMDB is a licensed module, and no licence is held. */
    public boolean isCMDBEnabled() {
        return isModuleEnabled("CMDB");
    }

    /** The sites the user is associated with (UserSiteMapping). */
    public Vector getSites(Long userId, String module, boolean all) throws Exception {
        Vector<Long> sites = new Vector<>();
        Iterator rows = ResourcesUtil.getInstance().get("UserSiteMapping", new Criteria(Column.getColumn("UserSiteMapping", "USERID"), userId, QueryConstants.EQUAL))
                .getRows("UserSiteMapping");
        while (rows.hasNext()) {
            // Every mapping row of the user adds its SITEID in the order read, so a repeated
            // mapping appears twice.
            sites.add(((Row) rows.next()).getLong("SITEID"));
        }
        return sites;
    }

    /** Puts the item first in the user's recent items (RecentItems rows: the latest access of each item). */
    public void updateRecentItemsList(Object itemId, String module, Long userId, Object unused) throws Exception {
        Criteria itemCriteria = new Criteria(Column.getColumn("RecentItems", "ITEMID"), itemId, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("RecentItems", "MODULE"), module, QueryConstants.EQUAL))
                .and(new Criteria(Column.getColumn("RecentItems", "USERID"), userId, QueryConstants.EQUAL));
        // The read finds this item's row for the module and user. An existing row is refreshed and
        // a missing one is inserted, both with the current time in epoch milliseconds, so the
        // newest ACCESSEDTIME marks the latest access.
        DataObject items = DataAccessUtil.getInstance().get("RecentItems", itemCriteria);
        Row row = items.getFirstRow("RecentItems");
        if (row == null) {
            row = new Row("RecentItems");
            row.set("ITEMID", itemId);
            row.set("MODULE", module);
            row.set("USERID", userId);
            row.set("ACCESSEDTIME", System.currentTimeMillis());
            items.addRow(row);
        } else {
            row.set("ACCESSEDTIME", System.currentTimeMillis());
            items.updateRow(row);
        }
        // The recorded add or update is written only here.
        DataAccessUtil.getInstance().update(items);
    }

    /** Whether the GlobalConfig parameter of the category is "true". */
    public boolean getGlobalConfigParamValueAsBooleanLiteral(String category, String parameter) throws DataAccessException {
        // parseBoolean is case-insensitive and gives false for null, so an unset parameter reads
        // as false.
        return Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue(parameter, category));
    }

    /** Records the server's start time (GlobalConfig Server_StartUp/SERVER_START_TIME). */
    public void setServerStartTime(Long startTime) throws DataAccessException {
        // Stored as the decimal text of the number; a null startTime is stored as the text "null".
        GlobalConfigUtil.getInstance().updateGlobalConfigValue("SERVER_START_TIME", "Server_StartUp", String.valueOf(startTime));
    }

    /** Suspends every maintenance schedule of a catalog template (SWorkOrder.IS_CATALOG_TEMPLATE), as the catalog module is off. */
    public void toggleScheduleServiceRequest() throws DataAccessException {
        UpdateQueryImpl query = new UpdateQueryImpl("SWorkOrder");
        // Matches every SWorkOrder row flagged as a catalog template and sets both columns in one
        // update; the returned row count is discarded.
        query.setCriteria(new Criteria(Column.getColumn("SWorkOrder", "IS_CATALOG_TEMPLATE"), Boolean.TRUE, QueryConstants.EQUAL));
        query.setUpdateColumn("IS_SUSPENDED", Boolean.TRUE);
        query.setUpdateColumn("SUSPEND_REASON", "The Service Catalog module is not enabled");
        ResourcesUtil.getInstance().update(query);
    }

    /** Whether outgoing mail can be sent: the outbox folder (setting mail.outbox, else server.home/mail/outbox) can be written. */
    public boolean isOutgoingMailConfigured() {
        return NotificationFactory.getMailFolder("outbox").isDirectory();
    }

    public DataObject getGlobalConfigCache() throws DataAccessException {
        return sdUtil.getGlobalConfigCache();
    }

    public static void addFailureMessage(HttpServletRequest request, String message, boolean encode) {
        ServiceDeskUtil.addFailureMessage(request, message, encode);
    }

    public static void addFailureMessageToSession(HttpServletRequest request, String message, boolean encode) {
        ServiceDeskUtil.addFailureMessageToSession(request, message, encode);
    }

    /** Keeps a success message for the next page of the session (session attribute successMessage). */
    public static void addSuccessMessageToSession(HttpServletRequest request, String message) {
        // request.getSession() creates a session when none exists, and a later call replaces any
        // earlier message.
        request.getSession().setAttribute("successMessage", message);
    }

    /** Puts the choices of an id-to-name map, by name, in the request attribute. */
    public static void getAsArrayList(Map map, HttpServletRequest request, String attributeName) {
        request.setAttribute(attributeName, getAsArrayList(map));
    }

    /** Puts the choices of an id-to-name map in the request attribute, the default id's choice first. */
    public static void getAsArrayListWithDefault(Map map, HttpServletRequest request, String attributeName, Long defaultId) {
        ArrayList<CommonListForm> list = getAsArrayList(map);
        for (int i = 0; i < list.size(); i++) {
            // String.valueOf turns the Long into text to compare with the form id; a null
            // defaultId becomes "null".
            if (String.valueOf(defaultId).equals(list.get(i).getId())) {
                // remove returns the element, which add(0, ...) puts first, and the others keep
                // their order by name. break stops after the first match; with no match the list
                // stays sorted by name.
                list.add(0, list.remove(i));
                break;
            }
        }
        request.setAttribute(attributeName, list);
    }

    /**
     * The sites a technician works for: with restricted access the sites they are associated with, else every active
     * site; and the request's present site even when it is deleted.
     */
    public Map getTechnicianSites(Long userId, Long currentSiteId) throws Exception {
        Map sites = getAllSite();
        // retainAll on the keySet removes entries from the map itself, keeping only sites in the
        // user's site list. Both sides hold Long ids, so equal values match.
        if (sdUtil.isRestrictedAccess("SDP_REQUEST", userId)) {
            sites.keySet().retainAll(getSites(userId, "SDP_REQUEST", false));
        }
        // The request's current site is appended after the filtering, so it shows even when it is
        // deleted or outside the technician's sites. A site with no name row is left out.
        if (currentSiteId != null && !sites.containsKey(currentSiteId)) {
            Object name = WorkOrderUtil.getInstance().getRequestValue("SiteDefinition", "NAME", currentSiteId, "SITEID");
            if (name != null) {
                sites.put(currentSiteId, name);
            }
        }
        return sites;
    }

    /** The site of a requester (UserSiteMapping); -1 for a requester of no site. */
    public Long getRequesterSite(Long userId) throws Exception {
        Object site = WorkOrderUtil.getInstance().getRequestValue("UserSiteMapping", "SITEID", userId, "USERID");
        // -1 is returned when the requester has no mapping row; getUserSites turns it into key 0.
        return site == null ? Long.valueOf(-1) : (Long) site;
    }

    /** The sites of the user, id to name: a technician's sites, else the requester's site (0, the default, for none). */
    public Map getUserSites(Long userId) throws Exception {
        if (isTechnicianCheck(userId)) {
            // A null current site adds nothing beyond the technician's own sites; entry 0 with an
            // empty name is then added after them.
            Map sites = getTechnicianSites(userId, null);
            sites.put(Long.valueOf(0), "");
            return sites;
        }
        Map sites = new LinkedHashMap();
        Long site = getRequesterSite(userId);
        // Example: a requester mapped to site 5 gets {5=name of site 5}, looked up among all
        // sites, deleted ones included. A requester with no mapping gets -1 from getRequesterSite
        // and ends as {0=""}.
        sites.put(site < 0 ? Long.valueOf(0) : site, site < 0 ? "" : getAllSite(true).get(site));
        return sites;
    }

    /** Whether the recent items list is off (setting Disabled / Recent_Items). */
    public boolean isRecentItemsDisabled() throws Exception {
        return "true".equalsIgnoreCase(GlobalConfigUtil.getInstance().getGlobalConfigValue("Disabled", "Recent_Items"));
    }

    /** The name of the user's department (SDUser.DEPTID), or null. */
    public String getUserDeptName(Long userId) throws Exception {
        Object deptId = WorkOrderUtil.getInstance().getRequestValue("SDUser", "DEPTID", userId, "USERID");
        // Two reads: first the user's DEPTID, then that department's name. No department gives
        // null without the second read.
        return deptId == null ? null : getDepartmentName((Long) deptId);
    }

    public String getUserContactNumber(Long userId) throws Exception {
        return (String) WorkOrderUtil.getInstance().getRequestValue("SDUser", "LANDLINE", userId, "USERID");
    }

    public String getUserJobTitle(Long userId) throws Exception {
        return (String) WorkOrderUtil.getInstance().getRequestValue("SDUser", "JOBTITLE", userId, "USERID");
    }
}
