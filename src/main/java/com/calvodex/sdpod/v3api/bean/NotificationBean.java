/*
 * Setters that write a notification's fields into the bean's JSON; the to, cc and bcc arrays are
 * each stored as a single comma-separated text.
 */
package com.calvodex.sdpod.v3api.bean;

import org.json.JSONArray;

/** A notification (a mail of a request's conversation) as the v3 API gives it: the bean class of request_notification. */
public class NotificationBean extends EntityBeanObject {

    public void setSubject(String subject) { put("subject", subject); }
    public void setDescription(String description) { put("description", description); }
    public void setEmailTO(JSONArray to) { put("to", join(to)); }
    public void setEmailCC(JSONArray cc) { put("cc", join(cc)); }
    public void setEmailBCC(JSONArray bcc) { put("bcc", join(bcc)); }
    public void setNotificationType(String type) { put("type", type); }
    /**
     * Writes any key, so it can overwrite a value set by the named setters.
     */
    public void setValue(String key, Object value) { put(key, value); }
    public void setMode(String mode) { put("mode", mode); }
    public void setMessageID(String messageId) { put("message_id", messageId); }
    public void setIsBCCReply(boolean isBCCReply) { put("is_bcc_reply", isBCCReply); }
    public void setAttachments(JSONArray attachments) { put("attachments", attachments); }

    /**
     * Joins the elements without spaces, each by its string form: ["a","b"] gives "a,b", and an
     * empty array gives an empty string.
     */
    private static String join(JSONArray addresses) {
        StringBuilder list = new StringBuilder();
        for (Object address : addresses) {
            list.append(list.length() > 0 ? "," : "").append(address);
        }
        return list.toString();
    }
}
