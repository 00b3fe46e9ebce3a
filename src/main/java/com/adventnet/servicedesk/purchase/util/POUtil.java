/*
 * Reads and updates purchase order approvals and statuses. getApprovalDetailsMap serves both
 * purchase orders and purchase requests by joining ApprovalDetails to the level table it is given.
 * validatePOApproval and updatePOStatus find the approver's row on a level in the same way,
 * preferring the on-behalf approver's id. updatePOStatus then records the action, sets the order's
 * status by name through getPOStatusId and mails the given addresses through NotificationFactory.
 */
package com.adventnet.servicedesk.purchase.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Purchase orders, their statuses (POStatusDefinition) and their approvals (ApprovalDetails on the
 * levels of Purchase_ApprovalLevel).
 */
public class POUtil {

    private static POUtil poUtil = null;

    public static synchronized POUtil getInstance() {
        if (poUtil == null) {
            poUtil = new POUtil();
        }
        return poUtil;
    }

    /** The id of the purchase order status of that name, or null when there is none. */
    public Long getPOStatusId(String statusName) throws DataAccessException {
        Criteria criteria = new Criteria(Column.getColumn("POStatusDefinition", "STATUSNAME"), statusName, QueryConstants.EQUAL);
        // The name must match STATUSNAME exactly; updatePOStatus relies on this to turn the names
        // Approved or Rejected into ids.
        return (Long) DataAccessUtil.getInstance().get("POStatusDefinition", criteria).getFirstValue("POStatusDefinition", "STATUSID");
    }

    /** The approval's level, purchase order, approver and on-behalf approver; empty when it is no purchase order approval. */
    public HashMap getPOApprovalDetailsMap(Long approvalId) throws DataAccessException {
        return getApprovalDetailsMap(approvalId, "Purchase_ApprovalLevel");
    }

    /** The approval's level, purchase request, approver and on-behalf approver; empty when it is no purchase request approval. */
    public HashMap getPurchaseApprovalDetailsMap(Long approvalId) throws DataAccessException {
        return getApprovalDetailsMap(approvalId, "PR_ApprovalLevel");
    }

