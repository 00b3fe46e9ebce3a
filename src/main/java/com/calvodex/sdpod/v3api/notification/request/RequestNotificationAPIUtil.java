/*
 * Reads and writes a request's notifications. The conversation listing joins the notification rows
 * to the request and to their text. The review mail is sent through the notification factory and
 * then recorded, and addNotification writes the three rows in one data object. Recipient lists are
 * stored as mail header text and turned into address arrays by the pattern-based formatter. The
 * class holds no state beyond its single instance and the compiled pattern.
 */
package com.calvodex.sdpod.v3api.notification.request;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.utils.workorder.WOConvenienceOpUtil;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The notifications and conversations of requests: RequestNotification rows tied to their request by
 * Notify_WorkOrder, with their text in RequestNotificationToDesc.
 */
public class RequestNotificationAPIUtil {

    /**
     * An address is any run of characters without whitespace, angle brackets, commas, semicolons
     * or double quotes, on both sides of an at sign; the pattern does not require a dot in the
     * domain.
     */
    private static final Pattern EMAIL = Pattern.compile("[^\\s<>,;\"]+@[^\\s<>,;\"]+");
    private static RequestNotificationAPIUtil requestNotificationAPIUtil;

    public static synchronized RequestNotificationAPIUtil getInstance() {
        if (requestNotificationAPIUtil == null) {
            requestNotificationAPIUtil = new RequestNotificationAPIUtil();
        }
        return requestNotificationAPIUtil;
    }

