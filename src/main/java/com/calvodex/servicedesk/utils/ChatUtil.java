package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.servicedesk.utils.DataAccessUtil;

/**
 * Chats between requesters and technicians (Chat, ChatCollaborator). A chat that nobody picked up or
 * that was being transferred when the server stopped is dropped at start; collaborators' sessions end.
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

    private void setStatus(String table, String from, String to) throws Exception {
        UpdateQueryImpl query = new UpdateQueryImpl(table);
        query.setCriteria(new Criteria(Column.getColumn(table, "STATUS"), from, 0));
        query.setUpdateColumn("STATUS", to);
        DataAccessUtil.getInstance().update(query);
    }
}
