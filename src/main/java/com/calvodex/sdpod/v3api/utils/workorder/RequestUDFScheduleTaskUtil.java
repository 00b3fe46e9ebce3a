/*
 * Moves each request's old custom-field values, meaning additional fields, multi-select rows,
 * service catalog tables and resource question answers, into the new field tables, then removes
 * the old columns and tables and emails an alert when something fails. migrateRequestUDF fetches
 * batches of unmigrated request ids for the current helpdesk and passes each one to
 * migrateRequest. That method loads the old rows, converts them through the
 * RequestUDFMigrationMapping rows and writes the new rows together with the status in
 * RequestUDFMigration. Pick-list text is turned into ids through an LRU cache that
 * checkAndAddPickListCache must fill before getPickListKeyValue reads it. Cleanup runs through
 * alterExistingTableAndColumns, dropOldUDFTables and notifySystemErrorIfPresent.
 */
package com.calvodex.sdpod.v3api.utils.workorder;

import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.common.util.CustomModuleConstants;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.collections.LRUCache;
import com.calvodex.sdpod.v3api.utils.DButilities;
import com.calvodex.servicedesk.helpdesk.task.RequestConversationMigrationTask;
import com.calvodex.servicedesk.utils.CustomModuleUtil;
import com.calvodex.servicedesk.utils.RequestTemplateCacheUtil;
import com.calvodex.servicedesk.utils.SDTxHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One shared instance holds the pick-list cache and the entity ids; migrateRequest is synchronized
 * on that instance, so requests are migrated one at a time even when several callers share it.
 */
public class RequestUDFScheduleTaskUtil {
    
    private static  Logger logger = Logger.getLogger(RequestUDFScheduleTaskUtil.class.getName());
    
    /**
     * Size of each batch that getUnmigratedRequestIDS fetches, passed as the Range size, so one
     * pass of migrateRequestUDF handles at most 100 requests before it fetches again.
     */
    private int noOfRequestMigratedAtOnce = 100;
    
    /**
     * Maps "fieldID.lowercased option text" to a PickListID, with a capacity argument of 10000;
     * for field 301 and option "High" the key is "301.high". getPickListKeyValue only reads this
     * map, so a value must go through checkAndAddPickListCache first or the lookup returns null.
     */
    private LRUCache<String, Long> udfOptionVsIDCache = new LRUCache<>(10000);
    
     /**
      * Entity ids of product and software, read once when the instance is built;
      * populateResourceQuestionData compares them by value with REFERENCE_ENTITY_ID to tell
      * product and software answers apart.
      */
     private Long productId = CustomModuleUtil.getEntityID("product");
    private Long softwareId = CustomModuleUtil.getEntityID("software");
    
    /**
     * Built lazily by getInstance under the class lock.
     */
    private static RequestUDFScheduleTaskUtil requestUDFScheduleTaskUtil = null;

    /** The entity ids in the field initializers are read from the database, which may fail. */
    private RequestUDFScheduleTaskUtil() throws Exception {
    }
    
    /**
     * The first call builds the instance, which runs the field initializers and their database
     * reads; if they throw, the field stays null and the next call tries again.
     */
    public static synchronized RequestUDFScheduleTaskUtil getInstance() throws Exception {
        if (requestUDFScheduleTaskUtil == null) {
            requestUDFScheduleTaskUtil = new RequestUDFScheduleTaskUtil();
        }
        return requestUDFScheduleTaskUtil;
    }
    
    /**
     * Works in batches until no unmigrated request is left for the helpdesk or the task reports
     * that its time limit has passed. The limit is checked only between batches, so a started
     * batch of up to 100 requests always runs to its end. Each request is tried at most twice;
     * both failures are logged and the loop moves on.
     */
    public void migrateRequestUDF(RequestConversationMigrationTask requestConversationMigrationTask) throws Exception{
        ArrayList<Long> unmigratedRequestIDS = getUnmigratedRequestIDS();
        boolean isPendingforService = unmigratedRequestIDS.size() > 0;
        while (isPendingforService && !requestConversationMigrationTask.isTimeLimitExceeded()) {
            for (long requestID : unmigratedRequestIDS) {
                try {
                    migrateRequest(requestID);
                } catch (Exception e) {
                    logger.log(Level.SEVERE, "Exception occurred while migrating the request {0}", requestID);
                    e.printStackTrace();
                    try {
                        logger.log(Level.SEVERE, "Trying the migration of the request ID {0} for the second time ", requestID);
                        // The retry is not skipped by migrateRequest's early return, because a
                        // request whose first attempt failed is marked migrated with
                        // IS_ERROR_OCCURRED true, and only the migrated-without-error state is
                        // skipped.
                        migrateRequest(requestID);
                    } catch (Exception ex) {
                        logger.log(Level.SEVERE, "Exception occurred while migrating the request {0} for the second time", requestID);
                        ex.printStackTrace();
                    }
                }
            }
            // Short pause before the next query; the next fetch leaves out every request whose
            // status was set to migrated, whether it succeeded or failed, which keeps the loop
            // from picking up the same ids again.
            Thread.sleep(100);
            unmigratedRequestIDS = getUnmigratedRequestIDS();
            isPendingforService = unmigratedRequestIDS.size() > 0;
        }
    }

