/*
 * Keeps one shared Planning stage validator: nothing outside can construct it, and the
 * synchronized getInstance builds it once and then reuses it.
 */
package com.calvodex.servicedesk.changes.validator;

/**
 * The validator of the Planning stage of a change in the stage registry.
 */
public class CMPlanningValidator implements CMBaseValidator {

    private static CMPlanningValidator planningValidator;

    private CMPlanningValidator() {
    }

    public static synchronized CMPlanningValidator getInstance() {
        if (planningValidator == null) {
            planningValidator = new CMPlanningValidator();
        }
        return planningValidator;
    }
}
