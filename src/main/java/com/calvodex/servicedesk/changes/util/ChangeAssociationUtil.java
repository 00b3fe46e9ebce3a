/*
 * Gives a change's associated releases and the projects it started. Each method first checks that
 * its association entity is registered and answers with an empty result when it is not, so no API
 * call is made for an association that does not exist. The shared instance comes from the lazily
 * built getInstance.
 */
package com.calvodex.servicedesk.changes.util;

import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * What a change is associated with: releases and projects.
 */
public class ChangeAssociationUtil {

    private static ChangeAssociationUtil changeAssociationUtil;

    public static synchronized ChangeAssociationUtil getInstance() {
        if (changeAssociationUtil == null) {
            changeAssociationUtil = new ChangeAssociationUtil();
        }
        return changeAssociationUtil;
    }

    /** [{"release": {...}}] of the change's releases; empty where releases are not associated. */
    public JSONArray getAssociatedRelease(Long changeId, boolean skipAuth) throws Exception {
        if (Entity.getByName("release_change_association") == null) {
            return new JSONArray();
        }
        // For change 42 the list call goes to /changes/42/releases, with skipAuth passed through
        // unchanged. The releases array is taken from the GET result, and org.json throws if that
        // key is absent.
        return SDPAPIUtil.invokeListAPICall("release_change_association", null, "/changes/" + changeId + "/releases", null, skipAuth, false)
                .result.getResultJSON(EntityOperation.GET).getJSONArray("releases");
    }

    /** {"projects": [{"project": {...}}]} of the projects the change started; empty where projects are not associated. */
    public JSONObject getInCompleteProjectsInitiatedbyChange(Long changeId) throws Exception {
        if (Entity.getByName("change_project_association") == null) {
            return new JSONObject().put("projects", new JSONArray());
        }
        // The project list comes from ChangeODAPIUtil and is wrapped under the same projects key
        // as the empty case.
        return new JSONObject().put("projects", ChangeODAPIUtil.getInstance().getAssociatedProjectsInitiatedByChange(changeId, null));
    }
}
