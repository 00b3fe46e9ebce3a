/*
 * Answers two conversation questions from stored data: whether the conversation migration flag is
 * set, and which request a merged request went into, found by searching history text.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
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

    /**
     * The request that the request was merged into, or null. A merged request is gone and its
     * conversations are the other's; the merge is that request's MERGE history entry ("Merged request <id>: ...").
     */
    public Long getParentWoId(Long woId) throws Exception {
        // Looks for a MERGE history row whose description starts with "Merged request <woId>:".
        // With woId 42 it matches "Merged request 42: ..." but not "Merged request 420: ...",
        // because the colon must follow the id.
        Row merge = DataAccessUtil.getInstance().get("WorkOrderHistory",
                new Criteria(Column.getColumn("WorkOrderHistory", "OPERATION"), "MERGE", QueryConstants.EQUAL)
                        .and(new Criteria(Column.getColumn("WorkOrderHistory", "DESCRIPTION"), "Merged request " + woId + ":*", QueryConstants.LIKE)))
                .getFirstRow("WorkOrderHistory");
        // Only the first matching row counts, and no match gives null.
        return merge == null ? null : merge.getLong("WORKORDERID");
    }
}
