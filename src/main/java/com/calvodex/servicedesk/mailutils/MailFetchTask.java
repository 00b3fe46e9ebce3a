/*
 * Processes the inbox one .eml file at a time, in name order. Each file is parsed into an
 * IncomingMail, and the thread gets a helpdesk and an acting user. The mail is routed by whether
 * the approval lookup found anything, and the file then moves to the processed or failed folder.
 * The thread-local helpdesk and user are saved before handling and put back afterwards, and the
 * SDPThreadLocal map lives for one mail only.
 */
package com.calvodex.servicedesk.mailutils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.utils.UserAPIUtil;
import com.calvodex.servicedesk.mail.core.IncomingMail;
import com.calvodex.servicedesk.sdpai.utils.AIUtil;
import com.calvodex.servicedesk.utils.SDPThreadLocal;
import jakarta.mail.Address;
import jakarta.mail.Message;
import jakarta.mail.Multipart;
import jakarta.mail.Part;
import jakarta.mail.Session;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONObject;
import org.jsoup.nodes.Entities;

/**
 * The mail fetch: the task of the MailFetchCheckerTemplate schedule. Each .eml file in the inbox folder
 * (setting mail.inbox) is parsed into an IncomingMail and handed to ApprovalMailHandler when it answers
 * an approval mail, else to DefaultMailHandler. A handled file moves to the processed folder, one that
 * fails to the failed folder.
 */
public class MailFetchTask implements Task {

    private static final Logger logger = Logger.getLogger(MailFetchTask.class.getName());

