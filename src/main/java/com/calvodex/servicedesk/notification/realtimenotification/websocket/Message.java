/*
 * Builds the JSON body of one live notification in the constructor. toJSON returns that same
 * object, so any change a caller makes to it shows in the message.
 */
package com.calvodex.servicedesk.notification.realtimenotification.websocket;

import org.json.JSONObject;

/**
 * A live notification for a signed-in user: its content (JSON text), when, from whom, its category
 * and type, and the entity it is about.
 */
public class Message {

    private final JSONObject message = new JSONObject();

    public Message(String content, Long time, String sender, String category, String type, String entityId) {
        // content must be JSON object text; any other text makes the JSONObject constructor throw.
        message.put("content", new JSONObject(content));
        // A null or 0 time falls back to the current millis, so every message carries a time.
        message.put("time", time == null || time == 0L ? System.currentTimeMillis() : time);
        // putOpt skips a null sender, so the key is absent. With org.json, the later put calls
        // also drop their key when the value is null.
        message.putOpt("sender", sender);
        message.put("category", category);
        message.put("type", type);
        message.put("entity_id", entityId);
    }

    public JSONObject toJSON() {
        return message;
    }
}
