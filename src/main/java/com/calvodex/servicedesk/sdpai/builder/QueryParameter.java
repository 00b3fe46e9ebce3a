/*
 * Holds the inputs of one prediction query as a fluent builder: each setter stores its value and
 * returns the same object, so callers can chain the calls, and the getters hand the values back to
 * whatever sends the query. Nothing is checked or defaulted; unset fields stay null, and the HTML
 * flag stays false.
 */
package com.calvodex.servicedesk.sdpai.builder;

import org.json.JSONObject;

/**
 * What a prediction query asks the AI engine: the action, the text (a plain string or subject and
 * description), and the model and algorithm to use.
 */
public class QueryParameter {

    private String actionName;
    private String queryString;
    private JSONObject queryData;
    private String modelID;
    private String algorithm;
    /**
     * False unless setHtmlContentFlag(true) is called.
     */
    private boolean htmlContent;

    public QueryParameter setActionName(String actionName) {
        this.actionName = actionName;
        return this;
    }

    public String getActionName() {
        return actionName;
    }

    public QueryParameter setQueryString(String queryString) {
        this.queryString = queryString;
        return this;
    }

    public String getQueryString() {
        return queryString;
    }

    /**
     * Replaces, rather than merges, any earlier query data; the caller's object is held by
     * reference, so later changes the caller makes to it show through.
     */
    public QueryParameter setQueryData(JSONObject queryData) {
        this.queryData = queryData;
        return this;
    }

    public JSONObject getQueryData() {
        return queryData;
    }

    public QueryParameter setModelID(String modelID) {
        this.modelID = modelID;
        return this;
    }

    public String getModelID() {
        return modelID;
    }

    public QueryParameter setAlgorithm(String algorithm) {
        this.algorithm = algorithm;
        return this;
    }

    /** Whether the query string is a mail's HTML, of which only the newly written text is asked about. */
    public QueryParameter setHtmlContentFlag(boolean htmlContent) {
        this.htmlContent = htmlContent;
        return this;
    }

    public boolean isHtmlContent() {
        return htmlContent;
    }
}
