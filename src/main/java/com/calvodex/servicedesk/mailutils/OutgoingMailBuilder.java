/*
 * Collects values in a map keyed by property name. build copies them into a new OutgoingMail, and
 * buildForNotification hands out a copy of the map itself. Setters chain and may be called in any
 * order, and a later call for the same property replaces the earlier value.
 */
package com.calvodex.servicedesk.mailutils;

import java.util.HashMap;
import java.util.Map;

/**
 * A mail to send (build), or the record of a notification that was sent (buildForNotification): who
 * sends it, to whom, its title and text, type, message id and the module instance it belongs to.
 */
public class OutgoingMailBuilder {

    /**
     * Only the typed setters write here, which is what makes the casts in build hold.
     */
    private final Map<String, Object> values = new HashMap<>();

    public OutgoingMailBuilder setSenderId(Long senderId) {
        values.put("senderId", senderId);
        return this;
    }

    public OutgoingMailBuilder setTitle(String title) {
        values.put("title", title);
        return this;
    }

    public OutgoingMailBuilder setDescription(String description) {
        values.put("description", description);
        return this;
    }

    public OutgoingMailBuilder setNotificationType(String notificationType) {
        values.put("notificationType", notificationType);
        return this;
    }

    public OutgoingMailBuilder setMessageId(String messageId) {
        values.put("messageId", messageId);
        return this;
    }

    public OutgoingMailBuilder setToAddress(String toAddress) {
        values.put("toAddress", toAddress);
        return this;
    }

    public OutgoingMailBuilder setCcAddress(String ccAddress) {
        values.put("ccAddress", ccAddress);
        return this;
    }

    public OutgoingMailBuilder setModule(String module) {
        values.put("module", module);
        return this;
    }

    public OutgoingMailBuilder setModuleId(Long moduleId) {
        values.put("moduleId", moduleId);
        return this;
    }

    /** The notification record, by the names of its setters. */
    public Map<String, Object> buildForNotification() {
        // The copy holds only the properties whose setter was called, including any set to null;
        // later setter calls do not change a map already returned.
        return new HashMap<>(values);
    }

    public OutgoingMailBuilder setRecipientId(Long recipientId) {
        values.put("recipientId", recipientId);
        return this;
    }

    public OutgoingMailBuilder setContentType(String contentType) {
        values.put("contentType", contentType);
        return this;
    }

    /** The mail to send. */
    public OutgoingMail build() {
        OutgoingMail mail = new OutgoingMail();
        // Properties never set come out null.
        mail.senderId = (Long) values.get("senderId");
        mail.recipientId = (Long) values.get("recipientId");
        mail.title = (String) values.get("title");
        mail.description = (String) values.get("description");
        mail.notificationType = (String) values.get("notificationType");
        mail.messageId = (String) values.get("messageId");
        mail.toAddress = (String) values.get("toAddress");
        mail.ccAddress = (String) values.get("ccAddress");
        mail.module = (String) values.get("module");
        mail.moduleId = (Long) values.get("moduleId");
        // A missing or null content type keeps text/html: setContentType("text/plain") gives
        // text/plain, and no call gives text/html.
        if (values.get("contentType") != null) {
            mail.contentType = (String) values.get("contentType");
        }
        return mail;
    }
}
