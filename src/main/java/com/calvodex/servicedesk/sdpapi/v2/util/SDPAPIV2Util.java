/*
 * Serves the one v3-style call that this class handles: adding a notification, which becomes a
 * mail sent through NotificationFactory. Every other operation or path answers "failed" and does
 * nothing. The result is always wrapped as response_status.
 */
package com.calvodex.servicedesk.sdpapi.v2.util;

import com.adventnet.servicedesk.notification.util.NotificationFactory;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Calls of the older API made in the form of the v3 API. Its only call here adds a notification
 * under an entity (the path [{entity, id}, {entity: notifications}]): the mail is sent.
 */
public class SDPAPIV2Util {

    private static SDPAPIV2Util sdpapiv2Util;

    public static synchronized SDPAPIV2Util getInstance() {
        if (sdpapiv2Util == null) {
            sdpapiv2Util = new SDPAPIV2Util();
        }
        return sdpapiv2Util;
    }

    /** Runs the operation on the path; gives {"response_status": {"status": "success" | "failed"}}. */
    public JSONObject makeInternalAPIV3Call(String operation, List<Map> navigation, JSONObject input) throws Exception {
        // Only the last navigation step is examined; the entity and id steps before it are not
        // used. An empty navigation list throws.
        Map last = navigation.get(navigation.size() - 1);
        JSONObject status = new JSONObject().put("status", "failed");
        // Any other operation or last entity falls through with status "failed" and no mail sent.
        if ("add".equals(operation) && "notifications".equals(last.get("entity"))) {
            JSONObject notification = input.getJSONObject("notification");
            JSONArray to = notification.getJSONArray("to");
            StringBuilder addresses = new StringBuilder();
            // Joins the recipients with commas, so ["a@x", "b@x"] becomes "a@x,b@x". A missing
            // "to" array throws before anything is sent.
            for (int i = 0; i < to.length(); i++) {
                addresses.append(i == 0 ? "" : ",").append(to.getString(i));
            }
            JSONArray cc = notification.optJSONArray("cc");
            // cc is passed only when the array exists; the mail type defaults to text/plain, and
            // title and description default to empty strings.
            NotificationFactory.getInstance().sendMailNotification(addresses.toString(), notification.optString("title"), notification.optString("description"),
                    cc == null ? null : String.join(",", cc.toList().toArray(new String[0])), notification.optString("type", "text/plain"), null, null, null, null);
            // Set only after sendMailNotification returns; an exception from it propagates instead
            // of giving "failed".
            status.put("status", "success");
        }
        return new JSONObject().put("response_status", status);
    }
}
