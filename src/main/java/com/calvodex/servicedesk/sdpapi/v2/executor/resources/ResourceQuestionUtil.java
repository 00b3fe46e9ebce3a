/*
 * Reads the catalog resources of a service template, joined with their placement, questions and
 * question fields, in one sorted query. It also offers unfiltered reads of the placement and
 * resource tables. All reads go through DataAccessUtil and return DataObjects without changing
 * anything.
 */
package com.calvodex.servicedesk.sdpapi.v2.executor.resources;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DataAccessUtil;

/**
 * Catalog resources (the sections of a service template's form) and their questions. A question is an
 * additional field (ColumnAliases); Resource_Question places it in a resource, ResourceTemplateMapping places a
 * resource in a template.
 */
public class ResourceQuestionUtil {

    private static ResourceQuestionUtil resourceQuestionUtil = null;

    /**
     * Lazily creates one shared instance; the class holds no other state.
     */
    public static synchronized ResourceQuestionUtil getInstance() {
        if (resourceQuestionUtil == null) {
            resourceQuestionUtil = new ResourceQuestionUtil();
        }
        return resourceQuestionUtil;
    }

    /**
     * A template's resources, their placement, their questions and the questions' fields, in form order.
     * Without showInactive, removed resources and questions are left out.
     */
    public DataObject getCataLogResourcesQuestionsDO(Long templateId, boolean showInactive) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("CatalogResource"));
        // The inner join keeps only resources mapped to a template; the criteria below narrow that
        // to templateId.
        query.addJoin(new Join("CatalogResource", "ResourceTemplateMapping", new String[] {"UID"}, new String[] {"RESOURCEID"}, Join.INNER_JOIN));
        // A left join, so a resource with no questions still yields a row, with null question
        // columns.
        query.addJoin(new Join("CatalogResource", "Resource_Question", new String[] {"UID"}, new String[] {"CatResID"}, Join.LEFT_JOIN));
        query.addJoin(new Join("Resource_Question", "ColumnAliases", new String[] {"QUESTIONID"}, new String[] {"COLUMNALIASESID"}, Join.LEFT_JOIN));
        // Selecting every column of all four tables makes the returned DataObject carry rows of
        // each table, not just CatalogResource.
        for (String table : new String[] {"CatalogResource", "ResourceTemplateMapping", "Resource_Question", "ColumnAliases"}) {
            query.addSelectColumn(Column.getColumn(table, "*"));
        }
        Criteria criteria = new Criteria(Column.getColumn("ResourceTemplateMapping", "TEMPLATEID"), templateId, QueryConstants.EQUAL);
        if (!showInactive) {
            // NOT_EQUAL TRUE is used here rather than EQUAL FALSE, for the mapping, the resource
            // and the question placement alike.
            criteria = criteria.and(new Criteria(Column.getColumn("ResourceTemplateMapping", "ISDELETED"), Boolean.TRUE, QueryConstants.NOT_EQUAL))
                    .and(new Criteria(Column.getColumn("CatalogResource", "ISDELETED"), Boolean.TRUE, QueryConstants.NOT_EQUAL))
                    .and(new Criteria(Column.getColumn("Resource_Question", "IS_DELETED"), Boolean.TRUE, QueryConstants.NOT_EQUAL));
        }
        query.setCriteria(criteria);
        // Sort first by resource position in the template, then by the question's form column,
        // then by its order within that column, all ascending.
        query.addSortColumn(new SortColumn(Column.getColumn("ResourceTemplateMapping", "RESOURCE_ORDER"), true));
        query.addSortColumn(new SortColumn(Column.getColumn("Resource_Question", "QUESTION_COLUMN"), true));
        query.addSortColumn(new SortColumn(Column.getColumn("Resource_Question", "QUESTION_ORDER"), true));
        return DataAccessUtil.getInstance().get(query);
    }

    /** Every placement of a question in a resource. */
    public DataObject getResourceQuestionDO() throws Exception {
        // A null criteria returns every row of the table.
        return DataAccessUtil.getInstance().get("Resource_Question", (Criteria) null);
    }

    /** Every catalog resource. */
    public DataObject getServiceResourcesDO() throws Exception {
        return DataAccessUtil.getInstance().get("CatalogResource", (Criteria) null);
    }
}
