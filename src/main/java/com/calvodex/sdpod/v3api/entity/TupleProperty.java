/*
 * Holds the one limit read from a tuple_properties entry.
 */
package com.calvodex.sdpod.v3api.entity;

import org.json.JSONObject;

/**
 * A limit on the values of a collection field, such as the most attachments a field may hold.
 */
public class TupleProperty {

    private final Long maximumLimit;

    public TupleProperty(JSONObject definition) {
        // getLong throws when maximum_limit is present but not a number; when it is absent the
        // limit is null, meaning none.
        this.maximumLimit = definition.has("maximum_limit") ? definition.getLong("maximum_limit") : null;
    }

    /** The most values the field may hold, or null for no limit. */
    public Long getMaximumLimit() {
        return maximumLimit;
    }
}
