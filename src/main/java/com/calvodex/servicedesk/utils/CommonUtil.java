/*
 * Gathers stateless helpers: folder cleanup that keeps named files, decimal formatting with a
 * configured or given scale, and reading a whole file as UTF-8 text.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import java.io.File;
import java.math.BigDecimal;
import java.math.RoundingMode;
import org.json.JSONObject;

/**
 * File helpers and formatting shared by the modules.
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
        // listFiles returns null when the path is missing, is not a folder or cannot be read, so
        // that case reports false.
        if (files == null) {
            return false;
        }
        boolean deleted = true;
        for (File file : files) {
            if (file.isFile() && !filesToKeep.has(file.getName())) {
                // &= keeps going after a failed delete, so every other file is still tried, and
                // one failure makes the result false.
                deleted &= file.delete();
            }
        }
        return deleted;
    }

    /** A number as text with the configured decimal places (setting Decimal_Places / Cost, 2 by default). */
    public static String getDoubleAsStringBasedOnGlobalConfig(Double value) throws Exception {
        if (value == null) {
            return "";
        }
        // A setting that is not a number throws NumberFormatException; with the setting "3", the
        // value 2.5 gives "2.500".
        int places = Integer.parseInt(GlobalConfigUtil.getInstance().getGlobalConfigValue("Decimal_Places", "Cost", "2"));
        return getDoubleAsString(value, places);
    }

    /** A number as text with the given decimal places. */
    public static String getDoubleAsString(double value, int places) {
        // valueOf uses the double's shortest decimal form, so 2.675 rounds HALF_UP to "2.68";
        // toPlainString avoids exponent notation for very large or very small values.
        return BigDecimal.valueOf(value).setScale(places, RoundingMode.HALF_UP).toPlainString();
    }

    /** The text of the file (UTF-8). */
    public String readFile(String filePath) throws java.io.IOException {
        return new String(java.nio.file.Files.readAllBytes(new File(filePath).toPath()), java.nio.charset.StandardCharsets.UTF_8);
    }
}
