package com.adventnet.servicedesk.notification.util;

import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.calvodex.servicedesk.server.SDPServer;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Sends notifications. The mail server is a folder: each mail is written as an .eml file to the
 * outbox folder (setting mail.outbox, by default mail/outbox under the server root).
 */
public class NotificationFactory {

    private static Logger logger = Logger.getLogger(NotificationFactory.class.getName());
    private static NotificationFactory notificationFactory;

    public static synchronized NotificationFactory getInstance() {
        if (notificationFactory == null) {
            notificationFactory = new NotificationFactory();
        }
        return notificationFactory;
    }

    /** The user's address for the kind of notification: the e-mail address for E-Mail; none for SMS (no phone numbers are kept). */
    public String getNotifyToAddress(Long userId, String type) throws Exception {
        if (!"E-Mail".equals(type)) {
            return null;
        }
        return HdServiceDeskUtil.getInstance().getUserEMailID(userId);
    }

    /** Writes the mail to the outbox; returns its message id. */
    public String sendMailNotification(String from, String toAddress, String subject, String content, String ccAddress, String contentType,
            Object attachments, Object bccAddress, Object replyTo, Object headers, Object inlineImages, String module, Long entityId,
            boolean sendPartial) throws Exception {
        String messageId = "<" + UUID.randomUUID() + "@servicedesk>";
        StringBuilder eml = new StringBuilder();
        eml.append("Message-ID: ").append(messageId).append("\r\n");
        eml.append("Date: ").append(new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss Z", Locale.ENGLISH).format(new Date())).append("\r\n");
        eml.append("From: ").append(from == null ? "servicedesk@localhost" : from).append("\r\n");
        eml.append("To: ").append(toAddress == null ? "" : toAddress).append("\r\n");
        if (ccAddress != null) {
            eml.append("Cc: ").append(ccAddress).append("\r\n");
        }
        eml.append("Subject: ").append(subject).append("\r\n");
        eml.append("X-Module: ").append(module).append(' ').append(entityId).append("\r\n");
        eml.append("MIME-Version: 1.0\r\nContent-Type: ").append(contentType == null ? "text/plain" : contentType).append("; charset=UTF-8\r\n\r\n");
        eml.append(content);
        File outbox = getOutbox();
        outbox.mkdirs();
        Files.write(new File(outbox, System.currentTimeMillis() + "-" + UUID.randomUUID() + ".eml").toPath(), eml.toString().getBytes(StandardCharsets.UTF_8));
        logger.log(Level.INFO, "Mail \"{0}\" written to the outbox for {1}", new Object[] {subject, toAddress});
        return messageId;
    }

    private File getOutbox() {
        String folder = SDPServer.getSetting("mail.outbox");
        return folder == null || folder.isEmpty() ? new File(SDDataManager.getInstance().getRootDir(), "mail/outbox") : new File(folder);
    }
}
