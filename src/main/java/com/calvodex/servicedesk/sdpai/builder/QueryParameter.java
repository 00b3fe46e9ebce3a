package com.calvodex.servicedesk.sdpai.builder;

/** A question to the AI model: the action (model) asked and the text it is asked about. */
public class QueryParameter {

    private String actionName;
    private String queryString;
    private boolean htmlContentFlag;

    public QueryParameter setActionName(String actionName) {
        this.actionName = actionName;
        return this;
    }

    public QueryParameter setQueryString(String queryString) {
        this.queryString = queryString;
        return this;
    }

    public QueryParameter setHtmlContentFlag(boolean htmlContentFlag) {
        this.htmlContentFlag = htmlContentFlag;
        return this;
    }

    public String getActionName() {
        return actionName;
    }

    public String getQueryString() {
        return queryString;
    }

    public boolean isHtmlContent() {
        return htmlContentFlag;
    }
}
