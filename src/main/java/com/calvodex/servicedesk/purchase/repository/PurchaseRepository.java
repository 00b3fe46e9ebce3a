package com.calvodex.servicedesk.purchase.repository;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** Reads of purchase approvals. */
public class PurchaseRepository {

    /** The addresses of the approvers on the level whose approval is still pending. */
    public List<String> getUnApprovedApproverMailIds(Long entityId, Long approvalLevelId) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("ApprovalDetails", "approval_level_id"), approvalLevelId, 0)
                .and(new Criteria(Column.getColumn("ApprovalDetails", "STATUSID"), 2L, 0));
        List<String> mailIds = new ArrayList<>();
        Iterator rows = DataAccessUtil.getInstance().get("ApprovalDetails", criteria).getRows("ApprovalDetails");
        while (rows.hasNext()) {
            String email = (String) ((Row) rows.next()).get("EMAIL");
            if (email != null) {
                mailIds.add(email);
            }
        }
        return mailIds;
    }
}
