package com.calvodex.servicedesk.v3api.utils;

/**
 * The status codes of v3 API failures that have a name.
 */
public class APICodes {

    public enum CodeEnum {
        SITE_GROUP_MISMATCH(4011);

        private final int code;

        CodeEnum(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }
}
