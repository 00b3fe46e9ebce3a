/*
 * Keeps one Uat stage listener for the whole program: getInstance creates it lazily under a lock
 * and hands the same object back on every later call.
 */
package com.calvodex.servicedesk.changes.listener;

/**
 * The listener of the Uat stage of a change in the stage registry.
 */
public class CMUatListener implements CMBaseListener {

    private static CMUatListener uatListener;

    private CMUatListener() {
    }

    public static synchronized CMUatListener getInstance() {
        if (uatListener == null) {
            uatListener = new CMUatListener();
        }
        return uatListener;
    }
}
