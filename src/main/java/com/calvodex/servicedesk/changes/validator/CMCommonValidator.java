/*
 * Keeps one shared Common validator: the constructor is private, and the synchronized getInstance
 * creates it on first use and returns it on every call.
 */
package com.calvodex.servicedesk.changes.validator;

/**
 * The validator of the Common stage of a change in the stage registry.
 */
public class CMCommonValidator implements CMBaseValidator {

    private static CMCommonValidator commonValidator;

    private CMCommonValidator() {
    }

    public static synchronized CMCommonValidator getInstance() {
        if (commonValidator == null) {
            commonValidator = new CMCommonValidator();
        }
        return commonValidator;
    }
}
