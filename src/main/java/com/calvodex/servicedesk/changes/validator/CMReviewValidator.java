/*
 * Keeps one shared Review stage validator: the constructor is private, and the synchronized
 * getInstance creates it on first use and returns it on every call.
 */
package com.calvodex.servicedesk.changes.validator;

/**
 * The validator of the Review stage of a change in the stage registry.
 */
public class CMReviewValidator implements CMBaseValidator {

    private static CMReviewValidator reviewValidator;

    private CMReviewValidator() {
    }

    public static synchronized CMReviewValidator getInstance() {
        if (reviewValidator == null) {
            reviewValidator = new CMReviewValidator();
        }
        return reviewValidator;
    }
}
