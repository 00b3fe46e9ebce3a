package com.calvodex.servicedesk.mail.bean;

import java.util.LinkedHashMap;

import com.calvodex.servicedesk.mail.core.IncomingMail;

/** The request side of an incoming mail: the request it threads to and what was added from it. */
public class RequestMail {

    public Long parentId;
    public boolean isThreaded;
    public MailThreadedReason threadedReason;
    /** Request id to the conversation (notification) id added from this mail. */
    public LinkedHashMap<Long, Long> addedRequestList = new LinkedHashMap<>();
    private final IncomingMail incomingMail;

    public RequestMail(IncomingMail incomingMail) {
        this.incomingMail = incomingMail;
    }

    public void addInAddedRequestList(Long requestId, Long conversationId, IncomingMail incomingMail) {
        addedRequestList.put(requestId, conversationId);
    }
}
