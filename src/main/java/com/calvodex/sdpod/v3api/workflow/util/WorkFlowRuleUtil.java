package com.calvodex.sdpod.v3api.workflow.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.utils.DBUtilities;

/**
 * Workflow rules: the modules they are written for.
 */
public class WorkFlowRuleUtil {

    /** The id of a rules module (WFModule) by name, such as "request"; null when unknown. */
    public static Long getModuleId(String moduleName) throws Exception {
        return (Long) DBUtilities.getInstance().getResultObject("WFModule",
                new Criteria(Column.getColumn("WFModule", "NAME"), moduleName, QueryConstants.EQUAL), "MODULEID");
    }
}
