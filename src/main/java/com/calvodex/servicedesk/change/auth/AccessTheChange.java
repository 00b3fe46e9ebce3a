package com.calvodex.servicedesk.change.auth;

/**
 * The access rules of the change module. Only its instance is asked for here (by ApprovalUtil); it
 * holds no rule yet.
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
