/*
 * Maps the ids of helpdesk definitions (categories, statuses, priorities, users and others) to
 * names. It also builds id-to-name tables of impacts, urgencies, request types and service
 * categories. Every name lookup goes through name, which reads one column of the row with the
 * given id and falls back to the caller's default. Every table goes through definition, which asks
 * WorkOrderUtil for the list by NAME and then passes it with the selected id to
 * getDeletedDefinition. Most methods are static; getStageID and getKeyForValueFromMap need the
 * instance.
 */
package com.adventnet.servicedesk.helpdesk.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Map;

/**
 * Lookups of the helpdesk's definition lists by name.
 */
public class SDUtil {

    private static SDUtil sdUtil = null;

    /**
     * Creates the shared instance on first use; synchronized so that concurrent first calls build
     * only one.
     */
    public static synchronized SDUtil getInstance() {
        if (sdUtil == null) {
            sdUtil = new SDUtil();
        }
        return sdUtil;
    }

    /** The id of the stage of that name (StageDefinition), or null when there is none. */
    public Long getStageID(String stageName) throws DataAccessException {
        Criteria criteria = new Criteria(Column.getColumn("StageDefinition", "NAME"), stageName, QueryConstants.EQUAL);
        // Filters StageDefinition on NAME equality and returns STAGEID from the first matching
        // row.
        return (Long) DataAccessUtil.getInstance().get("StageDefinition", criteria).getFirstValue("StageDefinition", "STAGEID");
    }

    /** A time as date and time text; the default for no time (null, 0 or -1). */
    public static String getTimeAsString(Long time, String defaultValue) {
        // Zero and negative times both count as no time, so the default comes back for -1 as well
        // as for 0.
        if (time == null || time <= 0) {
            return defaultValue;
        }
        // The pattern gives the abbreviated month, day and year, then 12-hour time with AM or PM,
        // in the JVM's default time zone and locale. A new formatter is made on each call because
        // SimpleDateFormat is not thread-safe.
        return new SimpleDateFormat("MMM d, yyyy hh:mm a").format(new Date(time));
    }

    /** The key under which the map holds the value, or null. */
    public Object getKeyForValueFromMap(Hashtable map, String value) {
        // A linear scan: if several keys hold the value, the key met first in the Hashtable's
        // iteration order wins, and that order is not fixed. A null value finds nothing.
        for (Object entry : map.entrySet()) {
            if (value != null && value.equals(((Map.Entry) entry).getValue())) {
                return ((Map.Entry) entry).getKey();
            }
        }
        return null;
    }

    public static Hashtable impactDefinition() throws Exception {
        // The no-argument forms pass no selected id, so only the entries that definition returns
        // are listed.
        return definition("ImpactDefinition", "IMPACTID", null, false);
    }

    /** The impacts that are not deleted, and the given one even when it is. */
    public static Hashtable impactDefinition(Long impactId) throws Exception {
        return definition("ImpactDefinition", "IMPACTID", impactId, false);
    }

    public static Hashtable urgencyDefinition() throws Exception {
        return definition("UrgencyDefinition", "URGENCYID", null, false);
    }

    public static Hashtable urgencyDefinition(Long urgencyId) throws Exception {
        return definition("UrgencyDefinition", "URGENCYID", urgencyId, false);
    }

    public static Hashtable requestTypeDefinition() throws Exception {
        return definition("RequestTypeDefinition", "REQUESTTYPEID", null, false);
    }

    public static Hashtable requestTypeDefinition(Long requestTypeId) throws Exception {
        return definition("RequestTypeDefinition", "REQUESTTYPEID", requestTypeId, false);
    }

    /** The service categories that are not deleted, and the given one even when it is. */
    public static Hashtable serviceDefinition(Long serviceId) throws Exception {
        return definition("ServiceDefinition", "SERVICEID", serviceId, false);
    }

    /** With all true every service category, deleted ones included. */
    public static Hashtable serviceDefinition(Long serviceId, Boolean all) throws Exception {
        // A null all counts as false.
        return definition("ServiceDefinition", "SERVICEID", serviceId, Boolean.TRUE.equals(all));
    }

