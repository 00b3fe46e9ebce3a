package com.calvodex.sdpod.v3api.bean;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A request (work order) as the v3 API gives it: the bean class of the request entity.
 */
public class WorkOrder extends EntityBeanObject {

    public void setSubject(String subject) {
        put("subject", subject);
    }

    public void setDescription(String description) {
        put("description", description);
    }

    public void setDueByTime(long time) {
        put("due_by_time", new JSONObject().put("value", String.valueOf(time)));
    }

    public void setFRDueByTime(long time) {
        put("first_response_due_by_time", new JSONObject().put("value", String.valueOf(time)));
    }

    public void setCallBackURL(String url) {
        put("callback_url", url);
    }

    public void setAssets(JSONArray assets) {
        put("assets", assets);
    }

    public void setResolutionContent(String content) {
        put("resolution", new JSONObject().put("content", content));
    }

    /** The resolution's content, or null. */
    public String getResolution() {
        JSONObject resolution = optJSONObject("resolution");
        return resolution == null || resolution.isNull("content") ? null : resolution.optString("content");
    }

    public void setImpactDetails(String impactDetails) {
        put("impact_details", impactDetails == null ? JSONObject.NULL : impactDetails);
    }

    public String getImpactDetails() {
        return isNull("impact_details") ? null : optString("impact_details");
    }

    public void setTemplateID(Long id) {
        put("template", new JSONObject().put("id", id));
    }

    public void setSiteID(Long id) {
        put("site", new JSONObject().put("id", id));
    }

    public void setRequesterID(Long id) {
        put("requester", new JSONObject().put("id", id));
    }

    public Long getRequesterID() {
        return getRefId("requester");
    }

    public Long getOBOUserId() {
        return getRefId("on_behalf_of");
    }

    public Long getTechnicianID() {
        return getRefId("technician");
    }

    private Long getRefId(String field) {
        JSONObject ref = optJSONObject(field);
        return ref == null || !ref.has("id") || ref.isNull("id") ? null : Long.valueOf(String.valueOf(ref.get("id")));
    }
}
