package com.calvodex.servicedesk.utils;

import com.adventnet.servicedesk.utils.HdServiceDeskUtil;

/** The request conversations. */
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
}
