/*
 * Formats module record ids for display by putting the configured prefix in front; one eagerly
 * created instance serves every caller.
 */
package com.calvodex.servicedesk.setup.util;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;

/** The prefixes that a module's ids are shown with (GlobalConfig IdPrefix/module, e.g. "PO-"). */
public class DelimiterUtil {

    private static final DelimiterUtil instance = new DelimiterUtil();

    public static DelimiterUtil getInstance() {
        return instance;
    }

    public String getModifiedModuleID(String module, Long id) throws Exception {
        // Joins the prefix, or "" when none is set, with the id, so prefix "PO-" and id 12 give
        // "PO-12"; a null id gives the prefix followed by "null".
        return GlobalConfigUtil.getInstance().getGlobalConfigValue(module, "IdPrefix", "") + id;
    }
}
