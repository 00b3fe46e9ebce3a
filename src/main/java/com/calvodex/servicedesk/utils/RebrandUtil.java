package com.calvodex.servicedesk.utils;

/**
 * Whether the program runs under another brand, which turns the AI features off; this program
 * runs under its own.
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
        return false;
    }
}
