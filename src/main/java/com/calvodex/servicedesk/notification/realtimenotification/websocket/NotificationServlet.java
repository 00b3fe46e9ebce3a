/*
 * Keeps an in-memory queue of pending notification JSON for each user id, shared through a static
 * map, and delivers it by polling. doGet creates the caller's queue on the first fetch and drains
 * it each time. sendUserMessage appends only to queues that already exist. A user who has never
 * fetched therefore receives nothing, and messages exist only in this JVM's memory until they are
 * fetched.
 */
package com.calvodex.servicedesk.notification.realtimenotification.websocket;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Live notifications, kept per user: each signed-in user fetches (and so clears) their own on
 * /notifications. A user counts as signed in to live notifications from their first fetch on.
 */
public class NotificationServlet extends HttpServlet {

    /**
     * Keys are user ids, and a key appears only at that user's first GET. Each list is guarded by
     * synchronizing on the list itself.
     */
    private static final Map<Long, List<JSONObject>> MESSAGES = new ConcurrentHashMap<>();

    /** Keeps the message for each user of the list; the sender is the user who caused it, when known. */
    public static void sendUserMessage(ArrayList users, Message message, String senderId) {
        // The message is copied through its text, so adding sender_id leaves the caller's Message
        // unchanged. All recipients get this one shared copy.
        JSONObject json = new JSONObject(message.toJSON().toString());
        json.putOpt("sender_id", senderId);
        for (Object user : users) {
            // user.toString() must parse as a long. Otherwise Long.valueOf throws, and the users
            // after it in the list are not reached.
            List<JSONObject> queue = MESSAGES.get(Long.valueOf(user.toString()));
            if (queue != null) {
                synchronized (queue) {
                    queue.add(json);
                }
            }
        }
    }

    /** The users that fetch live notifications. */
    static List<Long> getConnectedUsers() {
        // A snapshot copy of the keys, so callers can iterate over it while new users register.
        return new ArrayList<>(MESSAGES.keySet());
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // The id of the user making the current request comes from ServiceDeskUtil.
        // computeIfAbsent registers that user atomically on the first fetch.
        List<JSONObject> queue = MESSAGES.computeIfAbsent(ServiceDeskUtil.getInstance().getUserId(), id -> new ArrayList<>());
        JSONArray messages;
        // Copying and clearing happen under the same lock that sendUserMessage takes. A message
        // added at the same time is therefore either in this reply or left for the next fetch, and
        // is never lost. The reply body is {"messages":[...]}.
        synchronized (queue) {
            messages = new JSONArray(queue);
            queue.clear();
        }
        response.setContentType("application/json");
        response.setCharacterEncoding("UTF-8");
        response.getWriter().write(new JSONObject().put("messages", messages).toString());
    }
}
