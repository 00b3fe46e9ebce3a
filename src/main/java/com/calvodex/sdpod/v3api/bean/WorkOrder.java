/*
 * Named getters and setters over a request's v3 JSON. Reference fields go through setReference and
 * getReference, which store {"id": "7"} with the id as text and read it back as a number. Due
 * times are stored as {"value": text}, and additional fields live in a nested udf_fields object.
 * The text getters turn JSON null into Java null.
 */
package com.calvodex.sdpod.v3api.bean;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A request (work order) as the v3 API gives it: the bean class of the request entity. A reference
 * field holds {"id": "<id>"}, the id as text as callers read it; a null value leaves the field out.
 */
public class WorkOrder extends EntityBeanObject {

    private void setReference(String field, Long id) {
        // Example: setSiteID(7L) stores {"site":{"id":"7"}}, and each call builds a fresh object,
        // so no two fields share one.
        put(field, id == null ? null : new JSONObject().put("id", String.valueOf(id)));
    }

    private Long getReference(String field) {
        JSONObject reference = optJSONObject(field);
        // getLong parses the text form, so "7" reads as 7; a field that is missing, not an object
        // or without an id gives null.
        return reference == null || !reference.has("id") ? null : reference.getLong("id");
    }

    public String getSubject() {
        return optString("subject", null);
    }

    public Long getCategoryID() {
        return getReference("category");
    }

    public void setAssets(JSONArray assets) {
        // The array is stored as given, so later changes to it show in the bean.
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
        // A null or empty array removes the key rather than storing empty text; for example,
        // ["a","b"] is stored as "a,b".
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
        // The existing udf_fields object is changed in place and put back, so earlier additional
        // fields are kept, and a null value removes just that one field.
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

    public String getImpactDetails() {
        return optString("impact_details", null);
    }

    public Long getRequesterID() {
        return getReference("requester");
    }

    /** A referred instance as the bean shows it: its id and name. */
    public static class Reference {

        private final JSONObject json;

        Reference(JSONObject json) {
            this.json = json;
        }

        public String getName() {
            return json.optString("name", null);
        }
    }

    /**
     * Same as getId: a numeric or all-digit id, or else null.
     */
    public Long getWorkOrderID() {
        return getId();
    }

    public Boolean getIsTrashed() {
        // The Boolean getters use optBoolean, so a missing key gives false and never null.
        return optBoolean("is_trashed");
    }

    public Long getStatusID() {
        return getReference("status");
    }

    public Long getTemplateID() {
        return getReference("template");
    }

    public Long getOBOUserId() {
        return getReference("on_behalf_of");
    }

    public void setDueByTime(long time) {
        // The time is stored as text inside value, which getDateTimeValue reads back; for example,
        // 3600000 is stored as {"value":"3600000"}.
        put("due_by_time", new JSONObject().put("value", String.valueOf(time)));
    }

    public void setFRDueByTime(long time) {
        put("first_response_due_by_time", new JSONObject().put("value", String.valueOf(time)));
    }

    public void setCallBackURL(String url) {
        put("callback_url", url);
    }

    public Reference getTemplate() {
        // Null when template is not an object; a reference that holds only an id gives a null
        // name.
        JSONObject template = optJSONObject("template");
        return template == null ? null : new Reference(template);
    }

    /** The resolution's text, or null when there is none. */
    public String getResolution() {
        // The resolution may be plain text or an object with content, so {"content":"Reset"} gives
        // "Reset".
        Object resolution = opt("resolution");
        if (resolution instanceof JSONObject) {
            resolution = ((JSONObject) resolution).opt("content");
        }
        return resolution == null || JSONObject.NULL.equals(resolution) || resolution.toString().isEmpty() ? null : resolution.toString();
    }

    public String getDescription() {
        // isNull is true both for a missing key and for JSON null, so either gives null rather
        // than the text "null".
        return isNull("description") ? null : optString("description");
    }

    public Boolean getIsCancelRequested() {
        return optBoolean("cancel_requested");
    }

    public Boolean getIsFCR() {
        return optBoolean("is_fcr");
    }

    public Boolean getIsServiceRequest() {
        return optBoolean("is_service_request");
    }

    public String getUpdateReason() {
        return isNull("update_reason") ? null : optString("update_reason");
    }

    public String getStatusChangeComments() {
        return isNull("status_change_comments") ? null : optString("status_change_comments");
    }

    public String getServiceSlaUpdateComments() {
        return isNull("service_sla_update_comments") ? null : optString("service_sla_update_comments");
    }

    public JSONArray getAssets() {
        return optJSONArray("assets");
    }

    public JSONArray getSpaces() {
        return optJSONArray("spaces");
    }

    public Long getOLADueTime() {
        // A value that is present but not a number reads as 0 from optLong.
        return isNull("ola_due_by_time") ? null : optLong("ola_due_by_time");
    }

    public Double getServiceCost() {
        // Null when the key is absent; optDouble converts numeric text, so "12.5" reads as 12.5.
        return has("service_cost") ? optDouble("service_cost") : null;
    }

    public Double getTotalCost() {
        return has("total_cost") ? optDouble("total_cost") : null;
    }

    /** The value of an additional field, or null. */
    public Object getUDFValue(String name) {
        JSONObject udfFields = optJSONObject("udf_fields");
        // A missing udf_fields or a JSON null value gives null, and any other value comes back as
        // stored, so a number stays a number.
        return udfFields == null || udfFields.isNull(name) ? null : udfFields.get(name);
    }

    public void setIsCurrentOLAViolated(Boolean violated) {
        // A null flag removes the key rather than storing JSON null.
        put("is_current_ola_violated", violated);
    }
}
