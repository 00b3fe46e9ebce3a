package com.adventnet.servicedesk.common;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.safety.Safelist;

/**
 * Text helpers of the service desk: HTML cleaning and trimming.
 */
public class StringUtil {

    private static StringUtil stringUtil = null;

    public static synchronized StringUtil getInstance() {
        if (stringUtil == null) {
            stringUtil = new StringUtil();
        }
        return stringUtil;
    }

    /** The HTML with scripts, event handlers and other unsafe markup removed; formatting and links stay. */
    public String getCleanHTML(String html) {
        if (html == null) {
            return null;
        }
        return Jsoup.clean(html, "", Safelist.relaxed().addAttributes(":all", "style", "class"), new Document.OutputSettings().prettyPrint(false));
    }

    /** The text, cut to the length with "..." added when it is longer. */
    public String getTrimmedString(String value, int length) {
        if (value == null || value.length() <= length) {
            return value;
        }
        return value.substring(0, length) + "...";
    }
}
