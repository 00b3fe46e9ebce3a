package com.calvodex.servicedesk.mailutils;

import java.util.HashMap;
import java.util.Map;

/**
 * The record of a notification that was sent: who sent it, to whom, its title and text, type, message
 * id and the module instance it belongs to.
 */
public class OutgoingMailBuilder {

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
        return new HashMap<>(values);
    }
}
