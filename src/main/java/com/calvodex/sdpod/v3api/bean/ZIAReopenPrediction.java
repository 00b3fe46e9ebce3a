/*
 * Holds a reopen prediction as key-value pairs: the request id, mail content, prediction, acting
 * user and action time, each under its own key.
 */
package com.calvodex.sdpod.v3api.bean;

/**
 * The reopen prediction made for a reply to a request (zia_reopen_prediction).
 */
public class ZIAReopenPrediction extends EntityBeanObject {

    public void setRequest(Long id) {
        put("request", id);
    }

    public void setMailContent(String content) {
        put("mail_content", content);
    }

    public void setPrediction(String prediction) {
        put("prediction", prediction);
    }

    public void setPerformedBy(Long userId) {
        put("performed_by", userId);
    }

    public void setActionDate(long time) {
        put("action_date", time);
    }
}
