/*
 * Keeps one shared Submission stage listener, built on the first getInstance call; the method is
 * synchronized, so callers on several threads still get the same object, and the constructor is
 * private.
 */
package com.calvodex.servicedesk.changes.listener;

/**
 * The listener of the Submission stage of a change in the stage registry.
 */
public class CMSubmissionListener implements CMBaseListener {

    private static CMSubmissionListener submissionListener;

    private CMSubmissionListener() {
    }

    public static synchronized CMSubmissionListener getInstance() {
        if (submissionListener == null) {
            submissionListener = new CMSubmissionListener();
        }
        return submissionListener;
    }
}