    private HashMap getApprovalDetailsMap(Long approvalId, String levelTable) throws DataAccessException {
        SelectQueryImpl query = new SelectQueryImpl(Table.getTable("ApprovalDetails"));
        // The inner join on approval_level_id = LevelID keeps the approval only if its level is in
        // levelTable, which is how one query tells a purchase order approval from a purchase
        // request approval.
        query.addJoin(new Join("ApprovalDetails", levelTable, new String[] {"approval_level_id"}, new String[] {"LevelID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("ApprovalDetails", "*"));
        query.addSelectColumn(Column.getColumn(levelTable, "*"));
        query.setCriteria(new Criteria(Column.getColumn("ApprovalDetails", "APPROVALID"), approvalId, QueryConstants.EQUAL));
        DataObject dob = DataAccessUtil.getInstance().get(query);
        HashMap details = new HashMap();
        // A missing level table in the result means no joined row, so the map stays empty.
        // oboApprId is always stored as null.
        if (dob.containsTable(levelTable)) {
            Row approval = dob.getFirstRow("ApprovalDetails");
            details.put("ApprovalLevel", approval.get("approval_level_id"));
            details.put("EntityId", dob.getFirstRow(levelTable).get("EntityID"));
            details.put("ApproverId", approval.get("APPROVERID"));
            details.put("oboApprId", null);
        }
        return details;
    }

    /** Empty when the approver's approval on the level is still pending, else its "status" message. */
    public HashMap validatePOApproval(Long approvalLevelId, Long poId, Long approverId, Long oboApproverId) throws DataAccessException {
        Criteria criteria = new Criteria(Column.getColumn("ApprovalDetails", "approval_level_id"), approvalLevelId, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("ApprovalDetails", "APPROVERID"), oboApproverId != null ? oboApproverId : approverId, QueryConstants.EQUAL));
        Row approval = DataAccessUtil.getInstance().get("ApprovalDetails", criteria).getFirstRow("ApprovalDetails");
        HashMap result = new HashMap();
        if (approval == null) {
            result.put("status", "You are not an approver of this purchase order");
        } else if (!Long.valueOf(2).equals(approval.get("STATUSID"))) {
            result.put("status", "The approval of this purchase order has already been acted upon");
        }
        return result;
    }

    /** The purchase order's columns, as the $ placeholders of its notifications. */
    public HashMap getPurchaseOrderDetails(Long poId) throws DataAccessException {
        Row row = DataAccessUtil.getInstance().get("PurchaseOrder", new Criteria(Column.getColumn("PurchaseOrder", "PURCHASEORDERID"), poId, QueryConstants.EQUAL)).getFirstRow("PurchaseOrder");
        HashMap details = new HashMap();
        if (row != null) {
            // Every column of the row becomes a key under its column name; an unknown order gives
            // an empty map.
            for (String column : row.getColumns()) {
                details.put(column, row.get(column));
            }
        }
        return details;
    }

    /** The addresses of the purchase order's approvers on the level. */
    public ArrayList getPOApproverMailIDs(Long poId, Long approvalLevelId) throws DataAccessException {
        ArrayList mailIds = new ArrayList();
        Iterator rows = DataAccessUtil.getInstance().get("ApprovalDetails", new Criteria(Column.getColumn("ApprovalDetails", "approval_level_id"), approvalLevelId, QueryConstants.EQUAL)).getRows("ApprovalDetails");
        while (rows.hasNext()) {
            // Rows on the level with no EMAIL are skipped, so the list can be shorter than the
            // number of approvers.
            Object email = ((Row) rows.next()).get("EMAIL");
            if (email != null) {
                mailIds.add(email);
            }
        }
        return mailIds;
    }

    public String getPOOwnerMailID(String poId) throws Exception {
        // poId must be a decimal number, or Long.valueOf throws NumberFormatException.
        Object ownerId = getPurchaseOrderDetails(Long.valueOf(poId)).get("OWNERID");
        return NotificationFactory.getInstance().getNotifyToAddress((Long) ownerId, "E-Mail");
    }

    /**
     * Records the approver's action on the level (Approved or Rejected), sets the purchase order's status
     * of that name and mails the addresses given.
     */
    public void updatePOStatus(Long poId, String status, String statusComments, Long approverId, String comments, String notifyEmailIds, String mailSubject,
            String scheme, boolean isApprovalAction, Long approvalLevelId, Long oboApproverId, String mode) throws Exception {
        // The approval row is found the same way as in validatePOApproval, so an on-behalf
        // approver's id takes the place of approverId.
        Criteria criteria = new Criteria(Column.getColumn("ApprovalDetails", "approval_level_id"), approvalLevelId, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("ApprovalDetails", "APPROVERID"), oboApproverId != null ? oboApproverId : approverId, QueryConstants.EQUAL));
        DataObject approvals = DataAccessUtil.getInstance().get("ApprovalDetails", criteria);
        Row approval = approvals.getFirstRow("ApprovalDetails");
        if (approval != null) {
            // "Approved" stores 3; any other status text, including a misspelled one, stores 4.
            approval.set("STATUSID", "Approved".equals(status) ? 3L : 4L);
            approval.set("COMMENTS", comments);
            approval.set("ACTION_DATE", System.currentTimeMillis());
            approvals.updateRow(approval);
            DataAccessUtil.getInstance().update(approvals);
        }
        DataObject po = DataAccessUtil.getInstance().get("PurchaseOrder", new Criteria(Column.getColumn("PurchaseOrder", "PURCHASEORDERID"), poId, QueryConstants.EQUAL));
        Row poRow = po.getFirstRow("PurchaseOrder");
        // The order is updated only when the status name exists in POStatusDefinition; otherwise
        // it keeps its status while the approval above is still updated.
        if (poRow != null && getPOStatusId(status) != null) {
            poRow.set("STATUSID", getPOStatusId(status));
            po.updateRow(poRow);
            DataAccessUtil.getInstance().update(po);
        }
        // Each step is a separate update, so a failure here leaves the approval and status changes
        // in place. A blank notifyEmailIds writes no mail.
        NotificationFactory.getInstance().sendMailNotification(notifyEmailIds, mailSubject, comments, null, "text/html", null, null, null, null);
    }
}
