/*
 * Holds no behavior, only its single instance, which the first getInstance call creates.
 */
package com.calvodex.servicedesk.changes.listener;

/**
 * The listener of the Close stage of a change in the stage registry.
 */
public class CMCloseListener implements CMBaseListener {

    private static CMCloseListener closeListener;

    /**
     * Private, so no other instance can exist.
     */
    private CMCloseListener() {
    }

    public static synchronized CMCloseListener getInstance() {
        if (closeListener == null) {
            closeListener = new CMCloseListener();
        }
        return closeListener;
    }
}
