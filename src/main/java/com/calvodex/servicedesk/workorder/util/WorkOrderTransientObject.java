package com.calvodex.servicedesk.workorder.util;

import java.util.ArrayList;

/** How a request is added or edited: the call's transient settings. */
public class WorkOrderTransientObject {

    private boolean canIncludeTechnicianAsRequester;
    private ArrayList templateTaskList;
    private boolean canResetRLCForInvalidTransition;
    private boolean skipRLCMandatoryValidation;
    private boolean ignoreNewValueForInvalidTransition;

    public void setCanIncludeTechnicianAsRequester(boolean value) { canIncludeTechnicianAsRequester = value; }
    public Boolean getCanIncludeTechnicianAsRequester() { return canIncludeTechnicianAsRequester; }
    public void setTemplateTaskList(ArrayList value) { templateTaskList = value; }
    public ArrayList getTemplateTaskList() { return templateTaskList; }
    public void setCanResetRLCForInvalidTransition(boolean value) { canResetRLCForInvalidTransition = value; }
    public boolean getCanResetRLCForInvalidTransition() { return canResetRLCForInvalidTransition; }
    public void setSkipRLCMandatoryValidation(boolean value) { skipRLCMandatoryValidation = value; }
    public boolean getSkipRLCMandatoryValidation() { return skipRLCMandatoryValidation; }
    public void setIgnoreNewValueForInvalidTransition(boolean value) { ignoreNewValueForInvalidTransition = value; }
    public boolean getIgnoreNewValueForInvalidTransition() { return ignoreNewValueForInvalidTransition; }
}
