package com.calvodex.sdpod.v3api.workflow;

import java.util.Optional;
import java.util.function.Function;

/**
 * The workflow state of one API call: whether a workflow is reading a value, the callback to run
 * after the write, the workflow's history rows, the internal event that started the call and
 * whether $-variables are restricted. Kept on the API request (WORKFLOW_TRANSIENT_OBJECT).
 */
public class WorkFlowTransientObject {

    public Optional<Object> fetchValueForWorkFlow = Optional.empty();
    public Optional<Function<Object, Object>> transactionFailureFunction = Optional.empty();
    public Optional<com.calvodex.sdpod.v3api.workflow.util.WorkFlowHistory> workFlowHistory = Optional.empty();
    public Optional<Object> entityInternalEvent = Optional.empty();
    public Optional<Boolean> restrictedDollarVariableReplacement = Optional.empty();
    private boolean invokedFromPostDBWorkFlow;

    public boolean getInvokedFromPostDBWorkFlow() {
        return invokedFromPostDBWorkFlow;
    }

    public void setInvokedFromPostDBWorkFlow(boolean invokedFromPostDBWorkFlow) {
        this.invokedFromPostDBWorkFlow = invokedFromPostDBWorkFlow;
    }
}
