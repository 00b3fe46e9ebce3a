package com.calvodex.servicedesk.mailutils;

/** Builds an {@link OutgoingMail}. */
public class OutgoingMailBuilder {

    private final OutgoingMail mail = new OutgoingMail();

    public OutgoingMailBuilder setToAddress(String toAddress) {
        mail.toAddress = toAddress;
        return this;
    }

    public OutgoingMailBuilder setCcAddress(String ccAddress) {
        mail.ccAddress = ccAddress;
        return this;
    }

    public OutgoingMailBuilder setRecipientId(Long recipientId) {
        mail.recipientId = recipientId;
        return this;
    }

    public OutgoingMailBuilder setSenderId(Long senderId) {
        mail.senderId = senderId;
        return this;
    }

    public OutgoingMailBuilder setContentType(String contentType) {
        mail.contentType = contentType;
        return this;
    }

    public OutgoingMailBuilder setTitle(String title) {
        mail.title = title;
        return this;
    }

    public OutgoingMailBuilder setDescription(String description) {
        mail.description = description;
        return this;
    }

    public OutgoingMailBuilder setNotificationType(String notificationType) {
        mail.notificationType = notificationType;
        return this;
    }

    public OutgoingMailBuilder setModule(String module) {
        mail.module = module;
        return this;
    }

    public OutgoingMailBuilder setModuleId(Long moduleId) {
        mail.moduleId = moduleId;
        return this;
    }

    public OutgoingMailBuilder setMessageId(String messageId) {
        mail.messageId = messageId;
        return this;
    }

    /** The mail to send. */
    public OutgoingMail build() {
        return mail;
    }

    /** A mail already sent (it carries its message id), to record as a notification. */
    public OutgoingMail buildForNotification() {
        return mail;
    }
}
