/*
 * Holds the entity a handler serves and maps URL operation names to the convenience operations
 * that every entity shares.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.entity.Entity;

/**
 * The base of the entity handlers: the entity handled and the convenience operations every entity has.
 */
public abstract class PreDefaultEntityHandler {

    /**
     * Set by the constructor; subclasses such as ReleaseHandler branch on this entity's name.
     */
    protected Entity entity;

    public PreDefaultEntityHandler(Entity entity) {
        this.entity = entity;
    }

    /** The convenience operations of every entity, by the name they have in the URL. */
    public enum DefaultOperations {
        ALLOWED_VALUES("allowed_values"),
        ALLOWED_VALUES_FOR_FIELDS("allowed_values_for_fields"),
        METAINFO("metainfo"),
        TOTAL_COUNT("_total_count"),
        LINKS("_links"),
        MOVE_TO_TRASH("move_to_trash"),
        RESTORE_FROM_TRASH("restore_from_trash");

        private final String operationName;

        DefaultOperations(String operationName) {
            this.operationName = operationName;
        }

        /** The operation of a URL name, or null when the name is no default operation. */
        public static DefaultOperations getOperation(String name) {
            // Either the URL name or the constant's own name matches, ignoring case, so
            // move_to_trash and MOVE_TO_TRASH both give MOVE_TO_TRASH; equalsIgnoreCase is false
            // for null, so a null name gives null.
            for (DefaultOperations operation : values()) {
                if (operation.operationName.equalsIgnoreCase(name) || operation.name().equalsIgnoreCase(name)) {
                    return operation;
                }
            }
            return null;
        }
    }
}
