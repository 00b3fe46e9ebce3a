/*
 * Keeps one shared Close stage validator: the constructor is private, and the synchronized
 * getInstance creates it on first use and returns it on every call.
 */
package com.calvodex.servicedesk.changes.validator;

/**
 * The validator of the Close stage of a change in the stage registry.
 */
public class CMCloseValidator implements CMBaseValidator {

    private static CMCloseValidator closeValidator;

    private CMCloseValidator() {
    }

    public static synchronized CMCloseValidator getInstance() {
        if (closeValidator == null) {
            closeValidator = new CMCloseValidator();
        }
        return closeValidator;
    }
}
