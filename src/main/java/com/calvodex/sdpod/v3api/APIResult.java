/*
 * Wraps the response of a call and passes JSON rendering and the removal of internal fields on to
 * it.
 */
package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.entity.Entity;
import org.json.JSONObject;

/**
 * The result of an API call: its response.
 */
public class APIResult {

    public EntityOrRelationshipResponse er;

    public APIResult(EntityOrRelationshipResponse er) {
        this.er = er;
    }

    /**
     * A list response is held in the same field, so callers see it through er like any other
     * response.
     */
    public APIResult(ListResponse listResponse) {
        this.er = listResponse;
    }

    public JSONObject getResultJSON(EntityOperation operation) {
        return er.getResultJSON(operation);
    }

    public void removeInternalFields(Entity entity) {
        er.removeInternalFields(entity);
    }
}
