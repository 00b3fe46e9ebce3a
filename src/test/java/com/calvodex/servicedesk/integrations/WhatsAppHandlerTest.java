/*
 * Tests the chat bot handler end to end. A local ChatPlatformServer records every message the bot
 * sends, and the server is pointed at it through a system property before the server starts.
 * Webhook posts are signed with HMAC-SHA256 the way the platform signs them. Tests insert
 * requester users as rows, map their phone numbers through the handler, and then call the
 * handler's private methods by reflection. Checks read the last message recorded for a number,
 * mail files in the outbox, or rows fetched by SQL. One handler singleton, one server and one
 * message list are shared by all tests, so each test uses its own number.
 */
package com.calvodex.servicedesk.integrations;

import static com.calvodex.servicedesk.server.SDPTestContext.add;
import static com.calvodex.servicedesk.server.SDPTestContext.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.db.api.RelationalAPI;
import com.calvodex.chatplatform.ChatPlatformServer;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;
import com.calvodex.servicedesk.server.SDPTestContext;
import com.calvodex.servicedesk.utils.PluginHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The chat bot: its webhook route and sign-in link over HTTP, and the work behind the portal-licence check
 * (no portal licence is held, so a mapped user is unmapped again on each message) called as the handler
 * calls it. What the bot sends is read from the chat platform stand-in.
 */
class WhatsAppHandlerTest {

    private static final long ADMIN = SDPTestContext.ADMIN_USER_ID;
    private static ChatPlatformServer platform;
    private static String base;
    /**
     * This is the singleton the server uses, so state such as user mappings and pending input is
     * shared between the HTTP calls and the reflective calls.
     */
    private static WhatsAppHandler handler;

    @BeforeAll
    static void start() throws Exception {
        platform = new ChatPlatformServer();
        // Port 0 lets the recorder take a free port. The property is set before startServer so
        // that the bot's sends reach the recorder.
        platform.start(0);
        System.setProperty("integration.whatsapp.sendMessage.url", "http://127.0.0.1:" + platform.getPort() + "/messages");
        base = SDPTestContext.startServer();
        handler = WhatsAppHandler.getInstance();
        // The handler reads the service's configuration on each webhook call; a verify call loads it.
        send(HttpRequest.newBuilder(URI.create(base + "/integrations/whatsapp?hub.verify_token=sdpTokenVerification&hub.challenge=1")).GET());
    }

    @Test
    void webhookIntake() throws Exception {
        // A verify call with the right token gets back its challenge with status 200. A body
        // signed with a different secret gets 400, and an unknown integration path gets 404.
        HttpResponse<String> verify = send(HttpRequest.newBuilder(URI.create(base + "/integrations/whatsapp?hub.verify_token=sdpTokenVerification&hub.challenge=4711")).GET());
        assertEquals(List.of(200, "4711"), List.of(verify.statusCode(), verify.body()));
        assertEquals(400, post(text("15550000001", "hi"), "another-secret").statusCode());
        assertEquals(404, send(HttpRequest.newBuilder(URI.create(base + "/integrations/nosuch")).GET()).statusCode());

        // A properly signed message from an unmapped number gets 200, and the bot replies to that
        // number.
        assertEquals(200, post(text("15550000001", "hi"), "local-app-secret").statusCode());
        assertEquals("This number is not mapped to any user.", lastTo("15550000001").getJSONObject("text").getString("body"));

        // With the service row disabled, the webhook answers with a fixed body. The row is
        // re-enabled in finally because the other tests share the database.
        sql("UPDATE IntegrationService SET ISENABLED = FALSE WHERE NAME = 'whatsapp'");
        try {
            assertEquals("service is disabled", post(text("15550000001", "hi"), "local-app-secret").body());
        } finally {
            sql("UPDATE IntegrationService SET ISENABLED = TRUE WHERE NAME = 'whatsapp'");
        }
    }

