/*
 * Maps the "for" string of a request workflow metadata call to a context: the workflow type it
 * belongs to and the kind of metadata it asks for.
 */
package com.calvodex.sdpod.v3api.workflow.util;

import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig.WorkFlowType;

/**
 * The request workflows' "for" contexts of a metainfo or allowed-values call.
 */
public class RequestWorkFlowRuleUtil {

    /** A "for" value: the workflow it configures and whether it asks for criteria, field updates or the life cycle. */
    public enum ForEnum {
        /**
         * The third value is the metadata kind. LIFE_CYCLE has none, so it is neither criteria nor
         * field update.
         */
        LIFE_CYCLE("lifecycle", WorkFlowType.LIFE_CYCLE, null),
        PRE_RULE_CRITERIA("request_pre_rule.criteria", WorkFlowType.BUSINESS_RULES, "criteria"),
        PRE_RULE_FIELD_UPDATE("request_pre_rule.field_update", WorkFlowType.BUSINESS_RULES, "field_update"),
        POST_RULE_CRITERIA("request_post_rule.criteria", WorkFlowType.BUSINESS_RULES, "criteria"),
        INCIDENT_BUSINESS_RULE_CRITERIA("incident_request_business_rule.criteria", WorkFlowType.BUSINESS_RULES, "criteria"),
        INCIDENT_BUSINESS_RULE_FIELD_UPDATE("incident_request_business_rule.field_update", WorkFlowType.BUSINESS_RULES, "field_update"),
        TIMER_CRITERIA("request_timer.criteria", WorkFlowType.TIMER, "criteria");

        public final String forStr;
        /**
         * Every context here belongs to the request module.
         */
        public final String module = "request";
        public final WorkFlowType workFlowType;
        private final String metaInfoKind;

        ForEnum(String forStr, WorkFlowType workFlowType, String metaInfoKind) {
            this.forStr = forStr;
            this.workFlowType = workFlowType;
            this.metaInfoKind = metaInfoKind;
        }

        /** The context of the "for" value, or null when it names none. */
        public static ForEnum getValueForString(String forStr) {
            // A linear, case-sensitive match. An unknown or null string returns null, since no
            // constant's string equals it. Example: "request_timer.criteria" gives TIMER_CRITERIA.
            for (ForEnum value : values()) {
                if (value.forStr.equals(forStr)) {
                    return value;
                }
            }
            return null;
        }

        public boolean isLifeCycleMetaInfo() {
            // Decided by the workflow type, not the kind; only LIFE_CYCLE has the LIFE_CYCLE type.
            return workFlowType == WorkFlowType.LIFE_CYCLE;
        }

        public boolean isCriteriaMetaInfo() {
            // The constant comes first, so a null kind gives false. Example: PRE_RULE_FIELD_UPDATE
            // is a field update, not criteria.
            return "criteria".equals(metaInfoKind);
        }

        public boolean isFieldUpdateMetaInfo() {
            return "field_update".equals(metaInfoKind);
        }
    }
}
