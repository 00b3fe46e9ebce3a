/*
 * Applies an approver's decision from a PurchaseApprovalForm in three steps. It updates the
 * matching ApprovalDetails row, sets the status text on the entity row for the form's request id,
 * and then mails if the form asks. Each step is saved on its own, so a failure in a later step
 * leaves the earlier updates in place.
 */
package com.calvodex.servicedesk.purchase.core;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.servicedesk.purchase.form.PurchaseApprovalForm;

/** The purchase module's operations on one kind of purchase entity (here "PurchaseRequest"). */
public class PurchaseFactory {

    /**
     * This name is used both as the table to fetch and as the table of the PURCHASEREQUESTID
     * column, so that table needs that column.
     */
    private final String entityType;

    public PurchaseFactory(String entityType) {
        this.entityType = entityType;
    }

    /** Records the approver's action on the level, sets the purchase request's status and mails about it when asked. */
    public void updatePRStatus(PurchaseApprovalForm form, String status) throws Exception {
        // Matches on level and approver only, and the first matching row is the one taken.
        Criteria criteria = new Criteria(Column.getColumn("ApprovalDetails", "approval_level_id"), form.getApprovalLevel(), 0)
                .and(new Criteria(Column.getColumn("ApprovalDetails", "APPROVERID"), form.getApproverId(), 0));
        DataObject approvals = DataAccessUtil.getInstance().get("ApprovalDetails", criteria);
        Row approval = approvals.getFirstRow("ApprovalDetails");
        if (approval != null) {
            // Any status other than exactly "Approved" gives 4. The comparison is case-sensitive,
            // so "approved" also gives 4.
            approval.set("STATUSID", "Approved".equals(status) ? 3L : 4L);
            approval.set("COMMENTS", form.getDescription());
            approval.set("ACTION_DATE", System.currentTimeMillis());
            approvals.updateRow(approval);
            // The changed row is saved here. When no approval row matches, the request status
            // below is still set.
            DataAccessUtil.getInstance().update(approvals);
        }
        DataObject request = DataAccessUtil.getInstance().get(entityType, new Criteria(Column.getColumn(entityType, "PURCHASEREQUESTID"), form.getRequestId(), 0));
        Row row = request.getFirstRow(entityType);
        if (row != null) {
            row.set("STATUS", status);
            request.updateRow(row);
            DataAccessUtil.getInstance().update(request);
        }
        // Mail is sent whenever the flag is set, even if neither row was found. The description
        // serves as both the approval comment and the mail body.
        if (form.isEnableMailNotify()) {
            NotificationFactory.getInstance().sendMailNotification(form.getMailIds(), form.getSubject(), form.getDescription(), null, "text/html", null, null, null, null);
        }
    }
}