    @Test
    void mapsNumbersToUsersThroughTheSignInLinkAndUnmapsThemOnAnExpiredPortal() throws Exception {
        long user = requester("Robin", "15550000002");
        // The sign-in link carries the number and the user's basic-auth login. The first visit
        // maps the number, reports mapped true in an HTML table and sends a reply whose first
        // button id is setPortal_1.
        HttpRequest.Builder link = HttpRequest.newBuilder(URI.create(base + "/ExternalIntegration.do?serviceName=whatsapp&number=15550000002"))
                .header("Authorization", basic("robin", "Robin-Pass1"));
        assertTrue(send(link.GET()).body().contains("<th>mapped</th><td>true</td>"));
        assertEquals(user, handler.getUserObject("15550000002").getLong("moduleID"));
        assertEquals("setPortal_1", lastTo("15550000002").getJSONObject("interactive").getJSONObject("action").getJSONArray("buttons")
                .getJSONObject(0).getJSONObject("reply").getString("id"));
        // A second visit of the same link reports mapped false.
        assertTrue(send(link.GET()).body().contains("<th>mapped</th><td>false</td>"));

        // The stored mapping returns the user id as a string, and a number with no user gives
        // null.
        assertEquals(String.valueOf(user), handler.getOTPUserID("15550000002"));
        assertNull(handler.getUserDetailsByMobile("15550009999"));
        // After this message the mapping is gone, and the reply is the same as for a number that
        // was never mapped.
        post(text("15550000002", "hi"), "local-app-secret");
        assertNull(handler.getUserObject("15550000002"));
        assertEquals("This number is not mapped to any user.", lastTo("15550000002").getJSONObject("text").getString("body"));
    }

    @Test
    void mapsANumberByAMailedOneTimePassword() throws Exception {
        long user = requester("Pat", "15550000010");
        // A null password starts the check: the bot greets the user on the chat and mails a
        // six-digit code, which the regex pulls out of the mail text.
        call("handleOTPAuthentication", "15550000010", null);
        assertEquals("Hi Pat, your number is verified.", lastTo("15550000010").getJSONObject("text").getString("body"));
        String mail = lastMailTo("pat@localhost");
        String otp = mail.replaceAll("(?s).*your one-time password is (\\d{6}).*", "$1");
        // The guessed code is always different from the mailed one: 000000, or 111111 if the
        // mailed code is 000000. A wrong code leaves the number unmapped.
        call("handleOTPAuthentication", "15550000010", "000000".equals(otp) ? "111111" : "000000");
        assertEquals("The one-time password is invalid.", lastTo("15550000010").getJSONObject("text").getString("body"));
        assertNull(handler.getUserObject("15550000010"));

        // A fresh code is requested, and lastMailTo returns the newest mail, so the code that maps
        // the number is the latest one and not the first.
        call("handleOTPAuthentication", "15550000010", null);
        otp = lastMailTo("pat@localhost").replaceAll("(?s).*your one-time password is (\\d{6}).*", "$1");
        call("handleOTPAuthentication", "15550000010", otp);
        assertEquals(user, handler.getUserObject("15550000010").getLong("moduleID"));
    }

    @Test
    void menuAndTheCommandsOfItsList() throws Exception {
        // mapped returns the user id, so it can wrap the requester call.
        long user = mapped(requester("Sam", "15550000003"), "15550000003");
        call("sendWelcomeMessage", "15550000003");
        JSONArray rows = lastTo("15550000003").getJSONObject("interactive").getJSONObject("action").getJSONArray("sections").getJSONObject(0).getJSONArray("rows");
        // The welcome list's row ids must come in exactly this order.
        assertEquals("[\"create_request\",\"open_requests\",\"pending_approvals\",\"change_instance\",\"chat_with_tech\"]", ids(rows, null));

        // Each list command takes the row id, its title, an empty JSON object, a webhook body from
        // the number, and the user id.
        call("handleInteractiveMessage", "open_requests", "My open requests", new JSONObject(), body("15550000003"), user);
        assertEquals("You have no open requests.", lastTo("15550000003").getJSONObject("text").getString("body"));
        call("handleInteractiveMessage", "pending_approvals", "Pending approvals", new JSONObject(), body("15550000003"), user);
        assertEquals("You have no pending approvals.", lastTo("15550000003").getJSONObject("text").getString("body"));
    }

