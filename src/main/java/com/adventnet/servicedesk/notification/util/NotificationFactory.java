package com.adventnet.servicedesk.notification.util;

import java.util.Map;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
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
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Sends the program's mail and records it as notifications. The mail server is a folder: each mail is
 * written as an .eml file to the outbox folder (setting mail.outbox, by default server.home/mail/outbox).
 */
public class NotificationFactory {

    private static final Logger logger = Logger.getLogger(NotificationFactory.class.getName());
    private static NotificationFactory instance;

    public static synchronized NotificationFactory getInstance() {
        if (instance == null) {
            instance = new NotificationFactory();
        }
        return instance;
    }

    /** Writes the mail to the outbox; returns its message id, or null when it has no recipient. */
    public String sendMailNotification(String toAddress, String subject, String content, String ccAddress, String contentType, String bccAddress,
            String fromAddress, Object attachments, String inReplyTo) throws Exception {
        if (toAddress == null || toAddress.trim().isEmpty()) {
            logger.log(Level.INFO, "No recipient for the mail {0}; nothing sent", subject);
            return null;
        }
        String messageId = "<" + UUID.randomUUID() + "@servicedesk>";
        StringBuilder mail = new StringBuilder();
        mail.append("Message-ID: ").append(messageId).append("\r\n");
        mail.append("Date: ").append(new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss Z", Locale.ENGLISH).format(new Date())).append("\r\n");
        mail.append("From: ").append(fromAddress == null ? "servicedesk@localhost" : fromAddress).append("\r\n");
        mail.append("To: ").append(toAddress).append("\r\n");
        if (ccAddress != null && !ccAddress.isEmpty()) {
            mail.append("Cc: ").append(ccAddress).append("\r\n");
        }
        if (inReplyTo != null && !inReplyTo.isEmpty()) {
            mail.append("In-Reply-To: ").append(inReplyTo).append("\r\nReferences: ").append(inReplyTo).append("\r\n");
        }
        mail.append("Subject: ").append(subject == null ? "" : subject).append("\r\n");
        mail.append("MIME-Version: 1.0\r\nContent-Type: ").append(contentType == null ? "text/html" : contentType).append("; charset=UTF-8\r\n\r\n");
        mail.append(content == null ? "" : content);
        String folder = SDPServer.getSetting("mail.outbox");
        File outbox = folder == null || folder.isEmpty() ? new File(SDPServer.getSetting("server.home"), "mail" + File.separator + "outbox") : new File(folder);
        outbox.mkdirs();
        File file = new File(outbox, System.currentTimeMillis() + "-" + messageId.substring(1, 9) + ".eml");
        Files.write(file.toPath(), mail.toString().getBytes(StandardCharsets.UTF_8));
        logger.log(Level.INFO, "Mail {0} to {1} written to {2}", new Object[] {messageId, toAddress, file});
        return messageId;
    }

    /** Records a sent mail as a notification of its module (Notification rows). */
    public Long populateNotificationTable(Long senderId, Long recipientId, String title, String description, String notificationType, String messageId,
            String toAddress, String ccAddress, String bccAddress, Long moduleId, String module) throws Exception {
        Row row = new Row("Notification");
        row.set("SENDERID", senderId);
        row.set("RECIPIENTID", recipientId);
        row.set("TITLE", title);
        row.set("DESCRIPTION", description);
        row.set("NOTIFICATIONTYPE", notificationType);
        row.set("MESSAGEID", messageId);
        row.set("TOADDRESS", toAddress);
        row.set("CCADDRESS", ccAddress);
        row.set("MODULE", module);
        row.set("MODULEID", moduleId);
        row.set("NOTIFICATIONDATE", System.currentTimeMillis());
        DataObject dobj = DataAccessUtil.getInstance().constructDataObject();
        dobj.addRow(row);
        DataAccessUtil.getInstance().add(dobj);
        return row.getLong("NOTIFICATIONID");
    }

    /** The user's mail address ("E-Mail"), or null. */
    public String getNotifyToAddress(Long userId, String type) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("AaaUserContactInfo"));
        query.addJoin(new Join("AaaUserContactInfo", "AaaContactInfo", new String[] {"CONTACTINFO_ID"}, new String[] {"CONTACTINFO_ID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("AaaUserContactInfo", "*"));
        query.addSelectColumn(Column.getColumn("AaaContactInfo", "*"));
        query.setCriteria(new Criteria(Column.getColumn("AaaUserContactInfo", "USER_ID"), userId, 0));
        DataObject dob = DataAccessUtil.getInstance().get(query);
        return dob.containsTable("AaaContactInfo") ? (String) dob.getFirstRow("AaaContactInfo").get("EMAILID") : null;
    }

    /** The users to notify for the given user id, user id to address; empty when the user has none. */
    public Hashtable getUsersToNofity(Long userId, String type) throws Exception {
        Hashtable users = new Hashtable();
        String address = getNotifyToAddress(userId, type);
        if (address != null && !address.isEmpty()) {
            users.put(userId, address);
        }
        return users;
    }

    /** Writes the mail of a module's instance to the outbox (see the short form); returns its message id. */
    public String sendMailNotification(String fromAddress, String toAddress, String subject, String content, String ccAddress, String contentType,
            Object attachments, String bccAddress, String inReplyTo, Object headers, Object inlineImages, String module, Long entityId,
            boolean sendPartial) throws Exception {
        return sendMailNotification(toAddress, subject, content, ccAddress, contentType, bccAddress, fromAddress, attachments, inReplyTo);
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
}
