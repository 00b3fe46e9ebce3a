package com.calvodex.servicedesk.mailutils;

import com.calvodex.servicedesk.utils.HtmlParser;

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
        String text = content.contains("<") ? HtmlParser.getInstance().getPlainTextFromHtml(content.replaceAll("(?i)<br\\s*/?>|</p>|</div>", "\n")) : content;
        StringBuilder current = new StringBuilder();
        for (String line : text.split("\r?\n")) {
            if (line.startsWith(">") || line.equals("-- ") || line.matches("(?i)^On .* wrote:\\s*$") || line.startsWith("-----Original Message")) {
                break;
            }
            current.append(line).append('\n');
        }
        return current.toString().trim();
    }
}