    @Test
    void createsARequestByConversation() throws Exception {
        long user = mapped(requester("Kim", "15550000004"), "15550000004");
        // Choosing create_request only asks for the subject; the values come next through the
        // pending input keyed by the user id as a string.
        call("handleInteractiveMessage", "create_request", "Create request", new JSONObject(), body("15550000004"), user);
        assertEquals("Type the subject.", lastTo("15550000004").getJSONObject("text").getString("body"));
        JSONObject input = new JSONObject().put(String.valueOf(user), new JSONObject().put("subject", "VPN drops").put("description", "Every hour\n<again>"));
        call("handleCreateRequest", input, "15550000004", user);
        String created = lastTo("15550000004").getJSONObject("interactive").getJSONObject("body").getString("text");
        Object id = value("SELECT WORKORDERID FROM WorkOrder WHERE TITLE = 'VPN drops'");
        // The created request's id appears in the card text, and its requester is the mapped user.
        assertEquals("Request " + id + " is created.", created);
        assertEquals(user, value("SELECT REQUESTERID FROM WorkOrder WHERE WORKORDERID = ?", id));

        input = new JSONObject().put(String.valueOf(user), new JSONObject().put("subject", ""));
        // With an empty subject the reply is a plain text message instead of the interactive card.
        call("handleCreateRequest", input, "15550000004", user);
        assertTrue(lastTo("15550000004").has("text"));
    }

    @Test
    void viewsARequestAndAddsANote() throws Exception {
        long user = mapped(requester("Lee", "15550000005"), "15550000005");
        long request = add("WorkOrder", "TITLE", "Screen flickers", "REQUESTERID", user, "HELPDESKID", 1L).getLong("WORKORDERID");
        add("WorkOrderStates", "WORKORDERID", request, "STATUSID", 1L);
        // The view runs as the requester through MDHThreadLocal, and the user is set back to the
        // admin in finally so later calls in the shared thread run as before.
        MDHThreadLocal.setUserId(user);
        try {
            call("handleViewRequest", String.valueOf(request), "15550000005");
        } finally {
            MDHThreadLocal.setUserId(ADMIN);
        }
        JSONObject card = lastTo("15550000005").optJSONObject("interactive");
        assertTrue(card != null, lastTo("15550000005").toString());
        String text = card.getJSONObject("body").getString("text");
        assertTrue(text.startsWith("*Request ID* : #" + request), text);
        assertTrue(text.contains("Screen flickers") && text.contains("/WorkOrder.do?woMode=viewWO&woID=" + request), text);
        // The card offers two buttons: addNote_ and chat_with_tech, each followed by the request
        // id with no separator.
        assertEquals("[\"addNote_" + request + "\",\"chat_with_tech" + request + "\"]", ids(card.getJSONObject("action").getJSONArray("buttons"), "reply"));

        // The note button asks for the note; the user's next text is added as the note, as the bot's text handling does.
        call("handleButtonReplyMessage", "addNote_" + request, "Add note", new JSONObject(), body("15550000005"), user);
        assertEquals("Type the note to add.", lastTo("15550000005").getJSONObject("text").getString("body"));
        // The add-note button leaves an entry for the user in the private inputRequired object.
        // The test fills in content, userID and number as the bot's text handling would, then
        // passes the same object to handleAddNote.
        java.lang.reflect.Field pending = WhatsAppHandler.class.getDeclaredField("inputRequired");
        pending.setAccessible(true);
        JSONObject inputRequired = (JSONObject) pending.get(handler);
        inputRequired.getJSONObject(String.valueOf(user)).put("content", "Flickers after lunch").put("userID", user).put("number", "15550000005");
        call("handleAddNote", inputRequired, user);
        assertEquals("Note added successfully.", lastTo("15550000005").getJSONObject("text").getString("body"));
        assertEquals(1L, value("SELECT COUNT(*) FROM WorkOrder_Notes WHERE WORKORDERID = ?", request));
    }

