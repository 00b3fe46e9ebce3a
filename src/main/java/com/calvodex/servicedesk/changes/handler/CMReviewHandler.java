/*
 * Overrides no hook; one shared instance serves CMBaseHandler's defaults for the Review stage.
 */
package com.calvodex.servicedesk.changes.handler;

/**
 * Stage handler of the Review stage of a change; it applies the stage's view and edit permissions.
 */
public class CMReviewHandler implements CMBaseHandler {

    private static CMReviewHandler reviewHandler;

    private CMReviewHandler() {
    }

    /**
     * Synchronized, so concurrent first calls still create a single instance.
     */
    public static synchronized CMReviewHandler getInstance() {
        if (reviewHandler == null) {
            reviewHandler = new CMReviewHandler();
        }
        return reviewHandler;
    }
}
