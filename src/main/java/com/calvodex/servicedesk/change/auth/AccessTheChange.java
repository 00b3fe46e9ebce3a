/*
 * Works out what a user may do on each stage of a change. getUIPermissionsForAllStages is the
 * core. It collects the role ids the user holds on the change through getUserRoleIds, which reads
 * the manager, owner and requester columns of ChangeDetails plus the ChangeToRoles rows. It then
 * reads the ChangeRolePermissions rows of those roles once, ORs them per stage over every stage
 * definition, and puts the summary under "-1". The other permission checks and overloads all go
 * through it, so each call runs these queries again. The remaining methods read change rows, stage
 * order and change-module settings.
 */
package com.calvodex.servicedesk.change.auth;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.servicedesk.change.ChangeAdminUtil;
import com.calvodex.servicedesk.change.db.CMQueryUtil;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import org.json.JSONObject;
/**
 * The access rules of the change module: a user's permissions on each stage of a change, by the
 * roles the user holds on it.
 */
public class AccessTheChange {

    /**
     * Lazily created shared instance; the class holds no other state.
     */
    private static AccessTheChange accessTheChange = null;

    public static synchronized AccessTheChange getInstance() {
        if (accessTheChange == null) {
            accessTheChange = new AccessTheChange();
        }
        return accessTheChange;
    }

    /** The change's user columns of the single-user roles: manager, owner, requester. */
    private static final String[][] ROLE_COLUMNS = {{"ChangeManager", "CHANGEMANAGERID"}, {"ChangeOwner", "TECHNICIANID"}, {"ChangeRequester", "INITIATORID"}};

