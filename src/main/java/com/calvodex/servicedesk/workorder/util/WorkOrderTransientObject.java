package com.calvodex.servicedesk.workorder.util;

import java.util.ArrayList;

/**
 * The flags of one request add or update that are not request fields, handed to the request's handler
 * under WORKORDER_TRANSIENT_OBJECT: where the call comes from and which checks it skips.
 */
public class WorkOrderTransientObject {

    private Boolean isFromPMTask;
    private Boolean skipTemplateMandatoryFieldsCheck;
    private Boolean skipRLCMandatoryValidation;
    private Boolean skipCheckForClosingRules;
    private Boolean skipMandatoryStatusChangeComments;
    private Boolean canResetRLCForInvalidTransition;
    private Boolean canIncludeTechnicianAsRequester;

    public void setIsFromPMTask(Boolean isFromPMTask) {
        this.isFromPMTask = isFromPMTask;
    }

    public void setSkipTemplateMandatoryFieldsCheck(Boolean skip) {
        this.skipTemplateMandatoryFieldsCheck = skip;
    }

    public void setSkipRLCMandatoryValidation(Boolean skip) {
        this.skipRLCMandatoryValidation = skip;
    }

    public void setSkipCheckForClosingRules(Boolean skip) {
        this.skipCheckForClosingRules = skip;
    }

    public void setSkipMandatoryStatusChangeComments(Boolean skip) {
        this.skipMandatoryStatusChangeComments = skip;
    }

    public void setCanResetRLCForInvalidTransition(Boolean canReset) {
        this.canResetRLCForInvalidTransition = canReset;
    }

    public void setCanIncludeTechnicianAsRequester(Boolean canInclude) {
        this.canIncludeTechnicianAsRequester = canInclude;
    }

    private ArrayList templateTaskList;
    private Boolean ignoreNewValueForInvalidTransition;

    public void setTemplateTaskList(ArrayList templateTaskList) {
        this.templateTaskList = templateTaskList;
    }

    public ArrayList getTemplateTaskList() {
        return templateTaskList;
    }

    public void setIgnoreNewValueForInvalidTransition(Boolean ignore) {
        this.ignoreNewValueForInvalidTransition = ignore;
    }

    public Boolean getIgnoreNewValueForInvalidTransition() {
        return ignoreNewValueForInvalidTransition;
    }
}
