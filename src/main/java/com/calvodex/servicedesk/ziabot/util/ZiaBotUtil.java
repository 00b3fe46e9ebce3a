/*
 * Serves the chat bot. translate turns i18n keys into the user's language through the given
 * SDResourceBundle. isOptionAllowed filters bot options against the PlatformAI settings in
 * GlobalConfig. loadLastReplyIntoBotMemory writes one value per user and key to the ZiaBotMemory
 * table, using the current user's id as ServiceDeskUtil reports it.
 */
package com.calvodex.servicedesk.ziabot.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import org.json.JSONObject;

/**
 * The chat bot's helpers: its texts in the user's language, the options it may offer, and its
 * memory of each user's conversation (ZiaBotMemory).
 */
public class ZiaBotUtil {

    /**
     * The text of an i18n key in the user's language. A text with a space is a sentence and comes
     * back as it is, as does a word that is no key.
     */
    public static String translate(String text, SDResourceBundle bundle) {
        // Null, empty and any text containing whitespace skip the lookup. Example: "Hello there"
        // comes back unchanged, while "sdp.hello" goes to the bundle.
        if (text == null || text.isEmpty() || text.chars().anyMatch(Character::isWhitespace)) {
            return text;
        }
        return bundle.getString(text);
    }

    /**
     * An option that hands the chat to platform AI (its "other" names a platformai_scope) is offered
     * only when that scope is switched on: GlobalConfig parameter of the scope's name, category
     * PlatformAI, value true. Every other option is offered.
     */
    public static boolean isOptionAllowed(JSONObject other) throws Exception {
        String scope = other.optString("platformai_scope");
        // optString gives an empty string for a missing key, so an option with no scope is always
        // allowed.
        if (scope.isEmpty()) {
            return true;
        }
        // Calling equalsIgnoreCase on the literal is null-safe, so an unset parameter reads as
        // switched off.
        return "true".equalsIgnoreCase(GlobalConfigUtil.getInstance().getGlobalConfigValue(scope, "PlatformAI"));
    }

    /** Keeps the value under the key in the current user's bot memory, in place of the one kept before. */
    public static void loadLastReplyIntoBotMemory(String value, String key) throws Exception {
        Long userId = ServiceDeskUtil.getInstance().getUserId();
        Criteria criteria = new Criteria(Column.getColumn("ZiaBotMemory", "USERID"), userId, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("ZiaBotMemory", "MEMORYKEY"), key, QueryConstants.EQUAL));
        DataObject memory = ResourcesUtil.getInstance().get("ZiaBotMemory", criteria);
        // Only the first row found for this user and key is used.
        Row row = memory.getFirstRow("ZiaBotMemory");
        // With no row yet, a new row holds the user, key and value; otherwise only MEMORYVALUE
        // changes.
        if (row == null) {
            row = new Row("ZiaBotMemory");
            row.set("USERID", userId);
            row.set("MEMORYKEY", key);
            row.set("MEMORYVALUE", value);
            memory.addRow(row);
        } else {
            row.set("MEMORYVALUE", value);
            memory.updateRow(row);
        }
        // A single update call saves either the added row or the changed one.
        ResourcesUtil.getInstance().update(memory);
    }
}
