/*
 * Reads the PlatformAI_UseCase table directly. It returns either every use case as one JSON map or
 * a single use case's enabled flag, and it picks a history mode label from a flag.
 */
package com.calvodex.servicedesk.platformai;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import java.util.Iterator;
import org.json.JSONObject;

/**
 * The AI use cases served by the platform AI (PlatformAI_UseCase): whether each is on and its vendor.
 */
public class PlatformAIUtil {

    /** {useCase: {platform_ai_vendor_id, enabled}} for every use case. */
    public static JSONObject getAIUseCaseDetails() throws Exception {
        JSONObject details = new JSONObject();
        // A null criteria fetches every row of the table.
        Iterator rows = DataAccessUtil.getInstance().get("PlatformAI_UseCase", (Criteria) null).getRows("PlatformAI_UseCase");
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            // Keyed by USECASE: when two rows share a use case, the later row overwrites the
            // earlier one.
            details.put(row.getString("USECASE"), new JSONObject().put("platform_ai_vendor_id", row.get("VENDOR_ID")).put("enabled", row.get("ENABLED")));
        }
        return details;
    }

    public static boolean isUseCaseEnabled(String useCase) throws Exception {
        DataObject useCaseDO = DataAccessUtil.getInstance().get("PlatformAI_UseCase", new Criteria(Column.getColumn("PlatformAI_UseCase", "USECASE"), useCase, 0));
        // False when no row matches, or when ENABLED is anything other than Boolean TRUE,
        // including null. If several rows match, only the first is read.
        return !useCaseDO.isEmpty() && Boolean.TRUE.equals(useCaseDO.getFirstValue("PlatformAI_UseCase", "ENABLED"));
    }

    /** The mode a prediction is recorded under: the platform AI alone, or as the fallback of the own model. */
    public static String getModeNameForHistory(String useCase, boolean isZiaEnabled) {
        // The flag alone picks one of the two fixed labels.
        return isZiaEnabled ? "zia_platformai" : "platformai";
    }
}
