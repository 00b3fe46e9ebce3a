package com.calvodex.servicedesk.utils;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;

/**
 * The chat settings (GlobalConfig category "Chat"): who may chat with the technicians and how.
 */
public class ChatUtil {

    private static ChatUtil chatUtil = null;

    public static synchronized ChatUtil getInstance() {
        if (chatUtil == null) {
            chatUtil = new ChatUtil();
        }
        return chatUtil;
    }

    /** Whether a chat must name a support group before it starts. */
    public boolean isSupportGroupMandate() throws DataAccessException {
        return "true".equals(GlobalConfigUtil.getInstance().getGlobalConfigValue("SupportGroupMandate", "Chat"));
    }

    /** Whether users of that type (e.g. "Requester") may chat; the user is the one asking. */
    public boolean isChatEnabled(Long userId, String userType) throws DataAccessException {
        return "true".equals(GlobalConfigUtil.getInstance().getGlobalConfigValue(userType + "ChatEnabled", "Chat"));
    }

    /** Whether a chat may be started without a request. */
    public boolean getIsNewReqChatEnabled() throws DataAccessException {
        return "true".equals(GlobalConfigUtil.getInstance().getGlobalConfigValue("NewRequestChatEnabled", "Chat"));
    }
}
