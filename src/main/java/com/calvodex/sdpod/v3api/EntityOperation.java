/*
 * Lists the four entity operations and maps an HTTP method name to one of them.
 */
package com.calvodex.sdpod.v3api;

/**
 * The operations of the v3 API on an entity.
 */
public enum EntityOperation {
    ADD, UPDATE, GET, DELETE;

    /** The operation of an HTTP method: POST adds, PUT updates, GET reads and DELETE deletes; null for any other. */
    public static EntityOperation getOperationForMethod(String method) {
        if (method == null) {
            return null;
        }
        // The match ignores case, so "post" gives ADD, while "PATCH" or "HEAD" gives null, which
        // the caller must handle.
        switch (method.toUpperCase()) {
            case "POST":
                return ADD;
            case "PUT":
                return UPDATE;
            case "GET":
                return GET;
            case "DELETE":
                return DELETE;
            default:
                return null;
        }
    }
}