    /**
     * The user's view, edit and approve permissions on each stage of the change, by stage id ("-1":
     * on any stage): all for a change administrator (SDAdmin) or the system user, else those that
     * ChangeRolePermissions gives the roles the user holds on the change. They are also left in the
     * call's transient value StagePermissionsBeforeApplyingWFSetting_[change]_[user].
     */
    public JSONObject getUIPermissionsForAllStages(Long changeId, Long userId) throws Exception {
        // A null user gets no blanket access; the administrator and system-user checks run only
        // for a real id.
        boolean all = userId != null && (userId.equals(ServiceDeskUtil.getInstance().getSystemUser())
                || ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin", userId));
        List<Long> roleIds = getUserRoleIds(changeId, userId);
        JSONObject permissions = new JSONObject();
        // The "-1" entry starts from the blanket value and later gains any permission granted on
        // some stage.
        JSONObject any = new JSONObject().put("view", all).put("edit", all).put("approve", all);
        // The grants of all the user's roles are fetched in one query and filtered per stage in
        // memory below. With no roles, the IN list is given -1 in place of an empty list.
        DataObject grants = DataAccessUtil.getInstance().get("ChangeRolePermissions",
                new Criteria(Column.getColumn("ChangeRolePermissions", "ROLEID"), roleIds.isEmpty() ? new Long[] {-1L} : roleIds.toArray(), QueryConstants.IN));
        // Every defined stage gets an entry, even a stage where the user has no grant.
        for (Object stageId : CMQueryUtil.getInstance().getAllStageIDWithName().keySet()) {
            JSONObject stage = new JSONObject().put("view", all).put("edit", all).put("approve", all);
            Iterator rows = grants.getRows("ChangeRolePermissions", new Criteria(Column.getColumn("ChangeRolePermissions", "WFSTAGEID"), stageId, QueryConstants.EQUAL));
            while (rows.hasNext()) {
                Row grant = (Row) rows.next();
                // Grants are ORed: one role allowing a permission is enough, and nothing here
                // takes one away. Only Boolean.TRUE counts, so a null column denies. Example: one
                // role with view only and another with edit only give view and edit both true.
                stage.put("view", stage.getBoolean("view") || Boolean.TRUE.equals(grant.get("CANVIEW")));
                stage.put("edit", stage.getBoolean("edit") || Boolean.TRUE.equals(grant.get("CANEDIT")));
                stage.put("approve", stage.getBoolean("approve") || Boolean.TRUE.equals(grant.get("CANAPPROVE")));
            }
            for (String permission : new String[] {"view", "edit", "approve"}) {
                // A permission that is true on any stage becomes true on "-1".
                any.put(permission, any.getBoolean(permission) || stage.getBoolean(permission));
            }
            permissions.put(stageId.toString(), stage);
        }
        permissions.put("-1", any);
        // Outside an API call there is no request, and the stored copy is skipped.
        APIRequest apiRequest = APIContext.getAPIRequest();
        if (apiRequest != null) {
            // A copy built from the JSON text is stored, so later changes to the returned object
            // do not reach it.
            apiRequest.setTransientValue("StagePermissionsBeforeApplyingWFSetting_" + changeId + "_" + userId, new JSONObject(permissions.toString()));
        }
        return permissions;
    }

    public JSONObject getUIPermissionsForAllStages(Long changeId, Long userId, Object nonLogin, EntityBeanObject change) throws Exception {
        return getUIPermissionsForAllStages(changeId, userId);
    }

    /**
     * The user comes from apiRequest.userId, so apiRequest must not be null.
     */
    public JSONObject getmodifiedPermissionForAllStages(long changeId, APIRequest apiRequest, Boolean applyWorkflow, Boolean fromAPI) throws Exception {
        return getUIPermissionsForAllStages(changeId, apiRequest.userId);
    }

    /** Whether the user has the permission (view, edit, approve) on the stage of the change. */
    public boolean isUserHasSpecificPermission(String nonLoginKey, Long changeId, Long stageId, Long userId, String permission) throws Exception {
        // Each check rebuilds the whole permission map for the change. A stage the map lacks gives
        // false, and a null stageId becomes the key "null", which is never put in the map.
        JSONObject stage = getUIPermissionsForAllStages(changeId, userId).optJSONObject(String.valueOf(stageId));
        return stage != null && stage.optBoolean(permission);
    }

    /** Whether the current user has the permission on the stage of the change (its id in the JSON). */
    public boolean authorizeUserOperation(JSONObject stageJSON, JSONObject change, String permission, boolean withoutCurrentStage) throws Exception {
        // optLong gives 0 when either JSON has no id, and the user is the one logged in for the
        // current call.
        return isUserHasSpecificPermission(null, change.optLong("id"), stageJSON.optLong("id"), APIContext.getLoggedInUserId(), permission);
    }

    public boolean authorizeUserOperation(JSONObject stageJSON, JSONObject change, String permission, HashMap nonLogin, Boolean withoutCurrentStage) throws Exception {
        // A null withoutCurrentStage is read as false.
        return authorizeUserOperation(stageJSON, change, permission, Boolean.TRUE.equals(withoutCurrentStage));
    }

    /** Whether the change is past the stage, by stage order. */
    public boolean isStageCrossed(EntityBeanObject change, String stageName) throws Exception {
        // The orders come back as Long and are unboxed for the comparison, so a stage name missing
        // from STAGEVSORDER makes it throw. Example: a change in a stage of order 3, checked
        // against a stage of order 2, gives true; the same stage gives false.
        return getStageOrderFromInternalName(change.getJSONObject("stage").getString("internal_name")) > getStageOrderFromInternalName(stageName);
    }

    public Long getStageId(String stageName) throws Exception {
        return ChangeAdminUtil.getInstance().getStageId(stageName);
    }

    public Long getStageOrderFromInternalName(String stageName) {
        // A name not in STAGEVSORDER gives null.
        return CMQueryUtil.STAGEVSORDER.get(stageName);
    }

    /** The users of the change's other roles (ChangeToRoles): role id to [[user id, name], ...]. */
    public Map<Long, ArrayList> getChangeRoles(Long changeId) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("ChangeToRoles"));
        query.addSelectColumn(Column.getColumn("ChangeToRoles", "*"));
        query.addSelectColumn(Column.getColumn("AaaUser", "*"));
        // The inner join drops role rows whose user has no AaaUser row.
        query.addJoin(new Join("ChangeToRoles", "AaaUser", new String[] {"USERID"}, new String[] {"USER_ID"}, Join.INNER_JOIN));
        query.setCriteria(new Criteria(Column.getColumn("ChangeToRoles", "CHANGEID"), changeId, QueryConstants.EQUAL));
        DataObject roles = DataAccessUtil.getInstance().get(query);
        Map<Long, ArrayList> users = new HashMap<>();
        Iterator rows = roles.getRows("ChangeToRoles");
        while (rows.hasNext()) {
            Row role = (Row) rows.next();
            // The first name is taken from the AaaUser rows already fetched, matched by USER_ID,
            // with no further query.
            Object name = roles.getRow("AaaUser", new Criteria(Column.getColumn("AaaUser", "USER_ID"), role.get("USERID"), QueryConstants.EQUAL)).get("FIRST_NAME");
            // Users are grouped by role id. Each entry is a two-item list of user id and first
            // name, and getUserRoleIds reads its first item.
            users.computeIfAbsent((Long) role.get("ROLEID"), id -> new ArrayList()).add(new ArrayList(Arrays.asList(role.get("USERID"), name)));
        }
        return users;
    }

    /** Every change role, id to internal name. */
    public Map<Long, String> getAllChangeRolesWithType(Long templateId, boolean withType, HashMap roleVsUsers) throws Exception {
        return CMQueryUtil.getInstance().getAllChange_RolesMap();
    }

    public Long getTemplateIdForGivenChange(Long changeId) throws Exception {
        // A missing change reads from an empty row.
        return (Long) getChangeRow(changeId).get("TEMPLATEID");
    }

    /** The most configuration items a change may have (ChangeConfigurations Change/MaxCI, else 100). */
    public int getMaxCIforChange() {
        // Any failure, whether in the query or from a value that is not a whole number, falls back
        // to 100 rather than propagating.
        try {
            Criteria criteria = new Criteria(Column.getColumn("ChangeConfigurations", "PARAMETER"), "MaxCI", QueryConstants.EQUAL);
            Object value = DataAccessUtil.getInstance().get("ChangeConfigurations", criteria).getFirstValue("ChangeConfigurations", "PARAMVALUE");
            return value == null ? 100 : Integer.parseInt(value.toString());
        } catch (Exception e) {
            return 100;
        }
    }

    /** Whether the user is the manager, owner or requester of the change, or of any change for change id 0. */
    public boolean isUserAssociatedToChange(Long changeId, Long userId) throws Exception {
        Criteria criteria = null;
        // The three role columns are ORed, so holding any one of them is enough.
        for (String[] role : ROLE_COLUMNS) {
            Criteria holds = new Criteria(Column.getColumn("ChangeDetails", role[1]), userId, QueryConstants.EQUAL);
            criteria = criteria == null ? holds : criteria.or(holds);
        }
        // The change filter is ANDed onto the whole OR group: (manager or owner or requester) and
        // this change.
        if (changeId != 0L) {
            criteria = criteria.and(new Criteria(Column.getColumn("ChangeDetails", "CHANGEID"), changeId, QueryConstants.EQUAL));
        }
        return !DataAccessUtil.getInstance().get("ChangeDetails", criteria).isEmpty();
    }

    /** Whether the current user works on changes: a technician. */
    public boolean toAccessChangeModule() {
        // Depends only on the current session's user, not on any change.
        return ServiceDeskUtil.getInstance().isTechnician();
    }

    /** Whether the user may edit every stage of the change: a change administrator or the change's manager. */
    public boolean toAllowGlobalEdit(Long userId, Long changeId, Object nonLogin) throws Exception {
        // Short-circuits, so the change row is read only when the user is not an administrator.
        return ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin", userId) || userId.equals(getChangeRow(changeId).get("CHANGEMANAGERID"));
    }

    private List<Long> getUserRoleIds(Long changeId, Long userId) throws Exception {
        List<Long> roleIds = new ArrayList<>();
        // Without a change id, the fixed role columns are skipped; a change that does not exist
        // reads as an empty row.
        Row change = changeId == null ? null : getChangeRow(changeId);
        for (String[] role : ROLE_COLUMNS) {
            if (change != null && userId != null && userId.equals(change.get(role[1]))) {
                // The role id is found by the internal name in ROLE_COLUMNS through
                // ChangeAdminUtil.
                roleIds.add(ChangeAdminUtil.getInstance().getRoleID(role[0]));
            }
        }
        // Roles from ChangeToRoles are added next. A role held both ways appears twice, which
        // leaves the ORed permissions unchanged.
        for (Map.Entry<Long, ArrayList> role : getChangeRoles(changeId).entrySet()) {
            for (Object user : role.getValue()) {
                if (((List) user).get(0).equals(userId)) {
                    roleIds.add(role.getKey());
                }
            }
        }
        return roleIds;
    }

    private Row getChangeRow(Long changeId) throws Exception {
        Row row = DataAccessUtil.getInstance().get("ChangeDetails", new Criteria(Column.getColumn("ChangeDetails", "CHANGEID"), changeId, QueryConstants.EQUAL))
                .getRow("ChangeDetails");
        // An empty row in place of null lets callers call get without a null check.
        return row == null ? new Row("ChangeDetails") : row;
    }
}
