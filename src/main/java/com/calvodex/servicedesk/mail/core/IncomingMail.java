/*
 * Holds one parsed mail on its way through the fetch. MailFetchTask.parse sets the headers,
 * content, sender and notification ids, and the fetch then sets the user and approval data. The
 * handlers read these fields and keep their own state in moduleBean. The header values are fixed
 * at construction and only readable afterwards, while every public field stays writable by any
 * step.
 */
package com.calvodex.servicedesk.mail.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * A mail read from the inbox folder: its headers and content, and what the fetch found out about it
 * (the approval it answers, the notifications it threads to, the sending user).
 */
public class IncomingMail {

    /**
     * Filled by the approval lookup; an empty map sends the mail to DefaultMailHandler.
     */
    public HashMap approvalMap = new HashMap();
    public Boolean isBouncedMail = false;
    public boolean isApprovalViaZiaEnabled;
    public boolean isApprovalViaPlatformAIEnabled;
    public boolean isApproverReply;
    public boolean isMailFromBCCRecipient;
    public boolean hasInline;
    public String subject;
    public String htmlContent;
    public Long userId;
    /**
     * DefaultMailHandler puts a RequestMail here; one that already lists added requests makes it
     * return at once.
     */
    public Object moduleBean;
    public List<Long> attachmentIdList = new ArrayList<>();
    /**
     * Notification ids found for the In-Reply-To, Message-ID and References headers; null when no
     * row matches.
     */
    public Long notificationIdForReplyId;
    public Long notificationIdForMessageId;
    public Long notificationIdForReferenceId;

    private String fromAddress;
    private String toAddress;
    private String ccAddress;
    private String bccAddress;
    private String messageId;
    private String inReplyTo;
    private String referencesHeader;

    public IncomingMail(String fromAddress, String toAddress, String ccAddress, String bccAddress, String messageId, String inReplyTo, String referencesHeader) {
        this.fromAddress = fromAddress;
        this.toAddress = toAddress;
        this.ccAddress = ccAddress;
        this.bccAddress = bccAddress;
        this.messageId = messageId;
        this.inReplyTo = inReplyTo;
        this.referencesHeader = referencesHeader;
    }

    public String getFromAddress() {
        return fromAddress;
    }

    public String getToAddress() {
        return toAddress;
    }

    public String getCcAddress() {
        return ccAddress;
    }

    public String getBccAddress() {
        return bccAddress;
    }

    public String getMessageId() {
        return messageId;
    }

    public String getInReplyTo() {
        return inReplyTo;
    }

    public String getReferencesHeader() {
        return referencesHeader;
    }

    /** The mail as the notification JSON that a conversation is stored from. */
    public JSONObject getJSONObject() {
        // org.json drops a key whose value is null, so a mail without Cc yields no cc key; Bcc and
        // In-Reply-To are never included.
        return new JSONObject().put("subject", subject).put("description", htmlContent).put("from", fromAddress).put("to", toAddress)
                .put("cc", ccAddress).put("message_id", messageId).put("user_id", userId);
    }
}
