/*
 * Carries everything one v3 API call needs and produces: the caller or the processor fills the
 * fields before the call runs, and the processor fills the response er and result afterwards. A
 * SubApiRequest shares the parent's transient map and policy object, so values set through either
 * request are seen by both.
 */
package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import java.util.HashMap;
import java.util.Map;

/**
 * One call of the v3 API, from a client over HTTP or from the program itself: the operation, the
 * entity, id and parents of its path, the input, the caller, and after the call its response.
 */
public class APIRequest {

    public EntityOperation operation;
    public Long userId;
    public Entity entity;
    public Long entityId;
    public InputData inputData;
    public NavigationInfo navigationInfo;
    public String convenienceOperationName;
    public String convenienceOperationParam;
    public EntityOrRelationshipResponse er;
    public APIResult result;
    public AuthInfo authInfo;
    /**
     * Each request gets a fresh policy, but a sub-request replaces it with the parent's object, so
     * changing a flag on one changes it for the other.
     */
    public RequestPolicy requestPolicy = new RequestPolicy();
    public String reqPath;
    public boolean isInternalReq;
    public String firstTokenInPath;
    /** "web" for the web client's calls, "mobile" for the mobile app's, null for others. */
    String clientType;
    boolean bulkOperation;
    URIParseResult uriContext;
    /**
     * A HashMap, so null keys and values are allowed, and get returns null both for a missing key
     * and for a stored null.
     */
    Map<String, Object> transientValues = new HashMap<>();

    /** How the call is to be treated. */
    public static class RequestPolicy {
        public boolean fromClient;
        public boolean skipAuthorization;
        public boolean isImport;
    }

    /**
     * A call on a child entity made as part of its parent's call, such as a descriptive field written
     * with its change. It shares the parent's transient values, caller and policy.
     */
    public static class SubApiRequest extends APIRequest {

        private final APIRequest parentRequest;

        public SubApiRequest(APIRequest parentRequest) {
            this.parentRequest = parentRequest;
            // This is the same map object, not a copy, so setTransientValue on the sub-request is
            // visible to the parent and to sibling sub-requests.
            this.transientValues = parentRequest.transientValues;
            this.userId = parentRequest.userId;
            this.requestPolicy = parentRequest.requestPolicy;
            // Entity, id, input and operation are not taken from the parent; the caller sets them
            // for the child call.
            this.isInternalReq = parentRequest.isInternalReq;
            this.clientType = parentRequest.clientType;
            this.firstTokenInPath = parentRequest.firstTokenInPath;
        }

        public APIRequest getParentRequest() {
            return parentRequest;
        }
    }

    /** A value kept for the length of the call (and its sub-requests), or null. */
    public Object getTransientValue(String key) {
        return transientValues.get(key);
    }

    public void setTransientValue(String key, Object value) {
        transientValues.put(key, value);
    }

    public String getEntityOrRelationshipName() {
        return entity == null ? null : entity.getName();
    }

    public boolean isSubRequest() {
        return this instanceof SubApiRequest;
    }

    public boolean isInternalCall() {
        return isInternalReq;
    }

    public boolean isFromWebClient() {
        // Comparing from the literal side keeps a null clientType false rather than throwing.
        return "web".equals(clientType);
    }

    public boolean isFromMobileClient() {
        return "mobile".equals(clientType);
    }

    public boolean isBulkOperation() {
        return bulkOperation;
    }

    /** A call on the entity of the input, for the caller; its path is that of the navigation info. */
    public static APIRequest getInstance(InputData inputData, NavigationInfo navigationInfo, boolean isImport, EntityOperation operation,
            boolean fromClient, Long userId) {
        // entity, entityId and uriContext stay unset here; entity must be set before process,
        // which calls its handler and builds uriContext from these fields.
        APIRequest request = new APIRequest();
        request.inputData = inputData;
        request.navigationInfo = navigationInfo;
        request.operation = operation;
        request.userId = userId;
        request.requestPolicy.isImport = isImport;
        request.requestPolicy.fromClient = fromClient;
        return request;
    }
}
