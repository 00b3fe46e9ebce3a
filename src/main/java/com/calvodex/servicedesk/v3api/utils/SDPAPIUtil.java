/*
 * Builds APIRequest objects for in-process v3 API calls and runs them through APIRequestProcessor,
 * returning the request so callers read the outcome from its er response. Every get, list, add,
 * update, delete, bulk and convenience form reduces to the eleven-argument invokeAPICall. That
 * form resolves the entity, user and path, wraps the input under the entity name when needed and
 * copies transient values before processing. getNavigationInfo turns a path into the parent chain
 * the forms pass along. Smaller helpers read i18n text, format decimals for display and log file
 * access.
 */
package com.calvodex.servicedesk.v3api.utils;

import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIRequestProcessor;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityLocator;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import java.util.ArrayList;
import java.util.List;
import com.calvodex.sdpod.v3api.message.MessageType;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.servlet.http.HttpServletRequest;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The program's own calls of the v3 API, run in-process through the same pipeline as HTTP calls.
 */
public class SDPAPIUtil {

    private static Logger logger = Logger.getLogger(SDPAPIUtil.class.getName());

    /**
     * Runs a call and returns it, its response in er and result. The input is the input_data, or the
     * bean itself (an EntityBeanObject, or a JSON object with neither the entity's name nor list_info).
     * A null user runs the call as the current caller. The transient values are set on the call.
     */
    public static APIRequest invokeAPICall(String entityName, Long entityId, EntityOperation operation, Object input,
            NavigationInfo navigationInfo, String convenienceOperationName, String convenienceOperationParam, Long userId,
            boolean skipAuthorization, boolean fromClient, Map<String, Object> transientValues) {
        // An unknown entity name fails at once, before any request is built.
        Entity entity = Entity.getByName(entityName);
        if (entity == null) {
            throw new IllegalArgumentException("No v3 API entity " + entityName);
        }
        APIRequest request = new APIRequest();
        request.entity = entity;
        request.entityId = entityId;
        request.operation = operation;
        request.navigationInfo = navigationInfo;
        request.convenienceOperationName = convenienceOperationName;
        request.convenienceOperationParam = convenienceOperationParam;
        // A null user falls back to the logged-in user of APIContext.
        request.userId = userId != null ? userId : APIContext.getLoggedInUserId();
        // Always marked internal, whichever overload is used.
        request.isInternalReq = true;
        request.requestPolicy.skipAuthorization = skipAuthorization;
        request.requestPolicy.fromClient = fromClient;
        // The convenience operation becomes one more path segment; its parameter is not added
        // here, unlike in constructPath.
        request.reqPath = EntityLocator.getPath(navigationInfo, entity, entityId) + (convenienceOperationName == null ? "" : "/" + convenienceOperationName);
        // Takes the segment after the leading slash, e.g. "changes" from "/changes/5"; a path
        // without any slash would throw ArrayIndexOutOfBoundsException.
        request.firstTokenInPath = request.reqPath.split("/")[1];
        // The id goes in as a one-element array, or as null for calls on the whole collection,
        // such as add and list.
        request.inputData = new InputData(toInputData(entity, input), entity, entityId == null ? null : new Long[] {entityId});
        if (transientValues != null) {
            // Set before processing so the pipeline can read them; a null map sets none.
            transientValues.forEach(request::setTransientValue);
        }
        // The outcome is left in request.er, which every wrapper here reads after this returns.
        APIRequestProcessor.process(request);
        return request;
    }

    /**
     * Null input stays null. Other input is parsed from its text unless it is already a
     * JSONObject. It is then wrapped under the entity name when it is a bean or has neither the
     * name key nor list_info. E.g. for entity request, {"subject":"x"} becomes
     * {"request":{"subject":"x"}}, while {"list_info":{}} is kept as it is.
     */
    private static JSONObject toInputData(Entity entity, Object input) {
        if (input == null) {
            return null;
        }
        JSONObject json = input instanceof JSONObject ? (JSONObject) input : new JSONObject(input.toString());
        if (input instanceof EntityBeanObject || !(json.has(entity.getName()) || json.has("list_info"))) {
            return new JSONObject().put(entity.getName(), json);
        }
        return json;
    }

