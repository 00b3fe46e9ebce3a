/*
 * Singleton that connects the release module to the v3 API. It builds one ReleaseBaseListener per
 * ReleaseAdminUtil.ReleaseStages value, and fetches the first entity instance matching a Rule
 * through that entity's own list handler. It also collects warnings as JSON objects in a transient
 * value of the current APIRequest, under WARNING_MESSAGES.
 */
package com.calvodex.servicedesk.release.utils;

import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;
import com.calvodex.sdpod.v3api.rule.Rule;
import com.calvodex.servicedesk.release.listener.ReleaseBaseListener;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The release module's use of the v3 API: its stage listeners, instance lookups by rule and warnings
 * added to the current call's response.
 */
public class ReleaseAPIUtil {

    private static ReleaseAPIUtil releaseAPIUtil = null;

    public static synchronized ReleaseAPIUtil getInstance() {
        if (releaseAPIUtil == null) {
            releaseAPIUtil = new ReleaseAPIUtil();
        }
        return releaseAPIUtil;
    }

    /** A listener for each stage of a release and one for what all stages share (common), by internal name. */
    public LinkedHashMap<String, ReleaseBaseListener> getStageListeners() {
        LinkedHashMap<String, ReleaseBaseListener> listeners = new LinkedHashMap<>();
        // The enum's order sets the map's order: submission, common, planning, deployment, close.
        // Every call creates new listener objects.
        for (ReleaseAdminUtil.ReleaseStages stage : ReleaseAdminUtil.ReleaseStages.values()) {
            listeners.put(stage.getInternalName(), new ReleaseBaseListener(stage.getInternalName()));
        }
        return listeners;
    }

    /** The first instance of the entity that meets the rule, or null. */
    public EntityBeanObject getEntityBeanObjectFor(String entityName, Rule rule) throws Exception {
        Entity entity = Entity.getByName(entityName);
        ListInfo listInfo = new ListInfo();
        // A row count of 1 asks the handler for at most one row, so the first match in the
        // handler's order is returned.
        listInfo.setRowCount(1);
        listInfo.setSearchRule(rule);
        // A GET request built for the user returned by APIContext.getLoggedInUserId.
        APIRequest request = APIRequest.getInstance(new InputData(null, entity, null), null, false, EntityOperation.GET, false,
                APIContext.getLoggedInUserId());
        request.entity = entity;
        JSONArray rows = (JSONArray) entity.getHandlerInstance().getList(listInfo, request).getData();
        // The handler's data must be a JSONArray of EntityBeanObjects, or the casts throw
        // ClassCastException. An empty result gives null.
        return rows.isEmpty() ? null : (EntityBeanObject) rows.get(0);
    }

    /** Adds a warning (the text of the key) to the response of the current call, once its handler has answered. */
    public void addWarningMessage(String messageKey, int statusCode, String[] args) {
        APIRequest request = APIContext.getAPIRequest();
        // Outside an API call there is no request, so the warning is dropped without error.
        if (request == null) {
            return;
        }
        // Unchecked cast: any other code that stores WARNING_MESSAGES must store a List of
        // JSONObject.
        List<JSONObject> warnings = (List<JSONObject>) request.getTransientValue("WARNING_MESSAGES");
        if (warnings == null) {
            warnings = new ArrayList<>();
            // The list is stored once. Later warnings in the same call append to it, so several
            // warnings build up in order.
            request.setTransientValue("WARNING_MESSAGES", warnings);
        }
        // Each entry is {type: "warning", status_code, message}, where message is the localized
        // text of the key with args filled in.
        warnings.add(new JSONObject().put("type", "warning").put("status_code", statusCode)
                .put("message", ApiInterfaceUtil.getApiInterfaceImpl().getI18nMsg(messageKey, args)));
    }
}
