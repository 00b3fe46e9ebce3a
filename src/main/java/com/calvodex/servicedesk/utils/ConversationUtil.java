package com.calvodex.servicedesk.utils;

import com.adventnet.servicedesk.utils.WorkOrderUtil;

/**
 * Requests merged into another request, which keeps them as its conversations (MergedWorkOrder).
 */
public class ConversationUtil {

    private static ConversationUtil conversationUtil = null;

    public static synchronized ConversationUtil getInstance() {
        if (conversationUtil == null) {
            conversationUtil = new ConversationUtil();
        }
        return conversationUtil;
    }

    /** The request the given one was merged into, or null when it was not merged. */
    public Long getParentWoId(Long workOrderId) throws Exception {
        return (Long) WorkOrderUtil.getInstance().getRequestValue("MergedWorkOrder", "PARENTWORKORDERID", workOrderId, "WORKORDERID");
    }
}
