/*
 * Per-mail state of the request flow. DefaultMailHandler creates one from an IncomingMail and
 * stores it as that mail's moduleBean. It then fills either the thread fields or the map of
 * requests added from the mail.
 */
package com.calvodex.servicedesk.mail.bean;

import com.calvodex.servicedesk.mail.core.IncomingMail;
import java.util.LinkedHashMap;

/**
 * A mail that raised or updated a request, with the HTML content that the request keeps of it.
 */
public class RequestMail {

    private String htmlContent;
    public Long parentId;
    public boolean isThreaded;
    public MailThreadedReason threadedReason;
    /** Request id to the conversation (notification) id added from this mail. */
    public LinkedHashMap<Long, Long> addedRequestList = new LinkedHashMap<>();

    public RequestMail(IncomingMail incomingMail) {
        // The content is taken once here; a later reassignment of the mail's htmlContent does not
        // reach this copy.
        this.htmlContent = incomingMail.htmlContent;
    }

    public void addInAddedRequestList(Long requestId, Long conversationId, IncomingMail incomingMail) {
        addedRequestList.put(requestId, conversationId);
    }

    public String getHTMLContent() {
        return htmlContent;
    }

    public void setHTMLContent(String htmlContent) {
        this.htmlContent = htmlContent;
    }
}