    @Test
    void approvesFromTheChat() throws Exception {
        long approver = mapped(requester("Ann", "15550000006"), "15550000006");
        long request = add("WorkOrder", "TITLE", "New laptop", "REQUESTERID", ADMIN, "HELPDESKID", 1L, "ISPARENT", true).getLong("WORKORDERID");
        add("WorkOrderStates", "WORKORDERID", request, "STATUSID", 1L, "APPR_STATUSID", 2L);
        long level = add("ApprovalLevel", "name", "Level 1", "level", 1, "status_id", 2L).getLong("id");
        add("Request_ApprovalLevel", "EntityID", request, "LevelID", level);
        // The approval belongs to a level linked to the request. Its status goes from 2 to 3 when
        // it is approved, as the checks below show.
        long approval = add("ApprovalDetails", "approval_level_id", level, "APPROVERID", approver, "STATUSID", 2L, "APPROVAL_KEY", "k" + request).getLong("APPROVALID");

        handler.sendPendingApprovalsCard(approver, "15550000006", "");
        // With this single pending approval, the card shows approve_ and reject_ buttons for the
        // request and a next button whose id ends in null.
        assertEquals("[\"approve_" + request + "\",\"reject_" + request + "\",\"nextApproval_null\"]",
                ids(lastTo("15550000006").getJSONObject("interactive").getJSONObject("action").getJSONArray("buttons"), "reply"));
        // The action names the request id as approvalID, with the entity, the action and a
        // comment.
        call("handleApprovalAction", approver, "15550000006", new JSONObject().put("approvalID", String.valueOf(request)).put("action", "approve")
                .put("entity", "request").put("comment", "fine"));
        assertEquals("The request is approved.", lastTo("15550000006").getJSONObject("text").getString("body"));
        assertEquals(3L, value("SELECT STATUSID FROM ApprovalDetails WHERE APPROVALID = ?", approval));

        call("handleApprovalAction", approver, "15550000006", new JSONObject().put("approvalID", String.valueOf(request)).put("action", "reject")
                .put("entity", "request").put("comment", "no"));
        // Rejecting after the approval leaves the status at 3, and the reply is not the rejection
        // message.
        assertEquals(3L, value("SELECT STATUSID FROM ApprovalDetails WHERE APPROVALID = ?", approval));
        assertFalse("The request is rejected.".equals(lastTo("15550000006").getJSONObject("text").getString("body")));
    }

    @Test
    void bridgesAChatWithTheTechnicians() throws Exception {
        long user = mapped(requester("Max", "15550000007"), "15550000007");
        call("handleStartChat", user);
        assertTrue(lastTo("15550000007").getJSONObject("text").getString("body").startsWith("Your chat has started"));
        // Starting a chat opens a Chat row for the requester with no end time.
        assertEquals(1L, value("SELECT COUNT(*) FROM Chat WHERE REQUESTERID = ? AND ENDTIME IS NULL", user));

        JSONObject technician = new JSONObject().put("id", ADMIN).put("name", "administrator");
        handler.sendChatMessage(user, null, new JSONObject().put("type", "text").put("user", technician).put("text", "Restart it"));
        // A technician's text is forwarded with the name in italics as a prefix, while a note with
        // is_shared 0 sends nothing, so the message count stays the same.
        assertEquals("_administrator says_ : Restart it", lastTo("15550000007").getJSONObject("text").getString("body"));
        int sent = platform.getMessages().length();
        handler.sendChatMessage(user, null, new JSONObject().put("type", "note").put("user", technician)
                .put("chat_note", new JSONObject().put("is_shared", 0).put("note", "private")));
        assertEquals(sent, platform.getMessages().length());

        mapped(ADMIN, "15550100002");
        // The admin, mapped to another number, gets the delivery-failure reply on starting a chat.
        call("handleStartChat", ADMIN);
        assertEquals("Your message could not be delivered. Try again later.", lastTo("15550100002").getJSONObject("text").getString("body"));
        PluginHandler.getInstance().endPluginIntegrationChat(user, "whatsapp");
        // Ending the chat sets its end time, so no open Chat row is left for the user.
        assertEquals(0L, value("SELECT COUNT(*) FROM Chat WHERE REQUESTERID = ? AND ENDTIME IS NULL", user));
    }

