/*
 * Turns a training request's data list into a UTF-8 CSV corpus file named after the action and
 * module id. It creates the folder first, overwrites any earlier file of that name, and returns
 * the file.
 */
package com.calvodex.servicedesk.sdpai.utils;

import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.calvodex.servicedesk.sdpai.builder.TrainingParameter;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;

/**
 * Writes the training corpus of a module: one "<label>;<subject> <content>" line per request, under
 * the server root's ZIA/corpus folder.
 */
public class AIFileUtil {

    public static File writeDataIntoFile(TrainingParameter trParams) throws IOException {
        File file = new File(SDDataManager.getInstance().getRootDir() + "ZIA" + File.separator + "corpus",
                trParams.getActionName() + "-" + trParams.getAimodule().getId() + ".csv");
        file.getParentFile().mkdirs();
        try (PrintWriter writer = new PrintWriter(file, StandardCharsets.UTF_8)) {
            for (Object row : trParams.getDataList()) {
                AIWorkOrder workorder = (AIWorkOrder) row;
                String text = workorder.getSubject() + " " + workorder.getContent();
                // Runs of line breaks become one space so each record stays on one line; a null
                // subject or content prints as "null".
                writer.println(workorder.getLabel() + ";" + text.replaceAll("[\r\n]+", " "));
            }
        }
        return file;
    }
}
