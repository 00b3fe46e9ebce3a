package com.calvodex.servicedesk.v3api.utils;

/**
 * Status codes of v3 API failures that callers tell apart.
 */
public class APICodes {

    public enum CodeEnum {
        /** An operation the request's life cycle does not allow. */
        LIFE_CYCLE_NEGATE(4040);

        private final int code;

        CodeEnum(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }
}
