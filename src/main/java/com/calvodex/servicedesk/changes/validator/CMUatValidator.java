/*
 * Keeps one Uat stage validator for the whole program: getInstance creates it lazily under a lock
 * and hands the same object back on every later call.
 */
package com.calvodex.servicedesk.changes.validator;

/**
 * The validator of the Uat stage of a change in the stage registry.
 */
public class CMUatValidator implements CMBaseValidator {

    private static CMUatValidator uatValidator;

    private CMUatValidator() {
    }

    public static synchronized CMUatValidator getInstance() {
        if (uatValidator == null) {
            uatValidator = new CMUatValidator();
        }
        return uatValidator;
    }
}
