/*
 * Declares the single call that every integration service's webhook handler answers.
 */
package com.calvodex.servicedesk.integrations;

import javax.servlet.http.HttpServletRequest;
import org.json.JSONObject;

/**
 * The handler of an integration service's webhook: the webhook route hands it each call to the service's
 * path with the call's body and method. The answer's "content" is written back as the body and its
 * "status" as the HTTP status.
 */
public interface AppIntegrationHandler {

    /**
     * type is the HTTP method. The answer must not be null, because the route reads the status
     * from it.
     */
    JSONObject handleRequest(HttpServletRequest request, String body, String type) throws Exception;
}
