/*
 * Holds a response's data and messages, renders both as the call's JSON result, and can strip
 * internal fields from JSON data before it is sent. The final status comes from the messages, and
 * the processor reads it to decide between commit and rollback.
 */
package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The response of a call on one entity (or relationship): its data under the entity's name and the
 * response_status.
 */
public class EntityOrRelationshipResponse {

    protected final String name;
    protected Object data;
    /**
     * Starts as a new object rather than null, so getFinalStatus and getResultJSON work before any
     * message is added.
     */
    protected EntityMessages messages = new EntityMessages();

    public EntityOrRelationshipResponse(String name) {
        this.name = name;
    }

    /** The bean, JSONObject or JSONArray of the response, or null. */
    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public EntityMessages getMessages() {
        return messages;
    }

    public void setMessages(EntityMessages messages) {
        this.messages = messages;
    }

    public MessageType getFinalStatus() {
        return messages.getFinalStatus();
    }

    /** {"<name>": data, "response_status": {...}}; the data is the one held, not a copy. */
    public JSONObject getResultJSON(EntityOperation operation) {
        JSONObject result = new JSONObject();
        // A DELETE result carries only response_status, even when data is set; a null data is also
        // left out.
        if (data != null && operation != EntityOperation.DELETE) {
            result.put(name, data);
        }
        result.put("response_status", messages.getResponseStatus());
        return result;
    }

    /** Drops from the data the fields that the entity marks internal. */
    public void removeInternalFields(Entity entity) {
        for (Field field : entity.getFields()) {
            if (field.isInternal()) {
                // Data of any other type, such as a bean, is left untouched; in an array, only
                // JSONObject rows lose the field.
                if (data instanceof JSONObject) {
                    ((JSONObject) data).remove(field.getName());
                } else if (data instanceof JSONArray) {
                    for (Object row : (JSONArray) data) {
                        if (row instanceof JSONObject) {
                            ((JSONObject) row).remove(field.getName());
                        }
                    }
                }
            }
        }
    }
}
