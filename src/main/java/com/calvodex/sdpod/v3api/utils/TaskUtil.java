/*
 * Turns task column names and operation names into the forms used in task and worklog history.
 */
package com.calvodex.sdpod.v3api.utils;

import java.util.Map;

/**
 * History names of tasks and worklogs.
 */
public class TaskUtil {

    private static TaskUtil taskUtil = null;

    public static synchronized TaskUtil getInstance() {
        if (taskUtil == null) {
            taskUtil = new TaskUtil();
        }
        return taskUtil;
    }

    /** The history key of a task column: lower case, words joined by "_" (e.g. PER_OF_COMPLETION gives per_of_completion). */
    public String getTaskAttributeToKey(String columnName) {
        // Only the case changes; any underscores come from the column name itself, e.g. TITLE
        // gives title.
        return columnName.toLowerCase();
    }

    /** The history operation of a child: "add", "update" or "delete" in upper case, then a space (e.g. "ADD "). */
    public String transformOperationNameForHistory(String operation, Map<String, Long> entityIDMap) {
        // A null operation becomes an empty name, so the result is a single space.
        String name = operation == null ? "" : operation.toLowerCase();
        // Any lowercased name starting with edit, such as "EDIT" or "editTask", becomes UPDATE;
        // others pass through, e.g. "close" gives "CLOSE ".
        if (name.startsWith("edit")) {
            name = "update";
        }
        return name.toUpperCase() + " ";
    }
}
