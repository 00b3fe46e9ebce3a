/*
 * Shuts the server down through SDPServer when asked, via a lazily created shared instance.
 */
package com.adventnet.servicedesk.task;

import com.calvodex.servicedesk.server.SDPServer;

/** Stops the server when its licence does not allow it to run. */
public class LicenseExpire {

    private static LicenseExpire instance;

    public static synchronized LicenseExpire getInstance() {
        if (instance == null) {
            instance = new LicenseExpire();
        }
        return instance;
    }

    /** Shuts the server down: the web server stops, or does not start. */
    public void invokeShutDown() throws Exception {
        // Any exception from SDPServer.shutDown passes straight to the caller.
        SDPServer.shutDown();
    }
}
