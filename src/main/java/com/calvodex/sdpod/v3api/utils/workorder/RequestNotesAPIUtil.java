/*
 * Deletes the inline image folders kept on disk for a request's notes, looking up the note ids in
 * the live or the archived notes table.
 */
package com.calvodex.sdpod.v3api.utils.workorder;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import java.io.File;
import java.util.Iterator;
import org.apache.commons.io.FileUtils;

/**
 * The notes of requests: the inline images of a request's notes are kept under
 * <server root>/inlineimages/<module>/<note id>/.
 */
public class RequestNotesAPIUtil {

    private static RequestNotesAPIUtil requestNotesAPIUtil = null;

    public static synchronized RequestNotesAPIUtil getInstance() {
        if (requestNotesAPIUtil == null) {
            // Created on first call; the lock keeps two threads from each building an instance.
            requestNotesAPIUtil = new RequestNotesAPIUtil();
        }
        return requestNotesAPIUtil;
    }

    /** Deletes the inline image folders of the request's notes (an archived request's notes when the module is their Arc_ table). */
    public void deleteWoNotesInlineImages(Long woId, String module) throws Exception {
        // A module starting with Arc_ is itself the table read; any other module reads
        // WorkOrder_Notes, but the module still names the folder.
        String table = module.startsWith("Arc_") ? module : "WorkOrder_Notes";
        Iterator notes = DataAccessUtil.getInstance().get(table,
                new Criteria(Column.getColumn(table, "WORKORDERID"), woId, QueryConstants.EQUAL)).getRows(table);
        // Only the files are removed; the note rows stay.
        while (notes.hasNext()) {
            Long noteId = ((Row) notes.next()).getLong("NOTESID");
            // Each note's folder is the server root, then inlineimages, the module and the note
            // id, e.g. module WorkOrder_Notes and note 15 give
            // .../inlineimages/WorkOrder_Notes/15. deleteQuietly removes the folder with its
            // contents and throws nothing when it is missing or cannot be deleted.
            FileUtils.deleteQuietly(new File(SDDataManager.getInstance().getRootDir() + "inlineimages" + File.separator + module + File.separator + noteId));
        }
    }
}
