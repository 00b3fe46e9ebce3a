/*
 * Holds one shared, eagerly created instance and two small text helpers of the mail code.
 */
package com.adventnet.servicedesk.common;

import java.io.PrintWriter;
import java.io.StringWriter;

/** Small helpers of the mail code. */
public class MailUtilities {

    private static final MailUtilities instance = new MailUtilities();

    public static MailUtilities getInstance() {
        return instance;
    }

    public static boolean isNullOrEmptyString(String value) {
        // Text of only whitespace counts as empty, so "  " gives true, as does null.
        return value == null || value.trim().isEmpty();
    }

    /** The stack trace of the exception's root cause. */
    public String getRootCauseAsString(Throwable throwable) {
        Throwable root = throwable;
        // Walks down the cause chain to the last cause; the second check stops at an exception
        // that names itself as its cause.
        while (root.getCause() != null && root.getCause() != root) {
            root = root.getCause();
        }
        StringWriter trace = new StringWriter();
        // Prints only the root's trace, into a string rather than to standard error.
        root.printStackTrace(new PrintWriter(trace));
        return trace.toString();
    }
}
