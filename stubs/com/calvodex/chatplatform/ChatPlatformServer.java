// Stand-in for the chat platform's messaging API: accepts send-message calls on this machine, prints and keeps them.
package com.calvodex.chatplatform;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * POST /messages takes a message ({messaging_product, to, type, text|interactive}) and answers as the
 * platform does, with the recipient and a message id; a body that is no JSON message gets an error.
 * GET /messages lists the messages taken so far. The port is the first argument, else 8091.
 */
public class ChatPlatformServer {

    private final JSONArray messages = new JSONArray();
    private HttpServer server;

    public static void main(String[] args) throws IOException {
        ChatPlatformServer platform = new ChatPlatformServer();
        platform.start(args.length > 0 ? Integer.parseInt(args[0]) : 8091);
        System.out.println("Chat platform stand-in on http://127.0.0.1:" + platform.getPort() + "/messages");
    }

    public void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/messages", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The messages taken so far, oldest first. */
    public synchronized JSONArray getMessages() {
        return new JSONArray(messages.toString());
    }

    private void handle(HttpExchange exchange) throws IOException {
        JSONObject answer;
        int status = 200;
        if ("GET".equals(exchange.getRequestMethod())) {
            answer = new JSONObject().put("messages", getMessages());
        } else {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            try {
                // Any JSON object with string "to" and "type" fields is accepted, and no
                // Authorization header or access token is checked; the hosted messaging API
                // rejects a request without a valid token.
                JSONObject message = new JSONObject(body);
                String to = message.getString("to");
                message.getString("type");
                // The id is the running count of messages taken, so the ids come out in sequence,
                // unlike the opaque ids the hosted API returns.
                String id = "wamid." + take(message);
                System.out.println("to " + to + ": " + message);
                answer = new JSONObject().put("messaging_product", message.optString("messaging_product"))
                        .put("contacts", new JSONArray().put(new JSONObject().put("input", to).put("wa_id", to)))
                        .put("messages", new JSONArray().put(new JSONObject().put("id", id)));
            } catch (JSONException e) {
                status = 400;
                answer = new JSONObject().put("error", new JSONObject().put("message", "Invalid message: " + e.getMessage()).put("code", 100));
            }
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private synchronized int take(JSONObject message) {
        messages.put(message);
        return messages.length();
    }
}
