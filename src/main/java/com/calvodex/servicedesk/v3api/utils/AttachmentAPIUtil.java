/*
 * Finds a user's uploaded file in its per-upload temporary folder, removes it once used, and moves
 * stored attachments to another module. The folder path is rebuilt from the server root, user id,
 * module and upload id, so a lookup must use the same values the upload was stored under.
 */
package com.calvodex.servicedesk.v3api.utils;

import com.adventnet.servicedesk.server.utils.SDDataManager;
import java.io.File;
import java.io.FileNotFoundException;

/**
 * Files uploaded for later use: each upload waits in its own temporary folder under the server root,
 * fileAttachments/temp/<user id>/<module>/<upload id>/, until the code that needs it moves it away.
 */
public class AttachmentAPIUtil {

    private static AttachmentAPIUtil attachmentAPIUtil = null;

    public static synchronized AttachmentAPIUtil getInstance() {
        if (attachmentAPIUtil == null) {
            attachmentAPIUtil = new AttachmentAPIUtil();
        }
        return attachmentAPIUtil;
    }

    /** The file the user uploaded under that id for the module (the flag is the callers' own; every caller passes false). */
    public File getUploadedTmpFile(long uploadId, long userId, String module, boolean isPublic) throws FileNotFoundException {
        File folder = new File(SDDataManager.getInstance().getRootDir() + "fileAttachments" + File.separator + "temp" + File.separator + userId
                + File.separator + module + File.separator + uploadId);
        // listFiles skips subfolders and returns null when the folder does not exist, which is
        // reported as no upload.
        File[] files = folder.listFiles(File::isFile);
        if (files == null || files.length == 0) {
            throw new FileNotFoundException("No file uploaded with id " + uploadId);
        }
        // With more than one file in the folder any one of them may come back, as listFiles
        // guarantees no order.
        return files[0];
    }

    /** Deletes an uploaded file, if it is still there, and its temporary folder once empty. */
    public static void deleteTmpFile(File uploadedFile) {
        // The results of both deletes are ignored; the folder delete only succeeds once the file
        // is gone and nothing else remains in it.
        uploadedFile.delete();
        uploadedFile.getParentFile().delete();
    }

    /** Moves the attachments to the module (SDeskAttachment MODULE), e.g. "notification". */
    public void updateAttachmentModule(java.util.List<Long> attachmentIds, String module, Long userId) throws Exception {
        com.adventnet.ds.query.UpdateQuery query = new com.adventnet.ds.query.UpdateQueryImpl("SDeskAttachment");
        query.setUpdateColumn("MODULE", module);
        // All ids are changed by one update query.
        query.setCriteria(new com.adventnet.ds.query.Criteria(com.adventnet.ds.query.Column.getColumn("SDeskAttachment", "ATTACHMENTID"), attachmentIds.toArray(), 8));
        com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().update(query);
    }
}
