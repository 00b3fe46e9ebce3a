/*
 * Holds the settings for adding one notification. They travel with the API call as a transient
 * value rather than in the JSON input. Every field is public and has a plain setter.
 */
package com.calvodex.sdpod.v3api.notification;

import java.util.HashMap;

/** How a notification (conversation) is added: the call's transient settings. */
public class NotificationTransientObject {

    public boolean isFromConversationMail;
    public boolean skipSendNotification;
    public boolean skipSetVisibilityMode;
    public boolean isModuleHistoryNeeded;
    public boolean canSkipNotifyBaseValidation;
    public Long fromUserId;
    /**
     * The two Boolean fields can be null as well as true or false; the request notification
     * handler treats a null reOpenFlag as false.
     */
    public Boolean reOpenFlag;
    public Boolean isTriggerCanBeInvoked;
    public String threadedReason;
    public HashMap requestMailProperties;

    public void setIsFromConversationMail(boolean value) { isFromConversationMail = value; }
    public void setSkipSendNotification(boolean value) { skipSendNotification = value; }
    public void setSkipSetVisibilityMode(boolean value) { skipSetVisibilityMode = value; }
    public void setIsModuleHistoryNeeded(boolean value) { isModuleHistoryNeeded = value; }
    public void setCanSkipNotifyBaseValidation(boolean value) { canSkipNotifyBaseValidation = value; }
    public void setFromUserId(Long value) { fromUserId = value; }
    public void setReOpenFlag(Boolean value) { reOpenFlag = value; }
    public void setIsTriggerCanBeInvoked(Boolean value) { isTriggerCanBeInvoked = value; }
    /**
     * This setter's name differs from the name of its field, threadedReason.
     */
    public void setThreaded_reason(String value) { threadedReason = value; }
    public void setRequestMailProperties(HashMap value) { requestMailProperties = value; }
}