    /** Reads one instance; the path gives its parents (it may end with the id). */
    public static APIRequest invokeGetAPI(String entityName, Long entityId, String path, Long userId, boolean skipAuthorization) {
        // Not a client call, and no transient values.
        return invokeAPICall(entityName, entityId, EntityOperation.GET, null, getNavigationInfo(path), null, null, userId, skipAuthorization, false, null);
    }

    /** Lists the instances the list_info asks for, under the parents of the path. */
    public static APIRequest invokeListAPICall(String entityName, JSONObject listInfo, String path, Long userId, boolean skipAuthorization,
            boolean fromClient) {
        // An absent list_info becomes an empty one, so the input is never null and passes through
        // toInputData unwrapped.
        JSONObject input = new JSONObject().put("list_info", listInfo == null ? new JSONObject() : listInfo);
        return invokeAPICall(entityName, null, EntityOperation.GET, input, getNavigationInfo(path), null, null, userId, skipAuthorization, fromClient, null);
    }

    /** Adds the bean under the parents of the path. */
    public static APIRequest invokeAddAPI(String entityName, String path, JSONObject bean, Long userId, boolean skipAuthorization) {
        // Already wrapped under the entity name, so toInputData keeps it as it is.
        JSONObject input = new JSONObject().put(entityName, bean);
        return invokeAPICall(entityName, null, EntityOperation.ADD, input, getNavigationInfo(path), null, null, userId, skipAuthorization, false, null);
    }

    /** The parents of a v3 API path, such as /changes/5/descriptive_fields; null for a top-level path or none. */
    public static NavigationInfo getNavigationInfo(String path) {
        // A null path means no parents, which gives a top-level request path.
        if (path == null) {
            return null;
        }
        try {
            return EntityLocator.getURIParseResult(path).navigationInfo;
        } catch (SDPAPIException e) {
            // The checked parse error is rethrown unchecked, with its cause, so callers need not
            // declare it.
            throw new IllegalArgumentException("Invalid v3 API path " + path, e);
        }
    }

    /** Reads one instance as a client call or not, with the transient values; the import flag has no bearing on a read. */
    public static APIRequest invokeGetAPI(String entityName, Long entityId, String path, Long userId, boolean skipAuthorization,
            boolean fromClient, boolean isImport, Map<String, Object> transientValues) {
        // Unlike the five-argument form, this one can mark the call as coming from the client and
        // can pass transient values.
        return invokeAPICall(entityName, entityId, EntityOperation.GET, null, getNavigationInfo(path), null, null, userId, skipAuthorization, fromClient, transientValues);
    }

    /** The address of the machine that made the call. */
    public static String getClientIP(HttpServletRequest request) {
        // The servlet's remote address, which is the last hop, such as a proxy, when one sits in
        // front.
        return request.getRemoteAddr();
    }

    /** Records a file written or read on the server for a call: where, how large, by whom and from where. */
    public static void logFileIO(String requestPath, String fileName, long fileSize, String folder, long userId, String module, String clientIP,
            boolean isWrite) {
        // The array order matches the placeholders {0} to {7}.
        logger.log(Level.INFO, "File {0}: {1} ({2} bytes) in {3}, module {4}, by user {5} from {6} on {7}",
                new Object[] {isWrite ? "written" : "read", fileName, fileSize, folder, module, userId, clientIP, requestPath});
    }

    /** Runs a call with no convenience operation parameter; see the full form. */
    public static APIRequest invokeAPICall(String entityName, Long entityId, EntityOperation operation, Object input, NavigationInfo navigationInfo,
            String convenienceOperationName, boolean skipAuthorization, Long userId, boolean fromClient, Map<String, Object> transientValues) {
        // Here skipAuthorization comes before userId, the reverse of the full form, and the two
        // are swapped back on the call.
        return invokeAPICall(entityName, entityId, operation, input, navigationInfo, convenienceOperationName, null, userId, skipAuthorization,
                fromClient, transientValues);
    }

