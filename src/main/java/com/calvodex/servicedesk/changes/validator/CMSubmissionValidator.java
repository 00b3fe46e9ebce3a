/*
 * Keeps one shared Submission stage validator, built on the first getInstance call. The method is
 * synchronized, so callers on several threads still get the same object, and the constructor is
 * private.
 */
package com.calvodex.servicedesk.changes.validator;

/**
 * The validator of the Submission stage of a change in the stage registry.
 */
public class CMSubmissionValidator implements CMBaseValidator {

    private static CMSubmissionValidator submissionValidator;

    private CMSubmissionValidator() {
    }

    public static synchronized CMSubmissionValidator getInstance() {
        if (submissionValidator == null) {
            submissionValidator = new CMSubmissionValidator();
        }
        return submissionValidator;
    }
}
