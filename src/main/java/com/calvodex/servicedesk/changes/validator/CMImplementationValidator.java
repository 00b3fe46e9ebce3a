/*
 * Keeps a single Implementation stage validator for all callers. getInstance builds it lazily
 * under the class lock, so concurrent first calls still share one object, and the constructor is
 * private.
 */
package com.calvodex.servicedesk.changes.validator;

/**
 * The validator of the Implementation stage of a change in the stage registry.
 */
public class CMImplementationValidator implements CMBaseValidator {

    private static CMImplementationValidator implementationValidator;

    private CMImplementationValidator() {
    }

    public static synchronized CMImplementationValidator getInstance() {
        if (implementationValidator == null) {
            implementationValidator = new CMImplementationValidator();
        }
        return implementationValidator;
    }
}
