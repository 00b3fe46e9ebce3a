package com.adventnet.servicedesk.notification.util;

import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.calvodex.servicedesk.server.SDPServer;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;

// PLACEHOLDER: replaced by the mail branch's NotificationFactory at merge
public class NotificationFactory {

    private static NotificationFactory notificationFactory = null;

    public static synchronized NotificationFactory getInstance() {
        if (notificationFactory == null) {
            notificationFactory = new NotificationFactory();
        }
        return notificationFactory;
    }

    public String sendMailNotification(String from, String toAddress, String subject, String content, String ccAddress, String contentType,
            Object a1, Object a2, Object a3, Object a4, Object a5, String module, Long entityID, boolean sendPartial) throws Exception {
        if (!HdServiceDeskUtil.getInstance().isOutgoingMailConfigured()) {
            throw new IllegalStateException("No outbox");
        }
        String messageId = "<" + UUID.randomUUID() + "@servicedesk>";
        File outbox = new File(SDPServer.getSetting("mail.outbox"));
        outbox.mkdirs();
        String mail = "Message-ID: " + messageId + "\r\nTo: " + toAddress + "\r\nSubject: " + subject + "\r\nContent-Type: " + contentType + "; charset=UTF-8\r\n\r\n" + content + "\r\n";
        Files.write(new File(outbox, System.currentTimeMillis() + ".eml").toPath(), mail.getBytes(StandardCharsets.UTF_8));
        return messageId;
    }
}
