// Stand-in for the common library's custom-field constants: the additional-field types by display name.
package com.calvodex.common.util;

public class CustomModuleConstants {

    /** An additional field's type, its display name and the prefix of its API name. */
    public enum CustomFieldType {
        SINGLE_LINE("Single Line", "udf_sline"), MULTI_LINE("Multi Line", "udf_mline"), PICK_LIST("Pick List", "udf_pick"),
        RADIO("Radio", "udf_pick"), CHECK_BOX("CheckBox", "udf_multiselect"), MULTI_SELECT("MultiSelect", "udf_multiselect"),
        NUMERIC("Numeric", "udf_long"), DATE_TIME("Date/Time", "udf_date"), DECIMAL("Decimal", "udf_decimal");

        private final String displayName;
        private final String apiName;

        CustomFieldType(String displayName, String apiName) {
            this.displayName = displayName;
            this.apiName = apiName;
        }

        /** The type of a display name such as "Pick List" (a trailing " Field" is ignored), or null. */
        public static CustomFieldType getFieldType(String displayName) {
            for (CustomFieldType type : values()) {
                if (displayName != null && displayName.replaceFirst(" Field$", "").equals(type.displayName)) {
                    return type;
                }
            }
            return null;
        }

        public String getApiName() {
            return apiName;
        }

        /** Whether a value is chosen from options (pick list, radio, check box, multi-select). */
        public boolean isSelectable() {
            return this == PICK_LIST || this == RADIO || this == CHECK_BOX || this == MULTI_SELECT;
        }

        /** The v3 API type of the field's values. */
        public String getApiType() {
            return this == NUMERIC ? "long" : this == DECIMAL ? "double" : this == DATE_TIME ? "datetime" : "string";
        }

        /** The type's display name, such as "Pick List". */
        public String getFieldName() {
            return displayName;
        }
    }
}
