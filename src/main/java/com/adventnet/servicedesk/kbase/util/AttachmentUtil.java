/*
 * Copies, reads and deletes the program's attachments, each a SDeskAttachment row whose
 * ATTACHMENTPATH names a file under the server root folder from SDDataManager. handleAttachments
 * makes new attachments from existing ones: it first checks every source row and file, then copies
 * the files, then stores all new rows at once, and reports the outcome in an APIResult rather than
 * throwing. readDescriptionAsAttachment and deleteAttachments look a row up by id and act on its
 * file. getFolderNameForID maps an id to a bucket folder name of 1000 ids.
 */
package com.adventnet.servicedesk.kbase.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONObject;

/**
 * The attachments of the program: rows of SDeskAttachment, each with its file under the server
 * root folder (ATTACHMENTPATH, relative to it).
 */
public class AttachmentUtil {

    private static Logger logger = Logger.getLogger(AttachmentUtil.class.getName());
    private static AttachmentUtil attachmentUtil = null;

    /**
     * Creates the single shared instance on first use; the method is synchronized so two threads
     * calling it at the same time cannot each create one.
     */
    public static synchronized AttachmentUtil getInstance() {
        if (attachmentUtil == null) {
            attachmentUtil = new AttachmentUtil();
        }
        return attachmentUtil;
    }

