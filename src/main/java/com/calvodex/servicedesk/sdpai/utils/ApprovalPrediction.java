/*
 * Measures the approval classifier's datasets by counting non-blank lines in CSV files under the
 * dataset folder. These are one default file plus the portal files in its approval subfolder,
 * whose names end in "-<portalId>.csv". A missing file counts as zero and a missing folder as
 * empty. getInstance first calls ZiaBaseHandler.getInstance, so an exception there stops the
 * instance from being created.
 */
package com.calvodex.servicedesk.sdpai.utils;

import com.adventnet.servicedesk.server.utils.SDDataManager;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The approval-mail classifier's data ("MLAP"): the default dataset and the customized and verified
 * datasets of the portals, all "<label>;<text>" files under ZIA/dataset.
 */
public class ApprovalPrediction {

    private static ApprovalPrediction approvalPrediction = null;

    public static synchronized ApprovalPrediction getInstance() throws Exception {
        if (approvalPrediction == null) {
            ZiaBaseHandler.getInstance();
            approvalPrediction = new ApprovalPrediction();
        }
        return approvalPrediction;
    }

    /** The records of the default approval dataset. */
    public Long getDefaultDataSize() throws Exception {
        return countRecords(new File(getDatasetDir(), "default-emailapproval.csv"));
    }

    /** The records of the default dataset and of every customized or verified one. */
    public Long getTotalDataSize() throws Exception {
        long total = getDefaultDataSize();
        // listFiles returns null when the folder is absent or cannot be read, hence the
        // empty-array fallback below.
        File[] files = new File(getDatasetDir(), "approval").listFiles((dir, name) -> name.endsWith(".csv"));
        for (File file : files == null ? new File[0] : files) {
            total += countRecords(file);
        }
        return total;
    }

    /** Whether the portal has customized or verified approval data of its own. */
    public boolean isMergedLabelDataPresentForPortal(Long portalId) {
        File[] files = new File(getDatasetDir(), "approval").listFiles((dir, name) -> name.endsWith("-" + portalId + ".csv"));
        return files != null && files.length > 0;
    }

    private static File getDatasetDir() {
        return new File(SDDataManager.getInstance().getRootDir() + "ZIA", "dataset");
    }

    private static long countRecords(File file) throws Exception {
        // Reads the whole file into memory; for example, a file with three records and a trailing
        // blank line counts 3.
        return file.exists() ? Files.readAllLines(file.toPath(), StandardCharsets.UTF_8).stream().filter(l -> !l.trim().isEmpty()).count() : 0L;
    }
}
