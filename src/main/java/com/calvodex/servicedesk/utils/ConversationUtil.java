package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;

/**
 * The conversations of requests. A request merged into another is gone, and its conversations are
 * the other's; the merge is the MERGE history entry of that request ("Merged request <id>: ...").
 */
public class ConversationUtil {

    private static ConversationUtil conversationUtil = null;

    public static synchronized ConversationUtil getInstance() {
        if (conversationUtil == null) {
            conversationUtil = new ConversationUtil();
        }
        return conversationUtil;
    }

    /** The request that the request was merged into, or null. */
    public Long getParentWoId(Long woId) throws Exception {
        Row merge = DataAccessUtil.getInstance().get("WorkOrderHistory",
                new Criteria(Column.getColumn("WorkOrderHistory", "OPERATION"), "MERGE", QueryConstants.EQUAL)
                        .and(new Criteria(Column.getColumn("WorkOrderHistory", "DESCRIPTION"), "Merged request " + woId + ":*", QueryConstants.LIKE)))
                .getFirstRow("WorkOrderHistory");
        return merge == null ? null : merge.getLong("WORKORDERID");
    }
}
