package com.adventnet.servicedesk.change;

import java.util.Arrays;
import java.util.List;

/**
 * Change management settings.
 */
public class ChangeManagementUtil {

    private static ChangeManagementUtil changeManagementUtil = null;

    public static synchronized ChangeManagementUtil getInstance() {
        if (changeManagementUtil == null) {
            changeManagementUtil = new ChangeManagementUtil();
        }
        return changeManagementUtil;
    }

    /** The change fields that field and form rules leave alone: the workflow sets them, not the form. */
    public List<String> getUnwantedFieldsForChangeFAFR() {
        return Arrays.asList("WFSTAGEID", "WFSTATUSID", "WORKFLOW", "CREATEDTIME", "COMPLETEDTIME");
    }
}
