package com.calvodex.sdpod.v3api.bean;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A request (work order) as the v3 API gives it: the bean class of the request entity. A reference
 * field holds {"id": id}; a null value leaves the field out.
 */
public class WorkOrder extends EntityBeanObject {

    private void setReference(String field, Long id) {
        put(field, id == null ? null : new JSONObject().put("id", id));
    }

    private Long getReference(String field) {
        JSONObject reference = optJSONObject(field);
        return reference == null || !reference.has("id") ? null : reference.getLong("id");
    }

    public void setAssets(JSONArray assets) {
        put("assets", assets);
    }

    public void setRequesterID(Long id) {
        setReference("requester", id);
    }

    public void setTemplateID(Long id) {
        setReference("template", id);
    }

    public void setSiteID(Long id) {
        setReference("site", id);
    }

    public Long getSiteID() {
        return getReference("site");
    }

    public void setStatusID(Long id) {
        setReference("status", id);
    }

    public void setModeID(Long id) {
        setReference("mode", id);
    }

    public void setLevelID(Long id) {
        setReference("level", id);
    }

    public void setPriorityID(Long id) {
        setReference("priority", id);
    }

    public void setTechnicianID(Long id) {
        setReference("technician", id);
    }

    public Long getTechnicianID() {
        return getReference("technician");
    }

    public void setGroupID(Long id) {
        setReference("group", id);
    }

    public Long getGroupID() {
        return getReference("group");
    }

    public void setCategoryID(Long id) {
        setReference("category", id);
    }

    public void setSubCategoryID(Long id) {
        setReference("subcategory", id);
    }

    public void setItemID(Long id) {
        setReference("item", id);
    }

    public void setSubject(String subject) {
        put("subject", subject);
    }

    public void setDescription(String description) {
        put("description", description);
    }

    public void setResolutionContent(String resolution) {
        put("resolution", resolution);
    }

    /** The e-mail addresses to notify, stored comma-separated. */
    public void setEmailIdsToNotify(JSONArray emails) {
        put("email_ids_to_notify", emails == null || emails.isEmpty() ? null : String.join(",", emails.toList().toArray(new String[0])));
    }

    public void setRequestTypeID(Long id) {
        setReference("request_type", id);
    }

    public void setServiceCategoryID(Long id) {
        setReference("service_category", id);
    }

    public void setImpactID(Long id) {
        setReference("impact", id);
    }

    public void setImpactDetails(String impactDetails) {
        put("impact_details", impactDetails);
    }

    public void setUrgencyID(Long id) {
        setReference("urgency", id);
    }

    public void setSpaces(JSONArray spaces) {
        put("spaces", spaces);
    }

    public void setEditorID(Long id) {
        setReference("editor", id);
    }

    public void setServiceSLAId(Long id) {
        setReference("service_sla", id);
    }

    /** An additional field's value under its API name (udf_...) in the request's udf_fields. */
    public void setUDFFieldValue(String apiName, Object value) {
        JSONObject udfFields = optJSONObject("udf_fields");
        put("udf_fields", (udfFields == null ? new JSONObject() : udfFields).put(apiName, value));
    }

    public void setServiceApprovers(JSONObject approvers) {
        put("service_approvers", approvers);
    }

    public void setCopiedFromModule(String module) {
        put("copied_from_module", module);
    }

    public void setCopiedFromModuleId(Long id) {
        put("copied_from_module_id", id);
    }

    public void setMaintenance(JSONObject maintenance) {
        put("maintenance", maintenance);
    }

    public void setRequestTemplateTaskIds(JSONArray tasks) {
        put("request_template_tasks", tasks);
    }

    public String getResolution() {
        return optString("resolution", null);
    }

    public String getImpactDetails() {
        return optString("impact_details", null);
    }

    public Long getRequesterID() {
        return getReference("requester");
    }

    public Long getOBOUserId() {
        return getReference("on_behalf_of");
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
}
