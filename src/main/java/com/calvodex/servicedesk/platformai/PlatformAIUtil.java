package com.calvodex.servicedesk.platformai;

/** The platform AI's names in the histories of the actions it takes. */
public class PlatformAIUtil {

    /** The mode recorded for an action predicted by the platform AI; "zia_platform_ai" when it stood in for Zia. */
    public static String getModeNameForHistory(String action, boolean isZiaEnabled) {
        return isZiaEnabled ? "zia_platform_ai" : "platform_ai";
    }
}
