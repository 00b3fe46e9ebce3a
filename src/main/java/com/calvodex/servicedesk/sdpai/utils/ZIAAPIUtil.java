/*
 * Decides whether a suggestion may be shown to the current user on a request, and stores a
 * suggested template together with the request's current state. The scope check leans entirely on
 * AIUtil for its rules and writes its answer into the entity it was given. The recording step
 * reads the WorkOrder and WorkOrderStates rows of the request, wraps them with the prediction in a
 * ZIASuggestion and passes that to AIUtil.
 */
package com.calvodex.servicedesk.sdpai.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.bean.SDPAIEntity;
import com.calvodex.sdpod.v3api.bean.ZIAWOSuggestion;
import org.json.JSONObject;

/**
 * The suggestion scope of a request for the current user, and the recording of a suggestion made.
 */
public class ZIAAPIUtil {

    /**
     * Sets zia_scope {canDoSuggestion, isSetRemindLater} on the entity: a suggestion may be shown when
     * the action is enabled with a model, the request and user pass the checks, and the user has not
     * discarded it.
     */
    public static SDPAIEntity getZiaSuggestionScope(SDPAIEntity entity, boolean isInternalCall) throws Exception {
        Long woId = entity.getWorkOrder();
        Long userId = ServiceDeskUtil.getInstance().getUserId();
        String action = entity.optString("action_name");
        // The && chain short-circuits, so a disabled action never reaches canProceedAISuggestion
        // or isUserDiscarded, and the discard lookup runs only when the earlier checks pass.
        boolean canDoSuggestion = AIUtil.isZiaSuggestionEnabled(action) && AIUtil.canProceedAISuggestion(woId, action, isInternalCall, userId)
                && !AIUtil.isUserDiscarded(woId, userId);
        // isSetRemindLater is looked up on every call, even when canDoSuggestion is false. The
        // entity is changed in place, and the same object is returned.
        entity.put("zia_scope", new JSONObject().put("canDoSuggestion", canDoSuggestion).put("isSetRemindLater", AIUtil.isUserSetRemindLater(woId, userId)));
        return entity;
    }

    /** Records the suggested template of a request, with the request's current people, category and template. */
    public static void recordZiaSuggestion(ZIAWOSuggestion suggestion) throws Exception {
        Long woId = suggestion.getLong("workorder");
        Criteria criteria = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), woId, 0);
        DataObject woDO = DataAccessUtil.getInstance().get("WorkOrder", criteria);
        DataObject statesDO = DataAccessUtil.getInstance().get("WorkOrderStates", new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), woId, 0));
        // The prediction takes the {action: {id}} shape that ZIASuggestion expects, with
        // "template" as the only action.
        JSONObject prediction = new JSONObject().put("template", new JSONObject().put("id", suggestion.getLong("template")));
        // Requester and template come from the WorkOrder row, while the owner (stored as the
        // technician) and the category come from WorkOrderStates. Both are read by the same work
        // order id.
        AIUtil.recordZiaSuggestion(new ZIASuggestion(woId, (Long) woDO.getFirstValue("WorkOrder", "REQUESTERID"),
                (Long) statesDO.getFirstValue("WorkOrderStates", "OWNERID"), (Long) statesDO.getFirstValue("WorkOrderStates", "CATEGORYID"),
                (Long) woDO.getFirstValue("WorkOrder", "TEMPLATEID"), prediction));
    }
}
