/*
 * Builds and runs API calls from inside the program instead of over HTTP. A static factory picks
 * the builder for an add, a get or a list and fixes entity, operation, id and input. Chained
 * setters then add the user, the path or navigation, the convenience operation, the authorization
 * flag and transient values. buildAndInvoke passes all of these to SDPAPIUtil.invokeAPICall and
 * wraps the resulting APIRequest in an InternalAPICallResult, which reads data, JSON and final
 * status from the call's response.
 */
package com.calvodex.sdpod.v3api.workflow.action;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import java.util.Map;
import org.json.JSONObject;

/**
 * An in-process API call described step by step: built for an add, a get or a list, given the user,
 * path and other details, then invoked through the same pipeline as HTTP calls.
 */
public class InternalAPICallDetail {

    /** The details of a call; buildAndInvoke runs it. */
    public abstract static class InternalAPICallBuilder {

        /**
         * Fixed by the factory; only the optional details below can change after construction.
         */
        private final Entity entity;
        private final EntityOperation operation;
        private final Long entityId;
        private final JSONObject input;
        /**
         * Null unless set with setUserId, and passed to the call as it is.
         */
        private Long userId;
        private String apiURL;
        private NavigationInfo navInfo;
        private String convenienceOperation;
        /** The program's own calls skip the authorization unless a caller asks for it. */
        private boolean skipAuthorization = true;
        /**
         * Null unless set; passed to invokeAPICall as the call's transient values.
         */
        private Map<String, Object> transientObj;

        /**
         * Package-private, so callers outside the package get builders only from the static
         * factories.
         */
        InternalAPICallBuilder(Entity entity, EntityOperation operation, Long entityId, JSONObject input) {
            this.entity = entity;
            this.operation = operation;
            this.entityId = entityId;
            this.input = input;
        }

        public static CRUDAPICallBuilder getBuilderForAddAPI(Entity entity, EntityBeanObject bean) {
            // The input wraps the bean under the entity's name; for example, an entity named
            // request gives {"request": bean}.
            return new CRUDAPICallBuilder(entity, EntityOperation.ADD, null, new JSONObject().put(entity.getName(), bean));
        }

        public static CRUDAPICallBuilder getBuilderForGetAPI(Entity entity, Long entityId) {
            // A get has no input; the id alone picks the instance.
            return new CRUDAPICallBuilder(entity, EntityOperation.GET, entityId, null);
        }

        public static GetListAPICallBuilder getBuilderForGetListAPI(Entity entity, JSONObject listInfo) {
            // A null listInfo becomes an empty list_info object, so the input always has that key.
            return new GetListAPICallBuilder(entity, new JSONObject().put("list_info", listInfo == null ? new JSONObject() : listInfo));
        }

        /**
         * The setters return the base type, so after the first setter a chain sees only the
         * InternalAPICallBuilder methods.
         */
        public InternalAPICallBuilder setUserId(Long userId) {
            this.userId = userId;
            return this;
        }

        /** The path of the call, which gives its parents unless they are set. */
        public InternalAPICallBuilder setAPIURL(String apiURL) {
            this.apiURL = apiURL;
            return this;
        }

        public InternalAPICallBuilder setNavInfo(NavigationInfo navInfo) {
            this.navInfo = navInfo;
            return this;
        }

        public InternalAPICallBuilder setConvenienceOperation(String convenienceOperation) {
            this.convenienceOperation = convenienceOperation;
            return this;
        }

        public InternalAPICallBuilder setSkipAuthorization(Boolean skipAuthorization) {
            // Only Boolean.TRUE skips authorization; false and null both turn it on.
            this.skipAuthorization = Boolean.TRUE.equals(skipAuthorization);
            return this;
        }

        /** Values set on the call as its transient values. */
        public InternalAPICallBuilder setTransientObj(Map<String, Object> transientObj) {
            this.transientObj = transientObj;
            return this;
        }

        /** Every key of the input counts as given by the caller, which is how these calls run; the flag changes nothing. */
        public InternalAPICallBuilder setTrackKeys(Boolean trackKeys) {
            return this;
        }

        public InternalAPICallResult buildAndInvoke() {
            // Navigation set directly wins; otherwise it is derived from apiURL, even when apiURL
            // was never set.
            NavigationInfo navigation = navInfo != null ? navInfo : SDPAPIUtil.getNavigationInfo(apiURL);
            // Here the argument after the convenience operation is always null, and the one after
            // the authorization flag is always false.
            return new InternalAPICallResult(SDPAPIUtil.invokeAPICall(entity.getName(), entityId, operation, input, navigation,
                    convenienceOperation, null, userId, skipAuthorization, false, transientObj));
        }
    }

    /** A call that adds or gets one instance. */
    public static class CRUDAPICallBuilder extends InternalAPICallBuilder {

        CRUDAPICallBuilder(Entity entity, EntityOperation operation, Long entityId, JSONObject input) {
            super(entity, operation, entityId, input);
        }
    }

    /** A call that lists instances. */
    public static class GetListAPICallBuilder extends InternalAPICallBuilder {

        GetListAPICallBuilder(Entity entity, JSONObject input) {
            super(entity, EntityOperation.GET, null, input);
        }
    }

    /** An invoked call. */
    public static class InternalAPICallResult {

        private final APIRequest apiRequest;

        InternalAPICallResult(APIRequest apiRequest) {
            this.apiRequest = apiRequest;
        }

        public APIRequest getApiRequest() {
            return apiRequest;
        }

        /** The bean the call answered with, or null. */
        public EntityBeanObject getOutputData() {
            // Data of another type, or no data, gives null instead of a ClassCastException.
            Object data = apiRequest.er.getData();
            return data instanceof EntityBeanObject ? (EntityBeanObject) data : null;
        }

        public JSONObject getResultJSON() {
            // Passes the call's own operation, so the JSON follows what was invoked.
            return apiRequest.er.getResultJSON(apiRequest.operation);
        }

        public boolean isAPICallSuccessfull() {
            // Only SUCCESS counts; every other final status is a failure.
            return apiRequest.er.getFinalStatus() == MessageType.SUCCESS;
        }
    }
}
