/*
 * Resets chat statuses at start-up and reads chat settings from GlobalConfig. The three reset
 * methods each run one bulk update through setStatus; the setting checks compare the stored text
 * with "true", so a value that is not set reads as false.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;

/**
 * Chats between requesters and technicians (Chat, ChatCollaborator). A chat that nobody picked up or
 * that was being transferred when the server stopped is dropped at start; collaborators' sessions end.
 * Who may chat, and how, are the GlobalConfig settings of category "Chat".
 */
public class ChatUtil {

    private static ChatUtil instance;

    public static synchronized ChatUtil getInstance() {
        if (instance == null) {
            instance = new ChatUtil();
        }
        return instance;
    }

    public void dropUnpickedChats() throws Exception {
        setStatus("Chat", "Unpicked", "Dropped");
    }

    public void dropTransferedChats() throws Exception {
        setStatus("Chat", "Transferred", "Dropped");
    }

    public void finishCollaboratorsChats() throws Exception {
        setStatus("ChatCollaborator", "Active", "Finished");
    }

    /** Whether a chat must name a support group before it starts. */
    public boolean isSupportGroupMandate() throws DataAccessException {
        // The comparison is case-sensitive, so "TRUE" or "True" counts as false.
        return "true".equals(GlobalConfigUtil.getInstance().getGlobalConfigValue("SupportGroupMandate", "Chat"));
    }

    /** Whether users of that type (e.g. "Requester") may chat; the user is the one asking. */
    public boolean isChatEnabled(Long userId, String userType) throws DataAccessException {
        // The parameter name is built from the type, so "Requester" reads RequesterChatEnabled;
        // userId plays no part in the answer.
        return "true".equals(GlobalConfigUtil.getInstance().getGlobalConfigValue(userType + "ChatEnabled", "Chat"));
    }

    /** Whether a chat may be started without a request. */
    public boolean getIsNewReqChatEnabled() throws DataAccessException {
        return "true".equals(GlobalConfigUtil.getInstance().getGlobalConfigValue("NewRequestChatEnabled", "Chat"));
    }

    /**
     * Rewrites, in one update with no per-row read, every row of the table whose STATUS matches
     * from; rows in other states are untouched, so a second call changes nothing more.
     */
    private void setStatus(String table, String from, String to) throws Exception {
        UpdateQueryImpl query = new UpdateQueryImpl(table);
        query.setCriteria(new Criteria(Column.getColumn(table, "STATUS"), from, 0));
        query.setUpdateColumn("STATUS", to);
        DataAccessUtil.getInstance().update(query);
    }
}
