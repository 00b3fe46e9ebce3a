/*
 * Lists the two outcomes; there is no value for partial success.
 */
package com.calvodex.sdpod.v3api.message;

/**
 * The outcome of an API call or of one entity in it.
 */
public enum MessageType {
    SUCCESS, FAILED
}