    /** The v3 API path of an entity (with its id when given) under the parents of the navigation info. */
    public static String constructPath(NavigationInfo navigationInfo, Entity entity, String convenienceOperationName, String entityId,
            String convenienceOperationParam, boolean encode) {
        // The id string must parse as a Long, else NumberFormatException; e.g. operation approve
        // with parameter 3 appends /approve/3.
        return EntityLocator.getPath(navigationInfo, entity, entityId == null ? null : Long.valueOf(entityId))
                + (convenienceOperationName == null ? "" : "/" + convenienceOperationName)
                + (convenienceOperationParam == null ? "" : "/" + convenienceOperationParam);
    }

    /** The bean of the instance, read without authorization. */
    public static EntityBeanObject getEntityBeanObject(String entityName, Long entityId) {
        // Runs as the current caller and casts whatever data the response holds, with no status
        // check, unlike getJSONObjectForEntity.
        return (EntityBeanObject) invokeGetAPI(entityName, entityId, null, null, true).er.getData();
    }

    /** Runs the operation on each bean (their ids for update and delete) under the parents of the navigation info. */
    public static List<APIRequest> invokeBulkOperation(String entityName, Long[] ids, EntityOperation operation, JSONArray beans,
            NavigationInfo navigationInfo, String path, String firstTokenInPath, boolean skipAuthorization, boolean fromClient, Object requestPolicy,
            Object context, Long userId, boolean isInternal, boolean isImport, Map<String, Object> transientValues, boolean stopOnFailure,
            boolean notify) {
        List<APIRequest> calls = new ArrayList<>();
        // An explicit navigation wins over the path.
        NavigationInfo navigation = navigationInfo != null ? navigationInfo : getNavigationInfo(path);
        for (int i = 0; i < beans.length(); i++) {
            JSONObject bean = beans.getJSONObject(i);
            // The id is read through its text, so both 12 and "12" give 12; a bean without an id
            // gets a call with no id.
            Long id = bean.has("id") ? Long.valueOf(bean.get("id").toString()) : null;
            // Delete sends no body; the bean is used only for its id.
            Object input = operation == EntityOperation.DELETE ? null : bean;
            APIRequest call = invokeAPICall(entityName, id, operation, input, navigation, null, null, userId, skipAuthorization, fromClient, transientValues);
            calls.add(call);
            // With stopOnFailure the failing call is still in the list, as its last entry, and
            // later beans are not run.
            if (stopOnFailure && call.er.getFinalStatus() != MessageType.SUCCESS) {
                break;
            }
        }
        return calls;
    }

    /** Updates the instance with the full set of flags (see the 14-argument invokeAPICall). */
    public static APIRequest invokeUpdateAPI(String entityName, Long entityId, String path, JSONObject bean, Long userId, boolean skipAuthorization,
            boolean fromClient, boolean isImport, boolean isBulk, Map<String, Object> transientValues, boolean async, boolean notify) {
        // The bean is wrapped under the entity name here, so callers pass the bare fields.
        return invokeAPICall(entityName, entityId, EntityOperation.UPDATE, new JSONObject().put(entityName, bean), getNavigationInfo(path), null,
                null, userId, skipAuthorization, fromClient, transientValues);
    }

    /** Updates each instance with the same bean; returns the last call. */
    public static APIRequest invokeBulkUpdateAPI(String entityName, Long[] entityIds, String path, JSONObject bean, Long userId,
            boolean skipAuthorization, boolean fromClient, boolean isImport, boolean isBulk, Map<String, Object> transientValues, boolean async,
            boolean notify) {
        APIRequest request = null;
        for (Long entityId : entityIds) {
            // Each call gets its own copy of the bean, made by reparsing its text, so a change the
            // pipeline makes to one input cannot reach the next.
            request = invokeUpdateAPI(entityName, entityId, path, new JSONObject(bean.toString()), userId, skipAuthorization, fromClient, isImport,
                    true, transientValues, async, notify);
        }
        // Only the last call comes back, or null when the id array is empty; earlier outcomes are
        // not returned.
        return request;
    }

