/*
 * Runs the change close operation through the API layer and checks what it does to each change's
 * close_details descriptive field: attachments are copied into it up to a limit of five, and
 * inline image URLs are rewritten to point under the field. Helpers create changes with named
 * descriptive fields, write attachment files under the server root directory with matching
 * SDeskAttachment rows, and close several changes in one call. Results are read back through the
 * descriptive-field GET API. The shared context starts once, and each test makes its own changes,
 * so the tests do not depend on their order.
 */
package com.calvodex.sdpod.v3api.listener;

import static com.calvodex.servicedesk.server.SDPTestContext.add;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.servicedesk.server.SDPTestContext;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The listener's jobs, run as the change close operation closes changes: their close_details are sub-requests of its call. */
class ChangeDescriptiveFieldListenerTest {

    /**
     * Acting user for every API call in these tests.
     */
    private static final long ADMIN = SDPTestContext.ADMIN_USER_ID;

    @BeforeAll
    static void start() throws Exception {
        SDPTestContext.start();
    }

    @Test
    void bulkCloseCopiesAttachmentsWithinTheLimit() throws Exception {
        // The result is [changeId, fieldId], because exactly one field named close_details is
        // requested.
        JSONArray fields = addChange("close_details");
        long changeId = fields.getLong(0);
        long fieldId = fields.getLong(1);
        long kept = addAttachment("old.txt", "old plan");
        // Attaches the first file to the field before the close, so the field already holds one
        // attachment when the close adds another.
        SDPAPIUtil.invokeUpdateAPI("change_descriptive_field", fieldId, "/changes/" + changeId + "/descriptive_fields",
                new JSONObject().put("attachments", new JSONArray().put(new JSONObject().put("id", kept))), ADMIN, true, false, false, false, null, false, false);
        long closing = addAttachment("closure.txt", "closure report");

        // Only one id is closed, so element 0 of the result array is this change's result.
        JSONObject closed = bulkClose(new JSONObject().put("attachments", new JSONArray().put(new JSONObject().put("id", closing))), changeId).getJSONObject(0);

        assertEquals("success", closed.getJSONObject("response_status").getString("status"));
        JSONArray attachments = getField(changeId, fieldId).getJSONArray("attachments");
        // Two attachments are expected: the one attached beforehand and the one brought in by the
        // close.
        assertEquals(2, attachments.length());
        // The order of the two attachments is not assumed, so the copy is whichever entry is not
        // the attachment added beforehand.
        JSONObject copy = attachments.getJSONObject(0).getLong("id") == kept ? attachments.getJSONObject(1) : attachments.getJSONObject(0);
        // The close gives the field a new attachment id instead of reusing the one it was given,
        // so the attachment is duplicated rather than linked.
        assertNotEquals(closing, copy.getLong("id"));
        assertEquals("closure.txt", copy.getString("name"));
        Row copyRow = DataAccessUtil.getInstance().get("SDeskAttachment",
                new Criteria(Column.getColumn("SDeskAttachment", "ATTACHMENTID"), copy.getLong("id"), QueryConstants.EQUAL)).getFirstRow("SDeskAttachment");
        // ATTACHMENTPATH is stored relative to the root directory, as addAttachment wrote it, so
        // resolving it there shows that the file content was copied too, not only the row.
        assertEquals("closure report", Files.readString(new File(SDDataManager.getInstance().getRootDir(), copyRow.getString("ATTACHMENTPATH")).toPath()));

        // Two attachments are already present, so four more make six, one over the limit of 5
        // named in the expected message.
        JSONArray fourMore = new JSONArray();
        for (int i = 0; i < 4; i++) {
            fourMore.put(new JSONObject().put("id", addAttachment("extra" + i + ".txt", "extra")));
        }
        // bulkClose has already asserted that the call as a whole succeeded, so this change's
        // failure appears only in its own response_status.
        JSONObject overLimit = bulkClose(new JSONObject().put("attachments", fourMore), changeId).getJSONObject(0).getJSONObject("response_status");

        assertEquals("failed", overLimit.getString("status"));
        JSONObject failure = overLimit.getJSONArray("messages").getJSONObject(0);
        assertEquals("attachments", failure.getString("field"));
        assertEquals("The attachments exceed the allowed size of 5", failure.getString("message"));
        // The refused close leaves the field with its two attachments and adds none of the four.
        assertEquals(2, getField(changeId, fieldId).getJSONArray("attachments").length());
    }

