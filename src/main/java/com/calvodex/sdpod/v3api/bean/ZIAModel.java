/*
 * Exposes the model_id value of a stored model.
 */
package com.calvodex.sdpod.v3api.bean;

/**
 * A trained model of an AI module (a row of AI_ZIAModel); its id names the model file.
 */
public class ZIAModel extends EntityBeanObject {

    public String getModelId() {
        // Null when model_id is absent.
        return optString("model_id", null);
    }
}
