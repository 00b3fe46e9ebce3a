/*
 * Collects one training request as a fluent builder: every setter stores its value and returns
 * this object so calls chain. The getters feed the code that trains and records history, such as
 * AIFileUtil, which writes the data list to a corpus file, and TrainingHistoryParameter, which
 * reads the module, job, records, count, operation and user. No value is checked or defaulted, so
 * any field left unset stays null, or false for the schedule flag.
 */
package com.calvodex.servicedesk.sdpai.builder;

import com.calvodex.sdpod.v3api.bean.AIModule;
import com.calvodex.sdpod.v3api.bean.TrainingJob;
import java.util.List;
import org.json.JSONObject;

/**
 * A training request for the AI engine: the module and action, create or update, the model and
 * algorithm, the corpus (records or a file) and, for approval and reopen, the labelled changes.
 */
public class TrainingParameter {

    /**
     * The module's id names the corpus file (action-moduleId.csv) and becomes the module of the
     * history row.
     */
    private AIModule aimodule;
    private String actionName;
    private Long userID;
    private String operation;
    private String modelID;
    private String algorithm;
    /**
     * Read by TrainingHistoryParameter as the record count of the history row.
     */
    private Long rowCount;
    /**
     * A raw list; AIFileUtil casts each element to AIWorkOrder, so any other element type fails
     * there with a ClassCastException.
     */
    private List dataList;
    /**
     * Stored as a plain string path; nothing here checks that the file exists.
     */
    private String corpusPath;
    /**
     * The first and last record are passed on to the history row; as Long objects, they stay null
     * unless set.
     */
    private Long firstRecord;
    private Long lastRecord;
    private JSONObject label1JSON;
    private JSONObject label2JSON;
    private boolean updateSchedule;
    private JSONObject customDataset;
    private JSONObject customDatasetDiff;
    /**
     * The job's id becomes the job id of the history row, so the job must be set before a history
     * row is built.
     */
    private TrainingJob job;

    public TrainingParameter setAimodule(AIModule aimodule) {
        this.aimodule = aimodule;
        return this;
    }

    public AIModule getAimodule() {
        return aimodule;
    }

    public TrainingParameter setActionName(String actionName) {
        this.actionName = actionName;
        return this;
    }

    public String getActionName() {
        return actionName;
    }

    public TrainingParameter setUserID(Long userID) {
        this.userID = userID;
        return this;
    }

    public Long getUserID() {
        return userID;
    }

    public TrainingParameter setOperation(String operation) {
        this.operation = operation;
        return this;
    }

    public String getOperation() {
        return operation;
    }

    public TrainingParameter setModelID(String modelID) {
        this.modelID = modelID;
        return this;
    }

    public String getModelID() {
        return modelID;
    }

    public TrainingParameter setAlgorithm(String algorithm) {
        this.algorithm = algorithm;
        return this;
    }

    public TrainingParameter setRowCount(Long rowCount) {
        this.rowCount = rowCount;
        return this;
    }

    public Long getRowCount() {
        return rowCount;
    }

    /**
     * Stores the caller's list itself, so later changes to that list change what is written to the
     * corpus.
     */
    public TrainingParameter setDataList(List dataList) {
        this.dataList = dataList;
        return this;
    }

    public List getDataList() {
        return dataList;
    }

    public TrainingParameter setCorpusPath(String corpusPath) {
        this.corpusPath = corpusPath;
        return this;
    }

    public String getCorpusPath() {
        return corpusPath;
    }

    public TrainingParameter setFirstRecord(Long firstRecord) {
        this.firstRecord = firstRecord;
        return this;
    }

    public Long getFirstRecord() {
        return firstRecord;
    }

    public TrainingParameter setLastRecord(Long lastRecord) {
        this.lastRecord = lastRecord;
        return this;
    }

    public Long getLastRecord() {
        return lastRecord;
    }

    public TrainingParameter setLabel1JSON(JSONObject label1JSON) {
        this.label1JSON = label1JSON;
        return this;
    }

    public JSONObject getLabel1JSON() {
        return label1JSON;
    }

    public TrainingParameter setLabel2JSON(JSONObject label2JSON) {
        this.label2JSON = label2JSON;
        return this;
    }

    public JSONObject getLabel2JSON() {
        return label2JSON;
    }

    public TrainingParameter setUpdateSchedule(boolean updateSchedule) {
        this.updateSchedule = updateSchedule;
        return this;
    }

    public TrainingParameter setCustomDataset(JSONObject customDataset) {
        this.customDataset = customDataset;
        return this;
    }

    public TrainingParameter setCustomDatasetDiff(JSONObject customDatasetDiff) {
        this.customDatasetDiff = customDatasetDiff;
        return this;
    }

    public JSONObject getCustomDatasetDiff() {
        return customDatasetDiff;
    }

    public TrainingParameter setJob(TrainingJob job) {
        this.job = job;
        return this;
    }

    public TrainingJob getJob() {
        return job;
    }
}
