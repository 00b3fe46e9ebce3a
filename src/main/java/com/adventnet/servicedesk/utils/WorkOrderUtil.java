package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.utils.workorder.RequestUDFUtil;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.servlet.http.HttpServletRequest;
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

    public static synchronized WorkOrderUtil getInstance() {
        if (workOrderUtil == null) {
            workOrderUtil = new WorkOrderUtil();
        }
        return workOrderUtil;
    }

    /** True when the request exists and is not in the trash (a request in the trash is no longer ISPARENT). */
    public boolean checkTrash(long workOrderId) throws DataAccessException {
        Row workOrder = getWorkOrder(workOrderId);
        return workOrder != null && Boolean.TRUE.equals(workOrder.getBoolean("ISPARENT"));
    }

    /**
     * True when the current user may see the request: a technician holding the ViewRequests role, or
     * the request's requester or creator.
     */
    public boolean checkUserAccessPersmission(Long workOrderId) throws DataAccessException {
        Row workOrder = getWorkOrder(workOrderId);
        if (workOrder == null) {
            return false;
        }
        ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
        Long userId = sdUtil.getUserId();
        if (sdUtil.isTechnician() && sdUtil.isUserContainsRole("ViewRequests", userId)) {
            return true;
        }
        return userId.equals(workOrder.getLong("REQUESTERID")) || userId.equals(workOrder.getLong("CREATEDBYID"));
    }

    private Row getWorkOrder(Long workOrderId) throws DataAccessException {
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
        String[][] guarded = {{"Closed", "ClosingRequest"}, {"Resolved", "ResolvingRequest"}, {"Cancelled", "CancelRequest"}};
        SDAuthorizationUtil authorization = HdServiceDeskUtil.getSDAuthorizationUtil();
        for (String[] status : guarded) {
            Criteria internal = new Criteria(Column.getColumn("StatusDefinition", "INTERNALNAME"), status[0], QueryConstants.EQUAL);
            Object id = DBUtilities.getInstance().getResultObject("StatusDefinition", internal, "STATUSID");
            if (id != null && !id.equals(statusId) && !authorization.isUserPermitted(request, status[1])) {
                statuses.remove(id);
            }
        }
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
        Hashtable result = new Hashtable(definition);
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
            Criteria active = new Criteria(Column.getColumn(tableName, "ISDELETED"), Boolean.TRUE, QueryConstants.NOT_EQUAL);
            criteria = criteria == null ? active : criteria.and(active);
        }
        Hashtable definition = new Hashtable();
        Iterator rows = DataAccessUtil.getInstance().get(tableName, criteria).getRows(tableName);
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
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
        return DBUtilities.getInstance().getResultObject(tableName, new Criteria(Column.getColumn(tableName, idColumn), id, QueryConstants.EQUAL), columnName);
    }

    public String getSLAName(Long slaId) throws Exception {
        return (String) getRequestValue("SLADefinition", "SLANAME", slaId, "SLAID");
    }

    /** A time span in milliseconds as hours and minutes, e.g. "2 hrs 5 min". */
    public static String getDisplayTime(Long millis) {
        long minutes = millis == null ? 0 : millis / 60000;
        return (minutes / 60) + " hrs " + (minutes % 60) + " min";
    }

    /** Whether resolved requests are closed by ageing (setting Aging_Enabled / Request_Closure). */
    public boolean isAgingEnabled() throws Exception {
        return "true".equalsIgnoreCase(GlobalConfigUtil.getInstance().getGlobalConfigValue("Aging_Enabled", "Request_Closure"));
    }

    /** A request with its states, group, resolution, description, life cycle and additional fields. */
    public DataObject getWorkOrderPersonality(Long woId) throws Exception {
        String udfTable = RequestUDFUtil.getInstance().getUDFTableList(true, false, false, false).get(0);
        return DataAccessUtil.getInstance().get(WOTemplateUtil.getInstance().getWorkOrderSQL(String.valueOf(woId), udfTable));
    }

    /**
     * Categories, their subcategories and items that are not deleted:
     * {categoryId: [name, {subcategoryId: [name, {itemId: [name]}]}]}.
     */
    public JSONObject getCSIModel() throws Exception {
        JSONObject model = new JSONObject();
        Map<Object, Object> categories = sorted(categoryDefinition());
        for (Map.Entry<Object, Object> category : categories.entrySet()) {
            JSONObject subCategories = new JSONObject();
            for (Map.Entry<Object, Object> subCategory : sorted(subCategoryDefinition((Long) category.getKey(), false)).entrySet()) {
                JSONObject items = new JSONObject();
                for (Map.Entry<Object, Object> item : sorted(itemDefinition((Long) subCategory.getKey(), false)).entrySet()) {
                    items.put(item.getKey().toString(), new JSONArray().put(item.getValue()));
                }
                subCategories.put(subCategory.getKey().toString(), new JSONArray().put(subCategory.getValue()).put(items));
            }
            model.put(category.getKey().toString(), new JSONArray().put(category.getValue()).put(subCategories));
        }
        return model;
    }

    private static Map<Object, Object> sorted(Hashtable definition) {
        Map<Object, Object> sorted = new LinkedHashMap<>();
        ArrayList keys = new ArrayList(definition.keySet());
        keys.sort(null);
        for (Object key : keys) {
            sorted.put(key, definition.get(key));
        }
        return sorted;
    }

    /** The request additional-field table that holds the column; the request table when none does. */
    public String getCommonUDFTableName(String columnName, boolean fromArchive) throws Exception {
        ArrayList<String> tables = RequestUDFUtil.getInstance().getUDFTableList(true, false, true, true);
        Criteria criteria = new Criteria(Column.getColumn("ColumnAliases", "COLUMNNAME"), columnName, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), tables.toArray(), QueryConstants.IN));
        String table = (String) DBUtilities.getInstance().getResultObject("ColumnAliases", criteria, "TABLENAME");
        logger.log(Level.FINE, "UDF table of {0}: {1}", new Object[] {columnName, table});
        return table == null ? tables.get(0) : table;
    }

    public Long getWorkOrderRequesterID(Long workOrderId) throws Exception {
        return (Long) getRequestValue("WorkOrder", "REQUESTERID", workOrderId, "WORKORDERID");
    }

    public Long getWorkorderSiteId(Long workOrderId) throws Exception {
        return (Long) getRequestValue("WorkOrder", "SITEID", workOrderId, "WORKORDERID");
    }

    /** The rows of the request in the tables given, with the columns given for each. */
    public DataObject getWorkOrderDO(Long workOrderId, java.util.HashMap<String, java.util.List<String>> tableColumns) throws Exception {
        com.adventnet.ds.query.SelectQuery query = new com.adventnet.ds.query.SelectQueryImpl(com.adventnet.ds.query.Table.getTable("WorkOrder"));
        for (String table : tableColumns.keySet()) {
            if (!"WorkOrder".equalsIgnoreCase(table)) {
                query.addJoin(new com.adventnet.ds.query.Join("WorkOrder", table, new String[] {"WORKORDERID"}, new String[] {"WORKORDERID"}, com.adventnet.ds.query.Join.LEFT_JOIN));
            }
            query.addSelectColumn(Column.getColumn(table, "WORKORDERID"));
            for (String column : tableColumns.get(table)) {
                query.addSelectColumn(Column.getColumn(table, column));
            }
        }
        query.setCriteria(new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), workOrderId, QueryConstants.EQUAL));
        return DataAccessUtil.getInstance().get(query);
    }

    /** The request itself when it exists and is no child (ISPARENT), else null. */
    public Long checkParentRequest(Long workOrderId) throws Exception {
        Object isParent = getRequestValue("WorkOrder", "ISPARENT", workOrderId, "WORKORDERID");
        return Boolean.TRUE.equals(isParent) ? workOrderId : null;
    }

    /** The closure code of that name, or null. */
    public Long getClosureCodeId(String closureCodeName) throws Exception {
        Row row = DataAccessUtil.getInstance().get("RequestClosureCode", new Criteria(Column.getColumn("RequestClosureCode", "NAME"), closureCodeName, QueryConstants.EQUAL)).getFirstRow("RequestClosureCode");
        return row == null ? null : (Long) row.get("CLOSURECODEID");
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
            approvers.add(row.get("ORGROLEID") != null ? row.get("ORGROLEID") + "_orgRoleId" : String.valueOf(row.get("APPROVERID")));
        }
        return approvers;
    }
}
