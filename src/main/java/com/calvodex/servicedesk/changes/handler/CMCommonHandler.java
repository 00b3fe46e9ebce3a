/*
 * Overrides no hook, so one shared instance answers every call with CMBaseHandler's defaults.
 */
package com.calvodex.servicedesk.changes.handler;

/**
 * Stage handler of what all stages of a change share; it applies the stage's view and edit permissions.
 */
public class CMCommonHandler implements CMBaseHandler {

    private static CMCommonHandler commonHandler;

    private CMCommonHandler() {
    }

    /**
     * Synchronized lazy creation of that instance.
     */
    public static synchronized CMCommonHandler getInstance() {
        if (commonHandler == null) {
            commonHandler = new CMCommonHandler();
        }
        return commonHandler;
    }
}
