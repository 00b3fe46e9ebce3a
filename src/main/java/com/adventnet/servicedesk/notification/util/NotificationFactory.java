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

    /** Writes the mail to the outbox folder; gives its file. */
    public File sendMail(String to, String cc, String subject, String content, String contentType) throws Exception {
        File outbox = getOutbox();
        outbox.mkdirs();
        File mail = new File(outbox, System.currentTimeMillis() + "-" + System.nanoTime() + ".eml");
        StringBuilder eml = new StringBuilder();
        eml.append("Date: ").append(new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss Z", Locale.ENGLISH).format(new Date())).append("\r\n");
        eml.append("To: ").append(to).append("\r\n");
        if (cc != null && !cc.isEmpty()) {
            eml.append("Cc: ").append(cc).append("\r\n");
        }
        eml.append("Subject: ").append(subject == null ? "" : subject.replaceAll("[\r\n]+", " ")).append("\r\n");
        eml.append("MIME-Version: 1.0\r\n");
        eml.append("Content-Type: ").append(contentType == null ? "text/plain" : contentType).append("; charset=UTF-8\r\n\r\n");
        eml.append(content == null ? "" : content).append("\r\n");
        Files.write(mail.toPath(), eml.toString().getBytes(StandardCharsets.UTF_8));
        logger.log(Level.INFO, "Mail to {0} written to {1}", new Object[] {to, mail});
        return mail;
    }

    private File getOutbox() {
        String folder = SDPServer.getSetting("mail.outbox");
        return folder == null || folder.isEmpty() ? new File(SDDataManager.getInstance().getRootDir(), "mail/outbox") : new File(folder);
    }
}
