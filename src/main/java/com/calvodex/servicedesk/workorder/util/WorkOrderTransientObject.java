package com.calvodex.servicedesk.workorder.util;

import com.calvodex.sdpod.v3api.utils.workorder.WOConvenienceOperations;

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
    private WOConvenienceOperations currentConvenienceOperation;
    private boolean forMoveTicket;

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

    /** The request operation whose update is being written, or null for a plain update. */
    public WOConvenienceOperations getCurrentConvenienceOperation() {
        return currentConvenienceOperation;
    }

    public void setCurrentConvenienceOperation(WOConvenienceOperations currentConvenienceOperation) {
        this.currentConvenienceOperation = currentConvenienceOperation;
    }

    /** Whether the call moves the request to another portal (its inline images are then copied). */
    public boolean getForMoveTicket() {
        return forMoveTicket;
    }

    public void setForMoveTicket(boolean forMoveTicket) {
        this.forMoveTicket = forMoveTicket;
    }
}
