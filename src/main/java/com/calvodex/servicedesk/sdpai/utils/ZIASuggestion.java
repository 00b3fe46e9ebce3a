/*
 * Holds one suggestion outcome. The identifying values and the prediction are fixed at
 * construction. The three action lists start empty and are handed out live through their getters,
 * so callers record applied and discarded actions by adding to the returned arrays.
 */
package com.calvodex.servicedesk.sdpai.utils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The outcome of a suggestion on a request: what was predicted ({action: {id}}), the request's
 * people and current category and template, and which actions the user applied or discarded.
 */
public class ZIASuggestion {

    private final Long workOrderId;
    private final Long requesterId;
    private final Long technicianId;
    private final Long categoryId;
    private final Long templateId;
    /**
     * Stored as the very reference passed in; later changes to that JSONObject show up here.
     */
    private final JSONObject prediction;
    /**
     * Final and never replaced, so every getUserDiscardList call returns the same array, and
     * entries added through it stay with this suggestion.
     */
    private final JSONArray userDiscardList = new JSONArray();
    private final JSONArray userAppliedList = new JSONArray();
    /**
     * Kept separate from userAppliedList; this class never moves entries between the lists.
     */
    private final JSONArray ziaAppliedList = new JSONArray();

    public ZIASuggestion(Long workOrderId, Long requesterId, Long technicianId, Long categoryId, Long templateId, JSONObject prediction) {
        this.workOrderId = workOrderId;
        this.requesterId = requesterId;
        this.technicianId = technicianId;
        this.categoryId = categoryId;
        this.templateId = templateId;
        this.prediction = prediction;
    }

    public Long getWorkOrderId() {
        return workOrderId;
    }

    public Long getRequesterId() {
        return requesterId;
    }

    public Long getTechnicianId() {
        return technicianId;
    }

    public Long getCategoryId() {
        return categoryId;
    }

    public Long getTemplateId() {
        return templateId;
    }

    public JSONObject getPrediction() {
        return prediction;
    }

    /**
     * Returns the internal array itself, not a copy.
     */
    public JSONArray getUserDiscardList() {
        return userDiscardList;
    }

    public JSONArray getUserAppliedList() {
        return userAppliedList;
    }

    public JSONArray getZiaAppliedList() {
        return ziaAppliedList;
    }
}
