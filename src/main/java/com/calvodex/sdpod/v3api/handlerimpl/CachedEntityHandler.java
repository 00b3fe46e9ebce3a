/*
 * Serves an entity's reads, lists and counts from one cached DataObject holding every row of its
 * tables, filled by a single query on the first miss. Lists merge each instance's rows from all
 * tables into one row under the main table's name, match the query's criteria and sort in memory,
 * then build each bean through getEntityDO. Writes go through the parent handler, after which each
 * add, update and delete is logged using getSysLogInfo and getNameFieldValueForEntity. Subclasses
 * can override these hooks, and getBaseCriteriaForAllowedValues too.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.SDPMetaDataUtil;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;

/**
 * The handler of an admin entity with few instances: reads and lists come from a DataObject of all
 * its rows, kept in the cache until one of its tables is written. Each write is logged for audit.
 */
public class CachedEntityHandler extends DefaultEntityHandler {

    private static Logger logger = Logger.getLogger(CachedEntityHandler.class.getName());

    public CachedEntityHandler(Entity entity) {
        super(entity);
    }

    /** Every row of the entity's tables; callers clone it before changing it. */
    public DataObject getFromCache() throws Exception {
        // One cache entry per entity, keyed by its name.
        String key = "V3_ENTITY_DATA_" + entity.getName();
        DataObject cached = (DataObject) ApiInterfaceUtil.getApiInterfaceImpl().getFromDOCache(key, null);
        if (cached == null) {
            // Selects every column of every table of the entity, so the cached copy holds whole
            // rows.
            SelectQuery query = SDPMetaDataUtil.getSelectQueryWithoutSelectColumns(entity, null);
            for (String table : entity.getAllTables()) {
                query.addSelectColumn(Column.getColumn(table, "*"));
            }
            cached = DataAccessUtil.getInstance().get(query);
            ApiInterfaceUtil.getApiInterfaceImpl().addToCache(key, cached, null, entity.getAllTables());
        }
        return cached;
    }

    @Override
    public DataObject getEntityDO(Long id) throws Exception {
        // Clones the shared cached object so that the merging and appending below never change
        // what other callers read.
        DataObject copy = (DataObject) getFromCache().clone();
        DataObject dobj = DataAccessUtil.getInstance().constructDataObject();
        for (String table : entity.getAllTables()) {
            // Takes from each table the rows whose join column equals the id; an unknown id gives
            // an object without the main table.
            dobj.merge(copy.getDataObject(table, new Criteria(Column.getColumn(table, entity.getJoinColumn(table)), id, QueryConstants.EQUAL)));
        }
        for (Field field : entity.getFields()) {
            // Collections are read from the database, not the cache, and only when the main row
            // was found, matching on each collection field's parent_column.
            if (field.isCollection() && dobj.containsTable(entity.getTableName())) {
                dobj.append(DataAccessUtil.getInstance().get(field.getTableName(),
                        new Criteria(Column.getColumn(field.getTableName(), field.getParentColumn()), id, QueryConstants.EQUAL)));
            }
        }
        return dobj;
    }

    /** The page of cached instances that match the query's criteria, sorted by handleSortField. */
    @Override
    protected JSONArray converToJSONArray(APIRequest apiRequest, SelectQuery query, ListInfo listInfo) throws Exception {
        DataObject matching = getMatchingRows(query.getCriteria());
        // Rows are sorted before paging so that page boundaries follow the requested order.
        handleSortField(listInfo, matching);
        Range range = query.getRange();
        List<String> fields = listInfo.getAllowedValuesInfo() != null ? Arrays.asList(getFieldsForAllowedValues()) : listInfo.getRequiredFields();
        JSONArray beans = new JSONArray();
        Iterator rows = matching.getRows(entity.getTableName());
        for (int index = 0; rows.hasNext(); index++) {
            Row row = (Row) rows.next();
            // Rows before the offset and rows after a full page are skipped, and a negative count
            // means no limit. With offset 10 and count 5, indices 10 to 14 become beans and later
            // rows are passed over without building any.
            if (range != null && (index < range.getOffset() || (range.getNumberOfObjects() >= 0 && beans.length() >= range.getNumberOfObjects()))) {
                continue;
            }
            Long id = row.getLong(entity.getIdColumn());
            // Each kept row builds a full bean from its own DataObject, and each getEntityDO call
            // clones the whole cached object again.
            EntityBeanObject bean = get(id, getEntityDO(id));
            // Keys not asked for are removed, except id, and an empty or null field list keeps the
            // bean whole. For allowed values, only id and name are kept, where the entity has
            // them.
            if (fields != null && !fields.isEmpty()) {
                for (String key : new ArrayList<>(bean.keySet())) {
                    if (!"id".equals(key) && !fields.contains(key)) {
                        bean.remove(key);
                    }
                }
            }
            beans.put(bean);
        }
        return beans;
    }

