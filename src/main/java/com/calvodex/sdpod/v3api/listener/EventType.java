/*
 * Lists the three kinds of entity write a listener can be told of.
 */
package com.calvodex.sdpod.v3api.listener;

/**
 * The write an entity listener is told about.
 */
public enum EventType {
    ADD, UPDATE, DELETE
}
