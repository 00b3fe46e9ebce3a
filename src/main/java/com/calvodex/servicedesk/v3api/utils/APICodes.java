/*
 * Maps named API failure kinds to the numeric status codes they report, each number fixed when its
 * enum constant is built and read back through getCode.
 */
package com.calvodex.servicedesk.v3api.utils;

/**
 * The status codes of API failures that are not plain numbers in the code.
 */
public class APICodes {

    public enum CodeEnum {
        SITE_GROUP_MISMATCH(4011),
        MAX_LENGTH_EXCEEDED(4015),
        /** An operation the request's life cycle does not allow. */
        LIFE_CYCLE_NEGATE(4040),
        /** A user does not meet a role's site check. */
        ST_VALIDATION_FAILED(4001),
        /** A user does not meet a role's site and group check. */
        SGT_VALIDATION_FAILED(4001);

        private final int code;

        CodeEnum(int code) {
            this.code = code;
        }

        /**
         * Returns the number given in the constant's declaration, e.g. 4040 for LIFE_CYCLE_NEGATE.
         */
        public int getCode() {
            return code;
        }
    }
}