    @Override
    public long getTotalCount(SelectQuery query) throws SDPAPIException {
        try {
            // Counts the matching merged rows; any failure is logged and reported as error 4004.
            return getMatchingRows(query.getCriteria()).size(entity.getTableName());
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Count of " + entity.getName() + " failed", e);
            throw new SDPAPIException(4004);
        }
    }

    /** The cached instances, one row each with the values of all its tables, that match the criteria. */
    private DataObject getMatchingRows(Criteria criteria) throws Exception {
        DataObject cached = getFromCache();
        DataObject matching = DataAccessUtil.getInstance().constructDataObject();
        List<String> tables = new ArrayList<>(entity.getAllTables());
        // Reversed so the main table is copied last and its value wins when a column name exists
        // in several tables.
        Collections.reverse(tables);
        Iterator rows = cached.getRows(entity.getTableName());
        while (rows.hasNext()) {
            Long id = ((Row) rows.next()).getLong(entity.getIdColumn());
            // Each instance becomes one row named after the main table, carrying the value columns
            // of all its tables.
            Row merged = new Row(entity.getTableName(), entity.getTableName(), false);
            for (String table : tables) {
                Row part = cached.getRow(table, new Criteria(Column.getColumn(table, entity.getJoinColumn(table)), id, QueryConstants.EQUAL));
                // A table with no row for this id adds nothing.
                for (String column : part == null ? new ArrayList<String>() : new ArrayList<>(part.getValueColumns())) {
                    merged.setLoaded(column, part.get(column));
                }
            }
            // A null criteria keeps every instance.
            if (criteria == null || criteria.matches(merged)) {
                matching.addRow(merged);
            }
        }
        return matching;
    }

    /** Sorts the rows of the entity's table by sort_fields, or sort_field and sort_order, then by id. */
    protected void handleSortField(ListInfo listInfo, DataObject dobj) throws Exception {
        List<SortColumn> sorts = new ArrayList<>();
        for (Object[] sort : getSorts(listInfo)) {
            Field field = entity.getFieldByName((String) sort[0]);
            // An unknown or collection field fails the request with error 4001 for sort_field.
            if (field == null || field.isCollection()) {
                throw new SDPAPIException(4001, "sort_field");
            }
            // Uses the main table's name with the field's column, which refers to the merged rows
            // built by getMatchingRows.
            sorts.add(new SortColumn(entity.getTableName(), field.getColumnName(), (Boolean) sort[1]));
        }
        // The ascending id sort goes last as a tie-breaker, so rows with equal sort values still
        // come out in a fixed order across pages.
        sorts.add(new SortColumn(entity.getTableName(), entity.getIdColumn(), true));
        dobj.sortRows(entity.getTableName(), sorts.toArray(new SortColumn[0]));
    }

    @Override
    protected Criteria getCriteriaForAllowedValues(Entity referringEntity, Field referringField, Long referringEntityId, JSONArray thisEntityData,
            ArrayList<Long> currentValueInDB, APIRequest apiRequest) throws Exception {
        Criteria criteria = super.getCriteriaForAllowedValues(referringEntity, referringField, referringEntityId, thisEntityData, currentValueInDB, apiRequest);
        // The parent handler's criteria pass through getBaseCriteriaForAllowedValues, which
        // subclasses can override to narrow them; here it receives an empty join list.
        return getBaseCriteriaForAllowedValues(criteria, referringEntity, referringField, referringEntityId, thisEntityData, currentValueInDB,
                new ArrayList<>(), apiRequest);
    }

