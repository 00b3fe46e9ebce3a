// Stand-in for the reporting integration's recorder: the deletions it would hand to the reporting service are logged.
package com.calvodex.zrmeinteg.recorder;

import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DataRecorder {

    private static final Logger LOGGER = Logger.getLogger(DataRecorder.class.getName());
    private static DataRecorder dataRecorder = null;

    public static synchronized DataRecorder getInstance() {
        if (dataRecorder == null) {
            dataRecorder = new DataRecorder();
        }
        return dataRecorder;
    }

    public void recordingDeletedEntity(Long[] ids, String module) {
        LOGGER.log(Level.INFO, "Deleted {0}: {1}", new Object[] {module, Arrays.toString(ids)});
    }
}