    @Test
    void sendsNotificationsToUsersWhoKeepThemOn() throws Exception {
        long user = mapped(requester("Jo", "15550000008"), "15550000008");
        handler.sendNotification(new JSONObject().put("type", "req-update").put("module_id", 77L), user);
        JSONObject message = lastTo("15550000008").getJSONObject("interactive");
        // The notification card names the module id and the help desk.
        assertEquals("Update on request 77 in Default Helpdesk", message.getJSONObject("body").getString("text"));

        JSONObject userObject = handler.getUserObject(user);
        // Setting notifications to false in the user's stored fields data, saved under its
        // fieldsDataID, stops later notifications, so the message count stays the same.
        IntegrationUtil.getInstance().updateFieldsData(userObject.getLong("fieldsDataID"), userObject.getJSONObject("value").put("notifications", false).toString());
        int sent = platform.getMessages().length();
        handler.sendNotification(new JSONObject().put("type", "req-update").put("module_id", 78L), user);
        assertEquals(sent, platform.getMessages().length());
    }

    @Test
    void decodesTheStoredAccessTokenOfTheSendAction() throws Exception {
        String encoded = Base64.getEncoder().encodeToString("token-1".getBytes(StandardCharsets.UTF_8));
        // The send action's stored config holds the access token Base64-encoded under
        // auth_details, with empty header and URL-parameter objects.
        sql("UPDATE IntegrationServiceAction SET REQUEST_CONFIGS = ? WHERE NAME = 'sendMessage'", new JSONObject().put("request_headers", new JSONObject())
                .put("url_params", new JSONObject()).put("auth_details", new JSONObject().put("accessToken", encoded)).toString());
        // Decoding rewrites the stored config: the decoded token goes into an Authorization Bearer
        // header and url_params is removed, and sending still works afterwards.
        handler.updateDecodedAccessToken(true);
        JSONObject configs = new JSONObject((String) value("SELECT CAST(REQUEST_CONFIGS AS VARCHAR) FROM IntegrationServiceAction WHERE NAME = 'sendMessage'"));
        assertEquals("Bearer token-1", configs.getJSONObject("request_headers").getString("Authorization"));
        assertFalse(configs.has("url_params"));
        handler.sendMessageToUser("15550000009", "still sent");
        assertEquals("still sent", lastTo("15550000009").getJSONObject("text").getString("body"));
    }

    // ---- helpers ----

    /** A requester with a login (password "<Name>-Pass1") and the mobile number. */
    private static long requester(String name, String mobile) throws Exception {
        long user = add("AaaUser", "FIRST_NAME", name).getLong("USER_ID");
        // The login name is the lowercased name, which the sign-in link's basic auth and the mail
        // address both use.
        long account = add("AaaLogin", "USER_ID", user, "NAME", name.toLowerCase()).getLong("LOGIN_ID");
        add("SDUser", "USERID", user, "STATUS", "ACTIVE");
        add("PortalUsers", "USERID", user, "HELPDESKID", 1L, "STATUS", "ACTIVE");
        // The user is given role ids 5 and 6.
        add("SDAuthorizedRole", "USERID", user, "ROLE_ID", 5L);
        add("SDAuthorizedRole", "USERID", user, "ROLE_ID", 6L);
        long contact = add("AaaContactInfo", "EMAILID", name.toLowerCase() + "@localhost", "MOBILE", mobile).getLong("CONTACTINFO_ID");
        add("AaaUserContactInfo", "USER_ID", user, "CONTACTINFO_ID", contact);
        long accountId = add("AaaAccount", "LOGIN_ID", account).getLong("ACCOUNT_ID");
        // The account needs a password row before changePasswordForUser can set the login's real
        // password.
        add("AaaPassword", "ACCOUNT_ID", accountId, "SALT", "-", "PASSWORD", "-");
        AuthUtil.changePasswordForUser(name.toLowerCase(), null, null, name + "-Pass1", null);
        return user;
    }

