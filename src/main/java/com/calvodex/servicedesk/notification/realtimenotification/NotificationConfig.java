/*
 * Lazily created singleton that gives real-time notification settings. It reads them from the
 * server settings on every call and keeps no copy of them.
 */
package com.calvodex.servicedesk.notification.realtimenotification;

import com.calvodex.servicedesk.server.SDPServer;

/** The real-time notifications' settings. */
public class NotificationConfig {

    private static NotificationConfig instance;

    /**
     * Synchronized, so concurrent first calls still create only one instance.
     */
    public static synchronized NotificationConfig getInstance() {
        if (instance == null) {
            instance = new NotificationConfig();
        }
        return instance;
    }

    /** Seconds between two deletions of expired messages (setting notification.expired.delete.seconds). */
    public long getExpiryDelMesgThread() {
        // Read and parsed again on each call. A setting text that is not a whole number makes
        // parseLong throw NumberFormatException to the caller.
        return Long.parseLong(SDPServer.getSetting("notification.expired.delete.seconds"));
    }
}
