package com.calvodex.servicedesk.utils;

import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;

/** The request conversations; a request merged into another is kept as its conversation (MergedWorkOrder). */
public class ConversationUtil {

    private static ConversationUtil instance;

    public static synchronized ConversationUtil getInstance() {
        if (instance == null) {
            instance = new ConversationUtil();
        }
        return instance;
    }

    /** Whether GlobalConfig Conversation_Migration/IS_COMPLETED is true. */
    public boolean isConversationMigrationCompleted() throws Exception {
        return HdServiceDeskUtil.getInstance().getGlobalConfigParamValueAsBooleanLiteral("Conversation_Migration", "IS_COMPLETED");
    }

    /** The request the given one was merged into, or null when it was not merged. */
    public Long getParentWoId(Long workOrderId) throws Exception {
        return (Long) WorkOrderUtil.getInstance().getRequestValue("MergedWorkOrder", "PARENTWORKORDERID", workOrderId, "WORKORDERID");
    }
}
