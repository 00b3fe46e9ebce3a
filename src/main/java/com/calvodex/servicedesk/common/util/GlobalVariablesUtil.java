/*
 * Replaces the ${global.NAME} placeholders in a notification text. It reads every GlobalVariables
 * row from GlobalConfig and substitutes each parameter's value in turn.
 */
package com.calvodex.servicedesk.common.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import java.util.Iterator;

/**
 * The global variables of notification texts: ${global.NAME} stands for the value of the GlobalConfig
 * row of category GlobalVariables and parameter NAME.
 */
public class GlobalVariablesUtil {

    /** The text with each global variable replaced (HTML-encoded when asked); isContent has no bearing here. */
    public static String replace(String text, boolean encode, boolean isContent) throws Exception {
        // A null text, or one without the prefix, comes back unchanged without touching the
        // database.
        if (text == null || !text.contains("${global.")) {
            return text;
        }
        Iterator<?> it = DataAccessUtil.getInstance().get("GlobalConfig",
                new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "GlobalVariables", QueryConstants.EQUAL)).getRows("GlobalConfig");
        while (it.hasNext()) {
            Row row = (Row) it.next();
            // A row whose PARAMVALUE is null is put into the text as the word null.
            String value = String.valueOf(row.get("PARAMVALUE"));
            // Example: with a row whose PARAMETER is phone and whose PARAMVALUE is 555, "Call
            // ${global.phone}" becomes "Call 555". A placeholder with no matching row is left as
            // written.
            text = text.replace("${global." + row.get("PARAMETER") + "}", encode ? APIFrameworkUtil.encodeHTML(value) : value);
        }
        return text;
    }
}
