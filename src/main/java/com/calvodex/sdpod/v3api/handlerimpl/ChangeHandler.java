/*
 * Adds stage-aware steps around the generic entity flow without replacing it. A convenience
 * operation mapped to a stage goes to that stage's handler first, and the generic operations run
 * only when no handler answers. Reads are scoped after the generic read or list has built its
 * beans. An edit is checked against the closure rules before the generic row update. The history
 * step takes the list of differing columns that the generic history step returns, and uses it both
 * for the change's history rows and for the role notices.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.ListResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.servicedesk.change.ChangeAdminUtil;
import com.calvodex.servicedesk.changes.admin.ChangeAdminODAPIUtil;
import com.calvodex.servicedesk.changes.handler.CMBaseHandler;
import com.calvodex.servicedesk.changes.util.ChangeODAPIUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The handler of the change entity. It hands each change to the stage plug-ins of
 * ChangeODAPIUtil's registry: the handler of the change's stage authorizes the call, each stage's
 * handler scopes the fields of its stage out of what the caller reads, and a stage's operation
 * (close, close_change) runs in that stage's handler. A save of a change that changes its status
 * first meets the closure rules, and is written to the change's history; a new owner or manager is
 * mailed.
 */
public class ChangeHandler extends DefaultEntityHandler {

    public ChangeHandler(Entity entity) {
        super(entity);
    }

    @Override
    public APIResult handleOperation(APIRequest apiRequest) throws SDPAPIException, Exception {
        String operation = apiRequest.convenienceOperationName;
        // The operation name maps to a stage's internal name. If no stage is mapped, no handler is
        // registered for the stage, or the handler returns null, the generic operations run
        // instead, so an unknown name still ends in their 4000.
        String stage = ChangeODAPIUtil.getStageSpecificConvOps().get(operation);
        CMBaseHandler handler = stage == null ? null : ChangeODAPIUtil.getInstance().getStageHandlers().get(stage);
        APIResult result = handler == null ? null : handler.handleconvenienceOperation(apiRequest, operation);
        return result != null ? result : super.handleOperation(apiRequest);
    }

