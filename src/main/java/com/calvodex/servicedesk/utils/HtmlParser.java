/*
 * Parses stored HTML with Jsoup in two ways. The first method finds media that point at the
 * program's own image API and records each one's access key in a map the caller supplies. The
 * second flattens markup to plain text. One lazily created shared instance serves every caller,
 * and neither method keeps state between calls.
 */
package com.calvodex.servicedesk.utils;

import java.util.Map;
import java.util.regex.Pattern;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;

/**
 * Reading of the HTML content the program stores (descriptions, notes, plans).
 */
public class HtmlParser {

    private static final Pattern INLINE_MEDIA = Pattern.compile("(?:https?://[^/]+)?/api/v3/.+/images/\\d+");
    private static HtmlParser htmlParser = null;

    public static synchronized HtmlParser getInstance() {
        if (htmlParser == null) {
            htmlParser = new HtmlParser();
        }
        return htmlParser;
    }

    /**
     * Collects the inline media of the content: each image, video, audio or source whose src is a
     * media URL of the program (/api/v3/.../images/<media id>) is put by its URL without the query,
     * with the access key of the query (key=...), or "" when it has none.
     */
    public void processInlineMediaUrls(String content, Map<String, String> inlineUrls) {
        if (content == null) {
            return;
        }
        for (Element media : Jsoup.parseBodyFragment(content).select("img[src], video[src], audio[src], source[src]")) {
            String src = media.attr("src");
            int query = src.indexOf('?');
            String url = query < 0 ? src : src.substring(0, query);
            if (INLINE_MEDIA.matcher(url).matches()) {
                String key = "";
                // Without a query this splits "", which gives one empty parameter, so the key
                // stays "". If several key= parameters appear, the last one wins.
                for (String param : (query < 0 ? "" : src.substring(query + 1)).split("&")) {
                    if (param.startsWith("key=")) {
                        key = param.substring(4);
                    }
                }
                inlineUrls.put(url, key);
            }
        }
    }

    /** The text of the HTML, without tags; null gives an empty text. */
    public String getPlainTextFromHtml(String html) {
        return html == null ? "" : Jsoup.parse(html).text();
    }
}
