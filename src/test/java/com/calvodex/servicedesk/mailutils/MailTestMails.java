/*
 * Test helpers that put raw mails into the inbox folder, run the fetch task at once and report
 * where each mail ended, create open requests from such mails, and search the outbox files by
 * text.
 */
package com.calvodex.servicedesk.mailutils;

import static com.calvodex.servicedesk.server.SDPTestContext.value;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/** Mails for the mail tests: put into the inbox and fetched as the scheduler fetches them; the outbox read back. */
final class MailTestMails {

    /**
     * Holds only static helpers, so it is never instantiated.
     */
    private MailTestMails() {
    }

    /** A mail with the headers given as name, value, ... and the HTML body; fetched at once; returns the folder it ended in. */
    static String deliver(String body, String... headers) throws Exception {
        StringBuilder mail = new StringBuilder("To: servicedesk@localhost\r\n");
        // Headers come as name and value pairs; a pair whose value is null is left out, which lets
        // callers pass optional headers.
        for (int i = 0; i < headers.length; i += 2) {
            if (headers[i + 1] != null) {
                mail.append(headers[i]).append(": ").append(headers[i + 1]).append("\r\n");
            }
        }
        // The empty line after Content-Type ends the headers, so the body is the HTML text.
        mail.append("Content-Type: text/html; charset=UTF-8\r\n\r\n").append(body).append("\r\n");
        // The nanoTime file name is kept so the same file can be found again after the fetch.
        String name = System.nanoTime() + ".eml";
        Files.writeString(new File(NotificationFactory.getMailFolder("inbox"), name).toPath(), mail, StandardCharsets.UTF_8);
        // Runs the fetch synchronously, so the mail is handled before this method looks at the
        // folders.
        new MailFetchTask().executeTask(null);
        // Returns the first folder that holds the file, or null if it is in none of processed,
        // failed and inbox.
        for (String folder : new String[] {"processed", "failed", "inbox"}) {
            if (new File(NotificationFactory.getMailFolder(folder), name).exists()) {
                return folder;
            }
        }
        return null;
    }

    /** A new request from a new mail of the sender, set open; returns its id. */
    static Long newRequest(String from, String subject, String messageId) throws Exception {
        deliver("<p>" + subject + "</p>", "From", from, "Subject", subject, "Message-ID", messageId);
        // MAX picks the newest request with that title if a title was reused.
        Long requestId = (Long) value("SELECT MAX(WORKORDERID) FROM WorkOrder WHERE TITLE = ?", subject);
        // The request is set to status 1, the value the reopen test later checks for.
        UpdateQuery open = new UpdateQueryImpl("WorkOrderStates");
        open.setUpdateColumn("STATUSID", 1L);
        open.setCriteria(new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), requestId, QueryConstants.EQUAL));
        DataAccess.update(open);
        return requestId;
    }

    /** The outbox mails whose text contains the words, as text. */
    static List<String> outbox(String words) throws Exception {
        // Reads every outbox file whole, headers included, and keeps those whose text contains the
        // words anywhere.
        return Arrays.stream(NotificationFactory.getMailFolder("outbox").listFiles()).map(file -> {
            try {
                return Files.readString(file.toPath());
            } catch (Exception e) {
                // The stream lambda cannot throw the checked read exception, so it is rethrown
                // unchecked.
                throw new IllegalStateException(e);
            }
        }).filter(text -> text.contains(words)).collect(Collectors.toList());
    }
}
