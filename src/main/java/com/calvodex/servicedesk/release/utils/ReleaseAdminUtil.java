/*
 * Reads the release stage, status and role definitions. Stages and roles are cached as JSON arrays
 * through CacheUtil and looked up under any key by a linear find; statuses are queried on every
 * call. getDefaultStatus builds on getDefaultStage and getAllReleaseStatuses, so it needs at least
 * one stage, and at least one status in the lowest-index stage. The enums give the internal names
 * of stages and roles that other code passes in.
 */
package com.calvodex.servicedesk.release.utils;

import org.json.JSONObject;
import org.json.JSONArray;
import java.util.Collections;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * The release module's settings: the stages of a release (ReleaseStageDefinition) and the statuses of
 * each stage (ReleaseStageBasedStatus), known by their internal names.
 */
public class ReleaseAdminUtil {

    /**
     * Created lazily by the synchronized getInstance.
     */
    private static ReleaseAdminUtil releaseAdminUtil = null;

    /** The stages the code names, by internal name. */
    public enum ReleaseStages {
        /**
         * The order declared here is the order of ReleaseAPIUtil's listener map.
         */
        SUBMISSION("submission"), COMMON("common"), PLANNING("planning"), DEPLOYMENT("deployment"), CLOSE("close");

        private final String internalName;

        ReleaseStages(String internalName) {
            this.internalName = internalName;
        }

        public String getInternalName() {
            return internalName;
        }
    }

    /** The roles the code names, by internal name. */
    public enum ReleaseRoles {
        /**
         * Internal names that can be matched against the internal_name key of getAllReleaseRoles
         * entries.
         */
        RELEASE_REQUESTER("release_requester"), RELEASE_MANAGER("release_manager"), RELEASE_ENGINEER("release_engineer");

        private final String internalName;

        ReleaseRoles(String internalName) {
            this.internalName = internalName;
        }

        public String getInternalName() {
            return internalName;
        }
    }

    public static synchronized ReleaseAdminUtil getInstance() {
        if (releaseAdminUtil == null) {
            releaseAdminUtil = new ReleaseAdminUtil();
        }
        return releaseAdminUtil;
    }

    /** The id of the stage of that internal name, or null when there is none. */
    public Long getStageId(String internalName) throws DataAccessException {
        // Exact match on INTERNALNAME. If several rows match, only the first row's STAGEID is
        // returned, and null if none match.
        Criteria criteria = new Criteria(Column.getColumn("ReleaseStageDefinition", "INTERNALNAME"), internalName, QueryConstants.EQUAL);
        return (Long) DataAccessUtil.getInstance().get("ReleaseStageDefinition", criteria).getFirstValue("ReleaseStageDefinition", "STAGEID");
    }

    /** The ids of the stage's statuses that also meet the criteria (on ReleaseStageBasedStatus). */
    public ArrayList<Long> getReleaseStatuses(Long stageId, Criteria criteria) throws DataAccessException {
        // The stage filter is always applied. A null criteria leaves it as the only filter;
        // otherwise both conditions must hold.
        Criteria stageCriteria = new Criteria(Column.getColumn("ReleaseStageBasedStatus", "STAGEID"), stageId, QueryConstants.EQUAL);
        ArrayList<Long> statusIds = new ArrayList<>();
        Iterator<?> it = DataAccessUtil.getInstance().get("ReleaseStageBasedStatus", criteria == null ? stageCriteria : stageCriteria.and(criteria))
                .getRows("ReleaseStageBasedStatus");
        while (it.hasNext()) {
            // The ids keep the order the rows were returned in; no sort is applied.
            statusIds.add(((Row) it.next()).getLong("STATUSID"));
        }
        return statusIds;
    }

