/*
 * Holds the limit on clarifications per approval level, read from global configuration on each
 * call through one eagerly created instance.
 */
package com.calvodex.servicedesk.approval;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;

/** The limits of multi-level approvals. */
public class MLAModuleValidator {

    private static final MLAModuleValidator instance = new MLAModuleValidator();

    public static MLAModuleValidator getInstance() {
        return instance;
    }

    /** How many clarifications an approval level allows (GlobalConfig MultiLevelApproval/MaxClarifications). */
    public int getMaxAllowedApprovalClarification() throws Exception {
        // parseInt throws NumberFormatException when the stored value is not a whole number.
        return Integer.parseInt(GlobalConfigUtil.getInstance().getGlobalConfigValue("MaxClarifications", "MultiLevelApproval", "3"));
    }
}
