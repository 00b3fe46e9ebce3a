/*
 * Lookup queries for purchase data. It finds a priority id by name, and the e-mails of approvers
 * on a level whose approval has STATUSID 2. Each method runs its own query through the data access
 * utilities.
 */
package com.calvodex.servicedesk.purchase.repository;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Purchase data: the priorities of purchase requests and orders (PurchasePriority).
 */
public class PurchaseRepository {

    /** The purchase priority of that name (in any case), or null when there is none. */
    public Long getPriorityID(String priorityName) throws Exception {
        // The trailing false makes the name match ignore case, so "high" and "High" find the same
        // row.
        Criteria criteria = new Criteria(Column.getColumn("PurchasePriority", "NAME"), priorityName, QueryConstants.EQUAL, false);
        // The cast requires PRIORITYID to come back as a Long.
        return (Long) DBUtilities.getInstance().getResultObject("PurchasePriority", criteria, "PRIORITYID");
    }

    /** The addresses of the approvers on the level whose approval is still pending. */
    public List<String> getUnApprovedApproverMailIds(Long entityId, Long approvalLevelId) throws Exception {
        // Rows are chosen only by level and by STATUSID 2.
        Criteria criteria = new Criteria(Column.getColumn("ApprovalDetails", "approval_level_id"), approvalLevelId, 0)
                .and(new Criteria(Column.getColumn("ApprovalDetails", "STATUSID"), 2L, 0));
        List<String> mailIds = new ArrayList<>();
        Iterator rows = DataAccessUtil.getInstance().get("ApprovalDetails", criteria).getRows("ApprovalDetails");
        while (rows.hasNext()) {
            String email = (String) ((Row) rows.next()).get("EMAIL");
            // Rows without an EMAIL are skipped, so the list can be shorter than the number of
            // approvers, or empty.
            if (email != null) {
                mailIds.add(email);
            }
        }
        return mailIds;
    }
}
