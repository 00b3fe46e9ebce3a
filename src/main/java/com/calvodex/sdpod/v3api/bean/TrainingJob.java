/*
 * Setters for one AI training job; setId stores a plain number, which the inherited getId reads
 * back.
 */
package com.calvodex.sdpod.v3api.bean;

/**
 * A training job of an AI module (a row of AI_TrainingJob): its id and the rows it trains on.
 */
public class TrainingJob extends EntityBeanObject {

    public void setId(Long id) {
        put("id", id);
    }

    public void setRows(Long rows) {
        put("rows", rows);
    }
}
