/*
 * A plain bean with no checks: each field starts null and holds whatever its setter was given.
 * AIWorkOrderUtil fills it from a request, and AIFileUtil writes its label, subject and content
 * into the corpus.
 */
package com.calvodex.servicedesk.sdpai.utils;

/**
 * A request as the AI engine sees it: its id, subject, content and, for training, its label.
 */
public class AIWorkOrder {

    private Long workOrderId;
    private String subject;
    private String content;
    private String label;

    public Long getWorkOrderId() {
        return workOrderId;
    }

    public void setWorkOrderId(Long workOrderId) {
        this.workOrderId = workOrderId;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }
}
