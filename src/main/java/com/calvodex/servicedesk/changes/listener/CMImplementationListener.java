/*
 * Holds no behavior or state beyond its single instance, which the first getInstance call creates.
 */
package com.calvodex.servicedesk.changes.listener;

/**
 * The listener of the Implementation stage of a change in the stage registry.
 */
public class CMImplementationListener implements CMBaseListener {

    private static CMImplementationListener implementationListener;

    /**
     * Private, so getInstance hands out the only instance.
     */
    private CMImplementationListener() {
    }

    public static synchronized CMImplementationListener getInstance() {
        if (implementationListener == null) {
            implementationListener = new CMImplementationListener();
        }
        return implementationListener;
    }
}
