/*
 * Overrides no hook; its single lazily created instance runs CMBaseHandler's defaults for the
 * Implementation stage.
 */
package com.calvodex.servicedesk.changes.handler;

/**
 * Stage handler of the Implementation stage of a change; it applies the stage's view and edit permissions.
 */
public class CMImplementationHandler implements CMBaseHandler {

    private static CMImplementationHandler implementationHandler;

    /**
     * Private, so getInstance hands out the only instance.
     */
    private CMImplementationHandler() {
    }

    public static synchronized CMImplementationHandler getInstance() {
        if (implementationHandler == null) {
            implementationHandler = new CMImplementationHandler();
        }
        return implementationHandler;
    }
}
