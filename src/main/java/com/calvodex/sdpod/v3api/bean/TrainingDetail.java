/*
 * Setters that fill one training record of an AI module; ids such as module and job are stored as
 * plain numbers, not as {"id": ...} objects.
 */
package com.calvodex.sdpod.v3api.bean;

/**
 * One training run of an AI module (zia_training_detail): its job, records and status.
 */
public class TrainingDetail extends EntityBeanObject {

    public void setModuleId(Long moduleId) {
        put("module", moduleId);
    }

    public void setJob(Long jobId) {
        put("job", jobId);
    }

    public void setFirstRecord(Long firstRecord) {
        put("first_record", firstRecord);
    }

    public void setLastRecord(Long lastRecord) {
        put("last_record", lastRecord);
    }

    public void setRecordCount(Long recordCount) {
        put("record_count", recordCount);
    }

    public void setOperation(String operation) {
        put("operation", operation);
    }

    public void setStartTime(long startTime) {
        // Takes a primitive, so a start time is always written, while the Long setters remove
        // their key when given null.
        put("start_time", startTime);
    }

    public void setStatus(String status) {
        put("status", status);
    }
}
