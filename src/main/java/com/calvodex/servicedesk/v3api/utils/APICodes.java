package com.calvodex.servicedesk.v3api.utils;

/** The v3 API's status codes that the code tests for. */
public class APICodes {

    public enum CodeEnum {
        LIFE_CYCLE_NEGATE(4509);

        private final int code;

        CodeEnum(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }
}