    private static long mapped(long user, String number) throws Exception {
        // The request object carries the number as a parameter, and mapping must report success.
        assertTrue(handler.mapSDPUser(user, SDPTestContext.request(Map.of("number", number), new HashMap<>())));
        return user;
    }

    private static Object call(String name, Object... args) throws Exception {
        // Takes the first declared method with this name and argument count, so overloads with the
        // same count aren't told apart. Boxed arguments are unboxed by invoke.
        for (Method method : WhatsAppHandler.class.getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                method.setAccessible(true);
                try {
                    return method.invoke(handler, args);
                } catch (InvocationTargetException e) {
                    // The handler's own exception is unwrapped so the test sees it directly.
                    throw (Exception) e.getCause();
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    private static JSONObject body(String from) {
        // A webhook body with an empty text message, for the handler methods that only need the
        // sender from it.
        return new JSONObject(text(from, ""));
    }

    private static String text(String from, String message) {
        // The envelope is entry[0].changes[0].value, holding the sender's wa_id under contacts and
        // a text message under messages.
        JSONObject value = new JSONObject().put("contacts", new JSONArray().put(new JSONObject().put("wa_id", from)))
                .put("messages", new JSONArray().put(new JSONObject().put("from", from).put("type", "text").put("text", new JSONObject().put("body", message))));
        return new JSONObject().put("entry", new JSONArray().put(new JSONObject().put("changes", new JSONArray().put(new JSONObject().put("value", value))))).toString();
    }

    private static HttpResponse<String> post(String body, String secret) throws Exception {
        // The signature is the lowercase hex HMAC-SHA256 of the exact body bytes, keyed by the
        // secret: 32 bytes become 64 hex digits after the "sha256=" prefix.
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        StringBuilder hex = new StringBuilder();
        for (byte b : mac.doFinal(body.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        return send(HttpRequest.newBuilder(URI.create(base + "/integrations/whatsapp")).header("X-Hub-Signature-256", "sha256=" + hex)
                .POST(HttpRequest.BodyPublishers.ofString(body)));
    }

    private static HttpResponse<String> send(HttpRequest.Builder request) throws Exception {
        return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    private static String basic(String login, String password) {
        return "Basic " + Base64.getEncoder().encodeToString((login + ":" + password).getBytes(StandardCharsets.UTF_8));
    }

    private static JSONObject lastTo(String number) {
        JSONArray messages = platform.getMessages();
        // Searches from the newest recorded message back to the oldest, and fails if nothing was
        // ever sent to the number.
        for (int i = messages.length() - 1; i >= 0; i--) {
            if (number.equals(messages.getJSONObject(i).getString("to"))) {
                return messages.getJSONObject(i);
            }
        }
        throw new AssertionError("Nothing was sent to " + number);
    }

    /** The newest mail in the outbox to the address (the outbox files are named by their time). */
    private static String lastMailTo(String address) throws Exception {
        // The outbox is found through the server.home property, and ascending name order puts the
        // newest file last. Returns null when no mail went to the address.
        java.io.File[] files = new java.io.File(System.getProperty("server.home"), "mail/outbox").listFiles();
        java.util.Arrays.sort(files);
        for (int i = files.length - 1; i >= 0; i--) {
            String mail = java.nio.file.Files.readString(files[i].toPath());
            if (mail.contains("To: " + address)) {
                return mail;
            }
        }
        return null;
    }

    private static String ids(JSONArray items, String holder) {
        JSONArray ids = new JSONArray();
        for (int i = 0; i < items.length(); i++) {
            // With no holder, the id is read from each item itself, as in list rows; otherwise it
            // comes from the named nested object, as in button replies.
            ids.put((holder == null ? items.getJSONObject(i) : items.getJSONObject(i).getJSONObject(holder)).getString("id"));
        }
        return ids.toString();
    }

    private static void sql(String sql, Object... params) throws Exception {
        // Opens its own connection and statement, both closed by try-with-resources, and binds the
        // parameters from index 1.
        try (Connection con = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = con.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            ps.executeUpdate();
        }
    }
}
