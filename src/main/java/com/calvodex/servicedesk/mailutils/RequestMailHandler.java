/*
 * Logs at INFO, and writes to the error log, a request life-cycle negation from the API, with the
 * full error JSON as the detail.
 */
package com.calvodex.servicedesk.mailutils;

import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONObject;

/** Handles the request API's answers to mail: a life-cycle negation is written to the error log. */
public class RequestMailHandler {

    private static final Logger logger = Logger.getLogger(RequestMailHandler.class.getName());
    private static final RequestMailHandler instance = new RequestMailHandler();

    public static RequestMailHandler getInstance() {
        return instance;
    }

    public void handleAPINegateResponse(String module, JSONObject errMsg, String operationName, String operation) throws Exception {
        // "Add Request", "add" and message "Closed" give "Add Request (add) was negated by the
        // request life cycle: Closed"; a JSON without a message ends in an empty string.
        String message = operationName + " (" + operation + ") was negated by the request life cycle: " + errMsg.optString("message");
        logger.log(Level.INFO, message);
        HdServiceDeskUtil.getInstance().populateErrorLog(module, message, errMsg.toString());
    }
}
