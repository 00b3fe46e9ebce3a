/*
 * Adapts the generic entity handler for a family of release entities that share this class and are
 * told apart by entity name. handleAPICall puts transient values in place before the default
 * processing runs, then collects listener warnings after it. getTemplateProperties and
 * fillReferences turn template and reference ids into the shapes listeners read. handleOperation
 * adds approve, reject and reset_levels, and the trash overrides let only releases move to the
 * trash and back by setting or clearing DELETEDTIME.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.servicedesk.release.utils.ReleaseAdminUtil;
import com.calvodex.servicedesk.release.utils.ReleaseUtil;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.apache.commons.lang3.tuple.Pair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The handler of releases and of their roles and approval levels. A release call carries the release
 * template's properties (RELEASE_TEMPLATE_PROPERTIES) and the stages it touches (USER_GIVEN_STAGES) for
 * the release listener, checks a role added on its own, and answers with the warnings the listeners add; releases go to the trash (DELETEDTIME) and back; reset_levels deletes a
 * release's approval levels of the given stages with their approvals.
 */
public class ReleaseHandler extends DefaultEntityHandler {

    /**
     * Captures a dotted identifier inside ${...}, so ${release_role.name} gives group 1
     * release_role.name; text such as ${1x} or ${a..b} does not match and is left as it is.
     */
    private static final Pattern BRACED_VARIABLE = Pattern.compile("\\$\\{([A-Za-z_][A-Za-z0-9_]*(?:\\.[A-Za-z_][A-Za-z0-9_]*)*)\\}");

    public ReleaseHandler(Entity entity) {
        super(entity);
    }

    @Override
    public void handleAPICall(APIRequest request) throws Exception {
        // Stages default to a mutable list that holds only the COMMON stage; a value set earlier
        // in the request is kept.
        if (request.getTransientValue("USER_GIVEN_STAGES") == null) {
            request.setTransientValue("USER_GIVEN_STAGES", new ArrayList<>(Collections.singletonList(ReleaseAdminUtil.ReleaseStages.COMMON.getInternalName())));
        }
        // The null check on RELEASE_TEMPLATE_PROPERTIES means the template is resolved only once
        // per request, and only for release adds and updates that carry input.
        if ("release".equals(entity.getName()) && request.getTransientValue("RELEASE_TEMPLATE_PROPERTIES") == null
                && (request.operation == EntityOperation.ADD || request.operation == EntityOperation.UPDATE) && request.inputData != null) {
            JSONObject bean = request.inputData.getInputJSON().optJSONObject("release");
            // fillReferences accepts a null bean, so an add whose input has no release object
            // still gets the default template's properties.
            fillReferences(bean);
            Object template = bean == null ? null : bean.opt("template");
            // An update that names no template skips the lookup, so properties are read only on
            // ADD or when a template is given; an ADD with no template gets the default template.
            if (request.operation == EntityOperation.ADD || template != null) {
                HashMap<String, JSONObject> properties = getTemplateProperties(template);
                request.setTransientValue("RELEASE_TEMPLATE_PROPERTIES", properties);
                // Reached only on ADD with no template, so the new release is given the id and
                // name of the default template whose values were applied.
                if (bean != null && template == null) {
                    bean.put("template", properties.get("TEMPLATE"));
                }
            }
        }
        if ("release_to_release_role".equals(entity.getName()) && request.operation == EntityOperation.ADD && !request.isSubRequest()
                && request.navigationInfo != null && request.inputData != null && request.inputData.getBeanObjectInInput() != null) {
            // A role added on its own is checked against the release (PARENT_RELEASE_JSON) and its other roles.
            ReleaseUtil.getInstance().getReleaseBeanWithReqFields(request.navigationInfo.getParentId());
            EntityBeanObject role = request.inputData.getBeanObjectInInput();
            ReleaseUtil.getInstance().validateandAddValuesForRoles(new JSONArray().put(role), role, false);
        }
        // The default flow runs only after the transient values above are in place.
        super.handleAPICall(request);
        // Warnings go into the response only for the outermost request and are then cleared so
        // they cannot be added twice; in a sub-request they are left in place.
        List<JSONObject> warnings = (List<JSONObject>) request.getTransientValue("WARNING_MESSAGES");
        if (warnings != null && request.er != null && !request.isSubRequest()) {
            request.er.getMessages().getMessages().addAll(warnings);
            request.setTransientValue("WARNING_MESSAGES", null);
        }
    }

