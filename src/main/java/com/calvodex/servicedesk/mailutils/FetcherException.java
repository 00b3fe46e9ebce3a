/*
 * Signals that one mail could not be handled, with two flags for the catcher; the two-argument
 * constructor sets both to true.
 */
package com.calvodex.servicedesk.mailutils;

/** A mail could not be handled; the flags say whether the fetch may notify and retry. */
public class FetcherException extends Exception {

    public final boolean canNotify;
    public final boolean canRetry;

    public FetcherException(String message, Throwable cause) {
        this(message, cause, true, true);
    }

    public FetcherException(String message, Throwable cause, boolean canNotify, boolean canRetry) {
        super(message, cause);
        this.canNotify = canNotify;
        this.canRetry = canRetry;
    }
}
