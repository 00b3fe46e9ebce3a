package com.calvodex.servicedesk.v3api.utils;

/**
 * The status codes of API failures that are not plain numbers in the code.
 */
public class APICodes {

    public enum CodeEnum {
        MAX_LENGTH_EXCEEDED(4015), LIFE_CYCLE_NEGATE(4509);

        private final int code;

        CodeEnum(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }
}
