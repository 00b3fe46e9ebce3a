/*
 * Overrides no hook; one shared instance serves CMBaseHandler's defaults.
 */
package com.calvodex.servicedesk.changes.handler;

/**
 * Stage handler of the Uat stage of a change; it applies the stage's view and edit permissions.
 */
public class CMUatHandler implements CMBaseHandler {

    private static CMUatHandler uatHandler;

    private CMUatHandler() {
    }

    /**
     * Synchronized, so concurrent first calls create one instance.
     */
    public static synchronized CMUatHandler getInstance() {
        if (uatHandler == null) {
            uatHandler = new CMUatHandler();
        }
        return uatHandler;
    }
}