    /**
     * Migrates one request in one transaction: it builds every new row in memory, then writes the
     * status update and the new rows at the end. It returns at once when the request has no
     * tracking row or is already migrated without error; requests marked with an error are
     * migrated again.
     */
    public synchronized void migrateRequest(long requestID) throws Exception {
        Row requestUDFMigrationRow = getRequestUDFMigration(requestID);
        if(null == requestUDFMigrationRow){
            return;
        }
        boolean isMigrated = requestUDFMigrationRow.getBoolean("IS_MIGRATED");
        boolean isErrorOccurred = requestUDFMigrationRow.getBoolean("IS_ERROR_OCCURRED");
        if(isMigrated && !isErrorOccurred){
            return;
        }
        // The first lambda does the work; the second one receives the exception and records the
        // failure on the tracking row.
        SDTxHandler.runInTransaction(()->{
            Long templateID = requestUDFMigrationRow.getLong("TEMPLATEID");
            // One joined query loads the old values from every old table this request can have,
            // based on whether its template is a service catalog template.
            DataObject oldDataObject = getDataObjectForRequest(requestID, templateID);
            DataObject newDataObject = DataAccess.constructDataObject();
            // Keeps only the mapping rows of the current helpdesk, filtered in memory from the
            // cached mapping table.
            Criteria tempCriteria = new Criteria(Column.getColumn("RequestUDFMigrationMapping", "HELPDESKID"), MDHThreadLocal.getHelpdesk(), QueryConstants.EQUAL);
            DataObject tempMappingDO = getMappingTableDO().getDataObject("RequestUDFMigrationMapping", tempCriteria);
            Iterator<Row> mappingRows = tempMappingDO.getRows("RequestUDFMigrationMapping");
            if (null != mappingRows) {
                while (mappingRows.hasNext()) {
                    Row mappingRow = mappingRows.next();
                    String oldTableName = mappingRow.getString("OLDTABLENAME");
                    String newTableName = mappingRow.getString("NEWTABLENAME");
                    String oldColumnName = mappingRow.getString("OLDCOLUMNNAME");
                    String newColumnName = mappingRow.getString("NEWCOLUMNNAME");
                    String fieldTypeStr = mappingRow.getString("FIELD_TYPE");
                    CustomModuleConstants.CustomFieldType fieldType = CustomModuleConstants.CustomFieldType.getFieldType(fieldTypeStr);
                    // Mappings whose target is the Request_Additional_Fields_1 table copy nothing
                    // here; alterExistingTableAndColumns also leaves that target out when it
                    // deletes old columns.
                    if (newTableName.startsWith("Request_Additional_Fields_1")) {
                        continue;
                    }
                    // Values mapped from WorkOrder_Fields are read from the helpdesk's dynamic
                    // Request_Additional_Fields_1 table, the name under which
                    // getDataObjectForRequest loaded them.
                    if (oldTableName.startsWith("WorkOrder_Fields")) {
                        oldTableName = MDHSettings.getInstance().getDynamicTableName("Request_Additional_Fields_1");
                    }
                    // The old tables are joined with a left join, so a table with no row for this
                    // request is absent and its mappings are skipped.
                    if (oldDataObject.containsTable(oldTableName)) {
                        Row oldTableRow = oldDataObject.getFirstRow(oldTableName);
                        Row newTableRow = null;
                        // One row per new table is reused across mappings, so every column that
                        // maps into the same table ends up in a single row keyed by WORKORDERID.
                        if (newDataObject.containsTable(newTableName)) {
                            newTableRow = newDataObject.getFirstRow(newTableName);
                        } else {
                            newTableRow = new Row(newTableName);
                            newTableRow.set("WORKORDERID", requestID);
                            newDataObject.addRow(newTableRow);
                        }
                        // COLUMNALIASESID acts as the field id for pick-list lookups and is the
                        // first part of the cache key.
                        long fieldID = mappingRow.getLong("COLUMNALIASESID");
                        // Selectable fields store pick-list ids instead of text; the other field
                        // types copy the old value unchanged.
                        if (fieldType.isSelectable()) {
                            if(CustomModuleConstants.CustomFieldType.PICK_LIST.equals(fieldType) || CustomModuleConstants.CustomFieldType.RADIO.equals(fieldType)){
                                String oldOption = oldTableRow.getString(oldColumnName);
                                if(null == oldOption || oldOption.trim().isEmpty()){
                                    continue;
                                }
                                oldOption = oldOption.trim();
                                // Caching first is required: it loads the option's id from
                                // Request_UDF_PickListValues, or creates the option there, so that
                                // the lookup on the next line can find it.
                                checkAndAddPickListCache(fieldID,new JSONArray().put(oldOption));
                                newTableRow.set(newColumnName, getPickListKeyValue(fieldID,oldOption));
                            }
                            else if(CustomModuleConstants.CustomFieldType.CHECK_BOX.equals(fieldType) || CustomModuleConstants.CustomFieldType.MULTI_SELECT.equals(fieldType)){
                                // Multi-value fields hold options separated by ";", and each
                                // option takes its own row of the new table. For "A;B;C", A's id
                                // goes into the row that is already there and B and C each get a
                                // new row; a second multi-value mapping to the same table fills
                                // its column into those same rows in order.
                                String oldString = oldTableRow.getString(oldColumnName);
                                if(null == oldString || oldString.isEmpty()){
                                    continue;
                                }
                                JSONArray jsonArray = splitStringasJSONArray(oldString);
                                checkAndAddPickListCache(fieldID,jsonArray);
                                int jsonArrayLength = jsonArray.length();
                                // The iterator also covers the row created above for this request,
                                // so the first non-blank option is written into that row.
                                Iterator newDORows = newDataObject.getRows(newTableName);
                                for (int index = 0; index < jsonArrayLength; index++) {
                                    String oldOption = jsonArray.getString(index);
                                    oldOption = oldOption.trim();
                                    if (null == oldOption || oldOption.isEmpty()) {
                                        continue;
                                    }
                                    Long convertedID = getPickListKeyValue(fieldID, oldOption);
                                    if (newDORows.hasNext()) {
                                        Row row = (Row) newDORows.next();
                                        row.set(newColumnName, convertedID);
                                        newDataObject.updateRow(row);
                                    } else {
                                        Row row = new Row(newTableName);
                                        row.set("WORKORDERID", oldTableRow.get("WORKORDERID"));
                                        row.set(newColumnName, convertedID);
                                        newDataObject.addRow(row);
                                    }
                                }

                            }
                        } else {
                            newTableRow.set(newColumnName, oldTableRow.get(oldColumnName));
                        }
                        // Marks the shared row as changed so that DataAccess.add includes the
                        // values set in this step.
                        newDataObject.updateRow(newTableRow);
                    }
                }
            }
            // Resource question answers are added to the same object before the write, so they are
            // committed or lost together with the field values.
            populateResourceQuestionData(newDataObject, requestID,templateID);
            // Sets the request to migrated with no error, stamps the time and resets
            // IS_MIGRATED_IN_PPM. This runs in the same transaction as the row insert that
            // follows.
            UpdateQuery updateQuery = new UpdateQueryImpl("RequestUDFMigration");
            updateQuery.setCriteria(new Criteria(Column.getColumn("RequestUDFMigration", "WORKORDERID"), requestID, QueryConstants.EQUAL));
            updateQuery.setUpdateColumn("IS_MIGRATED", true);
            updateQuery.setUpdateColumn("IS_MIGRATED_IN_PPM", false);
            updateQuery.setUpdateColumn("IS_ERROR_OCCURRED", false);
            updateQuery.setUpdateColumn("MIGRATED_TIME", System.currentTimeMillis());
            DataAccess.update(updateQuery);
            DataAccess.add(newDataObject);
        }, (e)->{
                    // Failure path: the request is still marked migrated, so
                    // getUnmigratedRequestIDS stops returning it, but IS_ERROR_OCCURRED is set
                    // true, which makes isAnyErrorOccurred block dropOldUDFTables. If this update
                    // fails as well, the error is only logged.
                    UpdateQuery updateQuery = new UpdateQueryImpl("RequestUDFMigration");
                    updateQuery.setCriteria(new Criteria(Column.getColumn("RequestUDFMigration", "WORKORDERID"), requestID, QueryConstants.EQUAL));
                    updateQuery.setUpdateColumn("IS_MIGRATED", true);
                    updateQuery.setUpdateColumn("IS_MIGRATED_IN_PPM", false);
                    updateQuery.setUpdateColumn("IS_ERROR_OCCURRED", true);
                    updateQuery.setUpdateColumn("MIGRATED_TIME", System.currentTimeMillis());
                    logger.log(Level.SEVERE, "Error occurred during the migration : {0}", e);
                    e.printStackTrace();
                    try {
                        DataAccess.update(updateQuery);
                    } catch (DataAccessException ex) {
                        logger.log(Level.SEVERE, "Error Occurred in marking the error ");
                        ex.printStackTrace();
                    }
                    logger.log(Level.SEVERE, "Error Occurred in the schedule migration");
        });
    }

    /**
     * Splits on ";" after trimming the whole string; the items themselves are not trimmed. " x;y;
     * " becomes "x;y;", which splits into ["x","y"] because Java drops trailing empty strings,
     * while "a;;b" keeps an empty middle item. Null or blank input gives an empty array.
     */
    private JSONArray splitStringasJSONArray(String semiColanSeparatedString) {
        JSONArray finalArray = new JSONArray();
        if (null != semiColanSeparatedString && semiColanSeparatedString.trim().length() > 0) {
            semiColanSeparatedString = semiColanSeparatedString.trim();
            String[] items = semiColanSeparatedString.split(";");
            for (String item : items) {
                finalArray.put(item);
            }
        }
        return finalArray;
    }

