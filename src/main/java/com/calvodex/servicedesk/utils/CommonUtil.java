package com.calvodex.servicedesk.utils;

import java.io.File;
import org.json.JSONObject;

/**
 * File helpers shared by the modules.
 */
public class CommonUtil {

    private static CommonUtil commonUtil = null;

    public static synchronized CommonUtil getInstance() {
        if (commonUtil == null) {
            commonUtil = new CommonUtil();
        }
        return commonUtil;
    }

    /**
     * Deletes the files of the folder whose names are not keys of filesToKeep; its sub-folders stay.
     * True when every such file is gone, false when a file could not be deleted or there is no such folder.
     */
    public boolean deleteDirectory(String folderPath, JSONObject filesToKeep) {
        File[] files = new File(folderPath).listFiles();
        if (files == null) {
            return false;
        }
        boolean deleted = true;
        for (File file : files) {
            if (file.isFile() && !filesToKeep.has(file.getName())) {
                deleted &= file.delete();
            }
        }
        return deleted;
    }
}
