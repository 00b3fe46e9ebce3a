/*
 * Overrides no hook; one shared instance serves CMBaseHandler's defaults for the Release stage.
 */
package com.calvodex.servicedesk.changes.handler;

/**
 * Stage handler of the Release stage of a change; it applies the stage's view and edit permissions.
 */
public class CMReleaseHandler implements CMBaseHandler {

    private static CMReleaseHandler releaseHandler;

    private CMReleaseHandler() {
    }

    /**
     * Synchronized, so concurrent first calls still create a single instance.
     */
    public static synchronized CMReleaseHandler getInstance() {
        if (releaseHandler == null) {
            releaseHandler = new CMReleaseHandler();
        }
        return releaseHandler;
    }
}
