/*
 * Keeps one shared Release stage validator: nothing outside can construct it, and the synchronized
 * getInstance builds it once and then reuses it.
 */
package com.calvodex.servicedesk.changes.validator;

/**
 * The validator of the Release stage of a change in the stage registry.
 */
public class CMReleaseValidator implements CMBaseValidator {

    private static CMReleaseValidator releaseValidator;

    private CMReleaseValidator() {
    }

    public static synchronized CMReleaseValidator getInstance() {
        if (releaseValidator == null) {
            releaseValidator = new CMReleaseValidator();
        }
        return releaseValidator;
    }
}
