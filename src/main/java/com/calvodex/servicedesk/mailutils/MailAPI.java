/*
 * Turns mail contents into what the handlers need: the new text of a reply, HTML without approval
 * links and bare addresses. It also reads the e-mail command delimiter. The class is a lazily
 * created singleton with no state of its own.
 */
package com.calvodex.servicedesk.mailutils;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.calvodex.servicedesk.mail.core.IncomingMail;
import com.calvodex.servicedesk.utils.HtmlParser;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

/**
 * Reads mail contents.
 */
public class MailAPI {

    private static MailAPI mailAPI = null;

    public static synchronized MailAPI getInstance() {
        if (mailAPI == null) {
            mailAPI = new MailAPI();
        }
        return mailAPI;
    }

    /** The newly written part of a reply: its plain text up to the quoted mail ("On ... wrote:", "> ") or the signature ("-- "). */
    public String getCurrentMailContent(String content) {
        // Line-ending tags become newlines before the HTML is turned into text, so the split can
        // find quote markers line by line; content with no '<' is taken as plain text.
        String text = content.contains("<") ? HtmlParser.getInstance().getPlainTextFromHtml(content.replaceAll("(?i)<br\\s*/?>|</p>|</div>", "\n")) : content;
        StringBuilder current = new StringBuilder();
        for (String line : text.split("\r?\n")) {
            // Everything from the first marker on is dropped: "Thanks\n> old" gives "Thanks", and
            // a reply that starts with ">" gives "".
            if (line.startsWith(">") || line.equals("-- ") || line.matches("(?i)^On .* wrote:\\s*$") || line.startsWith("-----Original Message")) {
                break;
            }
            current.append(line).append('\n');
        }
        return current.toString().trim();
    }

    /** Links of the approval mails: the approval page, change/release details, the PO/PR approval pages. */
    private static final String APPROVAL_LINKS = "a[href*=approval_id], a[href*=Approve.jsp], a[href*=/ui/releases], a[href*=PRApproval], a[href*=POApproval]";

    /** Removes the approval link from the mail's content, so the conversation does not carry it. */
    public void removeApprovalLink(IncomingMail incomingMail, String module) {
        incomingMail.htmlContent = removeApprovalLink(incomingMail.htmlContent, module);
    }

    public String removeApprovalLink(String content, String module) {
        // The module is only checked for null; its value does not choose which links are removed.
        if (content == null || module == null) {
            return content;
        }
        Document doc = Jsoup.parseBodyFragment(content);
        // With no approval link the original string comes back untouched, not re-serialised by
        // Jsoup.
        if (doc.select(APPROVAL_LINKS).isEmpty()) {
            return content;
        }
        doc.select(APPROVAL_LINKS).remove();
        return doc.body().html();
    }

    /** The delimiter around e-mail commands (GlobalConfig EmailCommand/Delimiter). */
    public String getParseString() throws Exception {
        return GlobalConfigUtil.getInstance().getGlobalConfigValue("Delimiter", "EmailCommand");
    }

    /** An address without its HTML: a mailto link or "Name &lt;a@b&gt;" becomes a@b. */
    public String removeHTMLInMailAddress(String value) {
        if (value == null) {
            return null;
        }
        java.util.regex.Matcher address = java.util.regex.Pattern.compile("[\\w.+-]+@[\\w.-]+").matcher(value);
        return address.find() ? address.group() : value.trim();
    }
}
