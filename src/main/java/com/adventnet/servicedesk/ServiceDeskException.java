/*
 * An exception for service-desk operations that carries an int error code beside its message; the
 * code stays 0 until setErrorCode sets it, because neither constructor takes one.
 */
package com.adventnet.servicedesk;

/**
 * A failure of a service-desk operation, with an error code that tells callers which one.
 */
public class ServiceDeskException extends Exception {

    private int errorCode;

    public ServiceDeskException(String message) {
        super(message);
    }

    public ServiceDeskException(String message, Exception cause) {
        super(message, cause);
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }
}