    /**
     * The properties of the template given ({"id"}, {"name"} or an id), else of the default template:
     * DEFAULT_TEMPLATE_VALUES_FIELDS (stage and status), RELEASE_TEMPLATE_ASSOCIATED_FIELDS (workflow
     * and is_emergency) and TEMPLATE (the template's id and name, for a new release that names none).
     */
    private HashMap<String, JSONObject> getTemplateProperties(Object template) throws Exception {
        // The default template is the fallback when the template is null or is an object with
        // neither id nor name.
        Criteria criteria = new Criteria(Column.getColumn("ReleaseTemplate", "ISDEFAULT"), Boolean.TRUE, QueryConstants.EQUAL);
        // && binds tighter than ||, so this reads as an object with an id, or a bare number, or a
        // string; {"id": 5}, 5 and "5" all select template 5, while a non-numeric string makes
        // Long.valueOf throw NumberFormatException.
        if (template instanceof JSONObject && ((JSONObject) template).has("id") || template instanceof Number || template instanceof String) {
            Object id = template instanceof JSONObject ? ((JSONObject) template).get("id") : template;
            criteria = new Criteria(Column.getColumn("ReleaseTemplate", "TEMPLATEID"), Long.valueOf(String.valueOf(id)), QueryConstants.EQUAL);
        } else if (template instanceof JSONObject && ((JSONObject) template).has("name")) {
            criteria = new Criteria(Column.getColumn("ReleaseTemplate", "NAME"), ((JSONObject) template).getString("name"), QueryConstants.EQUAL);
        }
        // Only the first matching row is used; when no row matches, an SDPAPIException with code
        // 4001 names the template field.
        Row row = DataAccessUtil.getInstance().get("ReleaseTemplate", criteria).getFirstRow("ReleaseTemplate");
        if (row == null) {
            throw new SDPAPIException(4001, "template");
        }
        JSONObject defaults = new JSONObject();
        // putOpt skips null values, so a template without a stage or status leaves that key out
        // instead of writing null.
        defaults.putOpt("stage", row.get("STAGEID") == null ? null : new JSONObject().put("id", row.get("STAGEID")));
        defaults.putOpt("status", row.get("STATUSID") == null ? null : new JSONObject().put("id", row.get("STATUSID")));
        // The stage and status ids are then swapped for partial data through the release entity's
        // fields, like any other reference.
        fillReferences(defaults);
        JSONObject associated = new JSONObject();
        // Workflow is written as JSONObject.NULL rather than left out, so the key is always
        // present.
        associated.put("workflow", row.get("WORKFLOWID") == null ? JSONObject.NULL
                : APIFrameworkUtil.getRefEntityPartialData(Entity.getByName("workflow"), (Long) row.get("WORKFLOWID")));
        // Boolean.TRUE.equals turns a null ISEMERGENCY column into false.
        associated.put("is_emergency", Boolean.TRUE.equals(row.get("ISEMERGENCY")));
        HashMap<String, JSONObject> properties = new HashMap<>();
        properties.put("TEMPLATE", new JSONObject().put("id", row.get("TEMPLATEID")).put("name", row.get("NAME")));
        properties.put("DEFAULT_TEMPLATE_VALUES_FIELDS", defaults);
        properties.put("RELEASE_TEMPLATE_ASSOCIATED_FIELDS", associated);
        return properties;
    }

