/*
 * Issues per-user access tokens for entity images and rewrites HTML image sources. cid: references
 * become v3 API inline-image paths, and image addresses get the system user's token as a key
 * parameter. Tokens live only in an in-memory map, so a key keeps the same token until the server
 * stops.
 */
package com.calvodex.servicedesk.v3api.utils;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

/**
 * Tokens that let a user's browser load an entity's images by URL (?key=token) while the server runs.
 */
public class InlineImageUtil {

    private static InlineImageUtil inlineImageUtil = null;
    /**
     * Keyed by entity name, id and user joined with slashes, in a concurrent map so callers can
     * share it.
     */
    private final Map<String, String> tokens = new ConcurrentHashMap<>();

    public static synchronized InlineImageUtil getInstance() {
        if (inlineImageUtil == null) {
            inlineImageUtil = new InlineImageUtil();
        }
        return inlineImageUtil;
    }

    /** The token of the user for the images of an entity (of every instance for a null id). */
    public String getImageToken(String entityName, Object entityId, Long userId) {
        // computeIfAbsent makes at most one token per key; a null id gives the key
        // "request/null/7".
        return tokens.computeIfAbsent(entityName + "/" + entityId + "/" + userId, key -> UUID.randomUUID().toString().replace("-", ""));
    }

    /** The HTML with its inline images (cid: sources) pointing at the entity's path, as path/inline_images/cid. */
    public String updateInlineMediaModule(String html, String entityPath, Long userId) {
        // e.g. src="cid:a1" with path /requests/5 becomes
        // src="/api/v3/requests/5/inline_images/a1"; $1 keeps the original quote.
        return html == null ? null : html.replaceAll("src=([\"'])cid:", "src=$1/api/v3" + entityPath + "/inline_images/");
    }

    /** The HTML with the system user's image token of the entity added to each inline image's address. */
    public String appendImageToken(String html, String entityName, Long entityId) {
        Document document = Jsoup.parseBodyFragment(html);
        String token = getImageToken(entityName, entityId, ServiceDeskUtil.getInstance().getSystemUser());
        for (Element image : document.select("img[src]")) {
            String src = image.attr("src");
            // Uses & when the address already has a query, so ?x=1 becomes ?x=1&key=token.
            image.attr("src", src + (src.contains("?") ? "&" : "?") + "key=" + token);
        }
        return document.body().html();
    }
}
