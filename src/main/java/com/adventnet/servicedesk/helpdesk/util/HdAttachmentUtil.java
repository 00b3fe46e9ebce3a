/*
 * Reads stored request-history values from text files under the server root, through a lazily
 * created singleton.
 */
package com.adventnet.servicedesk.helpdesk.util;

import com.adventnet.servicedesk.server.utils.SDDataManager;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Files of requests kept under the server root: the values of a history change too large for the
 * history table, in historydiff/Request/<request>/<change>_<CURRENT|PREV>.txt.
 */
public class HdAttachmentUtil {

    private static HdAttachmentUtil hdAttachmentUtil = null;

    public static synchronized HdAttachmentUtil getInstance() {
        if (hdAttachmentUtil == null) {
            hdAttachmentUtil = new HdAttachmentUtil();
        }
        return hdAttachmentUtil;
    }

    /** The value (type CURRENT or PREV) of the history change of the request's column, or null when no file holds it. */
    public String readHistoryFiles(Long historyDiffId, String type, Long workOrderId, String columnName) throws Exception {
        // The root dir is joined straight to "historydiff", so it must end with a separator.
        // Request 42, change 7 and type CURRENT give historydiff/Request/42/7_CURRENT.txt.
        File file = new File(SDDataManager.getInstance().getRootDir() + "historydiff" + File.separator + "Request" + File.separator + workOrderId,
                historyDiffId + "_" + type + ".txt");
        // isFile is false both for a missing path and for a directory, and both give null;
        // otherwise the whole file is read and decoded as UTF-8.
        return file.isFile() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : null;
    }
}