    /** The request's conversations and notifications (drafts left out), oldest first, with their text. */
    public APIResult getConversationDetails(APIRequest apiRequest) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("RequestNotification"));
        query.addJoin(new Join("RequestNotification", "Notify_WorkOrder", new String[] {"NOTIFICATIONID"}, new String[] {"NOTIFICATIONID"}, 2));
        query.addJoin(new Join("RequestNotification", "RequestNotificationToDesc", new String[] {"NOTIFICATIONID"}, new String[] {"NOTIFICATIONID"}, 1));
        query.addSelectColumn(Column.getColumn("RequestNotification", "*"));
        query.addSelectColumn(Column.getColumn("RequestNotificationToDesc", "*"));
        query.setCriteria(new Criteria(Column.getColumn("Notify_WorkOrder", "WORKORDERID"), apiRequest.entityId, QueryConstants.EQUAL)
                .and(Column.getColumn("RequestNotification", "IS_DRAFT"), false, QueryConstants.EQUAL));
        query.addSortColumn(new SortColumn(Column.getColumn("RequestNotification", "NOTIFICATIONDATE"), true));
        DataObject dobj = DataAccessUtil.getInstance().get(query);
        JSONArray conversations = new JSONArray();
        Iterator<Row> rows = dobj.getRows("RequestNotification");
        while (rows.hasNext()) {
            Row row = rows.next();
            // The text row is found by id within the data object already fetched, without a new
            // query; a notification that has no text row gets no description.
            Row desc = dobj.getRow("RequestNotificationToDesc", new Criteria(Column.getColumn("RequestNotificationToDesc", "NOTIFICATIONID"), row.get("NOTIFICATIONID"), QueryConstants.EQUAL));
            // from, subject and description are left out when null through putOpt, while to is
            // always present, as an empty array when no recipients are stored.
            conversations.put(new JSONObject().put("id", row.get("NOTIFICATIONID")).put("type", row.get("NOTIFICATIONTYPE"))
                    .putOpt("from", row.get("SENDERID") == null ? null : new JSONObject().put("id", row.get("SENDERID")))
                    .put("to", row.get("RECIPIENTS") == null ? new JSONArray() : emailIdsFormatter(row.getString("RECIPIENTS")))
                    .putOpt("subject", row.get("SUBJECT")).putOpt("description", desc == null ? null : desc.get("DESCRIPTION"))
                    .put("sent_time", new JSONObject().put("value", row.get("NOTIFICATIONDATE"))));
        }
        EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("conversations");
        er.setData(conversations);
        // The id in the response is the request's, not the id of any notification.
        er.getMessages().setEntityID(apiRequest.entityId);
        return new APIResult(er);
    }

    /**
     * Sends the request for review to the addresses of notification.to: the mail (its subject and
     * description as given, else the request's review mail) goes to the outbox and is recorded with the
     * request's conversations.
     */
    public APIResult sendMailForReview(APIRequest apiRequest) throws Exception {
        JSONObject notification = apiRequest.inputData.getInputJSON().optJSONObject("notification");
        JSONArray to = notification == null ? null : notification.optJSONArray("to");
        // A missing notification object, a missing to array and an empty one all fail the same
        // way, naming the to field.
        if (to == null || to.isEmpty()) {
            throw new SDPAPIException(4003, "to");
        }
        JSONArray recipients = new JSONArray();
        for (Object address : to) {
            JSONArray formatted = emailIdsFormatter(String.valueOf(address));
            if (formatted.length() != 1) {
                throw new SDPAPIException("Invalid e-mail address " + address, 4001);
            }
            recipients.putAll(formatted);
        }
        // The review mail content is built only after all addresses pass. Its subject and
        // description are read with getString, so both must be present even when the input
        // supplies its own.
        JSONObject content = (JSONObject) WOConvenienceOpUtil.getInstance().getReviewMailContent(apiRequest).er.getData();
        // optString keeps a given subject even when it is empty, and falls back to the review
        // mail's subject only when the key is absent.
        String subject = notification.optString("subject", content.getString("subject"));
        String description = notification.optString("description", content.getString("description"));
        String toAddress = String.join(",", recipients.toList().toArray(new String[0]));
        NotificationFactory factory = NotificationFactory.getInstance();
        // The mail is sent first and recorded afterwards, so a send that throws leaves no record;
        // the returned message id is stored with the record.
        String messageID = factory.sendMailNotification(toAddress, subject, description, null, "text/html", null, null, null, null);
        Long notificationID = factory.populateNotificationTable(apiRequest.userId, null, subject, description, "review", messageID, toAddress, null, null,
                apiRequest.entityId, "Request");
        EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("notification");
        // The answer echoes what was sent, together with the new notification's id and the fixed
        // type review.
        er.setData(new JSONObject().put("id", notificationID).put("type", "review").put("to", recipients).put("subject", subject).put("description", description));
        er.getMessages().setEntityID(apiRequest.entityId);
        return new APIResult(er);
    }

    /** Records a notification of the request: its RequestNotification, Notify_WorkOrder and text rows; returns its id. */
    public Long addNotification(Long woID, String type, Long senderID, String subject, String recipients, String description) throws Exception {
        DataObject dobj = DataAccessUtil.getInstance().constructDataObject();
        Row notification = new Row("RequestNotification");
        notification.set("NOTIFICATIONTYPE", type);
        notification.set("SENDERID", senderID);
        notification.set("SUBJECT", subject);
        notification.set("RECIPIENTS", recipients);
        // The date is the time of this call in milliseconds.
        notification.set("NOTIFICATIONDATE", System.currentTimeMillis());
        dobj.addRow(notification);
        Row notify = new Row("Notify_WorkOrder");
        // The link row and the text row copy the notification row's NOTIFICATIONID value before
        // the add, so all three rows are written by the single add call.
        notify.set("NOTIFICATIONID", notification.get("NOTIFICATIONID"));
        notify.set("WORKORDERID", woID);
        dobj.addRow(notify);
        Row desc = new Row("RequestNotificationToDesc");
        desc.set("NOTIFICATIONID", notification.get("NOTIFICATIONID"));
        desc.set("DESCRIPTION", description);
        dobj.addRow(desc);
        DataAccessUtil.getInstance().add(dobj);
        // The id is read from the notification row after the add.
        return notification.getLong("NOTIFICATIONID");
    }

    /** The e-mail addresses in a mail header value such as "Ann <ann@x.com>, bob@y.com; ...", in order. */
    public JSONArray emailIdsFormatter(String emailIds) {
        JSONArray addresses = new JSONArray();
        // A null header gives an empty array; duplicate addresses are kept, in the order they are
        // found.
        Matcher matcher = EMAIL.matcher(emailIds == null ? "" : emailIds);
        while (matcher.find()) {
            addresses.put(matcher.group());
        }
        return addresses;
    }

    /**
     * Whether a technician's mail on a request is a conversation rather than a reply: so it is when the
     * technician wrote as the request's requester and is not its technician.
     */
    public boolean checkForPossiblityOfConvType(Long userId, Long requesterId, Long technicianId) {
        // For example, user 7 with requester 7 and technician 9 gives true. A null user, or a user
        // who is also the technician, gives false.
        return userId != null && userId.equals(requesterId) && !userId.equals(technicianId);
    }
}
