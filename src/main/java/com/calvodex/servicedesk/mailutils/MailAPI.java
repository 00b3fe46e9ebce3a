package com.calvodex.servicedesk.mailutils;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.calvodex.servicedesk.mail.core.IncomingMail;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

/** Helpers on mail content: the approval link, the reply's own text, the e-mail command delimiter. */
public class MailAPI {

    private static final MailAPI instance = new MailAPI();
    /** Links of the approval mails: the approval page, change/release details, the PO/PR approval pages. */
    private static final String APPROVAL_LINKS = "a[href*=approval_id], a[href*=Approve.jsp], a[href*=/ui/releases], a[href*=PRApproval], a[href*=POApproval]";

    public static MailAPI getInstance() {
        return instance;
    }

    /** Removes the approval link from the mail's content, so the conversation does not carry it. */
    public void removeApprovalLink(IncomingMail incomingMail, String module) {
        incomingMail.htmlContent = removeApprovalLink(incomingMail.htmlContent, module);
    }

    public String removeApprovalLink(String content, String module) {
        if (content == null || module == null) {
            return content;
        }
        Document doc = Jsoup.parseBodyFragment(content);
        if (doc.select(APPROVAL_LINKS).isEmpty()) {
            return content;
        }
        doc.select(APPROVAL_LINKS).remove();
        return doc.body().html();
    }

    /** The text that the sender wrote, without the quoted earlier mail. */
    public String getCurrentMailContent(String content) {
        if (content == null) {
            return null;
        }
        Document doc = Jsoup.parseBodyFragment(content);
        doc.select("blockquote, div.gmail_quote").remove();
        doc.select("br").append("\\n");
        doc.select("p, div").prepend("\\n");
        StringBuilder text = new StringBuilder();
        for (String line : doc.text().split("\\\\n")) {
            String trimmed = line.trim();
            if (trimmed.startsWith(">") || trimmed.startsWith("-----Original Message") || (trimmed.startsWith("On ") && trimmed.endsWith("wrote:"))) {
                break;
            }
            if (!trimmed.isEmpty()) {
                text.append(text.length() > 0 ? "\n" : "").append(trimmed);
            }
        }
        return text.toString();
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
