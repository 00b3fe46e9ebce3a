/*
 * Looks up workflow module ids and hands out the workflow state of an API call. The state is
 * stored once on the call under a transient key, so every reader of the same call shares it. The
 * rule lookup and the link replacement return no rules and no link, so callers fall back to their
 * defaults.
 */
package com.calvodex.sdpod.v3api.workflow.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.workflow.WorkFlowTransientObject;
import java.util.Optional;

/**
 * Workflow rules: the modules they are written for, and the workflow state of an API call.
 */
public class WorkFlowRuleUtil {

    /** The id of a rules module (WFModule) by name, such as "request"; null when unknown. */
    public static Long getModuleId(String moduleName) throws Exception {
        // Returns the MODULEID of the WFModule row whose NAME equals the given name.
        return (Long) DBUtilities.getInstance().getResultObject("WFModule",
                new Criteria(Column.getColumn("WFModule", "NAME"), moduleName, QueryConstants.EQUAL), "MODULEID");
    }

    private static final String TRANSIENT_KEY = "WORKFLOW_TRANSIENT_OBJECT";

    /** The workflow state kept on the call (a sub-call shares its parent's); a fresh one without a call. */
    public static WorkFlowTransientObject getWorkFlowTransientObjFromAPIRequest(APIRequest apiRequest) {
        // Without a call the state is new and stored nowhere, so values set on it are seen by no
        // other caller.
        if (apiRequest == null) {
            return new WorkFlowTransientObject();
        }
        WorkFlowTransientObject transientObject = (WorkFlowTransientObject) apiRequest.getTransientValue(TRANSIENT_KEY);
        // Created on first use and stored, so later lookups on the same call return this same
        // object.
        if (transientObject == null) {
            transientObject = new WorkFlowTransientObject();
            apiRequest.setTransientValue(TRANSIENT_KEY, transientObject);
        }
        return transientObject;
    }

    /** The workflow rules of the module; none is configured here, so a caller keeps its default. */
    public static Optional<WorkFlowRuleUtil> getInstance(String module) {
        return Optional.empty();
    }

    /** The link of a $-variable that the module's workflow rules set; null keeps the default link. */
    public String getLinkToReplace(String fieldName, EntityBeanObject entityObj) {
        return null;
    }
}