    /** Narrows the allowed values of a referring field; the generic cached handler keeps the criteria. */
    protected Criteria getBaseCriteriaForAllowedValues(Criteria crit, Entity referringEntity, Field referringField, Long referringEntityId,
            Object thisEntityData, Object currentValueInDB, ArrayList<Join> joins, APIRequest apiRequest) throws Exception {
        // Returns crit unchanged; the join list is not used here.
        return crit;
    }

    /** The fields of each allowed value: the id and name, those the entity has. */
    protected String[] getFieldsForAllowedValues() {
        List<String> fields = new ArrayList<>();
        for (String name : new String[] {"id", "name"}) {
            // The entity's constructor always registers id, so the result holds id, plus name when
            // the entity defines it.
            if (entity.getFieldByName(name) != null) {
                fields.add(name);
            }
        }
        return fields.toArray(new String[0]);
    }

    @Override
    protected List<FieldDiff> addHistoryForOperation(Object id, String operation, String desc, DataObject newdo, DataObject olddo,
            NavigationInfo info, EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
        List<FieldDiff> diffs = super.addHistoryForOperation(id, operation, desc, newdo, olddo, info, oldBean, newBean);
        // Any operation other than "add" is audited as an update, and the audit runs after the
        // parent has recorded history, using its diffs.
        audit("add".equals(operation) ? EntityOperation.ADD : EntityOperation.UPDATE, newBean, newdo, diffs);
        return diffs;
    }

    @Override
    protected void handleDelete(DataObject entityDO, APIRequest apiRequest, EntityBeanObject entityJSON) throws DataAccessException, Exception {
        // Cloned before the delete so the audit can still read the instance's name from its rows.
        DataObject deleted = (DataObject) entityDO.clone();
        super.handleDelete(entityDO, apiRequest, entityJSON);
        audit(EntityOperation.DELETE, entityJSON, deleted, new ArrayList<>());
    }

    private void audit(EntityOperation operation, EntityBeanObject bean, DataObject dobj, List<FieldDiff> diffs) throws Exception {
        Map<String, FieldDiff> byName = new LinkedHashMap<>();
        for (FieldDiff diff : diffs) {
            // Keyed by field or column name; a later diff for the same name replaces an earlier
            // one.
            byName.put(diff.getFieldOrColName(), diff);
        }
        HashMap<String, String> info = getSysLogInfo(bean, operation, byName);
        // A null from getSysLogInfo skips the log entry, which lets a subclass skip auditing for a
        // given write.
        if (info != null) {
            logger.log(Level.INFO, "Audit of {0} {1}: {2}", new Object[] {entity.getName(), getNameFieldValueForEntity(entity, dobj, diffs), info.get("message")});
        }
    }

    /** The audit entry of a write: {"message": ...}; null for none. */
    protected HashMap<String, String> getSysLogInfo(EntityBeanObject resultJSON, EntityOperation operation, Map<String, FieldDiff> fieldDiff) {
        HashMap<String, String> info = new HashMap<>();
        // Example: an UPDATE with diffs for name and status gives "update [name, status]"; a
        // delete gives just "delete".
        info.put("message", operation.name().toLowerCase() + (fieldDiff == null || fieldDiff.isEmpty() ? "" : " " + fieldDiff.keySet()));
        return info;
    }

    /** The name an instance is recorded under: its name field's value, else its id. */
    protected String getNameFieldValueForEntity(Entity entityObj, DataObject dataObject, List<FieldDiff> historyDiffValues) throws Exception {
        // Falls back to the id field when the entity has no field called name.
        Field field = entityObj.getFieldByName("name") != null ? entityObj.getFieldByName("name") : entityObj.getIdentifierField();
        Row row = dataObject.getRow(field.getTableName());
        // Reads a row of that field's table; with no such row the result is null, and a null
        // column value prints as "null".
        return row == null ? null : String.valueOf(row.get(field.getColumnName()));
    }
}
