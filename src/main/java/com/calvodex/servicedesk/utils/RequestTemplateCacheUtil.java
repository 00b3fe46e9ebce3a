/*
 * Each getter looks up its key in CacheUtil. On a miss it runs its query, stores the result under
 * that key along with the tables whose writes invalidate it, and returns it. The template and
 * additional-field data are DataObjects, while the catalogs are JSON built by ServiceCatalogUtil,
 * one per user and one for all templates. The filtering methods work on the cached object and do
 * not query again.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.utils.workorder.RequestUDFUtil;
import java.util.Arrays;
import java.util.List;
import org.json.JSONObject;

/**
 * The request templates, service categories and request additional fields, each read once and kept in the
 * cache until one of the tables it was read from is written.
 */
public class RequestTemplateCacheUtil {

    private static RequestTemplateCacheUtil requestTemplateCacheUtil = null;
    /**
     * A write to either of these tables drops the cached all-templates DataObject.
     */
    private static final List<String> TEMPLATE_TABLES = Arrays.asList("RequestTemplate_List", "ServiceDefinition");
    /** What decides which templates a user may use: templates, categories, their order, settings, roles and groups. */
    private static final List<String> USER_TEMPLATE_TABLES = Arrays.asList("RequestTemplate_List", "ServiceDefinition", "ServiceDefinitionSort",
            "GlobalConfig", "SDAuthorizedRole", "PortalTechnicians", "UserGroupMember", "TemplateUGMapping", "ServiceUserGroupMapping",
            "TemplateToGroupMapping", "Queue_Technician", "QueueDefinition");

    public static synchronized RequestTemplateCacheUtil getInstance() {
        if (requestTemplateCacheUtil == null) {
            requestTemplateCacheUtil = new RequestTemplateCacheUtil();
        }
        return requestTemplateCacheUtil;
    }

    /**
     * Every template with its service category (ServiceDefinition rows of the categories that have
     * templates), by category name, sort index and template name.
     */
    public DataObject getAllTemplatesDOFromCache() throws Exception {
        DataObject templates = (DataObject) CacheUtil.getFromCache("ALL_REQUEST_TEMPLATES_DO");
        if (templates == null) {
            SelectQuery query = new SelectQueryImpl(Table.getTable("RequestTemplate_List"));
            // The left join keeps templates that have no category; their ServiceDefinition columns
            // come back null.
            query.addJoin(new Join("RequestTemplate_List", "ServiceDefinition", new String[] {"PARENT_SERVICE"}, new String[] {"SERVICEID"}, Join.LEFT_JOIN));
            query.addSelectColumn(Column.getColumn("RequestTemplate_List", "*"));
            query.addSelectColumn(Column.getColumn("ServiceDefinition", "*"));
            // The three sort columns apply in order. Templates group by category name, then go by
            // SORTINDEX, with the template name breaking ties.
            query.addSortColumn(new SortColumn(Column.getColumn("ServiceDefinition", "NAME"), true));
            query.addSortColumn(new SortColumn(Column.getColumn("RequestTemplate_List", "SORTINDEX"), true));
            query.addSortColumn(new SortColumn(Column.getColumn("RequestTemplate_List", "TEMPLATENAME"), true));
            templates = DataAccessUtil.getInstance().get(query);
            CacheUtil.addToCache("ALL_REQUEST_TEMPLATES_DO", templates, TEMPLATE_TABLES);
        }
        return templates;
    }

    /** Every template with selectAll, else those not deleted. */
    public DataObject getAllTemplatesDOFromCache(Boolean selectAll) throws Exception {
        // Boolean.TRUE.equals treats a null selectAll as false, so null gets the filtered set.
        if (Boolean.TRUE.equals(selectAll)) {
            return getAllTemplatesDOFromCache();
        }
        // The filter runs on the cached DataObject, so this variant costs no query once the cache
        // is warm.
        return getAllTemplatesDOFromCache().getDataObject("RequestTemplate_List",
                new Criteria(Column.getColumn("RequestTemplate_List", "ISDELETED"), Boolean.FALSE, QueryConstants.EQUAL));
    }

