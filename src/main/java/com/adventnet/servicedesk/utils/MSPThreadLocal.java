/*
 * Holds one map per thread. set stores it for the calling thread only, get returns it or null if
 * this thread never set one, and a value stays until it is replaced.
 */
package com.adventnet.servicedesk.utils;

import java.util.HashMap;

/**
 * The account context that one call of a managed-service (MSP) edition hands along its own thread.
 */
public class MSPThreadLocal {

    private static final ThreadLocal<HashMap> VALUES = new ThreadLocal<>();

    public static HashMap get() {
        return VALUES.get();
    }

    public static void set(HashMap values) {
        VALUES.set(values);
    }
}
