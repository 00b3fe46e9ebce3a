/*
 * Builds the HTML of an approval mail for Microsoft clients by putting an Adaptive Card in front
 * of the unchanged content. The card's only text is the plain text of that same content. Each of
 * its two buttons posts a copy of entityInfo back to htmlURL, with htmlURL removed and the chosen
 * action added. The channel appears only in the fine-level log.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.servicedesk.utils.SDResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;

/**
 * Mail content for Microsoft mail clients: an actionable message card (Adaptive Card) carried in the
 * mail's HTML, so that the reader can act on the item from the mail.
 */
public class MSUtil {

    private static final Logger LOGGER = Logger.getLogger(MSUtil.class.getName());
    private static MSUtil msUtil = null;

    public static synchronized MSUtil getInstance() {
        if (msUtil == null) {
            msUtil = new MSUtil();
        }
        return msUtil;
    }

    /**
     * The mail content with an Adaptive Card put before it, in the script block that the mail client
     * reads. The card shows the content as text and, for the entity described by entityInfo
     * (notify_type, module, module_id, approval_id, level_number, htmlURL), an Approve and a Reject
     * action that post the action and the entity to htmlURL. The labels are in the user's language.
     */
    public String getAdaptiveCardJSONStr(String content, Long userId, Object cardOptions, String channel, JSONObject entityInfo) throws Exception {
        SDResourceBundle bnd = new SDResourceBundle(userId);
        JSONArray actions = new JSONArray();
        // Each pair holds the action value that goes into the posted body and the resource key of
        // the button title. Adding a pair adds a button.
        String[][] labels = {{"approve", "sdp.approve.approve"}, {"reject", "sdp.home.approval.reject"}};
        for (String[] label : labels) {
            // This is a fresh copy parsed from entityInfo's text. Removing htmlURL and adding
            // action therefore never touch entityInfo, which the next pass and the url lookup
            // below still read.
            JSONObject body = new JSONObject(entityInfo.toString()).put("action", label[0]);
            body.remove("htmlURL");
            // The body is stored as JSON text, not as a nested object, for example
            // "{\"module\":\"request\",...,\"action\":\"reject\"}". A missing htmlURL makes
            // getString throw, so no card is built.
            actions.put(new JSONObject().put("type", "Action.Http").put("title", bnd.getString(label[1])).put("method", "POST")
                    .put("url", entityInfo.getString("htmlURL")).put("body", body.toString()));
        }
        JSONObject card = new JSONObject().put("type", "AdaptiveCard").put("version", "1.0")
                .put("body", new JSONArray().put(new JSONObject().put("type", "TextBlock").put("wrap", true).put("text", Jsoup.parse(content).text())))
                .put("actions", actions);
        LOGGER.log(Level.FINE, "Adaptive card for {0}: {1}", new Object[] {channel, card});
        // Only the card is wrapped in the script tag; the original HTML follows it untouched.
        return "<script type=\"application/adaptivecard+json\">" + card + "</script>" + content;
    }
}