    /** Deletes each instance under the parents of the path; returns the last call. */
    public static APIRequest invokeBulkDelete(String entityName, Long[] entityIds, String path, Long userId, boolean skipAuthorization,
            boolean fromClient, boolean isImport, Map<String, Object> transientValues, boolean async) {
        APIRequest request = null;
        for (Long entityId : entityIds) {
            request = invokeAPICall(entityName, entityId, EntityOperation.DELETE, null, getNavigationInfo(path), null, null, userId,
                    skipAuthorization, fromClient, transientValues);
        }
        // Null when no ids were given.
        return request;
    }

    /** The instance as read by a get call; null when the call fails. */
    public static EntityBeanObject getJSONObjectForEntity(String entityName, Long entityId, EntityOperation operation, String path, Long userId,
            boolean skipAuthorization, Map<String, Object> transientValues) {
        // Runs whatever operation the caller names, not necessarily GET.
        APIRequest request = invokeAPICall(entityName, entityId, operation, null, getNavigationInfo(path), null, null, userId, skipAuthorization,
                false, transientValues);
        // Any status other than SUCCESS gives null, losing the failure messages.
        return request.er.getFinalStatus() == MessageType.SUCCESS ? (EntityBeanObject) request.er.getData() : null;
    }

    /** The text of the i18n key in the current user's language. */
    public static String getI18NString(String key) {
        // A fresh bundle on each call, localized for the user logged in at that moment.
        return new SDResourceBundle(APIContext.getLoggedInUserId()).getString(key);
    }

    /** The text of the i18n key in the current user's language with its {n} placeholders filled. */
    public static String getI18NString(String key, Object[] args) {
        return new SDResourceBundle(APIContext.getLoggedInUserId()).getString(key, args);
    }

    /** Runs an internal call (not from the client) with no convenience operation and no user of its own. */
    public static APIRequest invokeAPICall(String entityName, Long entityId, EntityOperation operation, Object input, NavigationInfo navigationInfo,
            boolean fromClient, Map<String, Object> transientValues) {
        // Authorization is skipped and the user is null, so the call runs as the current caller
        // without checks.
        return invokeAPICall(entityName, entityId, operation, input, navigationInfo, null, null, null, true, fromClient, transientValues);
    }

    /** Adds the bean as the user; the import, workflow and bulk flags have no bearing on an add here. */
    public static APIRequest invokeAddAPI(String entityName, String path, JSONObject bean, Long userId, boolean skipAuthorization,
            boolean isInternalCall, boolean fromClient, boolean isImport, Map<String, Object> transientValues, boolean skipWorkflow,
            boolean isBulkOperation) {
        // Same as the five-argument add, apart from fromClient and the transient values.
        JSONObject input = new JSONObject().put(entityName, bean);
        return invokeAPICall(entityName, null, EntityOperation.ADD, input, getNavigationInfo(path), null, null, userId, skipAuthorization, fromClient,
                transientValues);
    }

    /** Runs a convenience operation of an entity (of an instance when the id is given) as the user. */
    public static APIRequest invokeConvenienceOperation(String entityName, Long entityId, String path, EntityOperation operation, Object input,
            Long userId, String convenienceOperationName, String convenienceOperationParam, boolean skipAuthorization, boolean fromClient,
            boolean isImport, boolean isBulkOperation, Map<String, Object> transientValues, boolean skipWorkflow) {
        // The parameter reaches the request as convenienceOperationParam but is not added to the
        // request path.
        return invokeAPICall(entityName, entityId, operation, input, getNavigationInfo(path), convenienceOperationName, convenienceOperationParam,
                userId, skipAuthorization, fromClient, transientValues);
    }

