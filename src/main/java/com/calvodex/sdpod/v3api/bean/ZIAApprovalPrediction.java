/*
 * Holds a prediction record for an approval reply mail as key-value pairs, one setter per key. The
 * approval is tied to a request, change, release, purchase order or purchase request by storing
 * that record's id under its own key.
 */
package com.calvodex.sdpod.v3api.bean;

/**
 * The prediction made for an approval reply mail (zia_approval_prediction).
 */
public class ZIAApprovalPrediction extends EntityBeanObject {

    public void setModule(String module) {
        put("module", module);
    }

    public void setApprovalId(Long approvalId) {
        put("approval_id", approvalId);
    }

    public void setRequest(Long id) {
        put("request", id);
    }

    public void setChange(Long id) {
        put("change", id);
    }

    public void setRelease(Long id) {
        put("release", id);
    }

    public void setPurchaseorder(Long id) {
        put("purchaseorder", id);
    }

    public void setPurchaserequest(Long id) {
        put("purchaserequest", id);
    }

    public void setMailContent(String content) {
        put("mail_content", content);
    }

    public void setPrediction(String prediction) {
        put("prediction", prediction);
    }

    /**
     * Times are taken as a primitive long, so they can never be null, unlike the Long ids.
     */
    public void setActionDate(long time) {
        put("action_date", time);
    }

    public void setVerifiedBy(Long userId) {
        put("verified_by", userId);
    }

    public void setVerifiedOn(long time) {
        put("verified_on", time);
    }
}
