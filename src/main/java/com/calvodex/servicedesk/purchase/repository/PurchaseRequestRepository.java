/*
 * Queries about purchase requests. It finds the requests linked to a work order, checks whether an
 * approver may still act on a level, and finds the owner's notification address.
 * validatePRApproval reports problems in a map rather than by throwing, so an empty map means the
 * action may go ahead.
 */
package com.calvodex.servicedesk.purchase.repository;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * The purchase requests raised from service requests (PurchaseRequestToWorkOrder rows).
 */
public class PurchaseRequestRepository {

    public Long[] getAssociatedPurchaseRequests(Long woId) throws Exception {
        List<Long> ids = new ArrayList<>();
        // Matches WORKORDERID with QueryConstants.EQUAL. A work order with no links gives an empty
        // array.
        Iterator rows = DataAccessUtil.getInstance().get("PurchaseRequestToWorkOrder",
                new Criteria(Column.getColumn("PurchaseRequestToWorkOrder", "WORKORDERID"), woId, QueryConstants.EQUAL)).getRows("PurchaseRequestToWorkOrder");
        while (rows.hasNext()) {
            ids.add(((Row) rows.next()).getLong("PURCHASEREQUESTID"));
        }
        // The ids keep the order in which the rows were returned.
        return ids.toArray(new Long[0]);
    }

    /** Empty when the approver's approval on the level is still pending, else its "status" message. */
    public HashMap validatePRApproval(Long requestId, Long approvalLevelId, Long approverId, Long oboApproverId, SDResourceBundle bundle) throws Exception {
        // A non-null oboApproverId replaces approverId in the lookup, so only that approver's row
        // on the level is checked.
        Criteria criteria = new Criteria(Column.getColumn("ApprovalDetails", "approval_level_id"), approvalLevelId, 0)
                .and(new Criteria(Column.getColumn("ApprovalDetails", "APPROVERID"), oboApproverId != null ? oboApproverId : approverId, 0));
        Row approval = DataAccessUtil.getInstance().get("ApprovalDetails", criteria).getFirstRow("ApprovalDetails");
        HashMap result = new HashMap();
        // No row for that approver on the level: the message says they are not an approver.
        if (approval == null) {
            result.put("status", "You are not an approver of this purchase request");
        } else if (!Long.valueOf(2).equals(approval.get("STATUSID"))) {
            result.put("status", "The approval of this purchase request has already been acted upon");
        }
        return result;
    }

    public String getPROwnerMailID(Long requestId) throws Exception {
        Row row = DataAccessUtil.getInstance().get("PurchaseRequest", new Criteria(Column.getColumn("PurchaseRequest", "PURCHASEREQUESTID"), requestId, 0)).getFirstRow("PurchaseRequest");
        // A missing request gives null without calling NotificationFactory. Otherwise OWNERID must
        // be a Long, and the owner's address for the E-Mail channel is returned.
        return row == null ? null : NotificationFactory.getInstance().getNotifyToAddress((Long) row.get("OWNERID"), "E-Mail");
    }
}