    /**
     * Copies attachments for a field of an entity (under the parent of the navigation info, and the
     * instance when its id is given): each copy is a new attachment with the original's name, size
     * and type, its file copied to fileAttachments/<parent path>/<entity>/<copy id>/. The result's
     * data is an array of the copies ({id, name, size}) in the order of the ids. An unknown attachment or a
     * missing file fails the result, and nothing is copied.
     */
    public APIResult handleAttachments(ArrayList<Long> attachmentIds, NavigationInfo navigationInfo, Entity entity, Long entityId, Long userId,
            String fieldName) {
        EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(fieldName);
        try {
            // All originals come back in one IN query; the loop below picks each one out of this
            // data object by id, so an id with no row is found missing there and not by a second
            // query.
            DataObject originals = DataAccessUtil.getInstance().get("SDeskAttachment",
                    new Criteria(Column.getColumn("SDeskAttachment", "ATTACHMENTID"), attachmentIds.toArray(), QueryConstants.IN));
            String root = SDDataManager.getInstance().getRootDir();
            // The folder is relative to root. For example, a parent whose plural name is requests
            // with id 5, an entity plural tasks and entityId 9 give
            // fileAttachments/requests/5/tasks/9; with no parent id and no entityId it is just
            // fileAttachments/tasks.
            String folder = "fileAttachments" + (navigationInfo == null || navigationInfo.getParentId() == null ? ""
                    : "/" + navigationInfo.getParentEntity().getPluralName() + "/" + navigationInfo.getParentId()) + "/" + entity.getPluralName()
                    + (entityId == null ? "" : "/" + entityId);
            // Rows, file pairs and result entries are only gathered in the loop; nothing touches
            // the disk or the database until every id has passed its checks, so an unknown id or a
            // missing file stops the method before any copy exists.
            DataObject copies = DataAccessUtil.getInstance().constructDataObject();
            Map<File, File> files = new LinkedHashMap<>();
            List<JSONObject> copied = new ArrayList<>();
            // The loop follows the order of attachmentIds, which sets the order of the rows added
            // and of the returned array.
            for (Long attachmentId : attachmentIds) {
                Row original = originals.getRow("SDeskAttachment",
                        new Criteria(Column.getColumn("SDeskAttachment", "ATTACHMENTID"), attachmentId, QueryConstants.EQUAL));
                if (original == null) {
                    throw new SDPAPIException(4001, fieldName);
                }
                Row copy = new Row("SDeskAttachment");
                // The new id is read from the fresh row before it is stored, because both the
                // target folder and the returned JSON need it.
                Long copyId = copy.getLong("ATTACHMENTID");
                for (String column : new String[] {"ATTACHMENTNAME", "FILESIZE", "CONTENTTYPE"}) {
                    copy.set(column, original.get(column));
                }
                copy.set("CREATEDBY", userId);
                copy.set("CREATEDTIME", System.currentTimeMillis());
                String path = original.getString("ATTACHMENTPATH");
                // An original with no path yields a copy with no path and no file to copy.
                if (path != null) {
                    File source = new File(root, path);
                    // isFile is also false for a directory, so a path naming a folder fails the
                    // same way as one naming nothing.
                    if (!source.isFile()) {
                        throw new SDPAPIException(4001, fieldName);
                    }
                    // Each copy gets a folder of its own id. For example, copy id 301 of a source
                    // file report.pdf under the folder fileAttachments/tasks gives
                    // fileAttachments/tasks/301/report.pdf, so two copies with the same file name
                    // never share a path.
                    String target = folder + "/" + copyId + "/" + source.getName();
                    files.put(source, new File(root, target));
                    copy.set("ATTACHMENTPATH", target);
                }
                copies.addRow(copy);
                copied.add(new JSONObject().put("id", copyId).put("name", original.get("ATTACHMENTNAME")).put("size", original.get("FILESIZE")));
            }
            for (Map.Entry<File, File> file : files.entrySet()) {
                // mkdirs creates the copy-id folder and any missing folders above it;
                // REPLACE_EXISTING lets the copy overwrite a file already at the target.
                file.getValue().getParentFile().mkdirs();
                Files.copy(file.getKey().toPath(), file.getValue().toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            // The rows are stored only after all files are in place, so a stored row always points
            // to a file that has already been copied.
            DataAccessUtil.getInstance().add(copies);
            er.setData(copied.toArray(new JSONObject[0]));
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Attachments " + attachmentIds + " could not be copied", e);
            er.getMessages().addFailure(e);
        }
        return new APIResult(er);
    }

    /** The text of an attachment that holds a content (a description, resolution or notification), as UTF-8; empty when its file is missing. */
    public String readDescriptionAsAttachment(Long attachmentId) throws Exception {
        Row row = DataAccessUtil.getInstance().get("SDeskAttachment", new Criteria(Column.getColumn("SDeskAttachment", "ATTACHMENTID"), attachmentId, QueryConstants.EQUAL)).getFirstRow("SDeskAttachment");
        // The stored path is appended to the root string as it is, with no separator put between
        // them. A row that is not found gives a null file, and so an empty result.
        File file = row == null ? null : new File(SDDataManager.getInstance().getRootDir() + row.get("ATTACHMENTPATH"));
        // The whole file is read into memory and decoded as UTF-8; a path that is missing or names
        // a directory gives an empty string, not an error.
        return file != null && file.isFile() ? new String(Files.readAllBytes(file.toPath()), "UTF-8") : "";
    }

    /** Deletes the attachment: its row and its file. */
    public void deleteAttachments(Long attachmentId) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("SDeskAttachment", "ATTACHMENTID"), attachmentId, QueryConstants.EQUAL);
        Row row = DataAccessUtil.getInstance().get("SDeskAttachment", criteria).getFirstRow("SDeskAttachment");
        if (row != null) {
            // The file is removed before the row, and deleteIfExists does not fail when the file
            // is already gone. With no matching row nothing happens.
            Files.deleteIfExists(new File(SDDataManager.getInstance().getRootDir() + row.get("ATTACHMENTPATH")).toPath());
            DataAccessUtil.getInstance().delete(criteria);
        }
    }

    /** The folder of an id among folders of 1000 ids each: 1 to 1000 in "1_1000", 1001 to 2000 in "1001_2000". */
    public String getFolderNameForID(Long id) {
        // Integer division picks the block. id 1000 gives (999 / 1000) * 1000 + 1 = 1, so
        // "1_1000"; id 2500 gives 2 * 1000 + 1 = 2001, so "2001_3000". A null id fails when it is
        // unboxed.
        long first = ((id - 1) / 1000) * 1000 + 1;
        return first + "_" + (first + 999);
    }
}