    /** The categories' sort rows (ServiceDefinitionSort) by sort index; a null category is the category-less group. */
    public DataObject getServiceCategoriesReorderDO() throws Exception {
        DataObject sortRows = (DataObject) CacheUtil.getFromCache("SERVICE_CATEGORIES_REORDER_DO");
        if (sortRows == null) {
            SelectQuery query = new SelectQueryImpl(Table.getTable("ServiceDefinitionSort"));
            query.addSelectColumn(Column.getColumn("ServiceDefinitionSort", "*"));
            query.addSortColumn(new SortColumn(Column.getColumn("ServiceDefinitionSort", "SORTINDEX"), true));
            sortRows = DataAccessUtil.getInstance().get(query);
            // Only writes to ServiceDefinitionSort drop this entry.
            CacheUtil.addToCache("SERVICE_CATEGORIES_REORDER_DO", sortRows, Arrays.asList("ServiceDefinitionSort"));
        }
        return sortRows;
    }

    /** The additional fields (ColumnAliases rows) of the request tables. */
    public DataObject getAllRequestUDFDOFromCache() throws Exception {
        DataObject udfs = (DataObject) CacheUtil.getFromCache("ALL_REQUEST_UDF_DO");
        if (udfs == null) {
            // The table list is fetched only on a miss. The cached rows cover exactly the tables
            // it named at that time.
            List<String> tables = RequestUDFUtil.getInstance().getUDFTableList(true, false, true, true);
            udfs = DataAccessUtil.getInstance().get("ColumnAliases",
                    new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), tables.toArray(), QueryConstants.IN));
            CacheUtil.addToCache("ALL_REQUEST_UDF_DO", udfs, Arrays.asList("ColumnAliases"));
        }
        return udfs;
    }

    /** {table_name, column_name, alias_name, field_type} of a request additional field, or null. */
    public JSONObject getUDFDetails(Long columnAliasId) throws Exception {
        // The lookup runs on the cached rows; an id that is not among them gives null.
        Row row = getAllRequestUDFDOFromCache().getRow("ColumnAliases",
                new Criteria(Column.getColumn("ColumnAliases", "COLUMNALIASESID"), columnAliasId, QueryConstants.EQUAL));
        if (row == null) {
            return null;
        }
        return new JSONObject().put("table_name", row.get("TABLENAME")).put("column_name", row.get("COLUMNNAME"))
                .put("alias_name", row.get("ALIASNAME")).put("field_type", row.get("FIELD_TYPE"));
    }

    /** The catalog of the templates the user may use, by service category (null when the user may use none). */
    public JSONObject getUserTemplatesJSON(Long userId) throws Exception {
        // Each user has their own key, so user 7 is cached under "USER_TEMPLATES_JSON_7". All
        // these keys are dropped by writes to any table in USER_TEMPLATE_TABLES.
        String key = "USER_TEMPLATES_JSON_" + userId;
        JSONObject templates = (JSONObject) CacheUtil.getFromCache(key);
        if (templates == null) {
            // A null catalog looks like a miss on the next call, so for a user who may use no
            // templates it is built again every time.
            templates = ServiceCatalogUtil.getInstance().constructTemplatesJSON(userId);
            CacheUtil.addToCache(key, templates, USER_TEMPLATE_TABLES);
        }
        return templates;
    }

    /** The catalog of every template, by service category. */
    public JSONObject getAllTemplatesJSON() throws Exception {
        JSONObject templates = (JSONObject) CacheUtil.getFromCache("ALL_TEMPLATES_JSON");
        if (templates == null) {
            // A null user asks for the catalog of every template, without the per-user limits.
            templates = ServiceCatalogUtil.getInstance().constructTemplatesJSON(null);
            CacheUtil.addToCache("ALL_TEMPLATES_JSON", templates, USER_TEMPLATE_TABLES);
        }
        return templates;
    }
}