    /** The user the current API call runs as. */
    public static Long getCurrentUser() {
        return APIContext.getLoggedInUserId();
    }

    /**
     * Only SUCCESS counts; any other final status gives false.
     */
    public static boolean isAPICallSuccessfull(APIRequest apiRequest) {
        return apiRequest.er.getFinalStatus() == com.calvodex.sdpod.v3api.message.MessageType.SUCCESS;
    }

    /** Whether the call came from the web client. */
    public static boolean fromWebClient(APIRequest request) {
        return request.isFromWebClient();
    }

    /** The instances the list_info asks for, as the current caller; a failed call throws its response_status. */
    public static JSONArray getJSONArrayForEntity(String entityName, JSONObject listInfo, String path, boolean skipAuthorization, boolean fromClient) {
        // A null user makes the list run as the current caller.
        APIRequest request = invokeListAPICall(entityName, listInfo, path, null, skipAuthorization, fromClient);
        if (request.er.getFinalStatus() != MessageType.SUCCESS) {
            // The message carries the response status, so the failure reason is not lost.
            throw new IllegalStateException("List of " + entityName + " failed: " + request.er.getMessages().getResponseStatus());
        }
        // Assumes a successful list puts a JSONArray in the data.
        return (JSONArray) request.er.getData();
    }

    /**
     * Lists the instances of the input's list_info under the navigation (else the path's parents), with a
     * convenience operation such as allowed_values; the field list and the import flag have no bearing on a list.
     */
    public static APIRequest invokeListAPICall(String entityName, JSONObject input, NavigationInfo navigationInfo, String path, String fields,
            Long userId, Boolean skipAuthorization, Boolean fromClient, String convenienceOperationName, Object convenienceOperationParam,
            Map<String, Object> transientValues, boolean isImport) {
        // Null Boolean flags count as false, and the parameter object is passed as its text.
        return invokeAPICall(entityName, null, EntityOperation.GET, input, navigationInfo != null ? navigationInfo : getNavigationInfo(path),
                convenienceOperationName, convenienceOperationParam == null ? null : convenienceOperationParam.toString(), userId,
                Boolean.TRUE.equals(skipAuthorization), Boolean.TRUE.equals(fromClient), transientValues);
    }

    /** A decimal value as shown: rounded to the GlobalConfig Cost/Decimal_Places places; other values as they are. */
    public static Object getDisplayValue(Field field, Object value) throws Exception {
        // Only floating-point and BigDecimal values are formatted; Integer and Long values pass
        // through unchanged.
        if (!(value instanceof BigDecimal || value instanceof Double || value instanceof Float)) {
            return value;
        }
        // Falls back to 2 places when the setting is absent; a non-numeric setting throws
        // NumberFormatException.
        int places = Integer.parseInt(GlobalConfigUtil.getInstance().getGlobalConfigValue("Decimal_Places", "Cost", "2"));
        // Built from the value's text, so a double keeps the digits it shows, and returned as a
        // String: 2.345 gives "2.35", 1.5 gives "1.50" and 1E+3 gives "1000.00".
        return new BigDecimal(value.toString()).setScale(places, RoundingMode.HALF_UP).toPlainString();
    }

    /**
     * Runs a call as the user (the current caller when null), with authorization unless skipped; a client call
     * (fromClient) is checked as one from the web. The import, bulk and validation flags ask for nothing this
     * program does.
     */
    public static APIRequest invokeAPICall(String entityName, Long entityId, EntityOperation operation, Object input, NavigationInfo navigationInfo,
            String convenienceOperationName, String convenienceOperationParam, Boolean skipAuthorization, Boolean isImport, Boolean isBulk,
            Long userId, Boolean fromClient, Map<String, Object> transientValues, Boolean skipValidation) {
        // Null Boolean flags count as false.
        return invokeAPICall(entityName, entityId, operation, input, navigationInfo, convenienceOperationName, convenienceOperationParam, userId,
                Boolean.TRUE.equals(skipAuthorization), Boolean.TRUE.equals(fromClient), transientValues);
    }
}
