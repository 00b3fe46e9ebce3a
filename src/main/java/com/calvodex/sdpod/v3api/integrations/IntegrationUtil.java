/*
 * Reads and writes the integration tables through DataAccessUtil. Services are looked up by their
 * NAME column, actions by service and name or by id, and per-item data by service, module and item
 * id. An action is run by reading its row and its service's row, taking the URL from a server
 * setting and the headers from the action's stored request configuration, and posting to that URL.
 * The class keeps no state beyond a lazily made single instance, so every call reads the database
 * afresh.
 */
package com.calvodex.sdpod.v3api.integrations;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;
import com.adventnet.persistence.DataObject;
import com.calvodex.servicedesk.integrations.AppIntegrationHandler;
import com.calvodex.servicedesk.server.SDPServer;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import org.json.JSONObject;

/**
 * The integration services that the service desk works with (IntegrationService), by display name: their
 * configuration, their actions (calls to the service, IntegrationServiceAction) and the data kept per user
 * of a service (IntegrationFieldsData).
 */
public class IntegrationUtil {

    private static Logger logger = Logger.getLogger(IntegrationUtil.class.getName());
    private static IntegrationUtil integrationUtil = null;

    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized IntegrationUtil getInstance() {
        if (integrationUtil == null) {
            integrationUtil = new IntegrationUtil();
        }
        return integrationUtil;
    }

    /** The id of the service with that display name, or null when there is none. */
    public Long getIntegrationServiceID(String serviceName) throws DataAccessException {
        // The code treats a missing first row as null, which becomes a null id; when several rows
        // share the name, the first one is used.
        Row service = DataAccessUtil.getInstance().get("IntegrationService",
                new Criteria(Column.getColumn("IntegrationService", "NAME"), serviceName, QueryConstants.EQUAL)).getFirstRow("IntegrationService");
        return service == null ? null : service.getLong("SERVICEID");
    }

    /** Whether the integration service of that name is set up (has an IntegrationService row). */
    public boolean isServiceEnabled(String serviceName) throws DataAccessException {
        // Only the row's presence counts here; its ISENABLED column is not read.
        return getIntegrationServiceID(serviceName) != null;
    }

    /** The telephony vendor (GlobalConfig Telephony/SERVICE_NAME), or null. */
    public String getTelephonyServiceName() throws DataAccessException {
        return GlobalConfigUtil.getInstance().getGlobalConfigValue("SERVICE_NAME", "Telephony");
    }

    /** Whether the telephony vendor's library is in the server root's lib folder (lib/avaya.jar). */
    public Boolean isAvayaJarPresent() {
        // The path is joined to the root directory without adding a separator before lib, so the
        // root directory must end with one.
        return new File(SDDataManager.getInstance().getRootDir() + "lib" + File.separator + "avaya.jar").exists();
    }

    /** The directory-management server cannot be reached from this program, so its build number is not read. */
    public void updateADMPBuildNumber() {
        logger.log(Level.INFO, "No directory-management server to read the build number from");
    }

    /** The service's id, name and enabled flag, or null when there is none. */
    public JSONObject getIntegrationService(String serviceName) throws DataAccessException {
        Row service = getServiceRow(serviceName);
        // ISENABLED is read as a plain object, so a null or non-Boolean value gives false rather
        // than an error.
        return service == null ? null : new JSONObject().put("id", service.getLong("SERVICEID")).put("name", service.getString("NAME"))
                .put("isEnabled", Boolean.TRUE.equals(service.get("ISENABLED")));
    }

    /** The service's configuration (a JSON object), empty when none is kept. */
    public JSONObject getIntegrationServiceConfiguration(String serviceName) throws DataAccessException {
        Row service = getServiceRow(serviceName);
        // A missing service and a null CONFIGURATION both give an empty object; CONFIGURATION text
        // that is not JSON makes the JSONObject constructor throw.
        return service == null || service.get("CONFIGURATION") == null ? new JSONObject() : new JSONObject(service.getString("CONFIGURATION"));
    }

