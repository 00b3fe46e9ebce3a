/*
 * Plain data holder filled by OutgoingMailBuilder.build; contentType stays text/html unless the
 * builder supplies another.
 */
package com.calvodex.servicedesk.mailutils;

/** A mail to send, and after sending the notification to record for it. */
public class OutgoingMail {

    public String toAddress;
    public String ccAddress;
    public Long recipientId;
    public Long senderId;
    public String contentType = "text/html";
    public String title;
    public String description;
    public String notificationType;
    public String module;
    public Long moduleId;
    public String messageId;
    public String inReplyTo;
}
