/*
 * Collects the outcome of one entity's API call. The status starts as success, and any recorded
 * failure turns it to failed for good. getResponseStatus turns the id, the status and the messages
 * into the response JSON.
 */
package com.calvodex.sdpod.v3api.message;

import com.calvodex.sdpod.v3api.SDPAPIException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The outcome of an API call for one entity: its id, the failure messages and the final status,
 * written as the call's response_status.
 */
public class EntityMessages {

    private static Logger logger = Logger.getLogger(EntityMessages.class.getName());
    private Long entityID;
    private final List<JSONObject> messages = new ArrayList<>();
    /**
     * Nothing sets the status back to SUCCESS, so a single failure marks the whole entity as
     * failed.
     */
    private MessageType finalStatus = MessageType.SUCCESS;

    public void setEntityID(Long entityID) {
        this.entityID = entityID;
    }

    /** Records a failure; an exception other than SDPAPIException is an internal error (4004). */
    public void addFailure(Exception exception) {
        finalStatus = MessageType.FAILED;
        if (exception instanceof SDPAPIException) {
            // An SDPAPIException supplies its own message. Anything else is logged with its stack
            // trace and replaced by a generic message, so its text never reaches the caller.
            messages.add(((SDPAPIException) exception).toMessage());
        } else {
            logger.log(Level.SEVERE, "API call failed", exception);
            messages.add(new SDPAPIException(4004).toMessage());
        }
    }

    public MessageType getFinalStatus() {
        return finalStatus;
    }

    public List<JSONObject> getMessages() {
        // The list itself is returned, so callers can add messages to it without the status
        // changing.
        return messages;
    }

    /** {"status_code": 2000|4000, "status": "success"|"failed", "messages": [...]} */
    public JSONObject getResponseStatus() {
        JSONObject status = new JSONObject();
        boolean failed = finalStatus == MessageType.FAILED;
        status.put("status_code", failed ? 4000 : 2000);
        status.put("status", failed ? "failed" : "success");
        if (entityID != null) {
            status.put("id", entityID);
        }
        if (!messages.isEmpty()) {
            status.put("messages", new JSONArray(messages));
        }
        return status;
    }
}
