package com.adventnet.servicedesk.notification.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.servicedesk.server.SDPServer;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Sends notifications: a mail is written as an .eml file to the outbox folder (setting mail.outbox,
 * by default mail/outbox under the server root folder); a sent notification of a release is recorded
 * in ReleaseNotification and Notify_Release.
 */
public class NotificationFactory {

    private static Logger logger = Logger.getLogger(NotificationFactory.class.getName());
    private static NotificationFactory notificationFactory = null;

    public static synchronized NotificationFactory getInstance() {
        if (notificationFactory == null) {
            notificationFactory = new NotificationFactory();
        }
        return notificationFactory;
    }

    /** The outbox folder. */
    public static File getOutboxFolder() {
        String folder = SDPServer.getSetting("mail.outbox");
        return folder == null || folder.trim().isEmpty() ? new File(SDPServer.getSetting("server.home"), "mail/outbox") : new File(folder);
    }

    /** Writes the mail to the outbox; returns its message id. */
    public String sendMailNotification(String from, String toAddress, String subject, String content, String ccAddress, String contentType,
            Object attachments, Object bccAddress, Object replyTo, Object headers, Object inlineImages, String module, Long entityId,
            boolean sendPartial) throws Exception {
        String messageId = "<" + UUID.randomUUID() + "@servicedesk>";
        StringBuilder mail = new StringBuilder();
        mail.append("Message-ID: ").append(messageId).append("\r\n");
        mail.append("Date: ").append(new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss Z", Locale.ENGLISH).format(new Date())).append("\r\n");
        mail.append("From: ").append(from == null ? "servicedesk@localhost" : from).append("\r\n");
        mail.append("To: ").append(toAddress == null ? "" : toAddress).append("\r\n");
        if (ccAddress != null) {
            mail.append("Cc: ").append(ccAddress).append("\r\n");
        }
        mail.append("Subject: ").append(subject).append("\r\n");
        mail.append("X-Module: ").append(module).append(' ').append(entityId).append("\r\n");
        mail.append("MIME-Version: 1.0\r\nContent-Type: ").append(contentType == null ? "text/plain" : contentType).append("; charset=UTF-8\r\n\r\n");
        mail.append(content);
        File outbox = getOutboxFolder();
        outbox.mkdirs();
        String name = System.currentTimeMillis() + "-" + UUID.randomUUID();
        File written = Files.write(new File(outbox, name + ".tmp").toPath(), mail.toString().getBytes(StandardCharsets.UTF_8)).toFile();
        Files.move(written.toPath(), new File(outbox, name + ".eml").toPath(), StandardCopyOption.ATOMIC_MOVE);
        logger.log(Level.INFO, "Mail \"{0}\" written to the outbox for {1}", new Object[] {subject, toAddress});
        return messageId;
    }

    /** No SMS gateway is configured: nothing is sent and no message id is returned. */
    public String sendSMSNotification(String module, Long entityId, String toAddress, String subject, String content, Long senderId) {
        logger.log(Level.WARNING, "No SMS gateway is configured; the SMS to {0} is not sent", toAddress);
        return null;
    }

    /** Records a sent notification of a release (module "Release"): a ReleaseNotification row linked by Notify_Release. */
    public void populateNotificationWithModule(Map<String, Object> notification) throws Exception {
        if (!"Release".equals(notification.get("module"))) {
            return;
        }
        DataObject dobj = DataAccessUtil.getInstance().constructDataObject();
        Row row = new Row("ReleaseNotification");
        row.set("SENDERID", notification.get("senderId"));
        row.set("NOTIFICATIONTITLE", notification.get("title"));
        row.set("NOTIFICATIONDESC", notification.get("description"));
        row.set("NOTIFICATIONTYPE", notification.get("notificationType"));
        row.set("MESSAGEID", notification.get("messageId"));
        row.set("TOADDRESS", notification.get("toAddress"));
        row.set("NOTIFICATIONDATE", System.currentTimeMillis());
        row.set("HASATTACHMENT", Boolean.FALSE);
        dobj.addRow(row);
        Row link = new Row("Notify_Release");
        link.set("NOTIFICATIONID", row.get("NOTIFICATIONID"));
        link.set("RELEASEID", notification.get("moduleId"));
        dobj.addRow(link);
        DataAccessUtil.getInstance().add(dobj);
    }

    /** The mail address of the user, or null (for the mode "E-Mail"; no other mode has addresses here). */
    public String getNotifyToAddress(Long userId, String mode) throws Exception {
        if (!"E-Mail".equals(mode)) {
            return null;
        }
        SelectQuery query = new SelectQueryImpl(Table.getTable("AaaUserContactInfo"));
        query.addJoin(new Join("AaaUserContactInfo", "AaaContactInfo", new String[] {"CONTACTINFO_ID"}, new String[] {"CONTACTINFO_ID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("AaaContactInfo", "*"));
        query.addSelectColumn(Column.getColumn("AaaUserContactInfo", "*"));
        query.setCriteria(new Criteria(Column.getColumn("AaaUserContactInfo", "USER_ID"), userId, QueryConstants.EQUAL));
        return (String) DataAccessUtil.getInstance().get(query).getFirstValue("AaaContactInfo", "EMAILID");
    }
}