    /**
     * Also replaces the ${field.sub_field} variables of release notifications (such as ${title} or
     * ${release_role.name}, a value merged into the bean) and ${release_link}; unknown ones stay.
     */
    @Override
    public String replaceVariables(Long eid, String toReplace, EntityBeanObject entityObj, boolean encode) throws Exception {
        // A null text returns null before any bean is loaded.
        if (toReplace == null) {
            return null;
        }
        // A bean passed in is used as it is; only without one is the entity loaded by eid.
        EntityBeanObject bean = entityObj != null ? entityObj : get(eid, getEntityDO(eid));
        Matcher matcher = BRACED_VARIABLE.matcher(toReplace);
        StringBuffer replaced = new StringBuffer();
        while (matcher.find()) {
            String name = matcher.group(1);
            // release_link is built by generateLink; every other name goes first to
            // getValueToReplace, and a null from it falls back to walking the bean.
            String value = "release_link".equals(name) ? generateLink(bean.getId(), name, bean) : getValueToReplace(name, bean, encode);
            if (value == null) {
                // The dotted name is split into its parts and handed to traverse starting from the
                // first part.
                Object found = traverse(name.split("\\."), 0, null, bean);
                // A found object gives its name field, a scalar gives its string form, and nothing
                // found gives null.
                value = found instanceof JSONObject ? ((JSONObject) found).optString("name", null) : found == null ? null : String.valueOf(found);
                if (encode) {
                    value = APIFrameworkUtil.encodeHTML(value);
                }
            }
            // quoteReplacement keeps any $ or backslash in the value literal, and an unresolved
            // variable is written back unchanged.
            matcher.appendReplacement(replaced, Matcher.quoteReplacement(value == null ? matcher.group() : value));
        }
        matcher.appendTail(replaced);
        // The partly replaced text then goes through the inherited replaceVariables with the same
        // bean.
        return super.replaceVariables(eid, replaced.toString(), bean, encode);
    }

    /** Replaces each reference given by id ({"id"}) with the referred instance's partial data, as listeners read it. */
    private void fillReferences(JSONObject bean) throws Exception {
        for (String key : bean == null ? Collections.<String>emptySet() : bean.keySet()) {
            Field field = entity.getFieldByName(key);
            JSONObject reference = bean.optJSONObject(key);
            // Only single, non-collection references given as objects with an id are resolved; a
            // bare id or a {"name"} reference is left as given.
            if (field != null && field.getRefEntity() != null && !field.isCollection() && reference != null && reference.has("id")) {
                EntityBeanObject partial = APIFrameworkUtil.getRefEntityPartialData(field.getRefEntity(), Long.valueOf(String.valueOf(reference.get("id"))));
                if (partial == null) {
                    // An id that resolves to no instance fails with code 4001, naming the field.
                    throw new SDPAPIException(4001, key);
                }
                // Putting a new value under a key that already exists does not add or remove keys,
                // so the keySet loop continues over the same keys.
                bean.put(key, partial);
            }
        }
    }

