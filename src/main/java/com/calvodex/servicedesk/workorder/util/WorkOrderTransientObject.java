package com.calvodex.servicedesk.workorder.util;

import com.calvodex.sdpod.v3api.utils.workorder.WOConvenienceOperations;

/**
 * The scratch state of one request API call, kept on the call (WorkOrderAPIUtil.getWOTransientObjFromAPIRequest).
 */
public class WorkOrderTransientObject {

    private WOConvenienceOperations currentConvenienceOperation;
    private boolean forMoveTicket;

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
