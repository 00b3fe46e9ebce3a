/*
 * Handles every HTTP method through one service call. The method maps to an operation and the path
 * is parsed, then the parts are copied into an APIRequest together with the user, the client type,
 * some headers and the input JSON. APIRequestProcessor runs the request, and its response object
 * supplies both the JSON and the messages. An SDPAPIException from any step becomes an answer
 * holding only response_status. The HTTP status always comes from the messages, so success and
 * failure share one writing path.
 */
package com.calvodex.sdpod.v3api;

import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.entity.EntityLocator;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import java.io.IOException;
import java.util.List;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The v3 API over HTTP, on /api/v3/*: the path gives the entity, id, parents and convenience
 * operation, the method the operation, and the input_data parameter (or a JSON body) the input. The
 * answer is the call's JSON with its response_status, and an HTTP status to match.
 */
public class V3APIServlet extends HttpServlet {

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // A method with no matching operation gives null here, and it becomes a 4000 failure
        // inside the try, so it reaches the same error answer.
        EntityOperation operation = EntityOperation.getOperationForMethod(request.getMethod());
        JSONObject result;
        EntityMessages messages;
        try {
            if (operation == null) {
                throw new SDPAPIException("Unsupported method " + request.getMethod(), 4000);
            }
            URIParseResult uri = EntityLocator.getURIParseResult(request.getPathInfo());
            APIRequest apiRequest = new APIRequest();
            apiRequest.uriContext = uri;
            apiRequest.operation = operation;
            apiRequest.entity = uri.entity;
            apiRequest.entityId = uri.entityId;
            apiRequest.navigationInfo = uri.navigationInfo;
            apiRequest.convenienceOperationName = uri.convenienceOperationName;
            apiRequest.convenienceOperationParam = uri.convenienceOperationParam;
            apiRequest.firstTokenInPath = uri.firstTokenInPath;
            apiRequest.reqPath = request.getPathInfo();
            apiRequest.userId = MDHThreadLocal.getUserId();
            apiRequest.requestPolicy.fromClient = true;
            // String.valueOf turns a missing header into the text "null", so the match below fails
            // instead of throwing.
            String userAgent = String.valueOf(request.getHeader("User-Agent"));
            // A request with X-Requested-With set to XMLHttpRequest is web. Otherwise a user agent
            // naming Android, iPhone or iPad, in any case, is mobile, and anything else leaves the
            // type null.
            apiRequest.clientType = "XMLHttpRequest".equals(request.getHeader("X-Requested-With")) ? "web"
                    : userAgent.matches("(?i).*(android|iphone|ipad).*") ? "mobile" : null;
            apiRequest.setTransientValue("accept", request.getHeader("Accept"));
            apiRequest.setTransientValue("Referer", request.getHeader("Referer"));
            // The path's id, when there is one, is passed as a one-element array, and no id gives
            // null.
            apiRequest.inputData = new InputData(readInputData(request), uri.entity, uri.entityId == null ? null : new Long[] {uri.entityId});
            APIRequestProcessor.process(apiRequest);
            result = apiRequest.er.getResultJSON(operation);
            messages = apiRequest.er.getMessages();
        } catch (SDPAPIException e) {
            messages = new EntityMessages();
            messages.addFailure(e);
            result = new JSONObject().put("response_status", messages.getResponseStatus());
        }
        // The status is set before the body is written, because it cannot change once the response
        // is committed.
        response.setStatus(getHttpStatus(messages, operation));
        response.setContentType("application/json");
        response.setCharacterEncoding("UTF-8");
        response.getWriter().write(result.toString());
    }

    /** The input_data parameter (query or form), else a JSON body; null when there is none. */
    private static JSONObject readInputData(HttpServletRequest request) throws IOException, SDPAPIException {
        String text = request.getParameter("input_data");
        // A body is read only when there is no input_data parameter and the content type starts
        // with application/json, so "application/json; charset=UTF-8" also qualifies.
        if (text == null && request.getContentType() != null && request.getContentType().startsWith("application/json")) {
            text = IOUtils.toString(request.getReader());
        }
        try {
            // Blank text gives null rather than an empty object, and text that is not a JSON
            // object becomes a 4001 failure about input_data.
            return text == null || text.trim().isEmpty() ? null : new JSONObject(text);
        } catch (JSONException e) {
            throw new SDPAPIException(4001, "input_data");
        }
    }

    /** 200 (201 for an add) on success; on failure 403, 404 or 500 for the codes 4002, 4007 and 4004, else 400. */
    private static int getHttpStatus(EntityMessages messages, EntityOperation operation) {
        List<JSONObject> failures = messages.getMessages();
        if (failures.isEmpty()) {
            return operation == EntityOperation.ADD ? HttpServletResponse.SC_CREATED : HttpServletResponse.SC_OK;
        }
        // Only the first message decides the status, and a message without a status_code reads as
        // 0 and so maps to 400.
        switch (failures.get(0).optInt("status_code")) {
            case 4002:
                return HttpServletResponse.SC_FORBIDDEN;
            case 4004:
                return HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
            case 4007:
                return HttpServletResponse.SC_NOT_FOUND;
            default:
                return HttpServletResponse.SC_BAD_REQUEST;
        }
    }
}
