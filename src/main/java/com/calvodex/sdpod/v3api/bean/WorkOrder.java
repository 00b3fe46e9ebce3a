package com.calvodex.sdpod.v3api.bean;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A request (work order) as the v3 API gives it: the bean class of the request entity, with typed
 * reads of its fields (a referred field's id, a flag that is false when absent).
 */
public class WorkOrder extends EntityBeanObject {

    /** A referred instance as the bean shows it: its id and name. */
    public static class Reference {

        private final JSONObject json;

        Reference(JSONObject json) {
            this.json = json;
        }

        public Long getId() {
            Object id = json.opt("id");
            return id == null || JSONObject.NULL.equals(id) ? null : Long.valueOf(id.toString());
        }

        public String getName() {
            return json.optString("name", null);
        }
    }

    private Long getReferenceId(String field) {
        JSONObject reference = optJSONObject(field);
        return reference == null ? null : new Reference(reference).getId();
    }

    private Long getLongValue(String field) {
        Object value = opt(field);
        return value == null || JSONObject.NULL.equals(value) ? null : Long.valueOf(value.toString());
    }

    public Long getWorkOrderID() {
        return getId();
    }

    public Boolean getIsTrashed() {
        return optBoolean("is_trashed");
    }

    public Long getStatusID() {
        return getReferenceId("status");
    }

    public Long getGroupID() {
        return getReferenceId("group");
    }

    public Long getSiteID() {
        return getReferenceId("site");
    }

    public Long getTemplateID() {
        return getReferenceId("template");
    }

    public Long getOBOUserId() {
        return getReferenceId("on_behalf_of");
    }

    public Reference getTemplate() {
        JSONObject template = optJSONObject("template");
        return template == null ? null : new Reference(template);
    }

    /** The resolution's text, or null when there is none. */
    public String getResolution() {
        Object resolution = opt("resolution");
        if (resolution instanceof JSONObject) {
            resolution = ((JSONObject) resolution).opt("content");
        }
        return resolution == null || JSONObject.NULL.equals(resolution) || resolution.toString().isEmpty() ? null : resolution.toString();
    }

    public String getDescription() {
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
        return getLongValue("ola_due_by_time");
    }

    public Double getServiceCost() {
        return has("service_cost") ? optDouble("service_cost") : null;
    }

    public Double getTotalCost() {
        return has("total_cost") ? optDouble("total_cost") : null;
    }

    /** The value of an additional field, or null. */
    public Object getUDFValue(String name) {
        JSONObject udfFields = optJSONObject("udf_fields");
        return udfFields == null || udfFields.isNull(name) ? null : udfFields.get(name);
    }

    public void setEmailIdsToNotify(JSONArray emailIds) {
        put("email_ids_to_notify", emailIds);
    }

    public void setIsCurrentOLAViolated(Boolean violated) {
        put("is_current_ola_violated", violated);
    }
}
