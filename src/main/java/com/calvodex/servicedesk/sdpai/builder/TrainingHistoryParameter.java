/*
 * Presents a TrainingParameter as the values of one training history row. Every getter reads the
 * wrapped object live, so changes made to it after wrapping show up here.
 */
package com.calvodex.servicedesk.sdpai.builder;

/**
 * What a training history row records: module, job, first and last record, count, operation and user.
 */
public class TrainingHistoryParameter {

    private final TrainingParameter training;

    public TrainingHistoryParameter(TrainingParameter training) {
        this.training = training;
    }

    /**
     * Throws NullPointerException if the module has not been set on the wrapped parameter; the
     * same holds for the job below.
     */
    public Long getModuleId() {
        return training.getAimodule().getId();
    }

    public Long getJobId() {
        return training.getJob().getId();
    }

    public Long getFirstRecord() {
        return training.getFirstRecord();
    }

    public Long getLastRecord() {
        return training.getLastRecord();
    }

    public Long getRecordCount() {
        return training.getRowCount();
    }

    public String getOperation() {
        return training.getOperation();
    }

    public Long getUserId() {
        return training.getUserID();
    }
}
