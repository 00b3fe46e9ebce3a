/*
 * Carries one failed call's status code, an optional message key with its arguments, and a details
 * object that is a field name, a list of fields or a JSON body. Every public constructor feeds the
 * one private constructor and casts its arguments so the overload resolves. toMessage later turns
 * the stored parts into the response_status message, and when no key was given it chooses a
 * default text by code.
 */
package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A failed API call: its status code, the text (an i18n key or plain text, with its values) and the
 * field or fields it is about. It becomes one message of the call's response_status.
 */
public class SDPAPIException extends Exception {

    /**
     * Fallback texts by status code, read by toMessage only when no message key was given; a code
     * not listed here falls back to the 4000 text.
     */
    private static final Map<Integer, String> DEFAULT_TEXTS = new HashMap<>();

    static {
        DEFAULT_TEXTS.put(4000, "The operation failed");
        DEFAULT_TEXTS.put(4001, "Invalid value");
        DEFAULT_TEXTS.put(4002, "sdp.common.operation.autherror");
        DEFAULT_TEXTS.put(4003, "Mandatory fields are missing");
        DEFAULT_TEXTS.put(4004, "Internal error");
        DEFAULT_TEXTS.put(4007, "The resource was not found");
    }

    private final int errorCode;
    private final String messageKey;
    private final Object[] args;
    private final Object details;

    public SDPAPIException(int errorCode) {
        // Both nulls are cast so that the call resolves to the private four-argument constructor
        // and not to a public overload.
        this(null, (Object[]) null, errorCode, (Object) null);
    }

    /** A failure whose message object is the given JSON (its status_code and type are added). */
    public SDPAPIException(int errorCode, JSONObject body) {
        this(null, (Object[]) null, errorCode, (Object) body);
    }

    /** A failure about the given field. */
    public SDPAPIException(int errorCode, String field) {
        this(null, (Object[]) null, errorCode, (Object) field);
    }

    public SDPAPIException(String messageKey, int errorCode) {
        this(messageKey, (Object[]) null, errorCode, (Object) null);
    }

    public SDPAPIException(String messageKey, String[] args, int errorCode, List fields) {
        this(messageKey, (Object[]) args, errorCode, (Object) fields);
    }

    public SDPAPIException(String messageKey, Object arg, int errorCode, String field) {
        // The single argument is wrapped in an array so that toMessage passes it as the message's
        // only value.
        this(messageKey, new Object[] {arg}, errorCode, (Object) field);
    }

    /** A failure with a message key about the given field. */
    public SDPAPIException(String messageKey, int errorCode, String field) {
        this(messageKey, (Object[]) null, errorCode, (Object) field);
    }

    /** A failure with a message key about the given fields. */
    public SDPAPIException(String messageKey, int errorCode, List fields) {
        this(messageKey, (Object[]) null, errorCode, (Object) fields);
    }

    /** A failure with a message key and one argument, about the given fields. */
    public SDPAPIException(String messageKey, String arg, int errorCode, ArrayList fields) {
        this(messageKey, new Object[] {arg}, errorCode, (Object) fields);
    }

    private SDPAPIException(String messageKey, Object[] args, int errorCode, Object details) {
        // The exception text is the key when there is one, or else the code and the details; for
        // example, code 4001 with the field input_data gives "4001 input_data".
        super(messageKey != null ? messageKey : errorCode + (details == null ? "" : " " + details));
        this.errorCode = errorCode;
        this.messageKey = messageKey;
        this.args = args;
        this.details = details;
    }

    public int getErrorCode() {
        return errorCode;
    }

    /** The field name, the list of fields or the JSON body given with the failure. */
    public Object getDetails() {
        return details;
    }

    /** The response_status message of this failure: status_code, type, message and field(s). */
    public JSONObject toMessage() {
        // A JSON body is copied through its text, so the status_code and type added below never
        // change the caller's object, and a message the body already holds is kept.
        JSONObject message = details instanceof JSONObject ? new JSONObject(((JSONObject) details).toString()) : new JSONObject();
        message.put("status_code", errorCode);
        message.put("type", "failed");
        if (!message.has("message")) {
            // Example: code 4007 with no key looks up "The resource was not found", while a code
            // with no entry, such as 4010, gets the 4000 text.
            String key = messageKey != null ? messageKey : DEFAULT_TEXTS.getOrDefault(errorCode, DEFAULT_TEXTS.get(4000));
            // The arguments become strings one by one, so a null argument is passed as the text
            // "null" and no arguments give an empty array.
            String[] values = new String[args == null ? 0 : args.length];
            for (int i = 0; i < values.length; i++) {
                values[i] = String.valueOf(args[i]);
            }
            message.put("message", ApiInterfaceUtil.getApiInterfaceImpl().getI18nMsg(key, values));
        }
        // A single field goes under field and a list under fields, while a JSON body adds neither.
        if (details instanceof String) {
            message.put("field", details);
        } else if (details instanceof List) {
            message.put("fields", new JSONArray((List) details));
        }
        return message;
    }
}
