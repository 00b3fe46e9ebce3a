/*
 * Overrides no hook; one shared instance serves CMBaseHandler's defaults for the Submission stage.
 */
package com.calvodex.servicedesk.changes.handler;

/**
 * Stage handler of the Submission stage of a change; it applies the stage's view and edit permissions.
 */
public class CMSubmissionHandler implements CMBaseHandler {

    private static CMSubmissionHandler submissionHandler;

    /**
     * Private, so getInstance hands out the only instance.
     */
    private CMSubmissionHandler() {
    }

    public static synchronized CMSubmissionHandler getInstance() {
        if (submissionHandler == null) {
            submissionHandler = new CMSubmissionHandler();
        }
        return submissionHandler;
    }
}
