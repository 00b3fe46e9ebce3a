/*
 * Text helpers of the service desk, reached through a lazily created singleton; no method keeps
 * state between calls. HTML is handled with jsoup: it is cleaned against a relaxed safelist,
 * reduced to plain text, or checked for visible content. makeVector splits delimited lists with
 * StringTokenizer into trimmed tokens, and removeDuplicateString builds on it. Notification texts
 * have their $variables replaced one name at a time.
 */
package com.adventnet.servicedesk.common;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.safety.Safelist;

/**
 * Text helpers of the service desk: HTML cleaning and trimming, lists in delimited strings, and
 * notification variables.
 */
public class StringUtil {

    private static StringUtil stringUtil = null;

    public static synchronized StringUtil getInstance() {
        if (stringUtil == null) {
            stringUtil = new StringUtil();
        }
        return stringUtil;
    }

    public boolean isNullOrEmpty(String value) {
        // Null and text of only whitespace both count as empty.
        return value == null || value.trim().isEmpty();
    }

    /** The HTML with scripts, event handlers and other unsafe markup removed; formatting and links stay. */
    public String getCleanHTML(String html) {
        // Null passes through as null instead of being cleaned to an empty string.
        if (html == null) {
            return null;
        }
        // Links within this server (such as /api/v3/... images) are kept as written, and an image's data-video-id with them.
        return Jsoup.clean(html, "http://localhost/", Safelist.relaxed().preserveRelativeLinks(true).addAttributes(":all", "style", "class")
                .addAttributes("img", "data-video-id"), new Document.OutputSettings().prettyPrint(false));
    }

    /** True when the HTML shows no text and no image. */
    public boolean isHtmlAreaEmpty(String html) {
        if (html == null) {
            return true;
        }
        Document doc = Jsoup.parse(html);
        // Both tests are needed, because an editor's empty paragraphs give no text and a lone
        // pasted image also gives no text but is content: "<p> </p>" is empty, "<img src=a.png>"
        // is not.
        return doc.text().trim().isEmpty() && doc.select("img").isEmpty();
    }

    public Document getStringBasedOnJSOUPPrettyPrint(Document doc, boolean prettyPrint) {
        // Changes the document's own output settings and returns the same object, so every later
        // output of that document is affected too.
        doc.outputSettings().prettyPrint(prettyPrint);
        return doc;
    }

    /** The text, cut to the length with "..." added when it is longer. */
    public String getTrimmedString(String value, int length) {
        if (value == null || value.length() <= length) {
            return value;
        }
        // The result is three characters longer than length: "abcdef" with 3 gives "abc...". A
        // negative length makes substring throw.
        return value.substring(0, length) + "...";
    }

    /** The text of the HTML, cut to at most the length. */
    public String getUnHTMLTrimmedString(String html, int length) {
        if (html == null) {
            return null;
        }
        String text = Jsoup.parse(html).text();
        // Unlike getTrimmedString it adds no "...": "<b>Hello</b> world" with 5 gives "Hello".
        return text.length() <= length ? text : text.substring(0, length);
    }

    /** The HTML without its comments, such as the conditional comments that pasted office documents carry. */
    public String removeMSHtmlComment(String html) {
        // (?s) lets the dot match line breaks, so comments spanning several lines are removed; the
        // lazy .*? ends each match at the first -->, so text between two comments stays.
        return html == null ? null : html.replaceAll("(?s)<!--.*?-->", "");
    }

    /** The tokens of the text between the delimiters, trimmed, empty ones left out. */
    public Vector makeVector(String text, String delimiter) {
        Vector<String> tokens = new Vector<>();
        if (text != null) {
            // StringTokenizer treats each character of delimiter as a separator, so ", " splits on
            // both comma and space.
            StringTokenizer tokenizer = new StringTokenizer(text, delimiter);
            while (tokenizer.hasMoreTokens()) {
                String token = tokenizer.nextToken().trim();
                if (!token.isEmpty()) {
                    tokens.add(token);
                }
            }
        }
        return tokens;
    }

    /** The delimited list with each entry once, in first-seen order. */
    public String removeDuplicateString(String text, String delimiter) {
        if (text == null) {
            return null;
        }
        Set<String> seen = new LinkedHashSet<>();
        StringBuilder out = new StringBuilder();
        // Tokens are compared after trimming and case-sensitively: "a, b,a" with "," gives "a,b".
        for (Object token : makeVector(text, delimiter)) {
            if (seen.add((String) token)) {
                // Puts the whole delimiter string between entries and none before the first.
                out.append(out.length() == 0 ? "" : delimiter).append(token);
            }
        }
        return out.toString();
    }

    /** The content with the notification variable $name replaced by the value (empty for null). */
    public String replaceNotificationVariable(String content, Object value, String name) {
        // Replaces every occurrence; content must not be null, and the value is turned into text
        // with String.valueOf.
        return content.replace("$" + name, value == null ? "" : String.valueOf(value));
    }

    public String replaceSomeString(String text, String find, String replacement) {
        return text == null ? null : text.replace(find, replacement);
    }

    /** Sorts the maps by their "text" entry, ignoring case. */
    public void sortListOfHashmaps(ArrayList list) {
        // Sorts in place; a map without "text" sorts as the string "null", and because List.sort
        // is stable, equal texts keep their order.
        list.sort(Comparator.comparing(map -> String.valueOf(((Map) map).get("text")), String.CASE_INSENSITIVE_ORDER));
    }
}
