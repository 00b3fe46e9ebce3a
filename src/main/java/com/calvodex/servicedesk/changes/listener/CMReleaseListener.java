/*
 * Holds no behavior, only its single instance, which the first getInstance call creates.
 */
package com.calvodex.servicedesk.changes.listener;

/**
 * The listener of the Release stage of a change in the stage registry.
 */
public class CMReleaseListener implements CMBaseListener {

    private static CMReleaseListener releaseListener;

    /**
     * Private, so no other instance can exist.
     */
    private CMReleaseListener() {
    }

    public static synchronized CMReleaseListener getInstance() {
        if (releaseListener == null) {
            releaseListener = new CMReleaseListener();
        }
        return releaseListener;
    }
}
