package com.adventnet.servicedesk.notification.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.servicedesk.mailutils.OutgoingMail;
import com.calvodex.servicedesk.server.SDPServer;
import jakarta.mail.Message;
import jakarta.mail.Session;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONObject;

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

    /** A mail folder setting (mail.inbox, mail.outbox); empty means server.home/mail/(inbox|outbox). */
    public static File getMailFolder(String setting) {
        String path = SDPServer.getSetting("mail." + setting);
        File folder = path == null || path.isEmpty() ? new File(SDPServer.getSetting("server.home"), "mail" + File.separator + setting) : new File(path);
        folder.mkdirs();
        return folder.getAbsoluteFile();
    }

    /** Writes the mail to the outbox; returns its message id. */
    public String sendMail(OutgoingMail mail) throws Exception {
        return writeMail(mail.toAddress, mail.ccAddress, null, mail.title, mail.description, mail.contentType, mail.inReplyTo, "E-Mail");
    }

    public String sendMailNotification(String toAddress, String subject, String content, String ccAddress, String contentType, String bccAddress,
            String fromAddress, Object attachments, String inReplyTo) throws Exception {
        return writeMail(toAddress, ccAddress, bccAddress, subject, content, contentType, inReplyTo, "E-Mail");
    }

    public String sendMailNotification(String fromAddress, String toAddress, String subject, String content, String ccAddress, String contentType,
            String bccAddress, Object attachments, String inReplyTo, String references, Object headers, String module, Long entityId, boolean sendPartial)
            throws Exception {
        return writeMail(toAddress, ccAddress, bccAddress, subject, content, contentType, inReplyTo, "E-Mail");
    }

    /** There is no SMS gateway: the text message is written to the outbox like a mail, marked as SMS. */
    public String sendSMSNotification(String module, Long entityId, String toAddress, String subject, String content, Long senderId) throws Exception {
        return writeMail(toAddress, null, null, subject, content, "text/plain", null, "SMS");
    }

    private String writeMail(String to, String cc, String bcc, String subject, String content, String contentType, String inReplyTo, String mode)
            throws Exception {
        if (to == null || to.trim().isEmpty()) {
            logger.log(Level.INFO, "No recipient for the mail {0}; nothing sent", subject);
            return null;
        }
        MimeMessage message = new MimeMessage(Session.getInstance(new Properties()));
        String from = SDPServer.getSetting("mail.from");
        message.setFrom(new InternetAddress(from == null || from.isEmpty() ? "servicedesk@localhost" : from));
        message.setRecipients(Message.RecipientType.TO, "SMS".equals(mode) ? new InternetAddress[] {new InternetAddress(to.trim() + "@sms", false)} : InternetAddress.parse(to));
        if (cc != null && !cc.trim().isEmpty()) {
            message.setRecipients(Message.RecipientType.CC, InternetAddress.parse(cc));
        }
        if (bcc != null && !bcc.trim().isEmpty()) {
            message.setRecipients(Message.RecipientType.BCC, InternetAddress.parse(bcc));
        }
        message.setSubject(subject == null ? "" : subject, "UTF-8");
        message.setContent(content == null ? "" : content, (contentType == null ? "text/html" : contentType) + "; charset=UTF-8");
        message.setSentDate(new Date());
        message.saveChanges();
        String messageId = "<" + UUID.randomUUID() + "@servicedesk>";
        message.setHeader("Message-ID", messageId);
        if (inReplyTo != null && !inReplyTo.isEmpty()) {
            message.setHeader("In-Reply-To", inReplyTo);
            message.setHeader("References", inReplyTo);
        }
        File file = new File(getMailFolder("outbox"), System.currentTimeMillis() + "-" + messageId.substring(1, 9) + ("SMS".equals(mode) ? ".sms.eml" : ".eml"));
        try (OutputStream out = new FileOutputStream(file)) {
            message.writeTo(out);
        }
        logger.log(Level.INFO, "Mail {0} to {1} written to {2}", new Object[] {messageId, to, file});
        return messageId;
    }

    /** Records a sent mail as a notification of its module (for requests, also in Notify_WorkOrder). */
    public Long populateNotificationWithModule(OutgoingMail mail) throws Exception {
        return addNotification(mail.senderId, mail.recipientId, mail.title, mail.description, mail.notificationType, mail.messageId, mail.toAddress,
                mail.ccAddress, mail.module, mail.moduleId);
    }

    public Long populateNotificationTable(Long senderId, Long recipientId, String title, String description, String notificationType, String messageId,
            String toAddress, String ccAddress, String bccAddress, Long moduleId, String module) throws Exception {
        return addNotification(senderId, recipientId, title, description, notificationType, messageId, toAddress, ccAddress, module, moduleId);
    }

    /** Stores a received mail (the JSON of an IncomingMail) as a notification of the module's entity. */
    public Long persistMailNotificationJSON(JSONObject mailJSON, String notificationType, String module, Long entityId) throws Exception {
        return addNotification(mailJSON.optLong("user_id", 0) == 0 ? null : mailJSON.getLong("user_id"), null, mailJSON.optString("subject", null),
                mailJSON.optString("description", null), notificationType, mailJSON.optString("message_id", null), mailJSON.optString("to", null),
                mailJSON.optString("cc", null), module, entityId);
    }

    private Long addNotification(Long senderId, Long recipientId, String title, String description, String type, String messageId, String to, String cc,
            String module, Long moduleId) throws Exception {
        Row row = new Row("Notification");
        row.set("SENDERID", senderId);
        row.set("RECIPIENTID", recipientId);
        row.set("TITLE", title);
        row.set("DESCRIPTION", description);
        row.set("NOTIFICATIONTYPE", type);
        row.set("MESSAGEID", messageId);
        row.set("TOADDRESS", to);
        row.set("CCADDRESS", cc);
        row.set("MODULE", module);
        row.set("MODULEID", moduleId);
        row.set("NOTIFICATIONDATE", System.currentTimeMillis());
        DataObject dob = DataAccess.constructDataObject();
        dob.addRow(row);
        if ("Request".equalsIgnoreCase(module) && moduleId != null) {
            Row notifyRow = new Row("Notify_WorkOrder");
            notifyRow.set("NOTIFICATIONID", row.get("NOTIFICATIONID"));
            notifyRow.set("WORKORDERID", moduleId);
            dob.addRow(notifyRow);
        }
        DataAccess.add(dob);
        return (Long) row.get("NOTIFICATIONID");
    }

    /** Subject and content of a notification template, its $Name placeholders replaced from the values given. */
    public String[] getNotificationContent(String notificationType, Map values) throws Exception {
        DataObject dob = DataAccessUtil.getInstance().get("NotificationContent", new Criteria(Column.getColumn("NotificationContent", "NOTIFICATIONTYPE"), notificationType, 0));
        if (dob.isEmpty()) {
            return new String[] {null, null};
        }
        Row row = dob.getFirstRow("NotificationContent");
        return new String[] {replace((String) row.get("SUBJECT"), values), replace((String) row.get("CONTENT"), values)};
    }

    private String replace(String text, Map values) {
        if (text != null && values != null) {
            for (Object key : values.keySet()) {
                text = text.replace("$" + key, String.valueOf(values.get(key)));
            }
        }
        return text;
    }

    /** The user's mail address ("E-Mail") or mobile number ("SMS"), or null. */
    public String getNotifyToAddress(Long userId, String type) throws Exception {
        if (userId == null) {
            return null;
        }
        SelectQueryImpl query = new SelectQueryImpl(Table.getTable("AaaUserContactInfo"));
        query.addJoin(new Join("AaaUserContactInfo", "AaaContactInfo", new String[] {"CONTACTINFO_ID"}, new String[] {"CONTACTINFO_ID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("AaaUserContactInfo", "*"));
        query.addSelectColumn(Column.getColumn("AaaContactInfo", "*"));
        query.setCriteria(new Criteria(Column.getColumn("AaaUserContactInfo", "USER_ID"), userId, 0));
        DataObject dob = DataAccessUtil.getInstance().get(query);
        if (!dob.containsTable("AaaContactInfo")) {
            return null;
        }
        return (String) dob.getFirstRow("AaaContactInfo").get("SMS".equalsIgnoreCase(type) ? "MOBILE" : "EMAILID");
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
}
