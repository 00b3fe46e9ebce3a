/*
 * Holds a suggestion as key-value pairs, linking a template id to the work order it is suggested
 * for.
 */
package com.calvodex.sdpod.v3api.bean;

/**
 * A template or category suggested for a request (zia_wo_suggestion).
 */
public class ZIAWOSuggestion extends EntityBeanObject {

    public void setTemplate(Long templateId) {
        put("template", templateId);
    }

    public void setWorkorder(Long workOrderId) {
        put("workorder", workOrderId);
    }
}
