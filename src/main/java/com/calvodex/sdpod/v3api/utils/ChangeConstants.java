/*
 * Holds the string constants used for change records: module and template names, the internal
 * names of the eight default stages, field and role keys, permission and auth-group keys,
 * notification types and attachment categories. Two stage-keyed maps give each default stage's
 * approved and rejected status names. A read-only map ties association keys to the kind of record
 * on the other side. The two stage-status maps are plain HashMaps, so code in the package or in
 * subclasses can still change them after class load.
 */
package com.calvodex.sdpod.v3api.utils;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChangeConstants {
    public static final String CHANGE = "change";
    public static final String CHANGETEMPLATE = "change_template";
    /**
     * These are internal stage names and lookups on them are case-sensitive. STAGE_UAT and
     * STAGE_RELEASE are lower-case while the others are capitalised.
     */
    public static final String STAGE_SUBMISSION = "Submission", STAGE_PLANNING = "Planning",
            STAGE_CAB_EVALUATION = "Approval", STAGE_IMPLEMENATION = "Implementation", STAGE_UAT = "uat",
            STAGE_RELEASE = "release", STAGE_REVIEW = "Review", STAGE_CLOSE = "Close";
    public static final String IMPACT_DETAILS = "impact_details", ROLL_OUT_PLAN = "roll_out_plan",
            BACK_OUT_PLAN = "back_out_plan", CHECKLIST = "checklist", UAT = "uat_details", REVIEW = "review_details";
    /**
     * Several values repeat elsewhere. For example, STAGE and AUTHGROUP_STAGE are both "stage",
     * and ROLES equals AUTHGROUP_ROLES, so either constant matches the same key.
     */
    public static final String STATUS_SUBMISSION_REQUESTED = "Requested", STAGE = "stage", STATUS = "status",
            SITE = "site", GROUP = "group", CHANGE_TYPE = "change_type", TEMPLATE = "template",
            WORKFLOW = "workflow", APPROVAL_STATUS = "approval_status", ROLES = "roles",
            CREATED_TIME = "created_time", COMPLETED_TIME = "completed_time", CHANGE_OWNER = "change_owner",
            CHANGE_REQUESTER = "change_requester", CHANGE_MANAGER = "change_manager",
            CHANGE_OWNER_ROLE_NAME = "ChangeOwner", CHANGE_REQUESTER_ROLE_NAME = "ChangeRequester",
            CHANGE_MANAGER_ROLE_NAME = "ChangeManager", CHANGE_APPROVER = "ChangeApprover",
            LINE_MANAGER = "Line Manager", REVIEWER = "Reviewer", IMPLEMENTER = "Implementer", CAB = "CAB",
            UAT_OWNER = "uat_owner", WORKFLOW_INSTANCE_DETAILS = "workflow_instance_details";
    
    /**
     * The unmodifiable wrapper makes put or remove throw UnsupportedOperationException. Values are
     * not unique: both request keys map to "request", so a lookup from value back to key can
     * return either one.
     */
    public static final Map<String,String> CHANGE_ASSOCIATION = Collections.unmodifiableMap(
            new HashMap<String, String>() {
                {
                    put("request_initiated_by_change", "request");
                    put("request_initiated_change", "request");
                    put("problem_change_association", "problem");
                    put("project_change_association", "project");
                }
            }
    );

    /**
     * Arrays.asList gives a fixed-size list, so add or remove throws. The eight stages keep the
     * order written, from Submission to Close.
     */
    public static final List<String> DEFAULT_CHANGE_STAGE_INTERNAL_NAMES = Arrays.asList(
            STAGE_SUBMISSION,
            STAGE_PLANNING,
            STAGE_CAB_EVALUATION,
            STAGE_IMPLEMENATION,
            STAGE_UAT,
            STAGE_RELEASE,
            STAGE_REVIEW,
            STAGE_CLOSE);

    /**
     * Initial capacity 8 with the default 0.75 load factor gives a threshold of 6, so the table
     * resizes once while the eight entries are added. For example, get("Implementation") returns
     * "completed". A stage outside these eight returns null.
     */
    protected static final HashMap<String, String> APPROVED_STATUS = new HashMap<String, String>(8) {
        {
            put(STAGE_SUBMISSION, "accepted");
            put(STAGE_PLANNING, "approved");
            put(STAGE_CAB_EVALUATION, "approved");
            put(STAGE_IMPLEMENATION, "completed");
            put(STAGE_UAT, "accepted");
            put(STAGE_RELEASE, "completed");
            put(STAGE_REVIEW, "completed");
            put(STAGE_CLOSE, "completed");
        }
    };
    /**
     * Uses the same eight keys as APPROVED_STATUS, but the rejected name varies by stage. For
     * example, Implementation gives "back_out", Release gives "cancelled" and Review gives
     * "failed".
     */
    protected static final HashMap<String, String> REJECTED_STATUS = new HashMap<String, String>(8) {
        {
            put(STAGE_SUBMISSION, "rejected");
            put(STAGE_PLANNING, "rejected");
            put(STAGE_CAB_EVALUATION, "rejected");
            put(STAGE_IMPLEMENATION, "back_out");
            put(STAGE_UAT, "rejected");
            put(STAGE_RELEASE, "cancelled");
            put(STAGE_REVIEW, "failed");
            put(STAGE_CLOSE, "cancelled");
        }
    };

    public static final String VIEW = "view";
    public static final String EDIT = "edit";
    public static final String APPROVE = "approve";
    /**
     * These keys reuse the values of ROLES, STAGE, STATUS, TEMPLATE and WORKFLOW above. The two
     * release keys have no counterpart there.
     */
    public static final String AUTHGROUP_ROLES = "roles";
    public static final String AUTHGROUP_STAGE = "stage";
    public static final String AUTHGROUP_STATUS = "status";
    public static final String AUTHGROUP_TEMPLATE = "template";
    public static final String AUTHGROUP_WORKFLOW = "workflow";
    public static final String AUTHGROUP_RELEASE_SCHEDULE = "release_schedule";
    public static final String AUTHGROUP_RELEASE_DETAILS = "release_details";

    /**
     * The hyphenated types are built from CHANGE at compile time. For example,
     * NOTIFTYPE_SLA_VIOLATION becomes "change-sla-violated", so renaming CHANGE changes every one
     * of them.
     */
    public static final String STATUS_NOTIFICATION_PREFIX = "ChangeStatus_E-Mail", NOTIFTYPE_INCOMING = "CHG_INCOMING",
            NOTIFTYPE_REPLY = "CHG_REPLY", NOTIFTYPE_FORWARD = "CHG_FORWARD", NOTIFTYPE_NOTIF = "Notify_Change",
            NOTIFTYPE_STATUS_ACTION_TAKEN = CHANGE + "-status-action-taken",
            NOTIFTYPE_APPROVAL_LEVEL_ACCEPTED = CHANGE + "-approvallevel-accepted",
            NOTIFTYPE_APPROVAL_LEVEL_REJECTED = CHANGE + "-approvallevel-rejected",
            NOTIFTYPE_SERVICES_AFFECTED_MODIFIED = CHANGE + "-services-modified",
            NOTIFTYPE_DOWNTIME_UPDATED = CHANGE + "-downtime-schedule-modified",
            NOTIFTYPE_ASSET_INVOLVED_MODIFIED = CHANGE + "-assetsinvolved-modified",
            NOTIFTYPE_SLA_VIOLATION = CHANGE + "-sla-violated",
            NOTIFTYPE_RELEASE_SCHEDULE_UPDATED = CHANGE + "-release-schedule-modified",
            NOTIFTYPE_RELEASE_ACTUAL_UPDATED = CHANGE + "-release-actual-modified";

    public static final String CHANGE_BELL_NOTIFICATION = "Change_Bell_Notification";

    /**
     * Attachment categories are upper-case codes, unlike the lower-case section keys such as
     * ROLL_OUT_PLAN.
     */
    public static final String ATTACHMENT_GENERAL = "GENERAL", ATTACHMENT_IMPACTDESC = "IMPACTDESC",
            ATTACHMENT_ROLLOUTPLAN = "ROLLOUTPLAN", ATTACHMENT_BACKOUTPLAN = "BACKOUTPLAN",
            ATTACHMENT_CHECKLIST = "CHECKLIST", ATTACHMENT_UAT_PLAN = "UAT_PLAN",
            ATTACHMENT_UAT_ISSUES = "UAT_ISSUES", ATTACHMENT_RELEASE_ISSUES = "RELEASE_ISSUES",
            ATTACHMENT_REVIEW = "REVIEW";
    public static final String DISPLAY_NAME = "display_name";
    /**
     * CLOSE is "close_change", which is not the stage name STAGE_CLOSE ("Close").
     */
    public static final String CLOSE = "close_change";
    public static final String WORKFLOW_ID = "workflow_id";
}
