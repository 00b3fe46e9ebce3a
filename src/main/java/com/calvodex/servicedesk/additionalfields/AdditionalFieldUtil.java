/*
 * Two static helpers for additional fields: one maps a field status name to its
 * AdditionalFieldStatus id, the other reads a per-module setting from a JSON resource on the
 * classpath.
 */
package com.calvodex.servicedesk.additionalfields;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.utils.DBUtilities;
import java.io.InputStream;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Additional fields (UDFs) and their life: a field is drafted, published, then may be retired.
 */
public class AdditionalFieldUtil {

    /** The id of a field status (AdditionalFieldStatus) by its name, such as "published"; -1 when unknown. */
    public static long getFieldStatusId(String statusName) throws Exception {
        // STATUSID of the matching row is read, and the cast below needs it to be a Long.
        Object id = DBUtilities.getInstance().getResultObject("AdditionalFieldStatus",
                new Criteria(Column.getColumn("AdditionalFieldStatus", "NAME"), statusName, QueryConstants.EQUAL), "STATUSID");
        return id == null ? -1L : (Long) id;
    }

    /** A setting of the module's additional fields, from conf/AdditionalFields.json (such as the tables that hold them), or null. */
    public static Object getConfig(String module, String key) throws Exception {
        // The file is opened and parsed anew on every call, with nothing cached, and
        // try-with-resources closes the stream.
        try (InputStream in = AdditionalFieldUtil.class.getResourceAsStream("/conf/AdditionalFields.json")) {
            // optJSONObject and opt give null instead of throwing when the module or the key is
            // absent, or when the module entry is not an object.
            JSONObject moduleConfig = new JSONObject(new JSONTokener(in)).optJSONObject(module);
            return moduleConfig == null ? null : moduleConfig.opt(key);
        }
    }
}
