/*
 * Prepares the AI engine's working folders once per JVM and copies the bundled default datasets
 * into them, never overwriting a file already there. ZiaOperationHandler.getInstance calls this
 * first, so the folders exist before any training or query touches them.
 */
package com.calvodex.servicedesk.sdpai.utils;

import com.adventnet.servicedesk.server.utils.SDDataManager;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

/**
 * Sets up the AI engine's folders under the server root (ZIA/dataset, ZIA/output) and puts the
 * default datasets that ship with the program there on first use.
 */
public class ZiaBaseHandler {

    /**
     * Set only after the folders and datasets are in place, so a failed setup leaves it null and
     * the next call tries again.
     */
    private static ZiaBaseHandler baseHandler = null;

    public static synchronized ZiaBaseHandler getInstance() throws Exception {
        if (baseHandler == null) {
            // The root is joined to "ZIA" with no separator, so getRootDir must end in one.
            String ziaDir = SDDataManager.getInstance().getRootDir() + "ZIA" + File.separator;
            // The result of mkdirs is ignored. Only the output folder is checked afterwards; a
            // failure to create dataset/approval goes unreported.
            new File(ziaDir + "output").mkdirs();
            new File(ziaDir + "dataset" + File.separator + "approval").mkdirs();
            if (!new File(ziaDir + "output").isDirectory()) {
                throw new IllegalStateException("The AI folder " + ziaDir + " cannot be created");
            }
            for (String dataset : new String[]{"default-reopen.csv", "default-emailapproval.csv"}) {
                File file = new File(ziaDir + "dataset", dataset);
                try (InputStream in = ZiaBaseHandler.class.getResourceAsStream("/ZIA/dataset/" + dataset)) {
                    // An existing file is left untouched, which keeps the customized edits. A
                    // dataset missing from the classpath is skipped silently.
                    if (!file.exists() && in != null) {
                        Files.copy(in, file.toPath());
                    }
                }
            }
            baseHandler = new ZiaBaseHandler();
        }
        return baseHandler;
    }
}
