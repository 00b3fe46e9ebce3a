package com.calvodex.servicedesk.v3api.utils;

/**
 * Status codes of v3 API failures.
 */
public class APICodes {

    public enum CodeEnum {
        /** A user does not meet a role's site check. */
        ST_VALIDATION_FAILED(4001),
        /** A user does not meet a role's site and group check. */
        SGT_VALIDATION_FAILED(4001);

        private final int code;

        CodeEnum(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }
}
