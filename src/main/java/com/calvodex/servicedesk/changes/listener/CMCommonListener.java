/*
 * Holds no behavior, only its single instance, which the first getInstance call creates.
 */
package com.calvodex.servicedesk.changes.listener;

/**
 * The listener of the Common stage of a change in the stage registry.
 */
public class CMCommonListener implements CMBaseListener {

    private static CMCommonListener commonListener;

    /**
     * Private, so no other instance can exist.
     */
    private CMCommonListener() {
    }

    public static synchronized CMCommonListener getInstance() {
        if (commonListener == null) {
            commonListener = new CMCommonListener();
        }
        return commonListener;
    }
}
