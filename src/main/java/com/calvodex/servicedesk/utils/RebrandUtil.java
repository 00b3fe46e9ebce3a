/*
 * Reads the flag from GlobalConfig on every call, with no caching. Boolean.parseBoolean counts
 * only "true", in any case, so null or any other text means not rebranded.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;

/**
 * Whether the program runs under another brand, which turns the AI features off: the GlobalConfig
 * setting Rebrand/IS_REBRANDED, off as seeded.
 */
public class RebrandUtil {

    private static RebrandUtil rebrandUtil = null;

    public static synchronized RebrandUtil getInstance() {
        if (rebrandUtil == null) {
            rebrandUtil = new RebrandUtil();
        }
        return rebrandUtil;
    }

    public boolean isRebrand() throws DataAccessException {
        return Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue("IS_REBRANDED", "Rebrand"));
    }
}