    /**
     * Reads the template's flag from the cached template list; an unknown template counts as not a
     * catalog template.
     */
    private Boolean isServiceCatalog(long templateID) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"), templateID, QueryConstants.EQUAL);
        Row row = getRequestTemplateCache().getRow("RequestTemplate_List", criteria);
        if (null != row) {
            return row.getBoolean("IS_CATALOG_TEMPLATE");
        }
        return false;
    }

    /**
     * Returns the template's parent service, or null when the template is not in the cached list.
     */
    private Long getServiceIdforTemplate(long templateID) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"), templateID, QueryConstants.EQUAL);
        Row row = getRequestTemplateCache().getRow("RequestTemplate_List", criteria);
        if (null != row) {
            return row.getLong("PARENT_SERVICE");
        }
        return null;
    }

    /**
     * Loads TEMPLATEID, PARENT_SERVICE and IS_CATALOG_TEMPLATE for every template once and stores
     * them in CacheUtil under a fixed name, listed against RequestTemplate_List; later calls reuse
     * the cached object.
     */
    private DataObject getRequestTemplateCache() throws Exception {
        String cacheName = "RRAFTemplateCache";
        DataObject requestTemplateListDOCache = (DataObject) CacheUtil.getFromCache(cacheName);
        if (requestTemplateListDOCache == null) {
            SelectQuery sql = new SelectQueryImpl(Table.getTable("RequestTemplate_List"));
            sql.addSelectColumn(Column.getColumn("RequestTemplate_List", "TEMPLATEID"));
            sql.addSelectColumn(Column.getColumn("RequestTemplate_List", "PARENT_SERVICE"));
            sql.addSelectColumn(Column.getColumn("RequestTemplate_List", "IS_CATALOG_TEMPLATE"));
            requestTemplateListDOCache = DataAccess.get(sql);
            CacheUtil.addToCache(cacheName, requestTemplateListDOCache, Arrays.asList(new String[]{"RequestTemplate_List"}));
        }
        return requestTemplateListDOCache;
    }

    /**
     * Collects the FIELD_NAME values that start with "udf" from the template's Technician view
     * layout, found by the template name; it returns an empty list when the layout has no
     * Form_Customizer rows.
     */
    private ArrayList<String> getAllowedFieldsForRequestTemplate(Long templateId) throws Exception {
        ArrayList<String> allowedFields = new ArrayList<>();
        String templateName = getTemplateName(templateId);
        DataObject formCustomizerDO = WOTemplateUtil.getInstance().getFormCustomizerDO(templateName, "Technician", "view");
        if (formCustomizerDO.containsTable("Form_Customizer")) {
            Iterator formCustIter = formCustomizerDO.getRows("Form_Customizer");
            while (formCustIter.hasNext()) {
                Row formCustRow = (Row) formCustIter.next();
                String fieldName = (String) formCustRow.get("FIELD_NAME");
                if (fieldName.startsWith("udf")) {
                    allowedFields.add(fieldName);
                }
            }
        }
        return allowedFields;
    }

    /**
     * Queries the database directly, without the cache, and returns null when no template has this
     * id.
     */
    public String getTemplateName(Long templateID) throws Exception {
        SelectQuery sql = new SelectQueryImpl(Table.getTable("RequestTemplate_List"));
        sql.addSelectColumn(Column.getColumn("RequestTemplate_List", "TEMPLATEID"));
        sql.addSelectColumn(Column.getColumn("RequestTemplate_List", "TEMPLATENAME"));
        sql.setCriteria(new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"), templateID, QueryConstants.EQUAL));
        DataObject templateDO = DataAccess.get(sql);
        if (templateDO != null && templateDO.containsTable("RequestTemplate_List")) {
            return templateDO.getFirstRow("RequestTemplate_List").getString("TEMPLATENAME");
        }
        return null;
    }

    /**
     * Returns the tracking row with its migration flags and template id, or null when the request
     * has no tracking row, which makes migrateRequest skip it.
     */
    private Row getRequestUDFMigration(long requestID) throws Exception {
        SelectQuery sql = new SelectQueryImpl(Table.getTable("RequestUDFMigration"));
        sql.addSelectColumn(Column.getColumn("RequestUDFMigration", "WORKORDERID"));
        sql.addSelectColumn(Column.getColumn("RequestUDFMigration", "IS_MIGRATED"));
        sql.addSelectColumn(Column.getColumn("RequestUDFMigration", "IS_ERROR_OCCURRED"));
        sql.addSelectColumn(Column.getColumn("RequestUDFMigration", "TEMPLATEID"));
        sql.setCriteria(new Criteria(Column.getColumn("RequestUDFMigration", "WORKORDERID"), requestID, QueryConstants.EQUAL));
        DataObject dataObject = DataAccessUtil.getInstance().get(sql);
        if (dataObject.containsTable("RequestUDFMigration")) {
            Row row = dataObject.getFirstRow("RequestUDFMigration");
            if (row != null) {
                return row;
            }
        }
        return null;
    }

    /**
     * Builds the query for the request's old values. WorkOrder is left-joined with the helpdesk's
     * Request_Additional_Fields_1 and WorkOrder_Multi_Fields tables, and for catalog templates
     * also with ServiceCatalog_Fields and the service's own dynamic table. Thanks to the left
     * joins, a missing table row only leaves that table out of the result and never drops the
     * request.
     */
    private DataObject getDataObjectForRequest(long requestID, long templateID) throws Exception {
        Long serviceID = getServiceIdforTemplate(templateID);
        boolean isServiceCatalogTemplate = isServiceCatalog(templateID);
        String[] joinColumnName = {"WORKORDERID"};
        SelectQuery sql = new SelectQueryImpl(Table.getTable("WorkOrder"));
        sql.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
        sql.addJoin(new Join("WorkOrder", MDHSettings.getInstance().getDynamicTableName("Request_Additional_Fields_1"), joinColumnName, joinColumnName, Join.LEFT_JOIN));
        sql.addSelectColumn(Column.getColumn(MDHSettings.getInstance().getDynamicTableName("Request_Additional_Fields_1"), "*"));
        sql.addJoin(new Join("WorkOrder", MDHSettings.getInstance().getDynamicTableName("WorkOrder_Multi_Fields"), joinColumnName, joinColumnName, Join.LEFT_JOIN));
        sql.addSelectColumn(Column.getColumn(MDHSettings.getInstance().getDynamicTableName("WorkOrder_Multi_Fields"), "*"));
        if (isServiceCatalogTemplate) {
            sql.addJoin(new Join("WorkOrder", MDHSettings.getInstance().getDynamicTableName("ServiceCatalog_Fields"), joinColumnName, joinColumnName, Join.LEFT_JOIN));
            sql.addSelectColumn(Column.getColumn(MDHSettings.getInstance().getDynamicTableName("ServiceCatalog_Fields"), "*"));
            String serviceDynamicTable = getServiceTable(serviceID);
            sql.addJoin(new Join("WorkOrder", serviceDynamicTable, joinColumnName, joinColumnName, Join.LEFT_JOIN));
            sql.addSelectColumn(Column.getColumn(serviceDynamicTable, "*"));
        }
        sql.setCriteria(new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), requestID, QueryConstants.EQUAL));
        return DataAccess.get(sql);
    }

    /**
     * Finds the service's dynamic table in the cached ServiceMetaTable and DynamicTables data,
     * using the row marked as the first table that is neither an archive table nor a PM task
     * table. It returns an empty string when no row matches.
     */
    private String getServiceTable(long serviceID) throws Exception {
        String tableName = "";
        DataObject tempDO = getServiceDynamicTableDO();
        Join jDynaTbl = new Join("ServiceMetaTable", "DynamicTables", new String[]{"TABLE_ID"}, new String[]{"DYNAMIC_TABLE_ID"}, 2);
        Criteria ftcr = new Criteria(Column.getColumn("ServiceMetaTable", "SERVICEID"), serviceID, QueryConstants.EQUAL);
        ftcr = ftcr.and(new Criteria(Column.getColumn("ServiceMetaTable", "FIRST_TABLE"), Boolean.TRUE, QueryConstants.EQUAL));
        ftcr = ftcr.and(new Criteria(Column.getColumn("ServiceMetaTable", "IS_ARCHIVE_TABLE"), Boolean.FALSE, QueryConstants.EQUAL));
        ftcr = ftcr.and(new Criteria(Column.getColumn("ServiceMetaTable", "IS_PMTASK_TABLE"), Boolean.FALSE, QueryConstants.EQUAL));
        Row serRow = tempDO.getRow("DynamicTables", ftcr, jDynaTbl);
        if (serRow != null) {
            tableName = (String) serRow.get("TABLENAME");
        }
        return tableName;
    }

    /**
     * Caches ServiceMetaTable joined with the id and name columns of DynamicTables, listed against
     * both tables; getServiceTable filters it in memory for each request.
     */
    private DataObject getServiceDynamicTableDO() throws Exception {
        String cacheName = "RRAFMigrationDynamicTableDO";
        DataObject serviceDynamicTableDOCache = (DataObject) CacheUtil.getFromCache(cacheName);
        if (serviceDynamicTableDOCache != null) {
            return serviceDynamicTableDOCache;
        }
        SelectQuery sql = new SelectQueryImpl(Table.getTable("ServiceMetaTable"));
        Join jDynaTbl = new Join("ServiceMetaTable", "DynamicTables", new String[]{"TABLE_ID"}, new String[]{"DYNAMIC_TABLE_ID"}, 2);
        sql.addJoin(jDynaTbl);
        sql.addSelectColumn(Column.getColumn("ServiceMetaTable", "*"));
        sql.addSelectColumn(Column.getColumn("DynamicTables", "DYNAMIC_TABLE_ID"));
        sql.addSelectColumn(Column.getColumn("DynamicTables", "TABLENAME"));
        serviceDynamicTableDOCache = DataAccess.get(sql);
        CacheUtil.addToCache(cacheName, serviceDynamicTableDOCache, Arrays.asList(new String[]{"DynamicTables", "ServiceMetaTable"}));
        return serviceDynamicTableDOCache;
    }
    
    /**
     * Returns up to noOfRequestMigratedAtOnce ids whose IS_MIGRATED is false, limited through the
     * WorkOrder join to the current helpdesk and sorted by WORKORDERID. It returns an empty list
     * when none are left, which ends migrateRequestUDF's loop.
     */
    private ArrayList<Long> getUnmigratedRequestIDS() throws Exception{
        ArrayList<Long> unMigratedRequestIDS = new ArrayList<>();
        SelectQuery sql = new SelectQueryImpl(Table.getTable("RequestUDFMigration"));
        sql.addSelectColumn(Column.getColumn("RequestUDFMigration", "WORKORDERID"));
        sql.addSortColumn(new SortColumn(Column.getColumn("RequestUDFMigration", "WORKORDERID"),Boolean.FALSE));
        String[] joinColumnName = {"WORKORDERID"};
        sql.addJoin(new Join("RequestUDFMigration", "WorkOrder", joinColumnName, joinColumnName, 1));
        Criteria criteria = new Criteria(Column.getColumn("RequestUDFMigration", "IS_MIGRATED"), false, QueryConstants.EQUAL);
        criteria = criteria.and(new Criteria(Column.getColumn("WorkOrder", "HELPDESKID"), MDHThreadLocal.getHelpdesk(), QueryConstants.EQUAL));
        sql.setCriteria(criteria);
        sql.setRange(new Range(0, noOfRequestMigratedAtOnce));
        DataObject dataObject = DataAccessUtil.getInstance().get(sql);
        if (dataObject.containsTable("RequestUDFMigration")) {
            Iterator<Row> rows = dataObject.getRows("RequestUDFMigration");
            if (null != rows) {
                while (rows.hasNext()) {
                    Row row = rows.next();
                    long workOrderID = row.getLong("WORKORDERID");
                    unMigratedRequestIDS.add(workOrderID);
                }
            }
        }
        return unMigratedRequestIDS;
    }
    
    /**
     * Makes sure that each given option of a field has a cached PickListID. It queries only when
     * at least one non-blank value is missing from the cache. Values already in the database are
     * cached under their lowercased text; the rest become new pick-list rows with VALUE_INDEX -1
     * and IS_DELETED true, and their ids are cached after the insert. For field 301 with
     * ["High","Low"], where only "high" is cached, the query covers both values.
     */
    public void checkAndAddPickListCache(long fieldID, JSONArray values) throws Exception {
        List<String> valuesToCache = new ArrayList<>();
        int valuesLength = values.length();
        boolean hasAnUncachedValue = false;
        for (int i = 0; i < valuesLength; i++) {
            valuesToCache.add(values.optString(i));
            // The check lowercases the value but does not trim it, and only a value that is still
            // non-blank after trimming causes a database query.
            if (!udfOptionVsIDCache.containsKey(fieldID+"."+values.optString(i).toLowerCase())) {
                String oldOption = values.optString(i);
                oldOption = oldOption.trim();
                if (null != oldOption && !oldOption.isEmpty()) {
                    hasAnUncachedValue = true;
                }
            }
        }
        if (hasAnUncachedValue) {
            try {
                SelectQuery pickListQuery = new SelectQueryImpl(Table.getTable("Request_UDF_PickListValues"));
                pickListQuery.addSelectColumn(Column.getColumn("Request_UDF_PickListValues", "PickListID"));
                pickListQuery.addSelectColumn(Column.getColumn("Request_UDF_PickListValues", "VALUE"));
                Criteria pickListCriteria = new Criteria(Column.getColumn("Request_UDF_PickListValues", "FIELD_ID"), fieldID, QueryConstants.EQUAL);
                // The IN list holds every given value, cached or not, so one query can refresh all
                // of them.
                pickListCriteria = pickListCriteria.and(Column.getColumn("Request_UDF_PickListValues", "VALUE"), valuesToCache.toArray(), QueryConstants.IN);
                pickListQuery.setCriteria(pickListCriteria);
                DataObject pickListDO = DataAccess.get(pickListQuery);
                if (!pickListDO.isEmpty() && pickListDO.containsTable("Request_UDF_PickListValues")) {
                    Iterator pickListIterator = pickListDO.getRows("Request_UDF_PickListValues");
                    while (pickListIterator.hasNext()) {
                        Row pickListRow = (Row) pickListIterator.next();
                        String value =pickListRow.getString("VALUE");
                        // Replaces any cached entry with the id read from the database.
                        udfOptionVsIDCache.remove(fieldID+"."+value.toLowerCase());
                        udfOptionVsIDCache.put(fieldID+"."+value.toLowerCase(),pickListRow.getLong("PickListID") );
                        // Found values are removed by exact string, whereas cache keys are
                        // lowercased, so a stored value that differs only in case leaves the
                        // caller's spelling in the list and it gets inserted as a new row.
                        valuesToCache.remove(value);
                    }
                }
                if (!valuesToCache.isEmpty()) {
                    int valuesToCacheLength = valuesToCache.size();
                    // The new pick-list rows take their table and column names from the field's
                    // ColumnAliases row; when that row is missing, nothing is inserted, the values
                    // stay uncached and getPickListKeyValue returns null for them.
                    Row columnAliasesRow = RequestTemplateCacheUtil.getInstance().getAllRequestUDFDOFromCache().getRow("ColumnAliases", new Criteria(Column.getColumn("ColumnAliases", "COLUMNALIASESID"), fieldID, QueryConstants.EQUAL));
                    DataObject dataObject = DataAccess.constructDataObject();
                    if (columnAliasesRow != null) {
                        for (int index = 0; index < valuesToCacheLength; index++) {
                            Row row = new Row("Request_UDF_PickListValues");
                            row.set("TABLENAME", columnAliasesRow.getString("TABLENAME"));
                            row.set("COLUMNNAME", columnAliasesRow.getString("COLUMNNAME"));
                            row.set("VALUE", valuesToCache.get(index));
                            row.set("VALUE_INDEX", -1);
                            row.set("IS_DELETED", true);
                            row.set("FIELD_ID", fieldID);
                            row.set("HELPDESKID", MDHThreadLocal.getHelpdesk());
                            dataObject.addRow(row);
                        }
                    }
                    // After the add, the rows in dataObject hold their generated PickListID
                    // values, which are read back into the cache below.
                    DataAccess.add(dataObject);
                    if (!dataObject.isEmpty() && dataObject.containsTable("Request_UDF_PickListValues")) {
                        Iterator pickListIterator = dataObject.getRows("Request_UDF_PickListValues");
                        while (pickListIterator.hasNext()) {
                            Row pickListRow = (Row) pickListIterator.next();
                            String value =pickListRow.getString("VALUE");
                            udfOptionVsIDCache.put(fieldID+"."+value.toLowerCase(),pickListRow.getLong("PickListID") );
                        }
                        List<String> tablesToDropCahe = new ArrayList<>();
                        tablesToDropCahe.add("Request_UDF_PickListValues");
                        // Drops the persistence layer's cached data for Request_UDF_PickListValues
                        // so that other readers see the newly added options.
                        CacheManager.getCacheRepository().removeCachedData(tablesToDropCahe);
                    }
                }
            } catch (Exception e) {
                logger.log(Level.INFO, "Exception while getting pick list ID's for the udf key " + fieldID);
                throw e;
            }
        }
    }
    
    /**
     * Lowercases the value, so lookups ignore case: "HIGH" and "high" resolve to the same id. It
     * returns null for an option that was never cached, and the value must not be null.
     */
    public Long getPickListKeyValue(long fieldID, String  value) {
        String lowerCaseValue = value.toLowerCase();
        if (udfOptionVsIDCache.containsKey(fieldID+"."+lowerCaseValue)) {
            return udfOptionVsIDCache.get(fieldID+"."+lowerCaseValue);
        }
        return null;
    }

    /**
     * Always throws UnsupportedOperationException.
     */
    public void stopTask() throws TaskExecutionException {
        throw new UnsupportedOperationException("Not supported yet.");
    }
    
     /**
      * Loads the whole RequestUDFMigrationMapping table once and caches it; migrateRequest and
      * alterExistingTableAndColumns filter it in memory. A load failure is logged and rethrown.
      */
     public DataObject getMappingTableDO() throws Exception {
        String cacheName = "RRAFMigrationMappingTable";
        DataObject mappingTableDOCache = (DataObject) CacheUtil.getFromCache(cacheName);
        if (mappingTableDOCache != null) {
            return mappingTableDOCache;
        }
        try {
            SelectQuery mappingSQL = new SelectQueryImpl(Table.getTable("RequestUDFMigrationMapping"));
            mappingSQL.addSelectColumn(Column.getColumn("RequestUDFMigrationMapping", "*"));
            mappingTableDOCache = DataAccess.get(mappingSQL);
            CacheUtil.addToCache(cacheName, mappingTableDOCache, Arrays.asList(new String[]{"RequestUDFMigration"}));
            return mappingTableDOCache;
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception in getColumnAliasesDO {0}", ex);
            ex.printStackTrace();
            throw ex;
        }
    }
     
     /**
      * Matches category and parameter with LIKE for the given helpdesk and parses the first row's
      * PARAMVALUE with Boolean.valueOf, so "TRUE" gives true and "yes" gives false. It returns
      * false when no row matches.
      */
     public boolean getGlobalConfigParam(String category, String parameter, Long helpdeskID)throws Exception{
        boolean toReturn = false;
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("GlobalConfig"));
        selectQuery.addSelectColumn(Column.getColumn("GlobalConfig", "GLOBALCONFIGID"));
        selectQuery.addSelectColumn(Column.getColumn("GlobalConfig", "PARAMVALUE"));
        Criteria crit = new Criteria(new Column("GlobalConfig", "CATEGORY"), category, QueryConstants.LIKE, false);
        crit = crit.and(new Criteria(new Column("GlobalConfig", "PARAMETER"), parameter, QueryConstants.LIKE, false));
        crit = crit.and(new Criteria(new Column("GlobalConfig", "HELPDESKID"), helpdeskID, QueryConstants.EQUAL));
        selectQuery.setCriteria(crit);
        DataObject dObj = DataAccess.get(selectQuery);
        Row row = dObj.getFirstRow("GlobalConfig");
        if(row  != null){
            toReturn = Boolean.valueOf(row.getString("PARAMVALUE"));
        }
        return toReturn;
    }

    /**
     * Cleans the helpdesk's Request_Additional_Fields_1 table in two steps. First it deletes each
     * old column mapped from WorkOrder_Fields to some other table. Then it deletes every remaining
     * column starting with UDF_ that no ColumnAliases row claims for this table. Columns that fail
     * to delete are added to the caller's list as "table.column" instead of stopping the run.
     */
    public void alterExistingTableAndColumns(ArrayList<String> exceptionOccurredTables) throws Exception {
        DataObject completeMappingTable = getMappingTableDO();
        Criteria criteria = new Criteria(new Column("RequestUDFMigrationMapping", "OLDTABLENAME"), getDynamicTableName("WorkOrder_Fields"), QueryConstants.EQUAL);
        criteria = criteria.and(new Criteria(new Column("RequestUDFMigrationMapping", "NEWTABLENAME"), MDHSettings.getInstance().getDynamicTableName("Request_Additional_Fields_1"), QueryConstants.NOT_EQUAL));
        DataObject mappingTableDO = completeMappingTable.getDataObject("RequestUDFMigrationMapping", criteria);
        String tableName = MDHSettings.getInstance().getDynamicTableName("Request_Additional_Fields_1");
        deletePickListColumns(tableName,mappingTableDO, exceptionOccurredTables);
        TableDefinition tableDefinition = MetaDataUtil.getTableDefinitionByName(tableName);
        List<String> mickeyColumns = tableDefinition.getColumnNames();
        // Works on a copy, so removing the claimed columns leaves the list returned by the table
        // definition unchanged. If the table has WORKORDERID, UDF_CHAR1 and UDF_CHAR2 and
        // ColumnAliases claims UDF_CHAR1, only UDF_CHAR2 is deleted; WORKORDERID is kept because
        // it lacks the UDF_ prefix.
        List<String> columnNames = new ArrayList<>(mickeyColumns);
        DataObject udfDO = RequestTemplateCacheUtil.getInstance().getAllRequestUDFDOFromCache();
        udfDO = udfDO.getDataObject("ColumnAliases", new Criteria(new Column("ColumnAliases", "TABLENAME"), MDHSettings.getInstance().getDynamicTableName("Request_Additional_Fields_1"), QueryConstants.EQUAL));
        if(udfDO.containsTable("ColumnAliases")){
            Iterator<Row> rows = udfDO.getRows("ColumnAliases");
            while(rows.hasNext()){
                Row row = rows.next();
                String columnName = row.getString("COLUMNNAME");
                columnNames.remove(columnName);
            }
        }
        if (columnNames.size() > 0) {
            for (String columnName : columnNames) {
                if(columnName.startsWith("UDF_")){
                    try{
                        CMDBUtil.getInstance();
                        CMDBUtil.deleteColumn(tableName, columnName);
                    } catch(Exception e){
                        exceptionOccurredTables.add(tableName+"."+columnName);
                        logger.log(Level.SEVERE, "Error occurred while deleting the column {0} from the table {1}", new Object[]{columnName, tableName});
                    }
                }
            }
        }
    }
    
    /**
     * Adds the helpdesk id as a suffix for any helpdesk other than the default one: with helpdesk
     * 5, "WorkOrder_Fields" becomes "WorkOrder_Fields_5". With no helpdesk set, or the default
     * one, the name is returned unchanged.
     */
    public static String getDynamicTableName(String tableName) {
        Long helpdeskId = MDHThreadLocal.getHelpdesk();
        if (helpdeskId != null && !MDHSettings.getInstance().isDefaultHelpdesk(helpdeskId)) {
            return tableName + "_" + helpdeskId;
        }
        return tableName;
    }

    /**
     * Deletes the OLDCOLUMNNAME of every given mapping row from the table, whatever the field
     * type. Each failure is recorded as "table.column" and the loop goes on.
     */
    private void deletePickListColumns(String tableName, DataObject mappingTableDO, ArrayList<String> exceptionOccurredTables) throws Exception {
        if(null != mappingTableDO && mappingTableDO.containsTable("RequestUDFMigrationMapping")){
            Iterator<Row> rows = mappingTableDO.getRows("RequestUDFMigrationMapping");
            while(rows.hasNext()){
                Row row = rows.next();
                String columnName = row.getString("OLDCOLUMNNAME");
                logger.log(Level.SEVERE, "Deleting the Column {0} in the table {1}", new Object[]{columnName,tableName});
                try{
                    CMDBUtil.getInstance();
                    CMDBUtil.deleteColumn(tableName, columnName);
                } catch(Exception e){
                       exceptionOccurredTables.add(tableName+"."+columnName);
                       logger.log(Level.SEVERE, "Error occurred while deleting the column {0} from the table {1}", new Object[]{columnName, tableName});
                }
            }
        }        
    }

     /**
      * Copies the answers to the request's resource questions into the new field rows, in two
      * passes. The first pass collects the product and software ids that answers point to, so one
      * query per kind can show which ones still exist. The second pass writes each answer into its
      * field's table and builds attributeJSON from the nonzero answer costs; when it ends up
      * non-empty, one Request_UDF_Attributes row stores it.
      */
     private void populateResourceQuestionData(DataObject newDataObject, long requestID, long templateID) throws Exception {
        DataObject resourceQAMappingDO = getResourceQAMappingDO(requestID);
        if(resourceQAMappingDO.containsTable("ResourcesQAMapping"))
        {
            DataObject columnAliasesDO =  RequestTemplateCacheUtil.getInstance().getAllRequestUDFDOFromCache();
            JSONObject attributeJSON = new JSONObject();
            List<Long> allProductIds = new ArrayList<>();
            List<Long> allSoftwareIds = new ArrayList<>();
            Iterator iter1 = resourceQAMappingDO.getRows("ResourcesQAMapping");
            while(iter1.hasNext())
            {
                Row quesRow = (Row)iter1.next();
                long questionId = quesRow.getLong("QUESTIONID");
                // Each old question id is mapped to its new field through
                // QuestionKeyToColumnAliases, which the query joined into the same result.
                long columnAliasesId = resourceQAMappingDO.getRow("QuestionKeyToColumnAliases", new Criteria(Column.getColumn("QuestionKeyToColumnAliases", "OLD_QUESTIONID"), questionId, QueryConstants.EQUAL)).getLong("COLUMNALIASESID");
                Row columnAliasesRow = columnAliasesDO.getRow("ColumnAliases", new Criteria(Column.getColumn("ColumnAliases", "COLUMNALIASESID"), columnAliasesId, QueryConstants.EQUAL));
                // -1 stands for a field that references no entity.
                long referenceId = columnAliasesRow.get("REFERENCE_ENTITY_ID") == null ? -1 : columnAliasesRow.getLong("REFERENCE_ENTITY_ID");
                if(referenceId != -1){
                    if(productId == referenceId){
                        // The answer holds the referenced id as text; text that is not a number
                        // throws NumberFormatException and fails the whole request.
                        allProductIds.add(Long.valueOf(quesRow.getString("ANSWER")));
                    }
                    else if(softwareId == referenceId){
                        allSoftwareIds.add(Long.valueOf(quesRow.getString("ANSWER")));
                    }
                }
            }
            List<Long> presentProductIds = getPresentProductIds(allProductIds);
            List<Long> presentSoftwareIds = getPresentSoftwareIds(allSoftwareIds);
            
            iter1 = resourceQAMappingDO.getRows("ResourcesQAMapping");
            while(iter1.hasNext())
            {
                Row quesAnswerRow = (Row)iter1.next();
                long columnAliasesId = resourceQAMappingDO.getRow("QuestionKeyToColumnAliases", new Criteria(Column.getColumn("QuestionKeyToColumnAliases", "OLD_QUESTIONID"), quesAnswerRow.getLong("QUESTIONID"), QueryConstants.EQUAL)).getLong("COLUMNALIASESID");
                Row columnAliasesRow = columnAliasesDO.getRow("ColumnAliases", new Criteria(Column.getColumn("ColumnAliases", "COLUMNALIASESID"), columnAliasesId, QueryConstants.EQUAL));
                String fieldType = columnAliasesRow.getString("FIELD_TYPE");
                String answer = quesAnswerRow.getString("ANSWER");
                double cost = quesAnswerRow.getDouble("ANSWERCOST");
                // Skips a Single Line answer that is blank, and the literal text "null" for any
                // type other than Single Line or MultiSelect; a MultiSelect answer is never
                // skipped here.
                if (("Single Line".equals(fieldType) && answer.trim().isEmpty()) || (!"Single Line".equals(fieldType) && !"MultiSelect".equalsIgnoreCase(fieldType) && "null".equals(answer))) {
                    continue;
                }
                String answerId = null;
                long referenced = columnAliasesRow.get("REFERENCE_ENTITY_ID") == null ? -1 : columnAliasesRow.getLong("REFERENCE_ENTITY_ID");
                String tableName = columnAliasesRow.getString("TABLENAME");
                String columnName = columnAliasesRow.getString("COLUMNNAME");
                String apiName = columnAliasesRow.getString("API_NAME");
                boolean isRowAlreadyPresent = newDataObject.containsTable(tableName);
                Row localRow = null;
                // A multi-field table can hold several rows for the request. The answer goes into
                // the first row whose column is still null, or into a new row, so repeated answers
                // for one field spread over separate rows.
                if(isRowAlreadyPresent && tableName.contains("_Multi_Fields_")) {
                    Row multiSelectRow = newDataObject.getRow(tableName, new Criteria(Column.getColumn(tableName , columnName), null, QueryConstants.EQUAL));
                    if (multiSelectRow != null) {
                        localRow = multiSelectRow;
                    } else {
                        localRow = new Row(tableName);
                        isRowAlreadyPresent = false;
                    }
                } else {
                    // Every other table uses one row per request, shared with the values that
                    // migrateRequest mapped earlier.
                    localRow = isRowAlreadyPresent ? newDataObject.getFirstRow(tableName) : new Row(tableName);
                }
                localRow.set("WORKORDERID", requestID);
                // Text fields and reference fields store the answer as it is. An answer pointing
                // to a product or software that no longer exists skips the cost and row-write
                // steps that follow.
                if (("Single Line".equals(fieldType) || (referenced != -1))) {
                    localRow.set(columnName, answer);
                    if (((referenced == productId) && (!presentProductIds.contains(Long.parseLong(answer)))) || ((referenced == softwareId) && (!presentSoftwareIds.contains(Long.parseLong(answer))))) {
                        continue;
                    }
                    // For cost entries a reference answer is keyed by its referenced id, while a
                    // plain text answer has no key.
                    answerId = referenced == -1 ? null : answer;
                } else {
                    // Choice answers are turned into pick-list ids, creating the option when it is
                    // missing, and the id is stored as text.
                    checkAndAddPickListCache(columnAliasesId, new JSONArray().put(answer));
                    answerId = String.valueOf(getPickListKeyValue(columnAliasesId, answer));
                    localRow.set(columnName, answerId);
                }

                if(cost != 0){
                    if(!attributeJSON.has(apiName)){
                        attributeJSON.put(apiName, new JSONObject());
                    }
                    // Cost entries are grouped by field API name and answer id: API name "udf_x",
                    // answer id "42" and cost 10.5 give {"udf_x":{"42":{"cost":10.5}}}.
                    attributeJSON.getJSONObject(apiName).put(answerId, new JSONObject().put("cost", cost));
                }
                // A row taken from newDataObject is updated, and a newly built row is added.
                if(isRowAlreadyPresent){
                    newDataObject.updateRow(localRow);
                }
                else{
                    newDataObject.addRow(localRow);
                }
            }
            
            if(attributeJSON.length() > 0){
                Row quesCostRow = new Row("Request_UDF_Attributes");
                quesCostRow.set("WORKORDERID", requestID);
                quesCostRow.set("UPDATED_TIME", System.currentTimeMillis());
                quesCostRow.set("ATTRIBUTE_JSON", attributeJSON.toString());
                quesCostRow.set("ISDELETED", Boolean.FALSE);
                newDataObject.addRow(quesCostRow);
            }
        }
    }

    /**
     * Loads the question answers for every resource linked to the work order through
     * WO_Resources.WOID, together with each question's QuestionKeyToColumnAliases mapping.
     */
    private DataObject getResourceQAMappingDO(long woID) throws Exception {
        SelectQuery sql = new SelectQueryImpl(Table.getTable("ResourcesQAMapping"));
        sql.addSelectColumn(Column.getColumn("ResourcesQAMapping", "*"));
        sql.addSelectColumn(Column.getColumn("QuestionKeyToColumnAliases", "*"));
        sql.addJoin(new Join("ResourcesQAMapping", "WO_Resources", new String[]{"MAPPINGID"}, new String[]{"UID"}, 2));
        sql.addJoin(new Join("ResourcesQAMapping", "QuestionKeyToColumnAliases", new String[]{"QUESTIONID"}, new String[]{"OLD_QUESTIONID"}, 1));
        sql.setCriteria(new Criteria(Column.getColumn("WO_Resources", "WOID"), woID, QueryConstants.EQUAL));
        return DataAccess.get(sql);
    }

    /**
     * Returns the subset of the given ids that exist in ComponentDefinition; an empty input runs
     * no query and returns an empty list.
     */
    private List<Long> getPresentProductIds(List<Long> allProductList) throws Exception {
        List<Long> presentProducts = new ArrayList<>();
        if (allProductList.size() > 0) {
            SelectQuery productQuery = new SelectQueryImpl(Table.getTable("ComponentDefinition"));
            productQuery.addSelectColumn(Column.getColumn("ComponentDefinition", "COMPONENTID"));
            productQuery.setCriteria(new Criteria(Column.getColumn("ComponentDefinition", "COMPONENTID"), allProductList.toArray(), QueryConstants.IN));
            DataObject productDO = DataAccessUtil.getInstance().get(productQuery);
            if (productDO.containsTable("ComponentDefinition")) {
                Iterator iter = productDO.getRows("ComponentDefinition");
                while (iter.hasNext()) {
                    Row productRow = (Row) iter.next();
                    presentProducts.add(productRow.getLong("COMPONENTID"));
                }
            }
        }
        return presentProducts;
    }

    /**
     * Returns the subset of the given ids that exist in SoftwareList; an empty input runs no query
     * and returns an empty list.
     */
    private List<Long> getPresentSoftwareIds(List<Long> allSoftwareList) throws Exception {
        List<Long> presentSoftware = new ArrayList<>();
        if (allSoftwareList.size() > 0) {
            SelectQuery softwareQuery = new SelectQueryImpl(Table.getTable("SoftwareList"));
            softwareQuery.addSelectColumn(Column.getColumn("SoftwareList", "SOFTWAREID"));
            softwareQuery.setCriteria(new Criteria(Column.getColumn("SoftwareList", "SOFTWAREID"), allSoftwareList.toArray(), QueryConstants.IN));
            DataObject softwareDO = DataAccessUtil.getInstance().get(softwareQuery);
            if (softwareDO.containsTable("SoftwareList")) {
                Iterator iter = softwareDO.getRows("SoftwareList");
                while (iter.hasNext()) {
                    Row softwareRow = (Row) iter.next();
                    presentSoftware.add(softwareRow.getLong("SOFTWAREID"));
                }
            }
        }
        return presentSoftware;
    }

    /**
     * Returns null without dropping anything while any request in scope is still unmigrated or
     * failed; notifySystemErrorIfPresent reads that null as a request-failure alert. Otherwise it
     * drops each old table and deletes its DynamicTables entry. Tables that fail are appended to
     * failedTables, which is returned, so an empty list means everything was dropped.
     */
    public ArrayList<String> dropOldUDFTables(Long helpdeskID, ArrayList<String> failedTables) throws Exception {
        if (isAnyErrorOccurred(helpdeskID)) {
            logger.log(Level.SEVERE, "Skipping Old Request UDF table deletion because still some request(s) data has not yet migrated over new data model");
            return null;
        }
        ArrayList<String> tablesToDrop = getOldUDFResourceTablesToDelete(helpdeskID);
        for (String tableName : tablesToDrop) {
            try {
                DataAccess.dropTable(tableName);
                logger.log(Level.INFO, "Table {0} dropped successfully.", new Object[]{tableName});
                DataAccess.delete("DynamicTables", new Criteria(Column.getColumn("DynamicTables", "TABLENAME"), tableName, QueryConstants.EQUAL));
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Exception occurred while dropping {0} table and deletion of it entries from DYNAMICTABLES. Error message : {1}", new Object[]{tableName, e.getMessage()});
                failedTables.add(tableName);
            }
        }
        if (failedTables.isEmpty()) {
            logger.log(Level.INFO, "All old resource and Request Additional fields tables has been dropped successfully.");
        }
        return failedTables;
    }

    /**
     * True when at least one tracking row is unmigrated or failed. With a helpdesk id, the
     * WorkOrder join limits the check to that helpdesk; with null, all requests count. The range
     * of one row is enough to answer the question.
     */
    public boolean isAnyErrorOccurred(Long helpdeskID) throws Exception {
        SelectQuery sql = new SelectQueryImpl(Table.getTable("RequestUDFMigration"));
        sql.addSelectColumn(Column.getColumn("RequestUDFMigration", "WORKORDERID"));
        Criteria criteria = new Criteria(Column.getColumn("RequestUDFMigration", "IS_MIGRATED"), false, QueryConstants.EQUAL);
        criteria = criteria.or(new Criteria(Column.getColumn("RequestUDFMigration", "IS_ERROR_OCCURRED"), true, QueryConstants.EQUAL));
        if (null != helpdeskID) {
            Join join = new Join("RequestUDFMigration", "WorkOrder", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, 2);
            sql.addJoin(join);
            criteria = criteria.and(new Criteria(Column.getColumn("WorkOrder", "HELPDESKID"), helpdeskID, QueryConstants.EQUAL));
        }
        sql.setCriteria(criteria);
        sql.setRange(new Range(0, 1));
        DataObject udfMigrationDO = DataAccess.get(sql);
        return udfMigrationDO.containsTable("RequestUDFMigration");
    }

    /**
     * With a helpdesk id, it picks that helpdesk's dynamic tables whose names match the old
     * multi-field, service catalog and service request patterns; for the default helpdesk it adds
     * the base table names. With a null id, it adds only the shared resource and question tables.
     * getTablesFromTableDetails then keeps the names that exist and fixes the order.
     */
    private ArrayList<String> getOldUDFResourceTablesToDelete(Long helpdeskID) throws Exception {
        ArrayList<String> tablesToDrop = new ArrayList<>();
        if (helpdeskID != null) {
            SelectQuery sql = new SelectQueryImpl(Table.getTable("DynamicTables"));
            sql.addSelectColumn(Column.getColumn("DynamicTables", "DYNAMIC_TABLE_ID"));
            sql.addSelectColumn(Column.getColumn("DynamicTables", "TABLENAME"));
            Criteria tablesCriteria =
                    new Criteria(Column.getColumn("DynamicTables", "TABLENAME"), "WorkOrder_Multi_Fields*", QueryConstants.LIKE);
            tablesCriteria = tablesCriteria.or(new Criteria(Column.getColumn("DynamicTables", "TABLENAME"), "SWorkOrder_Multi_Fields*", QueryConstants.LIKE));
            tablesCriteria = tablesCriteria.or(new Criteria(Column.getColumn("DynamicTables", "TABLENAME"), "*ServiceCatalog_Fields*", QueryConstants.LIKE));
            tablesCriteria = tablesCriteria.or(new Criteria(Column.getColumn("DynamicTables", "TABLENAME"), "*ServiceReq_*", QueryConstants.LIKE));

            sql.setCriteria(tablesCriteria.and(new Criteria(Column.getColumn("DynamicTables", "HELPDESKID"), helpdeskID, QueryConstants.EQUAL)));
            DataObject dynamicTablesDO = DataAccess.get(sql);
            if (dynamicTablesDO.containsTable("DynamicTables")) {
                Iterator iter1 = dynamicTablesDO.getRows("DynamicTables");
                while (iter1.hasNext()) {
                    Row dynamicTableRow = (Row) iter1.next();
                    tablesToDrop.add(dynamicTableRow.getString("TABLENAME"));
                }
            }
        }
        if (helpdeskID != null && MDHSettings.getInstance().isDefaultHelpdesk(helpdeskID)) {
            tablesToDrop.add("WorkOrder_Multi_Fields");
            tablesToDrop.add("SWorkOrder_Multi_Fields");
            tablesToDrop.add("ServiceCatalog_Fields");
            tablesToDrop.add("SServiceCatalog_Fields");
            tablesToDrop.add("Arc_ServiceCatalog_Fields");
        }
        if (helpdeskID == null) {
            tablesToDrop.add("ServiceMetaTable");
            tablesToDrop.add("ResourcesQAMapping");
            tablesToDrop.add("SResourcesQAMapping");
            tablesToDrop.add("WO_Resources");
            tablesToDrop.add("SWO_Resources");
            tablesToDrop.add("Task_ReqResourceProps");
            tablesToDrop.add("Question_Options");
            tablesToDrop.add("Question_Component_Options");
            tablesToDrop.add("Question_Software_Options");
            tablesToDrop.add("Questions");
        }
        return getTablesFromTableDetails(tablesToDrop);
    }

    /**
     * Keeps only the names found in TableDetails, which removes tables already dropped, then moves
     * the dependent tables to the end in the listed order. [Questions, WO_Resources, X] becomes
     * [X, WO_Resources, Questions].
     */
    private ArrayList<String> getTablesFromTableDetails(ArrayList<String> tablesToDrop) throws Exception {
        SelectQuery sql = new SelectQueryImpl(Table.getTable("TableDetails"));
        sql.addSelectColumn(Column.getColumn("TableDetails", "TABLE_ID"));
        sql.addSelectColumn(Column.getColumn("TableDetails", "TABLE_NAME"));
        sql.setCriteria(new Criteria(Column.getColumn("TableDetails", "TABLE_NAME"), tablesToDrop.toArray(), QueryConstants.IN, false));
        DataObject tableDO = DataAccess.get(sql);
        ArrayList<String> undeletedTables = new ArrayList<>();
        if (tableDO.containsTable("TableDetails")) {
            Iterator iter = tableDO.getRows("TableDetails");
            while (iter.hasNext()) {
                Row tableRow = (Row) iter.next();
                undeletedTables.add(tableRow.getString("TABLE_NAME"));
            }
            ArrayList<String> dependentTableList = new ArrayList<>();
            dependentTableList.add("ServiceMetaTable");
            dependentTableList.add("ResourcesQAMapping");
            dependentTableList.add("SResourcesQAMapping");
            dependentTableList.add("WO_Resources");
            dependentTableList.add("SWO_Resources");
            dependentTableList.add("Task_ReqResourceProps");
            dependentTableList.add("Question_Options");
            dependentTableList.add("Question_Component_Options");
            dependentTableList.add("Question_Software_Options");
            dependentTableList.add("Questions");
            // Move the dependent tables to the end of the list, in this order, so they are dropped last.
            for (String dependentTable : dependentTableList) {
                if (undeletedTables.contains(dependentTable)) {
                    undeletedTables.remove(dependentTable);
                    undeletedTables.add(dependentTable);
                }
            }
        }
        return undeletedTables;
    }

    /**
     * A null list reports failed requests, with their count for the helpdesk when the count query
     * works. A non-empty list reports the tables that were not dropped, as an HTML list. An empty
     * list sends nothing. The request-failure case is passed on so that notifySystemError can
     * thread those mails per portal.
     */
    public void notifySystemErrorIfPresent(ArrayList<String> unDroppedTables, String portalName, Long helpdeskID) throws Exception {
        String title = null;
        StringBuilder stringBuilder = new StringBuilder();
        if (unDroppedTables == null) {
            title = "Alert!, Request UDF & Resource data migration failed for some request(s) present under " + portalName + " portal.";
            stringBuilder.append("Request Additional fields and Resource questions data migration failed for the some requests present under <strong>").append(portalName);
            // Fetching required stuff to inform cx.
            try {
                SelectQuery sql = new SelectQueryImpl(Table.getTable("RequestUDFMigration"));
                sql.addSelectColumn(Column.getColumn("RequestUDFMigration", "WORKORDERID").count());
                sql.addJoin(new Join("RequestUDFMigration", "WorkOrder", new String[]{ "WORKORDERID" }, new String[]{ "WORKORDERID" }, 2));
                sql.setCriteria(new Criteria(Column.getColumn("WorkOrder", "HELPDESKID"), helpdeskID, QueryConstants.EQUAL)
                        .and(Column.getColumn("RequestUDFMigration", "IS_ERROR_OCCURRED"), Boolean.TRUE, QueryConstants.EQUAL));
                long failedRequestCount = DButilities.getInstance().executeAndGetCountFromDB(sql, 1);
                stringBuilder.append(" portal</strong>.<br>Failed Requests count : ").append(failedRequestCount).append(".<br>");
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Exception occurred while fetching the failed request count to notifiy via error mail. Hence proceeding without request count. \nException : {0}", new Object[]{ e });
            }
            stringBuilder.append("Kindly contact support to resolve this issue.");
        } else if (!unDroppedTables.isEmpty()) {
            title = "Alert!, Unused table(s) deletion failed for some table(s)";
            stringBuilder.append("Request Additional fields and Resource questions data has been migrated successfully over new data model.<br>");
            stringBuilder.append("Unfortunately, below mentioned old table(s) was not dropped");
            if (portalName != null) {
                title += " in " + portalName + " portal";
                stringBuilder.append(" in ").append(portalName).append(" portal");
            }
            stringBuilder.append(".<br><ol>");
            for (String tableName : unDroppedTables) {
                stringBuilder.append("<li>").append(tableName).append("</li>");
            }
            stringBuilder.append("</ol><br><br>Kindly contact support to resolve this.");
        }
        if (title != null) {
            String description = stringBuilder.toString();
            logger.log(Level.INFO,
                       "Going to mail cx regarding not migrated data (or) tables that were not dropped.\nSubject : {0}\nDescription : {1}",
                       new Object[]{ title, description });
            notifySystemError(title, description, portalName, unDroppedTables == null);
            logger.log(Level.INFO, "System error notification was sent to cx successfully");
        }
    }

    /**
     * True unless some GlobalConfig row in category RequestUDFMigration has
     * IS_COMPLETED_FOR_PORTAL set to the string "false"; with no such rows at all it is also true.
     */
    public boolean isMigrationCompletedForAllportals() throws DataAccessException{
        SelectQuery sql = new SelectQueryImpl(Table.getTable("GlobalConfig"));
        sql.addSelectColumn(Column.getColumn("GlobalConfig", "GLOBALCONFIGID"));
        Criteria criteria = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "RequestUDFMigration", QueryConstants.EQUAL);
        criteria = criteria.and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "IS_COMPLETED_FOR_PORTAL", QueryConstants.EQUAL));
        criteria = criteria.and(new Criteria(Column.getColumn("GlobalConfig", "PARAMVALUE"), "false", QueryConstants.EQUAL));
        sql.setCriteria(criteria);
        sql.setRange(new Range(0, 1));
        DataObject globalConfigDO = DataAccess.get(sql);
        return !globalConfigDO.containsTable("GlobalConfig");
    }
    
    /**
     * Wraps the content in a header with product name and build number and an HTML footer, then
     * mails the users of the configured escalation id, but only when EmailSystemError is "on", in
     * any case. With no SystemErrorNotification settings it returns quietly. The sent mail is also
     * recorded through populateNotificationTable. Errors are logged and rethrown.
     */
    public void notifySystemError(String _title, String _content, String portalName, boolean isRequestFailure) throws Exception {
        logger.log(Level.FINE, "notifySystemError called");
        String toAddress = null;
        String messageID = null;

        String title = "SDP Notification: " + _title;
        String header = "Product Name : " + SDDataManager.getInstance().getProductName();
        header += "<br>Build No. : " + SDDataManager.getInstance().getBuildNumber();
        header += "<br><p>" + "            System Error Notification" + "\t\t\t\t\t</p><hr><br>";
        String footer = "<br><br><hr><br>";
        footer += "Mail your Queries at product-support@mail.example<br>";

        String content = header + _content + footer;
        try {
            Criteria cr = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "SystemErrorNotification", QueryConstants.EQUAL);
            Criteria crEscID = cr.and(Column.getColumn("GlobalConfig", "PARAMETER"), "ESCALATETOID", QueryConstants.EQUAL);
            Criteria crEmail = cr.and(Column.getColumn("GlobalConfig", "PARAMETER"), "EmailSystemError", QueryConstants.EQUAL);
            DataObject globalconfDO = DataAccessUtil.getInstance().get("GlobalConfig", cr);
            if (globalconfDO.isEmpty()) {
                logger.log(Level.SEVERE, "System is not configured to notify anyone on system errors. Hence skipping the notification for portal : {0}", new Object[]{ portalName });
                return;
            }
            Row emailRow = globalconfDO.getRow("GlobalConfig", crEmail);
            String toNotify = (String) emailRow.get("PARAMVALUE");

            if (toNotify != null && toNotify.equalsIgnoreCase("on")) {
                Row gcrow = globalconfDO.getRow("GlobalConfig", crEscID);
                Long escToID = new Long((String) gcrow.get("PARAMVALUE"));
                logger.log(Level.FINE, "calling escalation ID {0}", escToID);

                // The returned table maps user ids to addresses; every address is joined with
                // commas into one recipient string.
                Hashtable hash = (Hashtable) NotificationFactory.getInstance().getUsersToNofity(escToID, "E-Mail");
                logger.log(Level.FINE, "Using Ids to notify the system error mail : {0}", new Object[]{ hash });
                Set hashSet = hash.keySet();
                for (Object key : hashSet) {
                    long temp = (Long) key;
                    if (toAddress != null) {
                        toAddress = toAddress + "," + (String) hash.get(temp);
                    } else {
                        toAddress = (String) hash.get(temp);
                    }
                }
                String inReplyTo = null;
                JSONObject configJSON = null;
                // Request-failure mails keep, in one GlobalConfig JSON, each portal's last message
                // id, as in {portal name: message id}; that id is passed as inReplyTo so that the
                // next alert for the portal continues the same thread.
                if (isRequestFailure) {
                    Criteria crit = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "RequestUDFMigration", QueryConstants.EQUAL);
                    crit = crit.and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "SystemErrorNotification", QueryConstants.EQUAL));
                    DataObject globalConfigDO = DataAccessUtil.getInstance().get("GlobalConfig", crit);
                    if (globalConfigDO.containsTable("GlobalConfig")) {
                        configJSON = new JSONObject((String) globalConfigDO.getFirstValue("GlobalConfig", "PARAMVALUE"));
                        inReplyTo = configJSON.optString(portalName, null);
                    }
                }
                messageID = NotificationFactory.getInstance().sendMailNotification(toAddress,
                                                                 title,
                                                                 content,
                                                                 null,
                                                                 "text/html",
                                                                 null,
                                                                 null,
                                                                 null,
                                                                 inReplyTo);

                // Stores the new message id for the portal: it inserts the JSON row the first time
                // and later rewrites PARAMVALUE with the updated JSON, so each portal keeps only
                // its latest id.
                if (isRequestFailure) {
                    if (configJSON == null) {
                        configJSON = new JSONObject().put(portalName, messageID);
                        Row globalConfigRow = new Row("GlobalConfig");
                        globalConfigRow.set("CATEGORY", "RequestUDFMigration");
                        globalConfigRow.set("PARAMETER", "SystemErrorNotification");
                        globalConfigRow.set("PARAMVALUE", configJSON.toString());
                        globalConfigRow.set("HELPDESKID", null);     // GlobalConfig applicable to all portals.
                        DataObject globalConfigDO = DataAccess.constructDataObject();
                        globalConfigDO.addRow(globalConfigRow);
                        DataAccess.add(globalConfigDO);
                    } else {
                        configJSON.put(portalName, messageID);
                        UpdateQuery updateQuery = new UpdateQueryImpl("GlobalConfig");
                        updateQuery.setUpdateColumn("PARAMVALUE", configJSON.toString());
                        Criteria crit = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "RequestUDFMigration", QueryConstants.EQUAL);
                        updateQuery.setCriteria(crit.and(
                                Column.getColumn("GlobalConfig", "PARAMETER"), "SystemErrorNotification", QueryConstants.EQUAL
                        ));
                        DataAccess.update(updateQuery);
                    }
                }
                NotificationFactory.getInstance().populateNotificationTable(
                        ServiceDeskUtil.getInstance().getSystemUser(), null, title, content,
                        "", messageID, toAddress, null, null, null, "Request"
                );
            } else {
                logger.log(Level.FINE, "toNotify is off. No Notification send for the portal {0}", new Object[]{ portalName });
            }
        } catch (Exception ex) {
            logger.log(Level.FINE, "Exception while notifying system error for the portal {0} with exception", new Object[]{ portalName, ex });
            throw ex;
        }
    }
}
