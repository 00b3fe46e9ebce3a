/*
 * Wraps HTML escaping from IAMEncoder, entity decoding from jsoup and URL form encoding behind one
 * shared instance, so pages and URLs encode text the same way.
 */
package com.calvodex.servicedesk.security;

import com.adventnet.iam.xss.IAMEncoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import org.jsoup.parser.Parser;

/**
 * Encodes text for the pages and URLs the server writes, so that user text cannot become markup.
 */
public class XSSEncoder {

    private static XSSEncoder xssEncoder = null;

    public static synchronized XSSEncoder getInstance() {
        if (xssEncoder == null) {
            xssEncoder = new XSSEncoder();
        }
        return xssEncoder;
    }

    /**
     * Passes the text straight to IAMEncoder.encodeHTML.
     */
    public String encodeHTML(String text) {
        return IAMEncoder.encodeHTML(text);
    }

    /** Quotes are escaped too, so the same encoding is safe inside a quoted attribute. */
    public String encodeHTMLAttribute(String text) {
        // Makes the same call as encodeHTML, so both give identical output.
        return IAMEncoder.encodeHTML(text);
    }

    /** Turns HTML character references back into the characters. */
    public String decodeHTML(String html) {
        // A null input comes back as null.
        return html == null ? null : Parser.unescapeEntities(html, false);
    }

    public String encodeURL(String text) {
        // URLEncoder uses form encoding, so a space becomes '+': "a b&c" gives "a+b%26c". A null
        // input comes back as null.
        return text == null ? null : URLEncoder.encode(text, StandardCharsets.UTF_8);
    }
}