    private static Hashtable definition(String tableName, String idColumn, Long selectedId, boolean all) throws Exception {
        WorkOrderUtil woUtil = WorkOrderUtil.getInstance();
        // The first call builds the table with NAME as the display column, and all decides whether
        // deleted rows are included. The second call gets that table along with the selected id,
        // and its result is returned.
        return woUtil.getDeletedDefinition(woUtil.definition(tableName, idColumn, "NAME", null, all), tableName, idColumn, "NAME", selectedId);
    }

    public static String getCategoryName(Long categoryId, String defaultValue) throws Exception {
        return name("CategoryDefinition", "CATEGORYID", "CATEGORYNAME", categoryId, defaultValue);
    }

    public static String getSubCategoryName(Long subCategoryId, String defaultValue) throws Exception {
        return name("SubCategoryDefinition", "SUBCATEGORYID", "NAME", subCategoryId, defaultValue);
    }

    public static String getItemName(Long itemId, String defaultValue) throws Exception {
        return name("ItemDefinition", "ITEMID", "NAME", itemId, defaultValue);
    }

    public static String getLevelName(Long levelId, String defaultValue) throws Exception {
        return name("LevelDefinition", "LEVELID", "LEVELNAME", levelId, defaultValue);
    }

    public static String getModeName(Long modeId, String defaultValue) throws Exception {
        return name("ModeDefinition", "MODEID", "MODENAME", modeId, defaultValue);
    }

    public static String getPriorityName(Long priorityId, String defaultValue) throws Exception {
        return name("PriorityDefinition", "PRIORITYID", "PRIORITYNAME", priorityId, defaultValue);
    }

    public static String getRequestTypeName(Long requestTypeId, String defaultValue) throws Exception {
        return name("RequestTypeDefinition", "REQUESTTYPEID", "NAME", requestTypeId, defaultValue);
    }

    public static String getUrgencyName(Long urgencyId, String defaultValue) throws Exception {
        return name("UrgencyDefinition", "URGENCYID", "NAME", urgencyId, defaultValue);
    }

    public static String getStatusName(Long statusId, String defaultValue) throws Exception {
        return name("StatusDefinition", "STATUSID", "STATUSNAME", statusId, defaultValue);
    }

    /** The status's internal name (Open, Closed, Resolved, ...), which renaming the status leaves as it is. */
    public static String getStatusInternalName(Long statusId, String defaultValue) throws Exception {
        return name("StatusDefinition", "STATUSID", "INTERNALNAME", statusId, defaultValue);
    }

    /** The name of a technician (any user). */
    public static String getTechName(Long userId, String defaultValue) throws Exception {
        // Reads only FIRST_NAME, so the name is the first name alone.
        return name("AaaUser", "USER_ID", "FIRST_NAME", userId, defaultValue);
    }

    /** The category of a subcategory, or null. */
    public static Long getCategoryId(Long subCategoryId) throws Exception {
        // Reads CATEGORYID from the SubCategoryDefinition row whose SUBCATEGORYID is the given id.
        return (Long) WorkOrderUtil.getInstance().getRequestValue("SubCategoryDefinition", "CATEGORYID", subCategoryId, "SUBCATEGORYID");
    }

    /** The subcategory of an item, or null. */
    public static Long getSubCategoryId(Long itemId) throws Exception {
        // Reads SUBCATEGORYID from the ItemDefinition row whose ITEMID is the given id.
        return (Long) WorkOrderUtil.getInstance().getRequestValue("ItemDefinition", "SUBCATEGORYID", itemId, "ITEMID");
    }

    private static String name(String tableName, String idColumn, String nameColumn, Long id, String defaultValue) throws Exception {
        // A null id skips the query. A missing row or a null name column gives the default, so
        // callers can tell "no name" only by the default they passed.
        Object name = id == null ? null
                : DBUtilities.getInstance().getResultObject(tableName, new Criteria(Column.getColumn(tableName, idColumn), id, QueryConstants.EQUAL), nameColumn);
        return name == null ? defaultValue : name.toString();
    }

    /** The service categories that are not deleted. */
    public static Hashtable serviceDefinition() throws Exception {
        // Calls the one-argument overload with null, so no selected category is passed on.
        return serviceDefinition(null);
    }

    /** The name of the user (of that user type, e.g. "technician"), or null when there is none. */
    public static String getUserName(Long userId, String userType) throws Exception {
        // Gives the first name from getTechName, or null when the id is null or matches no user.
        return getTechName(userId, null);
    }
}
