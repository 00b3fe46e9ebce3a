/*
 * Turns date text from the older API calls and from mail commands into epoch-millisecond strings
 * by trying a fixed list of formats in turn.
 */
package com.adventnet.servicedesk.servlet.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;

/** Conversions of the values given to the older APIs and in e-mail commands. */
public class APIUtil {

    private static final APIUtil instance = new APIUtil();
    /**
     * Order matters because the first format that parses strictly wins, so the patterns carrying a
     * time come before the date-only "dd MMM yyyy" and "yyyy-MM-dd".
     */
    private static final String[] DATE_FORMATS = {"dd MMM yyyy, HH:mm:ss", "dd MMM yyyy HH:mm:ss", "dd MMM yyyy, HH:mm", "dd MMM yyyy", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd"};

    public static APIUtil getInstance() {
        return instance;
    }

    /** A date such as "14 Dec 2026, 10:00:00" as milliseconds; a number is kept as it is. */
    public String convertDateToLong(String value) throws ParseException {
        // Text made only of digits, such as "12345", is returned trimmed as milliseconds already;
        // a null value throws NullPointerException here.
        if (value.trim().matches("\\d+")) {
            return value.trim();
        }
        for (String format : DATE_FORMATS) {
            // A new parser is built on every attempt because SimpleDateFormat keeps state. The
            // English locale lets "Dec" parse on any server, and non-lenient mode rejects values
            // such as "32 Dec 2026". Parsing uses the default time zone.
            SimpleDateFormat parser = new SimpleDateFormat(format, java.util.Locale.ENGLISH);
            parser.setLenient(false);
            try {
                return String.valueOf(parser.parse(value.trim()).getTime());
            } catch (ParseException e) {
                // the next format
            }
        }
        throw new ParseException("Unparseable date: " + value, 0);
    }
}
