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
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.servicedesk.release.utils.ReleaseAdminUtil;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import org.apache.commons.lang3.tuple.Pair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The handler of releases and of their roles and approval levels. A release call carries the release
 * template's properties (RELEASE_TEMPLATE_PROPERTIES) and the stages it touches (USER_GIVEN_STAGES) for
 * the release listener; releases go to the trash (DELETEDTIME) and back; reset_levels deletes a
 * release's approval levels of the given stages.
 */
public class ReleaseHandler extends DefaultEntityHandler {

    public ReleaseHandler(Entity entity) {
        super(entity);
    }

    @Override
    public void handleAPICall(APIRequest request) throws Exception {
        if (request.getTransientValue("USER_GIVEN_STAGES") == null) {
            request.setTransientValue("USER_GIVEN_STAGES", new ArrayList<>(Collections.singletonList(ReleaseAdminUtil.ReleaseStages.COMMON.getInternalName())));
        }
        if ("release".equals(entity.getName()) && request.getTransientValue("RELEASE_TEMPLATE_PROPERTIES") == null
                && (request.operation == EntityOperation.ADD || request.operation == EntityOperation.UPDATE) && request.inputData != null) {
            JSONObject bean = request.inputData.getInputJSON().optJSONObject("release");
            Object template = bean == null ? null : bean.opt("template");
            if (request.operation == EntityOperation.ADD || template != null) {
                request.setTransientValue("RELEASE_TEMPLATE_PROPERTIES", getTemplateProperties(template));
            }
        }
        super.handleAPICall(request);
    }

    /**
     * The properties of the template given ({"id"}, {"name"} or an id), else of the default template:
     * DEFAULT_TEMPLATE_VALUES_FIELDS (stage and status) and RELEASE_TEMPLATE_ASSOCIATED_FIELDS (workflow
     * and is_emergency).
     */
    private HashMap<String, JSONObject> getTemplateProperties(Object template) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("ReleaseTemplate", "ISDEFAULT"), Boolean.TRUE, QueryConstants.EQUAL);
        if (template instanceof JSONObject && ((JSONObject) template).has("id") || template instanceof Number || template instanceof String) {
            Object id = template instanceof JSONObject ? ((JSONObject) template).get("id") : template;
            criteria = new Criteria(Column.getColumn("ReleaseTemplate", "TEMPLATEID"), Long.valueOf(String.valueOf(id)), QueryConstants.EQUAL);
        } else if (template instanceof JSONObject && ((JSONObject) template).has("name")) {
            criteria = new Criteria(Column.getColumn("ReleaseTemplate", "NAME"), ((JSONObject) template).getString("name"), QueryConstants.EQUAL);
        }
        Row row = DataAccessUtil.getInstance().get("ReleaseTemplate", criteria).getFirstRow("ReleaseTemplate");
        if (row == null) {
            throw new SDPAPIException(4001, "template");
        }
        JSONObject defaults = new JSONObject();
        defaults.putOpt("stage", row.get("STAGEID") == null ? null : new JSONObject().put("id", row.get("STAGEID")));
        defaults.putOpt("status", row.get("STATUSID") == null ? null : new JSONObject().put("id", row.get("STATUSID")));
        JSONObject associated = new JSONObject();
        associated.put("workflow", row.get("WORKFLOWID") == null ? JSONObject.NULL : new JSONObject().put("id", row.get("WORKFLOWID")));
        associated.put("is_emergency", Boolean.TRUE.equals(row.get("ISEMERGENCY")));
        HashMap<String, JSONObject> properties = new HashMap<>();
        properties.put("DEFAULT_TEMPLATE_VALUES_FIELDS", defaults);
        properties.put("RELEASE_TEMPLATE_ASSOCIATED_FIELDS", associated);
        return properties;
    }

    @Override
    public APIResult handleOperation(APIRequest apiRequest) throws SDPAPIException, Exception {
        if (!"reset_levels".equals(apiRequest.convenienceOperationName) || !"release_approval_level".equals(entity.getName())) {
            return super.handleOperation(apiRequest);
        }
        JSONArray stages = apiRequest.inputData.getInputJSON().getJSONObject("approval_level").getJSONArray("stage");
        Criteria criteria = new Criteria(Column.getColumn("ReleaseApprovalLevel", "EntityID"), apiRequest.navigationInfo.getParentId(), QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("ReleaseApprovalLevel", "StageID"), stages.toList().stream().map(id -> Long.valueOf(String.valueOf(id))).toArray(),
                        QueryConstants.IN));
        DataAccessUtil.getInstance().delete(criteria);
        EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("approval_levels");
        er.setMessages(new EntityMessages());
        return new APIResult(er);
    }

    @Override
    protected boolean isTrashable() {
        return "release".equals(entity.getName());
    }

    @Override
    protected boolean isTrashedInstance(EntityBeanObject bean) {
        return !bean.isNull("deleted_time");
    }

    @Override
    public String getTrashFilterName() {
        return "trash";
    }

    @Override
    protected Criteria getCriteriaForTrashEntities(boolean excludeTrashCriteria) {
        return excludeTrashCriteria ? new Criteria(Column.getColumn("ReleaseDetails", "DELETEDTIME"), null, QueryConstants.EQUAL) : null;
    }

    @Override
    protected Criteria getCriteriaForTrashFilter() {
        return new Criteria(Column.getColumn("ReleaseDetails", "DELETEDTIME"), null, QueryConstants.NOT_EQUAL);
    }

    /** Sets (or, on restore, clears) the deleted time of each release. */
    @Override
    protected void handleTrash(Map<Long, Pair<EntityBeanObject, DataObject>> entityData, Map<Long, EntityMessages> entityMessages,
            APIRequest apiRequest, boolean moveToTrash) throws Exception {
        UpdateQuery update = new UpdateQueryImpl("ReleaseDetails");
        update.setUpdateColumn("DELETEDTIME", moveToTrash ? System.currentTimeMillis() : null);
        update.setCriteria(new Criteria(Column.getColumn("ReleaseDetails", "RELEASEID"), entityData.keySet().toArray(), QueryConstants.IN));
        DataAccessUtil.getInstance().update(update);
    }
}
