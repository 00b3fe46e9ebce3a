/*
 * Holds no behavior, only its single instance, which the first getInstance call creates.
 */
package com.calvodex.servicedesk.changes.listener;

/**
 * The listener of the Planning stage of a change in the stage registry.
 */
public class CMPlanningListener implements CMBaseListener {

    private static CMPlanningListener planningListener;

    private CMPlanningListener() {
    }

    /**
     * Synchronized, so concurrent first calls create one instance.
     */
    public static synchronized CMPlanningListener getInstance() {
        if (planningListener == null) {
            planningListener = new CMPlanningListener();
        }
        return planningListener;
    }
}