    /**
     * Does the same lookup as getIntegrationServiceID under another name.
     */
    public Long getServiceID(String serviceName) throws DataAccessException {
        return getIntegrationServiceID(serviceName);
    }

    /**
     * Shared by the lookups that need the whole service row rather than just its id.
     */
    private Row getServiceRow(String serviceName) throws DataAccessException {
        return DataAccessUtil.getInstance().get("IntegrationService",
                new Criteria(Column.getColumn("IntegrationService", "NAME"), serviceName, QueryConstants.EQUAL)).getFirstRow("IntegrationService");
    }

    /**
     * Runs the service's action of that name: posts the payload's content as JSON to the action's URL (the
     * setting integration.SERVICE.ACTION.url) with the headers of its request configuration, and returns the
     * answer's body.
     */
    public String executeIntegrationServiceAction(String actionName, Long serviceID, JSONObject payload) throws Exception {
        // Both criteria must match, so an action name is looked for only within the given service.
        Row action = DataAccessUtil.getInstance().get("IntegrationServiceAction",
                new Criteria(Column.getColumn("IntegrationServiceAction", "SERVICEID"), serviceID, QueryConstants.EQUAL)
                        .and(new Criteria(Column.getColumn("IntegrationServiceAction", "NAME"), actionName, QueryConstants.EQUAL))).getFirstRow("IntegrationServiceAction");
        if (action == null) {
            throw new IllegalArgumentException("The service " + serviceID + " has no action " + actionName);
        }
        Row service = DataAccessUtil.getInstance().get("IntegrationService",
                new Criteria(Column.getColumn("IntegrationService", "SERVICEID"), serviceID, QueryConstants.EQUAL)).getFirstRow("IntegrationService");
        // For example, a service named Foo with an action named bar reads the setting
        // integration.Foo.bar.url.
        String url = SDPServer.getSetting("integration." + service.getString("NAME") + "." + actionName + ".url");
        // A missing setting and an empty one both stop the call before any connection is opened.
        if (url == null || url.isEmpty()) {
            throw new IllegalStateException("No URL is set for the action " + actionName + " of " + service.getString("NAME"));
        }
        // request_configs is always present in getFullActionDetails' answer, though it may be
        // empty. request_headers is optional, and each header value must be a string for
        // getString.
        JSONObject headers = getFullActionDetails(action.getLong("ACTIONID")).getJSONObject("request_configs").optJSONObject("request_headers");
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        // Stored headers are set after Content-Type, so a stored Content-Type header replaces the
        // JSON default.
        if (headers != null) {
            for (String name : headers.keySet()) {
                connection.setRequestProperty(name, headers.getString(name));
            }
        }
        // Only payload.content is sent. A missing content is written as the text null by
        // String.valueOf, and an object or array is written as its JSON text.
        Object content = payload.opt("content");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(String.valueOf(content).getBytes(StandardCharsets.UTF_8));
        }
        // getResponseCode sends the request and waits for the status. A status of 400 or above
        // reads the error stream, and a null stream gives {}.
        int status = connection.getResponseCode();
        try (InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            return in == null ? "{}" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return "{}";
        }
    }

    /** The ids of the service's actions. */
    public List<Long> getAllActionIDsInAService(Long serviceID) throws DataAccessException {
        // The list is empty when the service has no actions or no such service exists; the order
        // is the order the query returns.
        List<Long> ids = new ArrayList<>();
        DataObject actions = DataAccessUtil.getInstance().get("IntegrationServiceAction",
                new Criteria(Column.getColumn("IntegrationServiceAction", "SERVICEID"), serviceID, QueryConstants.EQUAL));
        for (Iterator<?> it = actions.getRows("IntegrationServiceAction"); it.hasNext();) {
            ids.add(((Row) it.next()).getLong("ACTIONID"));
        }
        return ids;
    }

    public String getActionName(Long actionID) throws DataAccessException {
        // getActionRow gives null for an unknown id, so this call then throws
        // NullPointerException.
        return getActionRow(actionID).getString("NAME");
    }

    /** The action's id, name and request configuration (headers and credentials of its calls). */
    public JSONObject getFullActionDetails(Long actionID) throws DataAccessException {
        Row action = getActionRow(actionID);
        // REQUEST_CONFIGS holds JSON text. A null value gives an empty request_configs object, so
        // callers can always call getJSONObject on it.
        String configs = action.getString("REQUEST_CONFIGS");
        return new JSONObject().put("id", actionID).put("name", action.getString("NAME"))
                .put("request_configs", configs == null ? new JSONObject() : new JSONObject(configs));
    }

    public void saveServiceActionReqConfigDetails(Long actionID, JSONObject requestConfigs) throws DataAccessException {
        // Replaces the action's stored request configuration with the whole given object as text
        // and writes the row back; the earlier configuration is not merged in.
        DataObject actions = DataAccessUtil.getInstance().get("IntegrationServiceAction",
                new Criteria(Column.getColumn("IntegrationServiceAction", "ACTIONID"), actionID, QueryConstants.EQUAL));
        Row action = actions.getFirstRow("IntegrationServiceAction");
        action.set("REQUEST_CONFIGS", requestConfigs.toString());
        actions.updateRow(action);
        DataAccessUtil.getInstance().update(actions);
    }

    private Row getActionRow(Long actionID) throws DataAccessException {
        return DataAccessUtil.getInstance().get("IntegrationServiceAction",
                new Criteria(Column.getColumn("IntegrationServiceAction", "ACTIONID"), actionID, QueryConstants.EQUAL)).getFirstRow("IntegrationServiceAction");
    }

    /** The data kept for the module's item (e.g. a user) in the service: {moduleID, fieldsDataID, value}, or null. */
    public JSONObject getFieldsData(String serviceName, String module, String moduleID) throws DataAccessException {
        // moduleID arrives as text and is parsed with Long.valueOf, so a non-numeric value throws
        // NumberFormatException.
        Criteria criteria = new Criteria(Column.getColumn("IntegrationFieldsData", "SERVICEID"), getIntegrationServiceID(serviceName), QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("IntegrationFieldsData", "MODULE"), module, QueryConstants.EQUAL))
                .and(new Criteria(Column.getColumn("IntegrationFieldsData", "MODULEID"), Long.valueOf(moduleID), QueryConstants.EQUAL));
        return toFieldsData(DataAccessUtil.getInstance().get("IntegrationFieldsData", criteria).getFirstRow("IntegrationFieldsData"));
    }

    /** The data kept for the module's item whose value has that key set to that value, or null. */
    public JSONObject getFieldsData(String serviceName, String module, String key, String value) throws DataAccessException {
        Criteria criteria = new Criteria(Column.getColumn("IntegrationFieldsData", "SERVICEID"), getIntegrationServiceID(serviceName), QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("IntegrationFieldsData", "MODULE"), module, QueryConstants.EQUAL));
        // Every row of the service and module is parsed and scanned in memory, and the first one
        // whose value has key equal to value wins. For example, key phone with value 123 matches
        // {"phone":"123"}. A null value never matches.
        for (Iterator<?> it = DataAccessUtil.getInstance().get("IntegrationFieldsData", criteria).getRows("IntegrationFieldsData"); it.hasNext();) {
            JSONObject fieldsData = toFieldsData((Row) it.next());
            if (value != null && value.equals(fieldsData.getJSONObject("value").optString(key, null))) {
                return fieldsData;
            }
        }
        return null;
    }

    private JSONObject toFieldsData(Row row) {
        // FIELDVALUE must hold the text of a JSON object, or the JSONObject constructor throws.
        return row == null ? null : new JSONObject().put("fieldsDataID", row.getLong("FIELDSDATAID")).put("moduleID", row.getLong("MODULEID"))
                .put("value", new JSONObject(row.getString("FIELDVALUE")));
    }

    /**
     * Always adds a new row, even when data for the same item already exists, and returns true
     * whenever the add does not throw.
     */
    public boolean saveFieldsData(Long serviceID, String module, String moduleID, String value) throws DataAccessException {
        Row row = new Row("IntegrationFieldsData");
        row.set("SERVICEID", serviceID);
        row.set("MODULE", module);
        row.set("MODULEID", Long.valueOf(moduleID));
        row.set("FIELDVALUE", value);
        DataObject fieldsData = DataAccessUtil.getInstance().constructDataObject();
        fieldsData.addRow(row);
        DataAccessUtil.getInstance().add(fieldsData);
        return true;
    }

    /**
     * Replaces the whole stored value. The row must exist, because getFirstRow is used here
     * without a null check.
     */
    public void updateFieldsData(long fieldsDataID, String value) throws DataAccessException {
        DataObject fieldsData = DataAccessUtil.getInstance().get("IntegrationFieldsData",
                new Criteria(Column.getColumn("IntegrationFieldsData", "FIELDSDATAID"), fieldsDataID, QueryConstants.EQUAL));
        Row row = fieldsData.getFirstRow("IntegrationFieldsData");
        row.set("FIELDVALUE", value);
        fieldsData.updateRow(row);
        DataAccessUtil.getInstance().update(fieldsData);
    }

    public void deleteFieldsData(Long fieldsDataID) throws DataAccessException {
        // Deletes by id directly, without reading the row first.
        DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("IntegrationFieldsData", "FIELDSDATAID"), fieldsDataID, QueryConstants.EQUAL));
    }

    /**
     * The user whose contact information has that mobile number: {id, name, email_id}; {more_than_one_user:
     * "true"} when several users have it; null when none has.
     */
    public static JSONObject getUserDetails(String mobile) throws DataAccessException {
        // Mobile numbers are matched by exact equality, so any difference in formatting, such as
        // spaces, prevents a match.
        SelectQuery query = new SelectQueryImpl(Table.getTable("AaaContactInfo"));
        query.addJoin(new Join("AaaContactInfo", "AaaUserContactInfo", new String[] {"CONTACTINFO_ID"}, new String[] {"CONTACTINFO_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("AaaUserContactInfo", "AaaUser", new String[] {"USER_ID"}, new String[] {"USER_ID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("AaaContactInfo", "*"));
        query.addSelectColumn(Column.getColumn("AaaUserContactInfo", "*"));
        query.addSelectColumn(Column.getColumn("AaaUser", "*"));
        query.setCriteria(new Criteria(Column.getColumn("AaaContactInfo", "MOBILE"), mobile, QueryConstants.EQUAL));
        DataObject users = DataAccessUtil.getInstance().get(query);
        // More than one matching AaaUser row gives only the marker, with no details of any of the
        // users.
        if (users.size("AaaUser") > 1) {
            return new JSONObject().put("more_than_one_user", "true");
        }
        Row user = users.getFirstRow("AaaUser");
        if (user == null) {
            return null;
        }
        // The id is returned as text, the name is the first name only, and the e-mail comes from
        // the first contact row.
        return new JSONObject().put("id", String.valueOf(user.getLong("USER_ID"))).put("name", user.getString("FIRST_NAME"))
                .put("email_id", users.getFirstRow("AaaContactInfo").getString("EMAILID"));
    }

    /** The handler of the service's webhook calls (IntegrationService.HANDLER, a class with getInstance()), or null. */
    public AppIntegrationHandler getAppIntegrationHandler(String serviceName) throws Exception {
        Row service = getServiceRow(serviceName);
        if (service == null || service.getString("HANDLER") == null) {
            return null;
        }
        // The class named in HANDLER must have a public static no-argument getInstance that
        // returns an AppIntegrationHandler. A missing class or method throws.
        return (AppIntegrationHandler) Class.forName(service.getString("HANDLER")).getMethod("getInstance").invoke(null);
    }
}
