/*
 * Maps the type names in field definitions onto a fixed set of value kinds.
 */
package com.calvodex.sdpod.v3api.entity;

/**
 * The type of a field's value: how it is read from its column and written as JSON. A date or date
 * time is stored as milliseconds and written as {"value": "<ms>", "display_value": "..."}.
 */
public enum FieldType {
    STRING, HTML, LONG, INTEGER, DOUBLE, BOOLEAN, DATE, DATETIME;

    /** The type named in a definition ("string", "datetime", ...); any other name is STRING. */
    public static FieldType of(String name) {
        for (FieldType type : values()) {
            // Matches ignoring case, so "DateTime" gives DATETIME; null or an unknown name falls
            // through to STRING.
            if (type.name().equalsIgnoreCase(name)) {
                return type;
            }
        }
        return STRING;
    }
}