    @Override
    public APIResult handleOperation(APIRequest apiRequest) throws SDPAPIException, Exception {
        String operation = apiRequest.convenienceOperationName;
        // approve and reject are handled here only for the approval entity; any other entity with
        // these names goes on to the default handling.
        if ("approval".equals(entity.getName()) && ("approve".equals(operation) || "reject".equals(operation))) {
            return handleApprovalAction(apiRequest, "approve".equals(operation));
        }
        if (!"reset_levels".equals(operation) || !"release_approval_level".equals(entity.getName())) {
            return super.handleOperation(apiRequest);
        }
        JSONObject input = apiRequest.inputData.getInputJSON();
        // The body may hold approval_level directly or wrap it under the entity name,
        // release_approval_level.
        input = input.has("approval_level") ? input : input.getJSONObject(entity.getName());
        JSONArray stages = input.getJSONObject("approval_level").getJSONArray("stage");
        // Levels must belong to the parent release and to one of the given stages; stage ids may
        // be numbers or numeric strings, so [1, "2"] becomes 1L and 2L.
        Criteria criteria = new Criteria(Column.getColumn("ReleaseApprovalLevel", "EntityID"), apiRequest.navigationInfo.getParentId(), QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("ReleaseApprovalLevel", "StageID"), stages.toList().stream().map(id -> Long.valueOf(String.valueOf(id))).toArray(),
                        QueryConstants.IN));
        List<Object> levelIds = new ArrayList<>();
        Iterator<?> it = DataAccessUtil.getInstance().get("ReleaseApprovalLevel", criteria).getRows("ReleaseApprovalLevel");
        while (it.hasNext()) {
            levelIds.add(((Row) it.next()).get("LevelID"));
        }
        // Nothing is deleted when no level matches; otherwise the approvals go first, then the
        // release's level rows, then the levels, so rows that refer to a level are removed before
        // the level itself.
        if (!levelIds.isEmpty()) {
            DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("ApprovalDetails", "approval_level_id"), levelIds.toArray(), QueryConstants.IN));
            DataAccessUtil.getInstance().delete(criteria);
            DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("ApprovalLevel", "id"), levelIds.toArray(), QueryConstants.IN));
        }
        EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("approval_levels");
        // The response carries an empty message set and no data.
        er.setMessages(new EntityMessages());
        return new APIResult(er);
    }

    /** Approves or rejects the approval (ApprovalDetails status 3 Approved, 4 Denied) with the comments given; 4007 when there is none. */
    private APIResult handleApprovalAction(APIRequest apiRequest, boolean approve) throws Exception {
        JSONObject input = apiRequest.inputData.getInputJSON().optJSONObject("approval");
        UpdateQuery update = new UpdateQueryImpl("ApprovalDetails");
        // The comment is overwritten; a missing approval object or comments field sets it to null.
        update.setUpdateColumn("STATUSID", approve ? 3L : 4L);
        update.setUpdateColumn("COMMENTS", input == null ? null : input.optString("comments", null));
        update.setUpdateColumn("ACTION_DATE", System.currentTimeMillis());
        update.setCriteria(new Criteria(Column.getColumn("ApprovalDetails", "APPROVALID"), apiRequest.entityId, QueryConstants.EQUAL));
        // The updated row count doubles as the existence check, so no read is needed beforehand.
        if (DataAccessUtil.getInstance().update(update) == 0) {
            throw new SDPAPIException(4007);
        }
        EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(entity.getName());
        // The approval is read back after the update so the response shows the new status and
        // comments.
        er.setData(get(apiRequest.entityId, getEntityDO(apiRequest.entityId)));
        return new APIResult(er);
    }

    @Override
    protected boolean isTrashable() {
        // Only release itself is trashable; the roles, approval levels and approvals that share
        // this handler are not.
        return "release".equals(entity.getName());
    }

    @Override
    public String getTrashFilterName() {
        return "trash";
    }

    @Override
    protected Criteria getCriteriaForTrashEntities(boolean excludeTrashCriteria) {
        // When trashed releases are to be excluded, only rows without a DELETEDTIME pass;
        // otherwise no criteria is added.
        return excludeTrashCriteria ? new Criteria(Column.getColumn("ReleaseDetails", "DELETEDTIME"), null, QueryConstants.EQUAL) : null;
    }

    @Override
    protected Criteria getCriteriaForTrashFilter() {
        // The trash filter is the reverse and keeps only rows whose DELETEDTIME is set.
        return new Criteria(Column.getColumn("ReleaseDetails", "DELETEDTIME"), null, QueryConstants.NOT_EQUAL);
    }

    /** Sets (or, on restore, clears) the deleted time of each release. */
    @Override
    protected void handleTrash(Map<Long, Pair<EntityBeanObject, DataObject>> entityData, Map<Long, EntityMessages> entityMessages,
            APIRequest apiRequest, boolean moveToTrash) throws Exception {
        UpdateQuery update = new UpdateQueryImpl("ReleaseDetails");
        // One update covers every release in entityData; a restore writes null back, which the
        // exclusion criteria above counts as not trashed.
        update.setUpdateColumn("DELETEDTIME", moveToTrash ? System.currentTimeMillis() : null);
        update.setCriteria(new Criteria(Column.getColumn("ReleaseDetails", "RELEASEID"), entityData.keySet().toArray(), QueryConstants.IN));
        DataAccessUtil.getInstance().update(update);
    }
}