    @Override
    public void executeTask(TaskContext taskContext) throws TaskExecutionException {
        // listFiles returns null when the folder is missing or unreadable, and then the run does
        // nothing.
        File[] files = NotificationFactory.getMailFolder("inbox").listFiles((dir, name) -> name.endsWith(".eml"));
        if (files == null) {
            return;
        }
        // The order listFiles gives is unspecified; sorting makes it name order.
        Arrays.sort(files);
        for (File file : files) {
            String folder = "processed";
            try {
                handleMail(file);
            } catch (Exception e) {
                // A failure is logged and does not stop the loop; it only decides the folder the
                // file moves to.
                folder = "failed";
                logger.log(Level.WARNING, "The mail " + file.getName() + " could not be handled", e);
            }
            try {
                // REPLACE_EXISTING overwrites a file of the same name already in the target
                // folder.
                Files.move(file.toPath(), new File(NotificationFactory.getMailFolder(folder), file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
            } catch (Exception e) {
                // Throwing ends the run, leaving this file and all later ones in the inbox for the
                // next run.
                throw new TaskExecutionException("The mail " + file + " cannot leave the inbox", e);
            }
        }
    }

    @Override
    public void stopTask() {
    }

    private void handleMail(File file) throws Exception {
        IncomingMail incomingMail;
        try (InputStream in = new FileInputStream(file)) {
            incomingMail = parse(new MimeMessage(Session.getInstance(new Properties()), in));
        }
        // Saved so that the finally block can restore whatever the thread carried before this
        // mail.
        Long helpdeskId = MDHThreadLocal.getHelpdesk();
        Long userId = MDHThreadLocal.getUserId();
        if (helpdeskId == null) {
            MDHThreadLocal.setHelpdeskId(MDHSettings.getInstance().getDefaultHelpdeskId());
        }
        // An unknown sender is added as a user, except for a bounce, which keeps a null userId.
        if (incomingMail.userId == null && incomingMail.getFromAddress() != null && !incomingMail.isBouncedMail) {
            incomingMail.userId = UserAPIUtil.getInstance().addOrAssociateUserIntoInstance(new JSONObject().put("email_id", incomingMail.getFromAddress()), true);
        }
        // A bounce's sender is no user: its mail is handled as the system user.
        MDHThreadLocal.setUserId(incomingMail.userId != null ? incomingMail.userId : ServiceDeskUtil.getInstance().getSystemUser());
        // A fresh map per mail, so bounce flags never carry over to the next file; it is removed
        // in the finally block.
        SDPThreadLocal.set(new HashMap());
        try {
            if (incomingMail.isBouncedMail) {
                SDPThreadLocal.get().put("isBouncedMail", true);
                SDPThreadLocal.get().put("bouncedMailSubject", incomingMail.subject);
            }
            ApprovalMailHandler approvalHandler = ApprovalMailHandler.getInstance();
            incomingMail.approvalMap = approvalHandler.getApprovalId(incomingMail);
            if (incomingMail.approvalMap.isEmpty()) {
                DefaultMailHandler.getInstance().handleMailObject(incomingMail);
            } else {
                // These flags are set only for approval replies, so on the default path
                // isApproverReply stays false.
                incomingMail.isApproverReply = true;
                incomingMail.isApprovalViaZiaEnabled = Boolean.TRUE.equals(AIUtil.isZiaApprovalEnabled());
                approvalHandler.handleMailObject(incomingMail);
            }
        } finally {
            SDPThreadLocal.remove();
            MDHThreadLocal.setHelpdeskId(helpdeskId);
            MDHThreadLocal.setUserId(userId);
        }
    }

    /** The mail's headers and content, the sending user and the notifications it refers to. */
    IncomingMail parse(MimeMessage message) throws Exception {
        // With a null delimiter only the first In-Reply-To value is read, while repeated
        // References headers are joined with spaces so that every id is looked up.
        String inReplyTo = message.getHeader("In-Reply-To", null);
        String references = message.getHeader("References", " ");
        IncomingMail mail = new IncomingMail(addresses(message.getFrom()), addresses(message.getRecipients(Message.RecipientType.TO)),
                addresses(message.getRecipients(Message.RecipientType.CC)), addresses(message.getRecipients(Message.RecipientType.BCC)),
                message.getMessageID(), inReplyTo == null ? null : inReplyTo.trim(), references == null ? null : references.trim());
        mail.subject = message.getSubject();
        mail.htmlContent = content(message);
        mail.userId = ServiceDeskUtil.getInstance().getUserIdForMail(mail.getFromAddress());
        String from = mail.getFromAddress() == null ? "" : mail.getFromAddress().toLowerCase();
        String autoSubmitted = message.getHeader("Auto-Submitted", null);
        // Any Auto-Submitted value other than "no" counts, so "auto-replied" marks the mail
        // bounced, as a mailer-daemon or postmaster sender or a multipart/report does.
        mail.isBouncedMail = from.startsWith("mailer-daemon@") || from.startsWith("postmaster@") || message.isMimeType("multipart/report")
                || (autoSubmitted != null && !"no".equalsIgnoreCase(autoSubmitted.trim()));
        mail.notificationIdForReplyId = getNotificationId(mail.getInReplyTo());
        mail.notificationIdForMessageId = getNotificationId(mail.getMessageId());
        if (mail.getReferencesHeader() != null) {
            // A later hit overwrites an earlier one, so the last match wins: for "<a> <b> <c>"
            // where a and b match, b's id is kept.
            for (String reference : mail.getReferencesHeader().split("\\s+")) {
                Long id = getNotificationId(reference);
                mail.notificationIdForReferenceId = id != null ? id : mail.notificationIdForReferenceId;
            }
        }
        return mail;
    }

    private Long getNotificationId(String messageId) throws Exception {
        if (messageId == null || messageId.isEmpty()) {
            return null;
        }
        // A request's mails received are its conversations (RequestNotification), those sent are Notification rows.
        for (String table : new String[] {"RequestNotification", "Notification"}) {
            // The first matching row's NOTIFICATIONID is returned, so Notification is searched
            // only when RequestNotification has none.
            DataObject dob = DataAccessUtil.getInstance().get(table, new Criteria(Column.getColumn(table, "MESSAGEID"), messageId, 0));
            if (dob.containsTable(table)) {
                return (Long) dob.getFirstRow(table).get("NOTIFICATIONID");
            }
        }
        return null;
    }

    private static String addresses(Address[] addresses) {
        // An absent or empty header gives null rather than an empty string.
        if (addresses == null || addresses.length == 0) {
            return null;
        }
        StringBuilder list = new StringBuilder();
        for (Address address : addresses) {
            // Only the bare address of each InternetAddress is kept, without its personal name,
            // joined by commas.
            list.append(list.length() > 0 ? "," : "").append(address instanceof InternetAddress ? ((InternetAddress) address).getAddress() : address.toString());
        }
        return list.toString();
    }

    /** The HTML part, else the text part as HTML. */
    private static String content(Part part) throws Exception {
        if (part.isMimeType("text/html")) {
            return (String) part.getContent();
        }
        if (part.isMimeType("text/plain")) {
            // The text is escaped first, so "a<b\r\nc" becomes "a&lt;b<br>c".
            return Entities.escape((String) part.getContent()).replace("\r\n", "\n").replace("\n", "<br>");
        }
        if (part.isMimeType("multipart/*")) {
            Multipart multipart = (Multipart) part.getContent();
            String text = null;
            for (int i = 0; i < multipart.getCount(); i++) {
                Part child = multipart.getBodyPart(i);
                // Parts marked as attachments never supply the body.
                if (Part.ATTACHMENT.equalsIgnoreCase(child.getDisposition())) {
                    continue;
                }
                String childContent = content(child);
                // An html child ends the search. A nested multipart's result, even HTML, is only a
                // fallback, because that child itself is not text/html.
                if (child.isMimeType("text/html")) {
                    return childContent;
                }
                // The first child with non-null content is the fallback when no html child
                // follows.
                text = text == null ? childContent : text;
            }
            return text;
        }
        return null;
    }
}
