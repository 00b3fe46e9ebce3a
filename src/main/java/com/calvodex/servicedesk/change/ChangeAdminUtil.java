/*
 * Reads change-module settings from the database: stage and status ids by name, display-name maps
 * of all stages and statuses, the mandatory closure rules of given stages, and change role
 * details. Each method runs its own query, and nothing is cached. The role methods share getRole,
 * which hands back an empty ChangeRoles row when nothing matches, so they read from that row
 * instead of failing on a missing one.
 */
package com.calvodex.servicedesk.change;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.servicedesk.change.db.CMQueryUtil;
import com.calvodex.servicedesk.common.ReadOnlyMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;
import org.json.JSONObject;

/**
 * The change module's settings: the workflow stages of a change (Change_StageDefinition) and the
 * statuses of each stage (Change_StatusDefinition).
 */
public class ChangeAdminUtil {

    /**
     * Lazily created shared instance, made once by the synchronized getInstance.
     */
    private static ChangeAdminUtil changeAdminUtil = null;

    public static synchronized ChangeAdminUtil getInstance() {
        if (changeAdminUtil == null) {
            changeAdminUtil = new ChangeAdminUtil();
        }
        return changeAdminUtil;
    }

    /** The id of the stage of that name, or null when there is none. */
    public Long getStageId(String stageName) throws DataAccessException {
        Criteria criteria = new Criteria(Column.getColumn("Change_StageDefinition", "NAME"), stageName, QueryConstants.EQUAL);
        // When several stages share the name, only the first row's id is returned; the cast needs
        // WFSTAGEID to be a Long.
        return (Long) DataAccessUtil.getInstance().get("Change_StageDefinition", criteria).getFirstValue("Change_StageDefinition", "WFSTAGEID");
    }

    /** The id of the status of that name in the stage, or null when there is none. */
    public Long getStatusId(Long stageId, String statusName) throws DataAccessException {
        // The stage criterion keeps the name from matching a status of another stage.
        Criteria criteria = new Criteria(Column.getColumn("Change_StatusDefinition", "WFSTAGEID"), stageId, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("Change_StatusDefinition", "NAME"), statusName, QueryConstants.EQUAL));
        return (Long) DataAccessUtil.getInstance().get("Change_StatusDefinition", criteria).getFirstValue("Change_StatusDefinition", "WFSTATUSID");
    }

    /** Every stage, id to display name, by id. */
    public TreeMap getStageDetails() throws Exception {
        // Copying into a TreeMap gives callers a new map, sorted by key.
        return new TreeMap(CMQueryUtil.getInstance().getAllStageDefinition());
    }

    /** Every status, id to display name. */
    public ReadOnlyMap getAllStatusDefinition() throws Exception {
        HashMap statuses = new HashMap();
        // A null criteria reads every row of the table.
        Iterator rows = DataAccessUtil.getInstance().get("Change_StatusDefinition", (Criteria) null).getRows("Change_StatusDefinition");
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            // Statuses are keyed by WFSTATUSID across all stages, not per stage.
            statuses.put(row.get("WFSTATUSID"), row.get("DISPLAYNAME"));
        }
        return new ReadOnlyMap(statuses);
    }

    /** The mandatory closure rules of the stages: column name to display name. */
    public JSONObject getCloseMandFields(Long changeId, Object context, List stageIds) throws Exception {
        // Only rules flagged mandatory in the listed stages are read, and the IN criterion takes
        // the stage ids as an array.
        Criteria criteria = new Criteria(Column.getColumn("ChangeClosureRules", "MANDATORY"), Boolean.TRUE, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("ChangeClosureRules", "WFSTAGEID"), stageIds.toArray(), QueryConstants.IN));
        JSONObject fields = new JSONObject();
        Iterator rows = DataAccessUtil.getInstance().get("ChangeClosureRules", criteria).getRows("ChangeClosureRules");
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            // When two stages list the same column, the later row's display name replaces the
            // earlier one, so each column appears once.
            fields.put((String) row.get("COLUMNNAME"), row.get("DISPLAYNAME"));
        }
        return fields;
    }

    /**
     * Display name of the role with that id, read from an empty row when no role matches.
     */
    public String getRoleDisplayName(Long roleId) throws Exception {
        return (String) getRole(new Criteria(Column.getColumn("ChangeRoles", "ID"), roleId, QueryConstants.EQUAL)).get("DISPLAYNAME");
    }

    /**
     * Internal name (NAME) of the role with that id, read from an empty row when no role matches.
     */
    public String getRoleInternalName(Long roleId) throws Exception {
        return (String) getRole(new Criteria(Column.getColumn("ChangeRoles", "ID"), roleId, QueryConstants.EQUAL)).get("NAME");
    }

    /**
     * Reverse lookup: the id of the role whose internal name matches, such as the ChangeManager
     * name used by AccessTheChange.
     */
    public Long getRoleID(String roleName) throws Exception {
        return (Long) getRole(new Criteria(Column.getColumn("ChangeRoles", "NAME"), roleName, QueryConstants.EQUAL)).get("ID");
    }

    private Row getRole(Criteria criteria) throws Exception {
        // getRow takes the first matching row, and the empty fallback row lets callers call get
        // without a null check.
        Row role = DataAccessUtil.getInstance().get("ChangeRoles", criteria).getRow("ChangeRoles");
        return role == null ? new Row("ChangeRoles") : role;
    }
}
