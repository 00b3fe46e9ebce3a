/*
 * Keeps one shared Review stage listener: the private constructor blocks other instances, and the
 * synchronized getInstance builds it on the first call and returns that same object afterwards.
 */
package com.calvodex.servicedesk.changes.listener;

/**
 * The listener of the Review stage of a change in the stage registry.
 */
public class CMReviewListener implements CMBaseListener {

    private static CMReviewListener reviewListener;

    private CMReviewListener() {
    }

    public static synchronized CMReviewListener getInstance() {
        if (reviewListener == null) {
            reviewListener = new CMReviewListener();
        }
        return reviewListener;
    }
}
