/*
 * Carries the data of one approval action from the page or mail handler to the code that applies
 * it. It does no checks and stores whatever each setter receives, null included.
 */
package com.calvodex.servicedesk.helpdesk.form;

/**
 * An approval action as a page or a mail reply gives it: the approval (by id or key), the item it is
 * on, the action, the comments and who acts.
 */
public class ApprovalBean {

    private String approvalAction;
    private String approvalKey;
    /**
     * The approval and item ids are held as the text that arrived, not as numbers, so a
     * non-numeric id is kept as it is.
     */
    private String approvalId;
    private String entityId;
    private String comment;
    private String approvedBy;
    /**
     * The level and approver ids are Long objects, unlike the text ids, so null stands for a value
     * that was not given.
     */
    private Long approvalLevelId;
    private String module;
    private Long approverId;

    public void setApprovalAction(String approvalAction) {
        this.approvalAction = approvalAction;
    }

    public void setApprovalKey(String approvalKey) {
        this.approvalKey = approvalKey;
    }

    public String getApprovalId() {
        return approvalId;
    }

    public void setApprovalId(String approvalId) {
        this.approvalId = approvalId;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public void setApprovedBy(String approvedBy) {
        this.approvedBy = approvedBy;
    }

    public void setApprovalLevelId(Long approvalLevelId) {
        this.approvalLevelId = approvalLevelId;
    }

    /** "Request", "change", ... : the module of the item the approval is on. */
    public String getModule() {
        return module;
    }

    public Long getApproverId() {
        return approverId;
    }

    /**
     * The module is stored as given, with no check against the known module names.
     */
    public void setModule(String module) {
        this.module = module;
    }
}