    @Test
    void bulkCloseRewritesInlineImageUrls() throws Exception {
        // This change has no descriptive fields, so the close must create its close_details.
        long changeId = addChange().getLong(0);
        JSONArray second = addChange("close_details");
        // The source points at the change-level image path; the close is expected to move it under
        // the new field's path while keeping image id 77 and the ?key=k1 query.
        String image = "/api/v3/changes/" + changeId + "/images/77";

        JSONArray closed = bulkClose(new JSONObject().put("description", "<p>Done <img src=\"" + image + "?key=k1\"></p>"), changeId, second.getLong(0));

        assertEquals("success", closed.getJSONObject(1).getJSONObject("response_status").getString("status"));
        // The first change's close_details is added by the close, the second's updated.
        long closeId = ((JSONObject) SDPAPIUtil.invokeGetAPI("change", changeId, null, ADMIN, true).er.getData()).getJSONArray("descriptive_fields")
                .getJSONObject(0).getLong("id");
        assertEquals("<p>Done <img src=\"/api/v3/changes/" + changeId + "/descriptive_fields/" + closeId + "/images/77?key=k1\"></p>",
                getField(changeId, closeId).getString("description"));
        // The second change's field is expected to hold exactly the same text as the first, naming
        // the first change and its field rather than its own.
        assertEquals("<p>Done <img src=\"/api/v3/changes/" + changeId + "/descriptive_fields/" + closeId + "/images/77?key=k1\"></p>",
                getField(second.getLong(0), second.getLong(1)).getString("description"));
    }

    /** Adds a change with descriptive fields of the names; gives the change's id, then the fields' ids. */
    private static JSONArray addChange(String... fieldNames) {
        // Fields are given by name only. For example, addChange("close_details") yields [changeId,
        // fieldId], and addChange() yields just [changeId].
        JSONArray fields = new JSONArray();
        for (String name : fieldNames) {
            fields.put(new JSONObject().put("name", name));
        }
        APIRequest add = SDPAPIUtil.invokeAddAPI("change", null, new JSONObject().put("title", "Retire the fax server").put("descriptive_fields", fields), ADMIN, true);
        EntityBeanObject change = (EntityBeanObject) add.er.getData();
        JSONArray ids = new JSONArray().put(change.getId());
        // Field ids are added in the order in which the saved change returns its
        // descriptive_fields.
        for (Object field : change.getJSONArray("descriptive_fields")) {
            ids.put(((JSONObject) field).getLong("id"));
        }
        return ids;
    }

    private static long addAttachment(String name, String content) throws Exception {
        // A nanoTime directory keeps repeated names such as extra0.txt from overwriting earlier
        // files. The path stays relative, so the stored ATTACHMENTPATH resolves against the root
        // directory.
        String path = "fileAttachments/test/" + System.nanoTime() + "/" + name;
        File file = new File(SDDataManager.getInstance().getRootDir(), path);
        // The nanoTime directory is new for each call, so its parents must be created before the
        // write.
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), content, StandardCharsets.UTF_8);
        // FILESIZE is the character count, which matches the byte count of the ASCII content used
        // here.
        return add("SDeskAttachment", "ATTACHMENTNAME", name, "ATTACHMENTPATH", path, "FILESIZE", content.length()).getLong("ATTACHMENTID");
    }

    /** Closes the changes in one call of the change close operation with the closure details; gives each change's result. */
    private static JSONArray bulkClose(JSONObject closeDetails, long... changeIds) {
        // The input is shaped as {"ids":[...],"change":{"close_details":{...}}}, so every id
        // shares one set of close details.
        JSONObject input = new JSONObject().put("ids", new JSONArray(changeIds)).put("change", new JSONObject().put("close_details", closeDetails));
        // The close is called as an ADD operation with the action name "close".
        APIRequest close = SDPAPIUtil.invokeAPICall("change", null, EntityOperation.ADD, input, null, "close", null, ADMIN, true, false, null);
        // Only the overall status is asserted here; a failure for one change is left in its
        // element of the returned array.
        assertEquals(MessageType.SUCCESS, close.er.getFinalStatus());
        return (JSONArray) close.er.getData();
    }

    private static JSONObject getField(long changeId, long fieldId) {
        // The field is read under its change's descriptive_fields path, not by its id alone.
        return (JSONObject) SDPAPIUtil.invokeGetAPI("change_descriptive_field", fieldId, "/changes/" + changeId + "/descriptive_fields", ADMIN, true).er.getData();
    }
}
