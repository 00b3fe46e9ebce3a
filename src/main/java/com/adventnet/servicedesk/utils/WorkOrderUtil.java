/*
 * Work-order (request) helper built on DataAccessUtil and DBUtilities lookups. It builds
 * id-to-name choice lists from definition tables, leaving out ISDELETED rows unless asked and
 * adding a request's present value back when that value is deleted. It decides who may see a
 * request, either for one request or as criteria on a list query: technicians holding ViewRequests
 * see every request, anyone else only the requests they raised or created. It writes history rows
 * and diffs, clears links, schedules, history and files when requests are deleted, and puts
 * results into servlet request attributes for pages. User-dependent answers read the thread's
 * user, helpdesk or API context, so these must be set before the call.
 */
package com.adventnet.servicedesk.utils;

import java.util.List;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.workorder.form.WorkOrderForm;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.workorder.RequestUDFUtil;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil;
import com.calvodex.servicedesk.utils.WorkOrderToAssetUtil;
import java.io.File;
import java.time.Instant;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.servlet.http.HttpServletRequest;
import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Work-order (request) lookups: the definition lists a request's fields choose from, by id, values of one
 * request, whether one is active, and who may see a request.
 */
public class WorkOrderUtil {

    private static Logger logger = Logger.getLogger(WorkOrderUtil.class.getName());
    private static WorkOrderUtil workOrderUtil = null;

    /** How a request's template changes: between incident and service (catalog) templates. */
    public enum TemplateChangeType {
        NONE, SERVICE_TO_SERVICE, SERVICE_TO_INCIDENT, INCIDENT_TO_SERVICE, INCIDENT_TO_INCIDENT
    }

    /**
     * Lazily built shared instance; the class lock keeps concurrent first calls from creating two.
     */
    public static synchronized WorkOrderUtil getInstance() {
        if (workOrderUtil == null) {
            workOrderUtil = new WorkOrderUtil();
        }
        return workOrderUtil;
    }

    /** True when the request exists and is not in the trash (a request in the trash is no longer ISPARENT). */
    public boolean checkTrash(long workOrderId) throws DataAccessException {
        Row workOrder = getWorkOrder(workOrderId);
        // Boolean.TRUE.equals treats a null ISPARENT like false, so a missing request and a
        // request without the flag both give false.
        return workOrder != null && Boolean.TRUE.equals(workOrder.getBoolean("ISPARENT"));
    }

    /**
     * True when the current user may see the request: a technician holding the ViewRequests role, or
     * the request's requester or creator.
     */
    public boolean checkUserAccessPersmission(Long workOrderId) throws DataAccessException {
        return checkUserAccessPersmission(workOrderId, null, null);
    }

    /** The same for the user of that id (null: the current user); the request's DataObject is read when null. */
    public boolean checkUserAccessPersmission(Long workOrderId, DataObject workOrderDO, Long userId) throws DataAccessException {
        // A supplied DataObject is used only when it holds a WorkOrder table; otherwise the row is
        // read fresh by id.
        Row workOrder = workOrderDO != null && workOrderDO.containsTable("WorkOrder") ? workOrderDO.getFirstRow("WorkOrder") : getWorkOrder(workOrderId);
        if (workOrder == null) {
            return false;
        }
        ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
        userId = userId != null ? userId : sdUtil.getUserId();
        // Being a technician is not enough: without ViewRequests, a technician falls through to
        // the same ownership test as a requester.
        if (sdUtil.isTechnicianCheck(userId) && sdUtil.isUserContainsRole("ViewRequests", userId)) {
            return true;
        }
        // Long.equals is false against a null column, so a request with no CREATEDBYID is still
        // visible to its requester.
        return userId.equals(workOrder.getLong("REQUESTERID")) || userId.equals(workOrder.getLong("CREATEDBYID"));
    }

    /** The request (its personality, read when none is given) when the user may see it in that view; else null. */
    public DataObject checkUserAccessPersmission(Long workOrderId, DataObject personalityDO, String mode, Long userId, boolean readPersonality) throws Exception {
        // When no personality is given and readPersonality is false, the check below reads the row
        // by id, and null is returned even when access holds; reading the personality throws when
        // the request does not exist.
        if (personalityDO == null && readPersonality) {
            personalityDO = getWorkOrderPersonality(workOrderId);
        }
        return checkUserAccessPersmission(workOrderId, personalityDO, userId) ? personalityDO : null;
    }

