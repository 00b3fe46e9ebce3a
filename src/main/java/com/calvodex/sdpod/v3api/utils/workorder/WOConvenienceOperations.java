// PLACEHOLDER: replaced by the reqops branch
package com.calvodex.sdpod.v3api.utils.workorder;

import com.calvodex.sdpod.v3api.EntityOperation;

public enum WOConvenienceOperations {
    LINK_REQUESTS, MOVE, CONVERSATIONS, NEWFORM, ASSOCIATE_CHECKLISTS, SUBMIT_FOR_APPROVAL, GET_APPROVAL_NOTIFICATION_CONTENT, RESOLUTIONS, SEND_FOR_REVIEW, CLOSE, ASSIGN, PICKUP, MERGE_REQUESTS, TAG, EXECUTE_TRANSITION, CANCEL, REQUEST_FOR_CANCEL, REVOKE_CANCEL_REQUESTED, REOPEN, STATUS_MANDATORY_FIELDS, GET_TRANSITIONS, GET_CONNECTED_STATUSES, GET_SLA_ESCALATIONS, REPLY_TEMPLATES, NOTIFICATION_TEMPLATES, GET_REVIEW_MAIL_CONTENT, GET_UDF_MAPPING_NAMES;

    /** The request operation of the URL name; null hands the call to the generic operations. */
    public static WOConvenienceOperations getOperation(String name, String param, EntityOperation operation) {
        return null;
    }
}
