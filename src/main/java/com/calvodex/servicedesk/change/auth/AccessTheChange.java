package com.calvodex.servicedesk.change.auth;

/**
 * The access rules of the change module: who may see and act on a change in each of its stages.
 */
public class AccessTheChange {

    private static AccessTheChange accessTheChange = null;

    public static synchronized AccessTheChange getInstance() {
        if (accessTheChange == null) {
            accessTheChange = new AccessTheChange();
        }
        return accessTheChange;
    }
}
