package com.calvodex.servicedesk.utils;

import com.calvodex.servicedesk.server.SDPServer;

/**
 * Whether the program runs under another brand (the setting rebrand), which turns the AI features off.
 */
public class RebrandUtil {

    private static RebrandUtil rebrandUtil = null;

    public static synchronized RebrandUtil getInstance() {
        if (rebrandUtil == null) {
            rebrandUtil = new RebrandUtil();
        }
        return rebrandUtil;
    }

    public boolean isRebrand() {
        return Boolean.parseBoolean(SDPServer.getSetting("rebrand"));
    }
}