    /**
     * The stage's status of that internal name (or, with byInternalName false, of that display name):
     * id, name, internal_name and status_type; null when there is none.
     */
    public EntityBeanObject getStatusDetails(Long stageId, String name, boolean byInternalName) throws DataAccessException {
        // The flag picks the column: true matches INTERNALNAME and false matches the display NAME,
        // both exactly, within the stage.
        Criteria criteria = new Criteria(Column.getColumn("ReleaseStageBasedStatus", "STAGEID"), stageId, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("ReleaseStageBasedStatus", byInternalName ? "INTERNALNAME" : "NAME"), name, QueryConstants.EQUAL));
        Row row = DataAccessUtil.getInstance().get("ReleaseStageBasedStatus", criteria).getFirstRow("ReleaseStageBasedStatus");
        if (row == null) {
            return null;
        }
        // A plain EntityBeanObject, unlike the roles, which are built for the release_role entity.
        EntityBeanObject status = new EntityBeanObject();
        status.put("id", row.getLong("STATUSID"));
        status.put("name", row.getString("NAME"));
        status.put("internal_name", row.getString("INTERNALNAME"));
        status.put("status_type", row.getString("STATUSTYPE"));
        return status;
    }

    /** Every release role (ReleaseRoleDefinition): id, name, internal_name, user_type, prominent and inactive; cached. */
    public JSONArray getAllReleaseRoles() throws DataAccessException {
        // Served from the RELEASE_ROLES cache entry when it is present.
        JSONArray roles = (JSONArray) CacheUtil.getFromCache("RELEASE_ROLES");
        // On a cache miss, the whole ReleaseRoleDefinition table is read and then stored.
        if (roles == null) {
            roles = new JSONArray();
            Iterator<?> it = DataAccessUtil.getInstance().get("ReleaseRoleDefinition", (Criteria) null).getRows("ReleaseRoleDefinition");
            while (it.hasNext()) {
                Row row = (Row) it.next();
                EntityBeanObject role = EntityBeanObject.getNewBeanObject(Entity.getByName("release_role"));
                role.put("id", row.getLong("ROLEID"));
                role.put("name", row.getString("NAME"));
                role.put("internal_name", row.getString("INTERNALNAME"));
                role.put("user_type", row.getString("USERTYPE"));
                // Boolean.TRUE.equals turns a null PROMINENT or INACTIVE into false.
                role.put("prominent", Boolean.TRUE.equals(row.get("PROMINENT")));
                role.put("inactive", Boolean.TRUE.equals(row.get("INACTIVE")));
                roles.put(role);
            }
            // The entry is added together with the ReleaseRoleDefinition table name as its table
            // list.
            CacheUtil.addToCache("RELEASE_ROLES", roles, Collections.singletonList("ReleaseRoleDefinition"));
        }
        return roles;
    }

    /** The role whose value under the key (such as "id" or "internal_name") is the given one, or null. */
    public EntityBeanObject getRolePartialDataFromCache(Object value, String key) throws DataAccessException {
        // Values are compared as text by find, so 5L and "5" both match a role whose id is 5.
        return (EntityBeanObject) find(getAllReleaseRoles(), value, key);
    }

    /** Every release stage in stage order: id, name, internal_name and stage_index; cached. */
    public JSONArray getAllReleaseStageDataFromCache() throws DataAccessException {
        // Served from the RELEASE_STAGES cache entry when it is present; otherwise it is built
        // from one sorted query.
        JSONArray stages = (JSONArray) CacheUtil.getFromCache("RELEASE_STAGES");
        if (stages == null) {
            stages = new JSONArray();
            SelectQuery query = new SelectQueryImpl(Table.getTable("ReleaseStageDefinition"));
            query.addSelectColumn(Column.getColumn("ReleaseStageDefinition", "*"));
            // Sorted by ascending STAGEINDEX, so element 0 is the stage with the lowest index,
            // which getDefaultStage relies on.
            query.addSortColumn(new SortColumn(Column.getColumn("ReleaseStageDefinition", "STAGEINDEX"), true));
            Iterator<?> it = DataAccessUtil.getInstance().get(query).getRows("ReleaseStageDefinition");
            while (it.hasNext()) {
                Row row = (Row) it.next();
                // stage_index holds the raw column value, while id is read with getLong.
                stages.put(new JSONObject().put("id", row.getLong("STAGEID")).put("name", row.getString("NAME"))
                        .put("internal_name", row.getString("INTERNALNAME")).put("stage_index", row.get("STAGEINDEX")));
            }
            // The entry is added together with the ReleaseStageDefinition table name as its table
            // list.
            CacheUtil.addToCache("RELEASE_STAGES", stages, Collections.singletonList("ReleaseStageDefinition"));
        }
        return stages;
    }

    /** The stage whose value under the key (such as "id" or "internal_name") is the given one, or null. */
    public JSONObject getStagePartialDataFromCache(Object value, String key) throws DataAccessException {
        // Same text comparison as for roles: a key of "internal_name" with value "planning"
        // returns that stage, or null.
        return find(getAllReleaseStageDataFromCache(), value, key);
    }

    /** The statuses of the stage: id, name, internal_name and status_type. */
    public JSONArray getAllReleaseStatuses(Long stageId) throws DataAccessException {
        JSONArray statuses = new JSONArray();
        // One query lists the ids, then one query per id reads the details, so a stage with 4
        // statuses costs 5 queries.
        for (Long statusId : getReleaseStatuses(stageId, null)) {
            Row row = DataAccessUtil.getInstance().get("ReleaseStageBasedStatus",
                    new Criteria(Column.getColumn("ReleaseStageBasedStatus", "STATUSID"), statusId, QueryConstants.EQUAL)).getFirstRow("ReleaseStageBasedStatus");
            // The keys match those of getStatusDetails, except that the result is a plain
            // JSONObject.
            statuses.put(new JSONObject().put("id", statusId).put("name", row.getString("NAME")).put("internal_name", row.getString("INTERNALNAME"))
                    .put("status_type", row.getString("STATUSTYPE")));
        }
        return statuses;
    }

    /** The first stage of a release: id (as text) and name. */
    public JSONObject getDefaultStage() throws DataAccessException {
        // Element 0 is the stage with the lowest STAGEINDEX. With no stages at all, getJSONObject
        // throws JSONException.
        JSONObject stage = getAllReleaseStageDataFromCache().getJSONObject(0);
        // The id is turned into text, so a stage id of 1 is returned as "1".
        return new JSONObject().put("id", String.valueOf(stage.get("id"))).put("name", stage.getString("name"));
    }

    /** The first status of the first stage: id (as text) and name. */
    public JSONObject getDefaultStatus() throws DataAccessException {
        // The text id is parsed back to a Long to list that stage's statuses, and the first in row
        // order is the default. If the stage has no statuses, getJSONObject throws JSONException.
        JSONObject status = getAllReleaseStatuses(Long.valueOf(getDefaultStage().getString("id"))).getJSONObject(0);
        return new JSONObject().put("id", String.valueOf(status.get("id"))).put("name", status.getString("name"));
    }

    /**
     * Linear scan, returning the first item whose value under key matches.
     */
    private static JSONObject find(JSONArray items, Object value, String key) {
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            // Both sides become text through String.valueOf, so the types need not match. A
            // missing key gives "null", which also matches a null value.
            if (String.valueOf(item.opt(key)).equals(String.valueOf(value))) {
                return item;
            }
        }
        // Null when nothing matches, including for an empty array.
        return null;
    }
}
