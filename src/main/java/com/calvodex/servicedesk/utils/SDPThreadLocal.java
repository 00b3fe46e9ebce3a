/*
 * Holds one raw HashMap per thread: set stores it, get returns it (or null before any set on that
 * thread), and remove clears it so a reused thread starts empty.
 */
package com.calvodex.servicedesk.utils;

import java.util.HashMap;

/**
 * Values that one call hands along its own thread, such as the request whose locale texts should use.
 */
public class SDPThreadLocal {

    private static final ThreadLocal<HashMap> VALUES = new ThreadLocal<>();

    public static HashMap get() {
        return VALUES.get();
    }

    public static void set(HashMap values) {
        VALUES.set(values);
    }

    public static void remove() {
        VALUES.remove();
    }
}
