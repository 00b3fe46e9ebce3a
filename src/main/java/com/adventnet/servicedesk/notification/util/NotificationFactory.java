/*
 * Sends mail by writing each message as a UTF-8 .eml file into a folder, and records mail as
 * notification rows. sendMailNotification builds the headers and body itself, passing every header
 * value through header so that line breaks cannot split it, and returns a generated Message-ID.
 * Callers pass that id to populateNotificationTable, which stores a request's mail as three linked
 * rows and any other module's mail as a single Notification row. getMailFolder resolves and
 * creates the folders from settings. getNotificationContent fills template placeholders through
 * replace.
 */
package com.adventnet.servicedesk.notification.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.servicedesk.mailutils.OutgoingMail;
import com.calvodex.servicedesk.server.SDPServer;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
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

    /**
     * Creates the single shared instance on first use; the method is synchronized so that
     * concurrent first calls cannot create two.
     */
    public static synchronized NotificationFactory getInstance() {
        if (instance == null) {
            instance = new NotificationFactory();
        }
        return instance;
    }

    /** Writes the mail to the outbox; returns its message id, or null when it has no recipient. */
    public String sendMailNotification(String toAddress, String subject, String content, String ccAddress, String contentType, String bccAddress,
            String fromAddress, Object attachments, String inReplyTo) throws Exception {
        // A null, empty or blank recipient writes no file and returns null, so callers that store
        // the returned id must allow for null.
        if (toAddress == null || toAddress.trim().isEmpty()) {
            logger.log(Level.INFO, "No recipient for the mail {0}; nothing sent", subject);
            return null;
        }
        // The id has the form <uuid@servicedesk>, for example <3f2a9c1e-...@servicedesk>; the same
        // string, angle brackets included, goes into the header and is returned.
        String messageId = "<" + UUID.randomUUID() + "@servicedesk>";
        StringBuilder mail = new StringBuilder();
        mail.append("Message-ID: ").append(messageId).append("\r\n");
        // Locale.ENGLISH keeps the day and month names in English whatever the server's default
        // locale is, as mail date headers require.
        mail.append("Date: ").append(new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss Z", Locale.ENGLISH).format(new Date())).append("\r\n");
        // An explicit sender wins; otherwise the mail.from setting is used, and if that is missing
        // or empty the fixed local address is used.
        String from = fromAddress != null ? fromAddress : SDPServer.getSetting("mail.from");
        mail.append("From: ").append(from == null || from.isEmpty() ? "servicedesk@localhost" : from).append("\r\n");
        mail.append("To: ").append(header(toAddress)).append("\r\n");
        if (ccAddress != null && !ccAddress.isEmpty()) {
            mail.append("Cc: ").append(header(ccAddress)).append("\r\n");
        }
        if (bccAddress != null && !bccAddress.isEmpty()) {
            // Bcc is written into the file like any other header.
            mail.append("Bcc: ").append(header(bccAddress)).append("\r\n");
        }
        if (inReplyTo != null && !inReplyTo.isEmpty()) {
            // A reply gets the same value in both In-Reply-To and References, which ties it to the
            // earlier message's thread.
            mail.append("In-Reply-To: ").append(header(inReplyTo)).append("\r\nReferences: ").append(header(inReplyTo)).append("\r\n");
        }
        mail.append("Subject: ").append(subject == null ? "" : header(subject)).append("\r\n");
        // The declared charset matches the UTF-8 bytes written below. The empty line ends the
        // headers, so everything appended after it is the body.
        mail.append("MIME-Version: 1.0\r\nContent-Type: ").append(contentType == null ? "text/html" : contentType).append("; charset=UTF-8\r\n\r\n");
        mail.append(content == null ? "" : content);
        // The name is the current time in milliseconds, a dash and the first eight characters of
        // the id after the opening bracket, the start of the UUID. For example <3f2a9c1e-...>
        // gives 1700000000000-3f2a9c1e.eml.
        File file = new File(getMailFolder("outbox"), System.currentTimeMillis() + "-" + messageId.substring(1, 9) + ".eml");
        Files.write(file.toPath(), mail.toString().getBytes(StandardCharsets.UTF_8));
        logger.log(Level.INFO, "Mail {0} to {1} written to {2}", new Object[] {messageId, toAddress, file});
        return messageId;
    }

    /** Records a mail as a notification of its module: a Notification row, for a request a request_notification (Notify_WorkOrder, RequestNotification). */
    public Long populateNotificationTable(Long senderId, Long recipientId, String title, String description, String notificationType, String messageId,
            String toAddress, String ccAddress, String bccAddress, Long moduleId, String module) throws Exception {
        DataObject dobj = DataAccessUtil.getInstance().constructDataObject();
        Row row;
        // The match on module ignores case, so "request" also takes this branch, but only when
        // moduleId is given; otherwise the mail becomes a plain Notification row.
        if ("Request".equalsIgnoreCase(module) && moduleId != null) {
            // A request's mails are its notifications (the request_notification entity).
            row = new Row("Notify_WorkOrder");
            row.set("WORKORDERID", moduleId);
            Row notification = new Row("RequestNotification");
            // All three rows share the NOTIFICATIONID read from the Notify_WorkOrder row before
            // anything is stored, which is what links them when they are added together.
            notification.set("NOTIFICATIONID", row.get("NOTIFICATIONID"));
            notification.set("NOTIFICATIONTYPE", notificationType);
            notification.set("SENDERID", senderId);
            notification.set("SUBJECT", title);
            notification.set("RECIPIENTS", toAddress);
            notification.set("TOADDRESS", toAddress);
            notification.set("CCADDRESS", ccAddress);
            notification.set("MESSAGEID", messageId);
            notification.set("MODE", "E-Mail");
            notification.set("NOTIFICATIONDATE", System.currentTimeMillis());
            Row content = new Row("RequestNotificationToDesc");
            content.set("NOTIFICATIONID", row.get("NOTIFICATIONID"));
            content.set("DESCRIPTION", description);
            dobj.addRow(row);
            dobj.addRow(notification);
            dobj.addRow(content);
        } else {
            row = new Row("Notification");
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
            dobj.addRow(row);
        }
        DataAccessUtil.getInstance().add(dobj);
        // On the request branch this is the Notify_WorkOrder row's id, which the other two rows
        // share.
        return row.getLong("NOTIFICATIONID");
    }

    /** The user's mail address ("E-Mail") or mobile number ("SMS"), or null. */
    public String getNotifyToAddress(Long userId, String type) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("AaaUserContactInfo"));
        query.addJoin(new Join("AaaUserContactInfo", "AaaContactInfo", new String[] {"CONTACTINFO_ID"}, new String[] {"CONTACTINFO_ID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("AaaUserContactInfo", "*"));
        query.addSelectColumn(Column.getColumn("AaaContactInfo", "*"));
        query.setCriteria(new Criteria(Column.getColumn("AaaUserContactInfo", "USER_ID"), userId, 0));
        DataObject dob = DataAccessUtil.getInstance().get(query);
        // A type of "SMS", in any case, reads MOBILE; any other type reads EMAILID. Only the first
        // joined contact row is used, and a user with no contact info gives null.
        return dob.containsTable("AaaContactInfo") ? (String) dob.getFirstRow("AaaContactInfo").get("SMS".equalsIgnoreCase(type) ? "MOBILE" : "EMAILID") : null;
    }

    /** The users to notify for the given user id, user id to address; empty when the user has none. */
    public Hashtable getUsersToNofity(Long userId, String type) throws Exception {
        // Hashtable does not accept a null value, so the check below also keeps put from throwing
        // when the user has no address.
        Hashtable users = new Hashtable();
        String address = getNotifyToAddress(userId, type);
        if (address != null && !address.isEmpty()) {
            users.put(userId, address);
        }
        return users;
    }

    /** A mail folder setting (mail.inbox, mail.outbox); empty means server.home/mail/(inbox|outbox|processed|failed). */
    public static File getMailFolder(String setting) {
        String path = SDPServer.getSetting("mail." + setting);
        // For example, with mail.outbox unset and server.home set to /opt/sd, the folder is
        // /opt/sd/mail/outbox. If server.home is also unset, the File constructor treats the child
        // alone as the path, relative to the working directory.
        File folder = path == null || path.isEmpty() ? new File(SDPServer.getSetting("server.home"), "mail" + File.separator + setting) : new File(path);
        // The folder is created on every call, so writers never have to check that it exists; the
        // result is absolute whatever the setting was.
        folder.mkdirs();
        return folder.getAbsoluteFile();
    }

    /** Writes the mail to the outbox; returns its message id. */
    public String sendMail(OutgoingMail mail) throws Exception {
        // The mail's own sender is not passed, so the From line comes from the mail.from setting
        // or the fixed default.
        return sendMailNotification(mail.toAddress, mail.title, mail.description, mail.ccAddress, mail.contentType, null, null, null, mail.inReplyTo);
    }

    /** Records a sent mail as a notification of its module. */
    public Long populateNotificationWithModule(OutgoingMail mail) throws Exception {
        return populateNotificationTable(mail.senderId, mail.recipientId, mail.title, mail.description, mail.notificationType, mail.messageId, mail.toAddress,
                mail.ccAddress, null, mail.moduleId, mail.module);
    }

    /** Stores a received mail (the JSON of an IncomingMail) as a notification of the module's entity. */
    public Long persistMailNotificationJSON(JSONObject mailJSON, String notificationType, String module, Long entityId) throws Exception {
        // user_id becomes the sender only when the key is present; the other fields fall back to
        // null when absent, and no recipient id is recorded.
        return populateNotificationTable(mailJSON.has("user_id") ? mailJSON.getLong("user_id") : null, null, mailJSON.optString("subject", null),
                mailJSON.optString("description", null), notificationType, mailJSON.optString("message_id", null), mailJSON.optString("to", null),
                mailJSON.optString("cc", null), null, entityId, module);
    }

    /** Subject and content of a notification template, its $Name placeholders replaced from the values given. */
    public String[] getNotificationContent(String notificationType, Map values) throws Exception {
        // A missing template gives {null, null}, not an exception, so callers must check both
        // entries.
        Row row = DataAccessUtil.getInstance().get("NotificationContent", new Criteria(Column.getColumn("NotificationContent", "NOTIFICATIONTYPE"), notificationType, 0))
                .getFirstRow("NotificationContent");
        return row == null ? new String[] {null, null} : new String[] {replace((String) row.get("SUBJECT"), values), replace((String) row.get("CONTENT"), values)};
    }

    private static String header(String value) {
        // Every run of CR and LF becomes one space, so a value such as a subject with a line break
        // stays on its own header line and cannot start a new header.
        return value.replaceAll("[\\r\\n]+", " ");
    }

    /**
     * Keys are replaced in the map's iteration order, each as $ followed by the key. A null value
     * becomes the text "null". With keys Name and NameFull, replacing $Name first turns $NameFull
     * into the Name value followed by Full.
     */
    private static String replace(String text, Map values) {
        if (text != null && values != null) {
            for (Object key : values.keySet()) {
                text = text.replace("$" + key, String.valueOf(values.get(key)));
            }
        }
        return text;
    }

    /** Writes the mail of a module's instance to the outbox (see the short form); returns its message id. */
    public String sendMailNotification(String fromAddress, String toAddress, String subject, String content, String ccAddress, String contentType,
            Object attachments, String bccAddress, String inReplyTo, Object headers, Object inlineImages, String module, Long entityId,
            boolean sendPartial) throws Exception {
        // Forwards to the short form with the arguments reordered: fromAddress moves to its
        // position there and bccAddress is passed through.
        return sendMailNotification(toAddress, subject, content, ccAddress, contentType, bccAddress, fromAddress, attachments, inReplyTo);
    }

    /** No SMS gateway is configured: nothing is sent and no message id is returned. */
    public String sendSMSNotification(String module, Long entityId, String toAddress, String subject, String content, Long senderId) {
        logger.log(Level.WARNING, "No SMS gateway is configured; the SMS to {0} is not sent", toAddress);
        return null;
    }

    /** Records a sent notification of a release (module "Release"): a ReleaseNotification row linked by Notify_Release. */
    public void populateNotificationWithModule(Map<String, Object> notification) throws Exception {
        // The test is exact and case-sensitive, unlike the request test in
        // populateNotificationTable; any other module records nothing.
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
        // The link reads the id from the ReleaseNotification row before either is stored, so both
        // are added together in one data object.
        link.set("NOTIFICATIONID", row.get("NOTIFICATIONID"));
        link.set("RELEASEID", notification.get("moduleId"));
        dobj.addRow(link);
        DataAccessUtil.getInstance().add(dobj);
    }
}
