/*
 * Feeds chat bot message JSON to MessageFormatter.botJSONObject and checks the reply it builds.
 * Text messages stay as text and select inputs become buttons with translated labels. Options with
 * a PlatformAI scope appear only when that scope is switched on in global config. Summary and
 * radio lists become cards. A normal reply is stored in ZiaBotMemory under last_zia_msg for the
 * admin user; an error reply is not. The last test checks the fixed padding of transcript lines.
 */
package com.calvodex.servicedesk.ziabot.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.calvodex.servicedesk.server.SDPTestContext;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The chat bot's reply JSON, built as the bot conversation would build it. */
class MessageFormatterTest {

    @BeforeAll
    static void start() throws Exception {
        SDPTestContext.start();
    }

    @Test
    void buildsTheReplyWithTextsAndAllowedOptionsAndKeepsIt() throws Exception {
        // org.json accepts unquoted keys and single-quoted strings, which keeps the input short.
        JSONObject input = new JSONObject("{user_chat_id: 5, zia_chat_id: 6, messages: ["
                + "{type: 'text', text: 'How can I help you?'},"
                + "{type: 'input', inputType: 'select', title: 'common.request', options: ["
                + "{id: '1', text: 'common.yes', other: {startnode: 'true'}}, {id: '2', text: 'Ask AI', other: {platformai_scope: 'kb_answers'}}]}]}");
        // Each call gets its own copy of input, so anything one call does to its argument cannot
        // reach the second call below.
        JSONObject reply = MessageFormatter.botJSONObject(new JSONObject(input.toString())).getJSONObject("reply");
        assertEquals(6L, reply.getLong("id"));
        assertEquals("action_completion", reply.getString("status"));
        JSONArray messages = reply.getJSONObject("data").getJSONObject("data").getJSONArray("messages");
        assertEquals("How can I help you?", messages.getJSONObject(0).getJSONObject("message_details").getString("text"));
        JSONObject buttons = messages.getJSONObject(1);
        assertEquals("button", buttons.getString("message_type"));
        assertEquals("Request", buttons.getJSONObject("message_details").getString("title"));
        // The "Ask AI" option is dropped while its scope is off. The kept option loses its "other"
        // data, and its text key is translated.
        assertEquals("[{\"id\":\"1\",\"text\":\"Yes\"}]", buttons.getJSONObject("message_details").getJSONArray("options").toString());
        // The stored memory equals the whole reply as text.
        assertEquals(reply.toString(), memory());

        // Switching on the kb_answers scope for PlatformAI makes the scoped option appear, marked
        // as a PlatformAI button.
        GlobalConfigUtil.getInstance().updateGlobalConfigValue("kb_answers", "PlatformAI", "true");
        JSONArray options = MessageFormatter.botJSONObject(new JSONObject(input.toString())).getJSONObject("reply")
                .getJSONObject("data").getJSONObject("data").getJSONArray("messages").getJSONObject(1).getJSONObject("message_details").getJSONArray("options");
        assertEquals(2, options.length());
        assertTrue(options.getJSONObject(1).getBoolean("is_platformai_button"));
    }

    @Test
    void buildsSummaryAndRadioCards() throws Exception {
        // The stored reply from before is saved, to show that the error reply below leaves it
        // unchanged.
        Object kept = memory();
        JSONObject summary = MessageFormatter.botJSONObject(new JSONObject("{user_chat_id: 5, zia_chat_id: 7, isInitialTranscript: true, is_error_response: true,"
                + "messages: [{type: 'text', text: 'dropped'}, {type: 'text', list: [{message_type: 'summary', message_details: {entity: 'change', entity_id: '12',"
                + "summary_type: 'approval', action_status: 'approval_pending', data: [{label: 'Title', value: 'Upgrade'}]}}]}]}"));
        // With isInitialTranscript the reply comes back bare, not wrapped in a "reply" key.
        assertEquals(7L, summary.getLong("id"), "the bare reply of an initial transcript");
        assertEquals("approval_pending", summary.getString("status"));
        JSONArray card = summary.getJSONArray("card");
        assertEquals("Change details", card.getJSONObject(0).getString("content"));
        assertEquals("Upgrade", card.getJSONObject(1).getJSONObject("info").getJSONArray("fields").getJSONObject(0).getString("value"));
        assertEquals("Take Action", card.getJSONObject(2).getString("label"));
        // The card has exactly three parts: a heading built from the entity, the fields, and an
        // action button.
        assertEquals(3, card.length());
        assertFalse(summary.has("data"), "messages before a summary are dropped");
        assertEquals(kept, memory(), "an error reply is not kept");

        // When a text is followed by a radio list, the text becomes the radio card's title.
        JSONObject radio = MessageFormatter.botJSONObject(new JSONObject("{user_chat_id: 5, zia_chat_id: 8, messages: [{type: 'text', text: 'Pick a task'},"
                + "{type: 'text', list: [{message_type: 'radio', message_details: {data: [{id: 'a', text: 'Reset password'}]}}]}]}")).getJSONObject("reply");
        assertEquals("ARRAY_RADIO", radio.getJSONObject("param").getString("data_type"));
        assertEquals("Pick a task", radio.getJSONArray("card").getJSONObject(1).getString("title"));
        assertEquals("Reset password", radio.getJSONArray("card").getJSONObject(1).getJSONArray("options").getJSONObject(0).getString("text"));
        assertFalse(radio.has("data"), "the text became the radio title");
        // Input without messages gives null, not an empty reply.
        assertNull(MessageFormatter.botJSONObject(new JSONObject("{user_chat_id: 5}")), "no messages");
    }

    @Test
    void padsTranscriptLines() {
        // For a two-character text, the asserted padding is 20 spaces for storage lines and 98 for
        // user lines.
        assertEquals(" ".repeat(20) + "ab", MessageFormatter.storageMessage("ab"));
        assertEquals(" ".repeat(98) + "ab", MessageFormatter.userMessage("ab"));
    }

    private static Object memory() throws Exception {
        // MEMORYVALUE is cast to VARCHAR so it compares directly with the reply string. The
        // admin's row is read because the tests run as the admin.
        return SDPTestContext.value("SELECT CAST(MEMORYVALUE AS VARCHAR) FROM ZiaBotMemory WHERE USERID = ? AND MEMORYKEY = 'last_zia_msg'", SDPTestContext.ADMIN_USER_ID);
    }
}
