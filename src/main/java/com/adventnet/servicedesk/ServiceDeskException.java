package com.adventnet.servicedesk;

/**
 * A failure of a service-desk operation, its message telling the user what went wrong.
 */
public class ServiceDeskException extends Exception {

    public ServiceDeskException(String message) {
        super(message);
    }
}