    /** A change is also checked by the handler of its current stage. */
    @Override
    public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
        // The role check of the generic handler comes first, and a denial there is final.
        boolean authorized = super.isAuthorized(info, definedRoles, eob, apiRequest);
        JSONObject stage = eob == null ? null : eob.optJSONObject("stage");
        // With no bean (a list or an add), or with a change that carries no stage, only the roles
        // decide.
        if (!authorized || stage == null) {
            return authorized;
        }
        CMBaseHandler handler = ChangeODAPIUtil.getInstance().getStageHandlers().get(stage.optString("internal_name"));
        // A stage without a registered handler adds no restriction. Otherwise the stage handler's
        // answer is the result.
        return handler == null || handler.isAuthorized(info, stage, null, eob, apiRequest);
    }

    @Override
    public APIResult getEntity(Long id, APIRequest apiRequest) {
        APIResult result = super.getEntity(id, apiRequest);
        // Scoping runs only when the generic read succeeded, because otherwise the response holds
        // no change. It is skipped under skipAuthorization. A failure while scoping is thrown out
        // of this method and is not recorded in the response.
        if (apiRequest.er.getFinalStatus() == MessageType.SUCCESS && !apiRequest.requestPolicy.skipAuthorization) {
            scope(apiRequest, (JSONObject) apiRequest.er.getData(), false);
        }
        return result;
    }

    @Override
    public ListResponse getList(ListInfo listInfo, APIRequest apiRequest) throws Exception {
        // The stages' scoping reads each row's template.
        List<String> required = listInfo.getRequiredFields();
        // A null or empty list leaves the fields to the list view's defaults. Only an explicit
        // list is extended, in place, on the cached ListInfo: for example ["subject"] becomes
        // ["subject", "template"].
        if (required != null && !required.isEmpty() && !required.contains("template")) {
            required.add("template");
        }
        ListResponse list = super.getList(listInfo, apiRequest);
        // Convenience operations that list through getList, such as allowed_values, are not
        // scoped.
        if (!apiRequest.requestPolicy.skipAuthorization && apiRequest.convenienceOperationName == null) {
            for (Object change : (JSONArray) list.getData()) {
                scope(apiRequest, (JSONObject) change, true);
            }
        }
        return list;
    }

    /** Each stage's handler (Approval shares the common one) removes the fields of its stage that the caller may not view. */
    private void scope(APIRequest apiRequest, JSONObject change, boolean forList) {
        try {
            Long changeId = change.getLong("id");
            // The key is reset for each change, so that nothing from an earlier row of the same
            // list is left under it while this change is scoped.
            apiRequest.setTransientValue("PARENT_CHANGE_JSON", null);
            // Every stage is visited, not only the change's current one, so that the fields of
            // each stage are scoped.
            for (Object stage : ChangeAdminODAPIUtil.getInstance().getAllStages()) {
                JSONObject stageJSON = (JSONObject) stage;
                CMBaseHandler handler = ChangeODAPIUtil.getInstance().getStageHandlers().get(stageJSON.getString("internal_name"));
                if (handler == null) {
                    continue;
                }
                // List rows and a single read go through different hooks; only the single read
                // passes the change id separately.
                if (forList) {
                    handler.scopeListData(apiRequest, stageJSON, change);
                } else {
                    handler.scopeEntityData(stageJSON, apiRequest, changeId, change);
                }
            }
        } catch (Exception e) {
            // Any failure, including a missing id, becomes an unchecked exception naming the
            // change.
            throw new IllegalStateException("The fields of change " + change.opt("id") + " cannot be scoped", e);
        }
    }

    /** A new status must meet the closure rules: those of the stage left, or of every stage when the change closes. */
    @Override
    protected void updateDOForEdit(APIRequest apiRequest, DataObject dobj) throws Exception {
        EntityBeanObject oldBean = apiRequest.authInfo.oldBean;
        // The merged bean is cloned, so the stage and status put below never reach the bean that
        // gets written.
        EntityBeanObject change = (EntityBeanObject) apiRequest.inputData.getCurrentBeanObject().clone();
        JSONObject status = change.optJSONObject("status");
        // The check runs only when a status is given, the old status is set, and the ids differ.
        if (status != null && !oldBean.isNull("status") && status.optLong("id") != oldBean.getJSONObject("status").getLong("id")) {
            // The clone gets the old stage and status, so the rules are judged from where the
            // change stands now. The target status id is passed separately: a change in status 5
            // asked to go to 7 is checked as status 5 with target 7.
            change.put("stage", oldBean.get("stage")).put("status", oldBean.get("status"));
            ChangeODAPIUtil.getInstance().checkForClosureMandatoryRules(change, status.getLong("id"), true);
        }
        // A failing rule throws before the generic step runs, so no rows change.
        super.updateDOForEdit(apiRequest, dobj);
    }

    /** Writes the change's history (CREATE, or UPDATE with the columns changed) and mails a new owner or manager their role. */
    @Override
    protected List<FieldDiff> addHistoryForOperation(Object id, String operation, String desc, DataObject newdo, DataObject olddo,
            NavigationInfo info, EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
        // These are the differing values of all fields, each named by its column where it has one.
        List<FieldDiff> diffs = super.addHistoryForOperation(id, operation, desc, newdo, olddo, info, oldBean, newBean);
        ChangeODAPIUtil util = ChangeODAPIUtil.getInstance();
        // There are no old rows only on an add, which therefore records CREATE.
        DataObject historyDO = util.initializeHistoryDO((Long) id, APIContext.getLoggedInUserId(), olddo == null ? "CREATE" : "UPDATE", desc);
        HashMap<Long, ArrayList> roles = new HashMap<>();
        for (FieldDiff diff : diffs) {
            String column = diff.getFieldOrColName();
            Object prev = olddo == null ? null : olddo.getFirstValue(entity.getTableName(), column);
            Object current = newdo.getFirstValue(entity.getTableName(), column);
            // On an add, no diff rows are written; the history holds only its CREATE entry.
            if (olddo != null && !Objects.equals(prev, current)) {
                util.addHistoryDiffRow(column, prev, current, historyDO);
            }
            // Only the owner and manager columns lead to a notice.
            String role = "TECHNICIANID".equals(column) ? "ChangeOwner" : "CHANGEMANAGERID".equals(column) ? "ChangeManager" : null;
            // On an add, prev is null, so any owner or manager that is set counts as new. On an
            // edit, an unchanged value is skipped.
            if (role != null && current != null && !current.equals(prev)) {
                // Each role maps to a list holding the single new user id.
                roles.put(ChangeAdminUtil.getInstance().getRoleID(role), new ArrayList<>(List.of(current)));
            }
        }
        // The history is added even when it has no diff rows, and it is added before the notices
        // are sent.
        DataAccessUtil.getInstance().add(historyDO);
        util.notifyRoles(roles, (Long) id);
        return diffs;
    }
}
