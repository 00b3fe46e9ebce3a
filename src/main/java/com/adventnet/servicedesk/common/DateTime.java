/*
 * Formats epoch milliseconds as text in a SimpleDateFormat pattern the caller gives.
 */
package com.adventnet.servicedesk.common;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Date and time texts.
 */
public class DateTime {

    /** The time (milliseconds) in the pattern; null gives null. */
    public static String longdateToString(Long time, String pattern) {
        // A new formatter is made on each call because SimpleDateFormat is not thread-safe; it
        // uses the JVM's default time zone and locale.
        return time == null ? null : new SimpleDateFormat(pattern).format(new Date(time));
    }
}
