/*
 * Typed access to one AI prediction record. The getters read the input text, the request id, the
 * request bean and the scope. The setters store the predicted category, the template, the value
 * and the prediction and suggestion objects.
 */
package com.calvodex.sdpod.v3api.bean;

import org.json.JSONObject;

/**
 * The bean of the zia_action entity: the text to predict from (subject, content), the request it
 * belongs to, the action, and the predicted category, template and value.
 */
public class SDPAIEntity extends EntityBeanObject {

    public String getSubject() {
        return optString("subject", null);
    }

    public void setSubject(String subject) {
        put("subject", subject);
    }

    public String getContent() {
        return optString("content", null);
    }

    public void setContent(String content) {
        put("content", content);
    }

    public Long getWorkOrder() {
        // The number getters return null only when the key is absent, and getLong throws for a
        // value that is not a number.
        return has("workorder") ? getLong("workorder") : null;
    }

    public void setWorkOrder(Long workOrderId) {
        put("workorder", workOrderId);
    }

    public void setActionName(String actionName) {
        put("action_name", actionName);
    }

    public JSONObject getWOBean() {
        return optJSONObject("wobean");
    }

    public Long getCategory() {
        return has("category") ? getLong("category") : null;
    }

    public void setCategory(Long category) {
        put("category", category);
    }

    public Long getTemplate() {
        return has("template") ? getLong("template") : null;
    }

    public void setTemplate(String template) {
        // The template arrives as text and is stored as a number, so "12" is kept as 12, while
        // non-numeric text throws NumberFormatException.
        put("template", Long.valueOf(template));
    }

    public String getPredictedValue() {
        return optString("predicted_value", null);
    }

    public void setPredictedValue(String value) {
        // A null value is stored as JSON null, not passed to put as null, which would remove the
        // key, so the key stays present.
        put("predicted_value", value == null ? NULL : value);
    }

    public JSONObject getZiaScope() {
        return optJSONObject("zia_scope");
    }

    public void setZiaPrediction(JSONObject prediction) {
        put("zia_prediction", prediction);
    }

    public void setZiaSuggestion(JSONObject suggestion) {
        put("zia_suggestion", suggestion);
    }
}
