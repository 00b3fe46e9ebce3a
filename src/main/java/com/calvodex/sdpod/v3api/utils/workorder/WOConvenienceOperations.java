/*
 * Maps each request convenience operation's URL segment to whether a parameter may follow it and
 * to the entity operations it answers. getOperation is the single lookup: it resolves a segment,
 * an optional parameter and an entity operation to one constant, or to null when they do not fit
 * together.
 */
package com.calvodex.sdpod.v3api.utils.workorder;

import com.calvodex.sdpod.v3api.EntityOperation;
import java.util.Arrays;
import java.util.List;

/**
 * The convenience operations of requests (/api/v3/requests/{id}/<name>), by their name in the URL and
 * the entity operations (HTTP methods) each of them answers.
 */
public enum WOConvenienceOperations {
    /**
     * The boolean is takesParam. True lets getOperation accept a non-null parameter after the
     * name. Here link_requests accepts one and answers ADD, GET and DELETE.
     */
    LINK_REQUESTS("link_requests", true, EntityOperation.ADD, EntityOperation.GET, EntityOperation.DELETE),
    ASSOCIATE_CHECKLISTS("associate_checklists", false, EntityOperation.ADD),
    SUBMIT_FOR_APPROVAL("submit_for_approval", false, EntityOperation.ADD),
    RESOLUTIONS("resolutions", false, EntityOperation.ADD, EntityOperation.GET),
    SEND_FOR_REVIEW("send_for_review", false, EntityOperation.ADD),
    MOVE("move", false, EntityOperation.UPDATE),
    CLOSE("close", false, EntityOperation.UPDATE),
    ASSIGN("assign", false, EntityOperation.UPDATE),
    PICKUP("pickup", false, EntityOperation.UPDATE),
    MERGE_REQUESTS("merge_requests", false, EntityOperation.UPDATE),
    TAG("tag", false, EntityOperation.UPDATE),
    EXECUTE_TRANSITION("execute_transition", true, EntityOperation.UPDATE),
    CANCEL("cancel", false, EntityOperation.UPDATE),
    REQUEST_FOR_CANCEL("request_for_cancel", false, EntityOperation.UPDATE),
    REVOKE_CANCEL_REQUESTED("revoke_cancel_requested", false, EntityOperation.UPDATE),
    REOPEN("reopen", false, EntityOperation.UPDATE),
    CONVERSATIONS("conversations", false, EntityOperation.GET),
    NEWFORM("newform", false, EntityOperation.GET),
    GET_APPROVAL_NOTIFICATION_CONTENT("get_approval_notification_content", false, EntityOperation.GET),
    STATUS_MANDATORY_FIELDS("status_mandatory_fields", true, EntityOperation.GET),
    GET_TRANSITIONS("get_transitions", false, EntityOperation.GET),
    GET_CONNECTED_STATUSES("get_connected_statuses", false, EntityOperation.GET),
    GET_SLA_ESCALATIONS("get_sla_escalations", false, EntityOperation.GET),
    REPLY_TEMPLATES("reply_templates", true, EntityOperation.GET),
    NOTIFICATION_TEMPLATES("notification_templates", true, EntityOperation.GET),
    GET_REVIEW_MAIL_CONTENT("get_review_mail_content", false, EntityOperation.GET),
    GET_UDF_MAPPING_NAMES("get_udf_mapping_names", false, EntityOperation.GET);

    /**
     * Compared case-insensitively by getOperation, so "Close" and "close" both resolve to CLOSE.
     * Names must stay distinct, because the first match ends the search.
     */
    private final String operationName;
    private final boolean takesParam;
    private final List<EntityOperation> entityOperations;

    WOConvenienceOperations(String operationName, boolean takesParam, EntityOperation... entityOperations) {
        this.operationName = operationName;
        this.takesParam = takesParam;
        // Arrays.asList wraps this constant's own varargs array in a fixed-size list, which is
        // only read through contains.
        this.entityOperations = Arrays.asList(entityOperations);
    }

    /**
     * The request operation of a URL name for the entity operation, or null when the name is no request
     * operation, the operation does not answer that method, or a parameter follows a name that takes none;
     * a null sends the call on to the operations every entity has.
     */
    public static WOConvenienceOperations getOperation(String name, String param, EntityOperation operation) {
        // Example: name "close", param null and UPDATE give CLOSE. "close" with GET gives null,
        // and so does "close" with param "5", since takesParam is false.
        for (WOConvenienceOperations op : values()) {
            if (op.operationName.equalsIgnoreCase(name)) {
                return op.entityOperations.contains(operation) && (param == null || op.takesParam) ? op : null;
            }
        }
        // Reached only when no constant's name matches, which includes a null name, since
        // equalsIgnoreCase returns false for null.
        return null;
    }
}