    private Row getWorkOrder(Long workOrderId) throws DataAccessException {
        // A null result means there is no such request.
        return DataAccessUtil.getInstance().get("WorkOrder",
                new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), workOrderId, QueryConstants.EQUAL)).getFirstRow("WorkOrder");
    }

    /** The statuses that are not deleted, id to name. */
    public Hashtable statusDefinition() throws Exception {
        return definition("StatusDefinition", "STATUSID", "STATUSNAME", null);
    }

    public Hashtable statusDefinitionFGA(HttpServletRequest request) throws Exception {
        return statusDefinitionFGA(request, null);
    }

    /**
     * The statuses the current user may set: closing, resolving and cancelling each need their role. The
     * request's present status stays in the list.
     */
    public Hashtable statusDefinitionFGA(HttpServletRequest request, Long statusId) throws Exception {
        Hashtable statuses = statusDefinition();
        // Each pair holds a status's internal name and the role needed to offer it; for example, a
        // user without ResolvingRequest loses the Resolved choice.
        String[][] guarded = {{"Closed", "ClosingRequest"}, {"Resolved", "ResolvingRequest"}, {"Cancelled", "CancelRequest"}};
        SDAuthorizationUtil authorization = HdServiceDeskUtil.getSDAuthorizationUtil();
        for (String[] status : guarded) {
            Criteria internal = new Criteria(Column.getColumn("StatusDefinition", "INTERNALNAME"), status[0], QueryConstants.EQUAL);
            // The id is found by INTERNALNAME, so a status whose display name was changed is still
            // matched.
            Object id = DBUtilities.getInstance().getResultObject("StatusDefinition", internal, "STATUSID");
            // A status with no row is skipped, and the request's present status stays even without
            // the role, so the page can still show it.
            if (id != null && !id.equals(statusId) && !authorization.isUserPermitted(request, status[1])) {
                statuses.remove(id);
            }
        }
        // Finally adds the present status back when it is deleted and therefore absent from the
        // base list.
        return getDeletedDefinition(statuses, "StatusDefinition", "STATUSID", "STATUSNAME", statusId);
    }

    public Hashtable levelDefinition() throws Exception {
        return definition("LevelDefinition", "LEVELID", "LEVELNAME", null);
    }

    /** The levels that are not deleted, and the given one even when it is. */
    public Hashtable levelDefinition(Long levelId) throws Exception {
        return getDeletedDefinition(levelDefinition(), "LevelDefinition", "LEVELID", "LEVELNAME", levelId);
    }

    public Hashtable modeDefinition() throws Exception {
        return definition("ModeDefinition", "MODEID", "MODENAME", null);
    }

    public Hashtable modeDefinition(Long modeId) throws Exception {
        return getDeletedDefinition(modeDefinition(), "ModeDefinition", "MODEID", "MODENAME", modeId);
    }

    public Hashtable priorityDefinition() throws Exception {
        return definition("PriorityDefinition", "PRIORITYID", "PRIORITYNAME", null);
    }

    public Hashtable priorityDefinition(Long priorityId) throws Exception {
        return getDeletedDefinition(priorityDefinition(), "PriorityDefinition", "PRIORITYID", "PRIORITYNAME", priorityId);
    }

    public Hashtable categoryDefinition() throws Exception {
        return definition("CategoryDefinition", "CATEGORYID", "CATEGORYNAME", null);
    }

    public Hashtable categoryDefinition(Long categoryId) throws Exception {
        return getDeletedDefinition(categoryDefinition(), "CategoryDefinition", "CATEGORYID", "CATEGORYNAME", categoryId);
    }

    /** The subcategories of a category (of every category for null); deleted ones too when all is true. */
    public Hashtable subCategoryDefinition(Long categoryId, Boolean all) throws Exception {
        Criteria parent = categoryId == null ? null : new Criteria(Column.getColumn("SubCategoryDefinition", "CATEGORYID"), categoryId, QueryConstants.EQUAL);
        return definition("SubCategoryDefinition", "SUBCATEGORYID", "NAME", parent, Boolean.TRUE.equals(all));
    }

    /** The items of a subcategory (of every subcategory for null); deleted ones too when all is true. */
    public Hashtable itemDefinition(Long subCategoryId, Boolean all) throws Exception {
        Criteria parent = subCategoryId == null ? null : new Criteria(Column.getColumn("ItemDefinition", "SUBCATEGORYID"), subCategoryId, QueryConstants.EQUAL);
        return definition("ItemDefinition", "ITEMID", "NAME", parent, Boolean.TRUE.equals(all));
    }

    public Map siteDefinition() throws Exception {
        return definition("SiteDefinition", "SITEID", "NAME", null);
    }

    public Hashtable requestClosureCodes() throws Exception {
        return definition("RequestClosureCode", "CLOSURECODEID", "NAME", null);
    }

    public Hashtable requestClosureCodes(Long closureCodeId) throws Exception {
        return getDeletedDefinition(requestClosureCodes(), "RequestClosureCode", "CLOSURECODEID", "NAME", closureCodeId);
    }

    /** A copy of the definition list with the given id added from its table when the list lacks it. */
    public Hashtable getDeletedDefinition(Hashtable definition, String tableName, String idColumn, String nameColumn, Long id) throws Exception {
        // The input is copied first, so a shared or cached list is never changed.
        Hashtable result = new Hashtable(definition);
        // A null id, or one already in the list, returns the copy unchanged; an id with no row in
        // the table adds nothing.
        if (id != null && !result.containsKey(id)) {
            Object name = DBUtilities.getInstance().getResultObject(tableName,
                    new Criteria(Column.getColumn(tableName, idColumn), id, QueryConstants.EQUAL), nameColumn);
            if (name != null) {
                result.put(id, name);
            }
        }
        return result;
    }

    private Hashtable definition(String tableName, String idColumn, String nameColumn, Criteria criteria) throws Exception {
        return definition(tableName, idColumn, nameColumn, criteria, false);
    }

    /** A definition list, id to name, of the rows that meet the criteria (null for all); deleted ones too when withDeleted is true. */
    public Hashtable definition(String tableName, String idColumn, String nameColumn, Criteria criteria, boolean withDeleted) throws Exception {
        if (!withDeleted) {
            // Rows whose ISDELETED is true are left out.
            Criteria active = new Criteria(Column.getColumn(tableName, "ISDELETED"), Boolean.TRUE, QueryConstants.NOT_EQUAL);
            // The filter is ANDed onto any caller criteria; for example, a subcategory's
            // CATEGORYID filter becomes CATEGORYID = x AND ISDELETED != true.
            criteria = criteria == null ? active : criteria.and(active);
        }
        Hashtable definition = new Hashtable();
        Iterator rows = DataAccessUtil.getInstance().get(tableName, criteria).getRows(tableName);
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            // Hashtable rejects null keys and values, so a row whose id or name is null makes put
            // throw NullPointerException; a repeated id keeps the last name read.
            definition.put(row.get(idColumn), row.get(nameColumn));
        }
        return definition;
    }

    /** The requester of a request. */
    public Long getReqIDforWorkorder(Long woId) throws Exception {
        return (Long) getRequestValue("WorkOrder", "REQUESTERID", woId, "WORKORDERID");
    }

    /** A column's value in the row of a table whose id column holds the id, or null. */
    public Object getRequestValue(String tableName, String columnName, Long id, String idColumn) throws Exception {
        // Works on any table; a missing row gives null, and callers cast the result to the type
        // they expect.
        return DBUtilities.getInstance().getResultObject(tableName, new Criteria(Column.getColumn(tableName, idColumn), id, QueryConstants.EQUAL), columnName);
    }

    public String getSLAName(Long slaId) throws Exception {
        return (String) getRequestValue("SLADefinition", "SLANAME", slaId, "SLAID");
    }

    /** A time span in milliseconds as hours and minutes, e.g. "2 hrs 5 min". */
    public static String getDisplayTime(Long millis) {
        // Null counts as zero, and integer division drops the seconds; for example, 7,500,000 ms
        // gives 125 minutes, shown as "2 hrs 5 min".
        long minutes = millis == null ? 0 : millis / 60000;
        return (minutes / 60) + " hrs " + (minutes % 60) + " min";
    }

    /** Whether resolved requests are closed by ageing (setting Aging_Enabled / Request_Closure). */
    public boolean isAgingEnabled() throws Exception {
        // Case-insensitive; a missing value gives false.
        return "true".equalsIgnoreCase(GlobalConfigUtil.getInstance().getGlobalConfigValue("Aging_Enabled", "Request_Closure"));
    }

    /** A request with its states, group, resolution, description, life cycle and additional fields; throws when there is no such request. */
    public DataObject getWorkOrderPersonality(Long woId) throws Exception {
        // The first entry of the additional-field table list is the table joined into the request
        // query.
        String udfTable = RequestUDFUtil.getInstance().getUDFTableList(true, false, false, false).get(0);
        DataObject personality = DataAccessUtil.getInstance().get(WOTemplateUtil.getInstance().getWorkOrderSQL(String.valueOf(woId), udfTable));
        // Without a WorkOrder table in the result, no row matched, so this throws instead of
        // returning an empty object.
        if (!personality.containsTable("WorkOrder")) {
            throw new Exception("NO WORKORDER WITH ID " + woId + " EXISTS");
        }
        return personality;
    }

    /**
     * Categories, their subcategories and items that are not deleted:
     * {categoryId: [name, {subcategoryId: [name, {itemId: [name]}]}]}.
     */
    public JSONObject getCSIModel() throws Exception {
        JSONObject model = new JSONObject();
        // Only categories, subcategories and items that are not deleted are included; one query
        // runs for each category and one for each subcategory.
        Map<Object, Object> categories = sorted(categoryDefinition());
        for (Map.Entry<Object, Object> category : categories.entrySet()) {
            JSONObject subCategories = new JSONObject();
            for (Map.Entry<Object, Object> subCategory : sorted(subCategoryDefinition((Long) category.getKey(), false)).entrySet()) {
                JSONObject items = new JSONObject();
                for (Map.Entry<Object, Object> item : sorted(itemDefinition((Long) subCategory.getKey(), false)).entrySet()) {
                    // Each item becomes a one-element array holding only its name.
                    items.put(item.getKey().toString(), new JSONArray().put(item.getValue()));
                }
                // Each subcategory becomes [name, items]; for example, {"9": ["Laptop", {"12":
                // ["Battery"]}]}.
                subCategories.put(subCategory.getKey().toString(), new JSONArray().put(subCategory.getValue()).put(items));
            }
            model.put(category.getKey().toString(), new JSONArray().put(category.getValue()).put(subCategories));
        }
        return model;
    }

    private static Map<Object, Object> sorted(Hashtable definition) {
        Map<Object, Object> sorted = new LinkedHashMap<>();
        ArrayList keys = new ArrayList(definition.keySet());
        // sort(null) uses natural order, so all keys must be mutually comparable (for example, all
        // Long); mixed key types throw ClassCastException.
        keys.sort(null);
        for (Object key : keys) {
            sorted.put(key, definition.get(key));
        }
        return sorted;
    }

    /** The request additional-field table that holds the column; the request table when none does. */
    public String getCommonUDFTableName(String columnName, boolean fromArchive) throws Exception {
        // The first table of this list is the fallback when no alias row names the column.
        ArrayList<String> tables = RequestUDFUtil.getInstance().getUDFTableList(true, false, true, true);
        Criteria criteria = new Criteria(Column.getColumn("ColumnAliases", "COLUMNNAME"), columnName, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), tables.toArray(), QueryConstants.IN));
        String table = (String) DBUtilities.getInstance().getResultObject("ColumnAliases", criteria, "TABLENAME");
        logger.log(Level.FINE, "UDF table of {0}: {1}", new Object[] {columnName, table});
        // No ColumnAliases row for the column among those tables means the column is the main
        // table's own.
        return table == null ? tables.get(0) : table;
    }

    public Long getWorkOrderRequesterID(Long workOrderId) throws Exception {
        return (Long) getRequestValue("WorkOrder", "REQUESTERID", workOrderId, "WORKORDERID");
    }

    /** The request's rows of the given tables and columns (WorkOrder always), looked up by id. */
    public DataObject getWorkOrderDO(long workOrderId, HashMap<String, List<String>> tableColumns) throws DataAccessException {
        SelectQuery query = new SelectQueryImpl(Table.getTable("WorkOrder"));
        query.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
        // Every table other than WorkOrder is LEFT joined on WORKORDERID, so the request row comes
        // back even when such a table has no row for it; each joined table's WORKORDERID is
        // selected too, so its rows keep their key.
        for (Map.Entry<String, List<String>> table : tableColumns.entrySet()) {
            if (!"WorkOrder".equals(table.getKey())) {
                query.addJoin(new Join("WorkOrder", table.getKey(), new String[] {"WORKORDERID"}, new String[] {"WORKORDERID"}, Join.LEFT_JOIN));
                query.addSelectColumn(Column.getColumn(table.getKey(), "WORKORDERID"));
            }
            for (String column : table.getValue()) {
                query.addSelectColumn(Column.getColumn(table.getKey(), column));
            }
        }
        // Exactly one request id is read; a missing request gives a DataObject with no WorkOrder
        // row.
        query.setCriteria(new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), workOrderId, QueryConstants.EQUAL));
        return DataAccessUtil.getInstance().get(query);
    }

    /** The request itself when it exists and is no child (ISPARENT), else null. */
    public Long checkParentRequest(Long workOrderId) throws Exception {
        Object isParent = getRequestValue("WorkOrder", "ISPARENT", workOrderId, "WORKORDERID");
        // Only a true ISPARENT returns the id; false, null or a missing request all give null.
        return Boolean.TRUE.equals(isParent) ? workOrderId : null;
    }

    /** The closure code of that name, or null. */
    public Long getClosureCodeId(String closureCodeName) throws Exception {
        Row row = DataAccessUtil.getInstance().get("RequestClosureCode", new Criteria(Column.getColumn("RequestClosureCode", "NAME"), closureCodeName, QueryConstants.EQUAL)).getFirstRow("RequestClosureCode");
        return row == null ? null : (Long) row.get("CLOSURECODEID");
    }

    /**
     * Limits a request query to what the user may see: a technician with ViewRequests sees every
     * request, anyone else the requests they raised or created.
     */
    public SelectQuery applyRequestScoping(SelectQuery query, Long userId) {
        ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
        // Applies the same rule as checkUserAccessPersmission, but to the whole query instead of
        // one row.
        if (!(sdUtil.isTechnicianCheck(userId) && sdUtil.isUserContainsRole("ViewRequests", userId))) {
            Criteria own = new Criteria(Column.getColumn("WorkOrder", "REQUESTERID"), userId, QueryConstants.EQUAL)
                    .or(new Criteria(Column.getColumn("WorkOrder", "CREATEDBYID"), userId, QueryConstants.EQUAL));
            // ANDed with any existing criteria, so earlier filters are kept; the query is changed
            // in place and also returned.
            query.setCriteria(query.getCriteria() == null ? own : query.getCriteria().and(own));
        }
        return query;
    }

    /** A WorkOrderHistory row (not yet added) for an operation on the request by the user. */
    public Row createHistoryRow(Long workOrderId, Long userId, String operation, String description) {
        // The row is only built here; the caller adds it to a DataObject and persists it.
        // OPERATIONTIME is epoch milliseconds at creation.
        Row history = new Row("WorkOrderHistory");
        history.set("WORKORDERID", workOrderId);
        history.set("OPERATIONOWNERID", userId);
        history.set("OPERATION", operation);
        history.set("DESCRIPTION", description);
        history.set("OPERATIONTIME", System.currentTimeMillis());
        return history;
    }

    // ---- Request API: delete, history and list helpers ----

    /** Writes the deletion of the requests to the system log. */
    public void logDelete(Long[] woIds, String userName) throws Exception {
        // Type 2 and action 3 become Info and Delete in populateSystemLog; the ids are printed
        // with Arrays.toString, for example "Requests [4, 7] deleted by …".
        ServiceDeskUtil.getInstance().populateSystemLog("Request", "Delete", "Requests " + Arrays.toString(woIds) + " deleted by " + userName, null, 2, 3);
    }

    /** The links of deleted requests go with them (RequestLinks, both ends). */
    public void updateLinkInfoOnDelete(Long[] woIds, Long userId) throws Exception {
        // A single delete removes every link where a deleted request is at either end.
        DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("RequestLinks", "WORKORDERID"), woIds, QueryConstants.IN)
                .or(new Criteria(Column.getColumn("RequestLinks", "LINKED_WORKORDERID"), woIds, QueryConstants.IN)));
    }

    /** Removes the request's history entries of moving it to the trash and back. */
    public void removeTrashHistory(Long woId) throws Exception {
        // Only TRASH and RESTORE entries go; the rest of the request's history stays.
        DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("WorkOrderHistory", "WORKORDERID"), woId, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("WorkOrderHistory", "OPERATION"), new String[] {"TRASH", "RESTORE"}, QueryConstants.IN)));
    }

    /** Removes the request's scheduled change of status out of On Hold. */
    public void removeOnHoldSchedule(Long woId) throws Exception {
        // Removes every OnHoldScheduler row of the request.
        DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("OnHoldScheduler", "WORKORDERID"), woId, QueryConstants.EQUAL));
    }

    /** Deletes the inline images of the request's description and resolution (<server root>/inlineimages/WorkOrder/<id>/). */
    public void deleteWOInlineImgs(Long woId) {
        // The root folder text is joined without a separator, so it must end with one;
        // deleteQuietly ignores a missing folder and swallows deletion errors, so this never
        // throws for file problems.
        FileUtils.deleteQuietly(new File(SDDataManager.getInstance().getRootDir() + "inlineimages" + File.separator + "WorkOrder" + File.separator + woId));
    }

    /** Deletes the files of the request's long history values (<server root>/historydiff/<module>/<id>/, archive/historydiff for archived ones). */
    public void deleteHistoryDiffFiles(Long woId, boolean fromArchive, String module) {
        // For example, archived request 12 of module Request gives
        // <root>archive/historydiff/Request/12.
        FileUtils.deleteQuietly(new File(SDDataManager.getInstance().getRootDir() + (fromArchive ? "archive" + File.separator : "") + "historydiff"
                + File.separator + module + File.separator + woId));
    }

    /** Deletes the description files of the request's notifications kept from older versions (<server root>/notification/<id>/). */
    public void handleOldNotificationDesc(Long woId) {
        FileUtils.deleteQuietly(new File(SDDataManager.getInstance().getRootDir() + "notification" + File.separator + woId));
    }

    /** The request list's default filters (the request entity's filters), by name. */
    public TreeMap getDefaultViews(Object request, boolean withCriteria) {
        // Keys compare case-insensitively, so filter names that differ only in case collapse into
        // one entry.
        TreeMap<String, Object> views = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        Entity requestEntity = Entity.getByName("request");
        for (String name : requestEntity.getFilterNames()) {
            // withCriteria decides the value: the filter's criteria, or else the name itself
            // again.
            views.put(name, withCriteria ? requestEntity.getFilterCriteria(name) : name);
        }
        return views;
    }

    /** The requests shared with the user (RequestShare rows). */
    public Criteria getShareRequestCriteria(Long userId, String tableName, Boolean pendingOnly, Boolean includeAll) {
        // The subquery selects the ids of the requests shared with the user; the outer criteria
        // tests the given table's WORKORDERID against it, so that table must have the column.
        SelectQuery shared = new SelectQueryImpl(Table.getTable("RequestShare"));
        shared.addSelectColumn(Column.getColumn("RequestShare", "WORKORDERID"));
        shared.setCriteria(new Criteria(Column.getColumn("RequestShare", "USERID"), userId, QueryConstants.EQUAL));
        return new Criteria(Column.getColumn(tableName, "WORKORDERID"), new DerivedColumn("WORKORDERID", shared), QueryConstants.IN);
    }

    /**
     * Adds to the history a WorkOrderHistoryDiff row (COLUMNNAME, PREV_VALUE, CURRENT_VALUE) for each
     * column of the request's own tables (and its additional fields) that the update changed, the rows before the update being
     * those of the call's request state; the description's column is named Description, the
     * resolution's Resolution.
     */
    public void getUpdatedData(DataObject newDO, DataObject historyDO, Map<String, Object> extraDetails) throws Exception {
        // The rows before the update come from the transient object of the current API request;
        // when it has no old DataObject, nothing is recorded.
        DataObject oldDO = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(APIContext.getAPIRequest()).getOldDataObject();
        if (oldDO == null) {
            return;
        }
        // Only the first row of each table is compared, and a table missing from both sides is
        // skipped.
        for (String table : new String[] {"WorkOrder", "WorkOrderStates", "WorkOrder_Queue", "WorkOrderToDescription", "RequestResolution", "WorkOrder_Fields"}) {
            Row oldRow = oldDO.containsTable(table) ? oldDO.getFirstRow(table) : null;
            Row newRow = newDO.containsTable(table) ? newDO.getFirstRow(table) : null;
            // Column names come from the new row when there is one, else from the old one, so a
            // removed row records each of its set columns as cleared.
            Row columnsRow = newRow != null ? newRow : oldRow;
            if (columnsRow == null) {
                continue;
            }
            for (String column : columnsRow.getColumns()) {
                Object oldValue = oldRow == null ? null : oldRow.get(column);
                Object newValue = newRow == null ? null : newRow.get(column);
                // Objects.equals treats two nulls as unchanged, and changes to ISREAD and
                // LAST_TECH_UPDATE are never recorded; for example, PRIORITYID going from 2 to 3
                // adds a diff with PREV_VALUE "2" and CURRENT_VALUE "3".
                if (!Objects.equals(oldValue, newValue) && !"ISREAD".equalsIgnoreCase(column) && !"LAST_TECH_UPDATE".equalsIgnoreCase(column)) {
                    Row diff = new Row("WorkOrderHistoryDiff");
                    diff.set("COLUMNNAME", "FULLDESCRIPTION".equalsIgnoreCase(column) ? "Description" : "RESOLUTION".equalsIgnoreCase(column) ? "Resolution" : column);
                    diff.set("PREV_VALUE", oldValue == null ? null : oldValue.toString());
                    diff.set("CURRENT_VALUE", newValue == null ? null : newValue.toString());
                    // Diff rows are only added to historyDO; the caller persists them.
                    historyDO.addRow(diff);
                }
            }
        }
    }

    /** Adds a history diff of the request's spaces (SPACES, ids before and after) when they changed. */
    public void updateHistory4WOToSpace(Long[] newSpaces, Long[] oldSpaces, Long woId, Long userId, DataObject historyDO) throws Exception {
        WorkOrderToAssetUtil.addIdsDiff("SPACES", oldSpaces, newSpaces, historyDO);
    }

    /** The groups (QueueDefinition) that are not deleted. */
    public Hashtable groupDefinition() throws Exception {
        return definition("QueueDefinition", "QUEUEID", "QUEUENAME", null);
    }

    /** The subcategories of every category that are not deleted. */
    public Hashtable subCategoryDefinition() throws Exception {
        return subCategoryDefinition(null, false);
    }

    /** The items of every subcategory that are not deleted. */
    public Hashtable itemDefinition() throws Exception {
        return itemDefinition(null, false);
    }

    /** The approvers of a maintenance schedule (SWorkOrderApprovers): user ids, and org roles as "<id>_orgRoleId". */
    public List getApproversForScheduleRequest(Long scheduleId) throws Exception {
        List<String> approvers = new ArrayList<>();
        Iterator rows = ResourcesUtil.getInstance().get("SWorkOrderApprovers",
                new Criteria(Column.getColumn("SWorkOrderApprovers", "WORKORDERID"), scheduleId, QueryConstants.EQUAL)).getRows("SWorkOrderApprovers");
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            // An org-role approver gets the suffix so it can be told apart from a user id; for
            // example, role 8 gives "8_orgRoleId" and user 31 gives "31".
            approvers.add(row.get("ORGROLEID") != null ? row.get("ORGROLEID") + "_orgRoleId" : String.valueOf(row.get("APPROVERID")));
        }
        return approvers;
    }

    /** The statuses that are not deleted, and the given one even when it is; with all true, deleted ones too. */
    public Hashtable statusDefinition(Long statusId, boolean all) throws Exception {
        // With all false, the deleted present status is still added back by getDeletedDefinition;
        // with all true, it is already in the list.
        Hashtable statuses = definition("StatusDefinition", "STATUSID", "STATUSNAME", null, all);
        return getDeletedDefinition(statuses, "StatusDefinition", "STATUSID", "STATUSNAME", statusId);
    }

    /** The templates a requester may raise requests with: active, not deleted and shown to requesters, id to name. */
    public Hashtable templateDefinition() throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("RequestTemplate_List", "SHOWTOREQUESTER"), Boolean.TRUE, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("RequestTemplate_List", "STATUS"), "ACTIVE", QueryConstants.EQUAL));
        // definition also adds the ISDELETED filter, so a template must meet all three conditions.
        return definition("RequestTemplate_List", "TEMPLATEID", "TEMPLATENAME", criteria);
    }

    /** Marks (true) or unmarks the request as resolved at the first call (WorkOrderStates.ISFCR) and writes it to its history. */
    public DataObject updateFCRStatus(Boolean fcrStatus, DataObject personalityDO) throws Exception {
        // The personality must hold a WorkOrderStates row for the flag to be set.
        Row states = personalityDO.getFirstRow("WorkOrderStates");
        // The old value is captured before set so the diff can show it; a null old flag is
        // recorded as "false".
        Object oldStatus = states.get("ISFCR");
        states.set("ISFCR", fcrStatus);
        personalityDO.updateRow(states);
        // The flag is written before the history, so a failed history write leaves the flag
        // changed without a history entry.
        update(personalityDO);
        // Recorded as operation UPDATE on column ISFCR, by the thread's current user.
        addWOHistoryAndDiff(ServiceDeskUtil.getInstance().getUserId(), states.getLong("WORKORDERID"), "UPDATE", "ISFCR",
                String.valueOf(Boolean.TRUE.equals(oldStatus)), String.valueOf(fcrStatus), null);
        return personalityDO;
    }

    public Long getWorkorderSiteId(Long workOrderId) throws Exception {
        return (Long) getRequestValue("WorkOrder", "SITEID", workOrderId, "WORKORDERID");
    }

    /**
     * The requester of a new request, as an id: the given user when there is one; else the user of that name,
     * who is added as a requester when there is none; the current user when neither is given.
     */
    public String checkForUser(Long requesterId, String requesterName) throws Exception {
        // The given id must also exist in AaaUser; an unknown id falls through to the name lookup.
        if (requesterId != null && getRequestValue("AaaUser", "USER_ID", requesterId, "USER_ID") != null) {
            return requesterId.toString();
        }
        if (requesterName == null || requesterName.trim().isEmpty()) {
            // With no usable name, the current user becomes the requester, returned as text
            // ("null" when no user is set).
            return String.valueOf(ServiceDeskUtil.getInstance().getUserId());
        }
        // The trimmed name is matched against FIRST_NAME regardless of case; the first match is
        // used.
        Criteria byName = new Criteria(Column.getColumn("AaaUser", "FIRST_NAME"), requesterName.trim(), QueryConstants.EQUAL, false);
        Object userId = DBUtilities.getInstance().getResultObject("AaaUser", byName, "USER_ID");
        if (userId != null) {
            return userId.toString();
        }
        // The AaaUser row is added first, so the USER_ID read from it afterwards can key the
        // membership rows.
        DataObject requester = DataAccessUtil.getInstance().constructDataObject();
        Row user = new Row("AaaUser");
        user.set("FIRST_NAME", requesterName.trim());
        requester.addRow(user);
        DataAccessUtil.getInstance().add(requester);
        Row sdUser = new Row("SDUser");
        sdUser.set("USERID", user.get("USER_ID"));
        sdUser.set("STATUS", "ACTIVE");
        Row portalUser = new Row("PortalUsers");
        portalUser.set("USERID", user.get("USER_ID"));
        // Membership is created for the thread's current helpdesk.
        portalUser.set("HELPDESKID", MDHThreadLocal.getHelpdesk());
        portalUser.set("STATUS", "ACTIVE");
        DataObject membership = DataAccessUtil.getInstance().constructDataObject();
        membership.addRow(sdUser);
        membership.addRow(portalUser);
        // A separate add from the AaaUser one, so if it fails the user row already written stays.
        DataAccessUtil.getInstance().add(membership);
        logger.log(Level.INFO, "Requester {0} added as user {1}", new Object[] {requesterName, user.get("USER_ID")});
        return user.get("USER_ID").toString();
    }

    public String checkForUser(Long requesterId, String requesterName, WorkOrderForm form) throws Exception {
        return checkForUser(requesterId, requesterName);
    }

    /** Whether requesters are asked to take a survey (setting Enabled / Survey). */
    public boolean isSurveryEnabled() throws Exception {
        // Case-insensitive; a missing value gives false.
        return "true".equalsIgnoreCase(GlobalConfigUtil.getInstance().getGlobalConfigValue("Enabled", "Survey"));
    }

    /** False for a closed request when the user may not edit closed requests (EditClosedRequest); else true. */
    public boolean isEditableIfClosed(DataObject personalityDO) throws Exception {
        Object statusId = personalityDO.getFirstValue("WorkOrderStates", "STATUSID");
        // Closed is decided by the status's INTERNALNAME, not its display name; a request with no
        // status counts as open.
        boolean closed = statusId != null && "Closed".equals(getRequestValue("StatusDefinition", "INTERNALNAME", (Long) statusId, "STATUSID"));
        // The role is checked for the thread's current user.
        return !closed || ServiceDeskUtil.getInstance().isUserContainsRole("EditClosedRequest");
    }

    /** The given columns of the request's rows in the given tables, each table keyed by the request's id. */
    public DataObject getWorkOrderDO(Long workOrderId, HashMap<String, List<String>> tableColumns) throws Exception {
        DataObject workOrderDO = DataAccessUtil.getInstance().constructDataObject();
        for (Map.Entry<String, List<String>> table : tableColumns.entrySet()) {
            // RequestResolution keys the request by REQUESTID; every other table uses WORKORDERID.
            String idColumn = "RequestResolution".equals(table.getKey()) ? "REQUESTID" : "WORKORDERID";
            SelectQuery query = new SelectQueryImpl(Table.getTable(table.getKey()));
            // The id column is always selected, so every row keeps its key.
            query.addSelectColumn(Column.getColumn(table.getKey(), idColumn));
            for (String column : table.getValue()) {
                query.addSelectColumn(Column.getColumn(table.getKey(), column));
            }
            query.setCriteria(new Criteria(Column.getColumn(table.getKey(), idColumn), workOrderId, QueryConstants.EQUAL));
            // One query per table; merge gathers all the results into the single DataObject
            // returned.
            workOrderDO.merge(DataAccessUtil.getInstance().get(query));
        }
        return workOrderDO;
    }

    public void update(DataObject workOrderDO) throws Exception {
        DataAccessUtil.getInstance().update(workOrderDO);
    }

    /** Writes an operation on the request to its history (WorkOrderHistory) with the column's change (WorkOrderHistoryDiff). */
    public Long addWOHistoryAndDiff(Long userId, Long workOrderId, String operation, String columnName, String prevValue, String currentValue,
            String description) throws Exception {
        // History and diff go into one DataObject, so a single add writes both; the diff takes
        // HISTORYID from the history row, and the id read from that row after the add is returned.
        DataObject history = DataAccessUtil.getInstance().constructDataObject();
        Row historyRow = createHistoryRow(workOrderId, userId, operation, description);
        history.addRow(historyRow);
        Row diff = new Row("WorkOrderHistoryDiff");
        diff.set("HISTORYID", historyRow.get("HISTORYID"));
        diff.set("COLUMNNAME", columnName);
        diff.set("PREV_VALUE", prevValue);
        diff.set("CURRENT_VALUE", currentValue);
        history.addRow(diff);
        DataAccessUtil.getInstance().add(history);
        return historyRow.getLong("HISTORYID");
    }

    /** The display text of a request column's value: the name of a user, status, priority, ... for an id column; else the value. */
    public String resolveColumnValue(SDResourceBundle bundle, String columnName, Object value, HttpServletRequest request) throws Exception {
        if (value == null) {
            // A null value shows the localized not-assigned text, or the key itself when the
            // bundle lacks it.
            return bundle.getString("sdp.common.notassigned");
        }
        // Each entry holds a column, its lookup table, that table's id column and its name column;
        // for example, STATUSID 3 reads StatusDefinition.STATUSNAME where STATUSID = 3.
        String[][] references = {{"OWNERID", "AaaUser", "USER_ID", "FIRST_NAME"}, {"REQUESTERID", "AaaUser", "USER_ID", "FIRST_NAME"},
            {"CREATEDBYID", "AaaUser", "USER_ID", "FIRST_NAME"}, {"STATUSID", "StatusDefinition", "STATUSID", "STATUSNAME"},
            {"PRIORITYID", "PriorityDefinition", "PRIORITYID", "PRIORITYNAME"}, {"SITEID", "SiteDefinition", "SITEID", "NAME"}};
        for (String[] reference : references) {
            if (reference[0].equals(columnName)) {
                // The value must be numeric text; anything else throws NumberFormatException.
                Object name = getRequestValue(reference[1], reference[3], Long.valueOf(value.toString()), reference[2]);
                // An id with no row falls back to the raw value.
                return name == null ? String.valueOf(value) : name.toString();
            }
        }
        // Columns outside the table are shown as their plain value.
        return String.valueOf(value);
    }

    /** Whether the technician may raise a request for the requester: with site-restricted access, the requester's site must be one of theirs. */
    public boolean validateAllowedRequesterForUser(Long requesterId) throws Exception {
        // Users without site restriction may raise requests for any requester.
        if (!ServiceDeskUtil.getInstance().isRestrictedAccess("SDP_REQUEST")) {
            return true;
        }
        // A requester without a site gives -1, which passes only when the technician's sites have
        // that key.
        Long site = ServiceDeskUtil.getInstance().getUserSite(requesterId);
        return HdServiceDeskUtil.getInstance().getUserSites(ServiceDeskUtil.getInstance().getUserId()).containsKey(site);
    }

    /** Puts the request's resolution in the request attribute resolution. */
    public boolean setReqResolutionForm(Long workOrderId, HttpServletRequest request) throws Exception {
        // RequestResolution is keyed by REQUESTID; a null resolution removes the attribute, as
        // setAttribute with null does.
        request.setAttribute("resolution", getRequestValue("RequestResolution", "RESOLUTION", workOrderId, "REQUESTID"));
        return true;
    }

    /** Puts the request's history, oldest first, in the request attribute historyList: [operation, by, time, description] each. */
    public boolean setReqHistory(Long workOrderId, HttpServletRequest request) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("WorkOrderHistory"));
        query.addSelectColumn(Column.getColumn("WorkOrderHistory", "*"));
        query.setCriteria(new Criteria(Column.getColumn("WorkOrderHistory", "WORKORDERID"), workOrderId, QueryConstants.EQUAL));
        // Ascending HISTORYID puts the oldest entry first.
        query.addSortColumn(new SortColumn(Column.getColumn("WorkOrderHistory", "HISTORYID"), true));
        ArrayList<List<Object>> history = new ArrayList<>();
        Iterator rows = DataAccessUtil.getInstance().get(query).getRows("WorkOrderHistory");
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            // One user-name lookup runs for each history row.
            history.add(Arrays.asList(row.get("OPERATION"), HdServiceDeskUtil.getInstance().getUserName(row.getLong("OPERATIONOWNERID")),
                    row.get("OPERATIONTIME"), row.get("DESCRIPTION")));
        }
        request.setAttribute("historyList", history);
        return true;
    }

    /** Puts the request's values in the request attribute requestDetails (field name to display text); false when there is no such request. */
    public boolean setRequestFormValues(Long workOrderId, HttpServletRequest request, DataObject personalityDO) throws Exception {
        if (personalityDO == null || !personalityDO.containsTable("WorkOrder")) {
            return false;
        }
        // The bundle follows the call's locale, so the not-assigned text is localized.
        SDResourceBundle bundle = new SDResourceBundle(request);
        Row workOrder = personalityDO.getFirstRow("WorkOrder");
        Row states = personalityDO.getFirstRow("WorkOrderStates");
        Map<String, Object> details = new LinkedHashMap<>();
        details.put("WORKORDERID", workOrderId);
        details.put("TITLE", workOrder.get("TITLE"));
        details.put("DESCRIPTION", personalityDO.getFirstValue("WorkOrderToDescription", "FULLDESCRIPTION"));
        details.put("REQUESTERID", resolveColumnValue(bundle, "REQUESTERID", workOrder.get("REQUESTERID"), request));
        // Status, priority and owner come from WorkOrderStates; when that row is missing, each
        // shows the not-assigned text.
        for (String column : new String[] {"STATUSID", "PRIORITYID", "OWNERID"}) {
            details.put(column, resolveColumnValue(bundle, column, states == null ? null : states.get(column), request));
        }
        // The creation time is stored raw, without formatting.
        details.put("CREATEDTIME", workOrder.get("CREATEDTIME"));
        request.setAttribute("requestDetails", details);
        return true;
    }

    /** Whether the time falls within the helpdesk's operational hours (OperationalHoursDef); always when it keeps none. */
    public boolean checkOperationalTime(long time, Long siteId) throws Exception {
        // Only the first OperationalHoursDef row of the current helpdesk is used.
        Row hours = ServiceDeskUtil.getInstance().getOperationalHoursDO(MDHThreadLocal.getHelpdesk()).getFirstRow("OperationalHoursDef");
        if (hours == null) {
            return true;
        }
        // The time is converted in the server's default time zone.
        LocalTime at = Instant.ofEpochMilli(time).atZone(ZoneId.systemDefault()).toLocalTime();
        // The start is inclusive and the end exclusive; for example, with 09:00 to 17:00, both
        // 09:00 and 16:59 pass but 17:00 does not. STARTTIME and ENDTIME must be ISO text such as
        // "09:00", otherwise parse throws.
        return !at.isBefore(LocalTime.parse(hours.getString("STARTTIME"))) && at.isBefore(LocalTime.parse(hours.getString("ENDTIME")));
    }
}
