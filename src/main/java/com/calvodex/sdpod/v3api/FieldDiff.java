/*
 * Records one field's change as its name with an old and a new value; the references are fixed
 * once built.
 */
package com.calvodex.sdpod.v3api;

/**
 * The old and new value of a field that an add or update changes. The new value is the value held
 * by the new bean, so a listener that changes it in place changes what gets written.
 */
public class FieldDiff {

    private final String fieldOrColName;
    private final Object oldValue;
    private final Object newValue;

    /**
     * Neither value is checked or copied, and either may be null.
     */
    public FieldDiff(String fieldOrColName, Object oldValue, Object newValue) {
        this.fieldOrColName = fieldOrColName;
        this.oldValue = oldValue;
        this.newValue = newValue;
    }

    /** The column of the field, or the field's name when it has no column of the entity's rows. */
    public String getFieldOrColName() {
        return fieldOrColName;
    }

    public Object getOldValue() {
        return oldValue;
    }

    public Object getNewValue() {
        return newValue;
    }

    @Override
    public String toString() {
        // For the name status, old value 1 and new value 2, this gives "status: 1 -> 2"; a null
        // value prints as null.
        return fieldOrColName + ": " + oldValue + " -> " + newValue;
    }
}
