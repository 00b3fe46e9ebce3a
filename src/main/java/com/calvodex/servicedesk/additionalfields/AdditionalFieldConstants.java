package com.calvodex.servicedesk.additionalfields;

import java.util.Arrays;
import java.util.List;

/**
 * Constants of additional fields.
 */
public class AdditionalFieldConstants {

    /** The field types (ColumnAliases.FIELD_TYPE) whose values are chosen from options or a referenced entity. */
    public static final List<String> SELECTABLE_FIELD_TYPES = Arrays.asList("Pick List", "Radio", "MultiSelect", "CheckBox");
}
