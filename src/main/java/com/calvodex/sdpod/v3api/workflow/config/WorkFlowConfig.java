/*
 * Lists the workflow types that can act on a module's records.
 */
package com.calvodex.sdpod.v3api.workflow.config;

/**
 * The kinds of workflow that act on a module's records.
 */
public class WorkFlowConfig {

    public enum WorkFlowType {
        LIFE_CYCLE, BUSINESS_RULES, CUSTOM_TRIGGER, TIMER
    }
}
