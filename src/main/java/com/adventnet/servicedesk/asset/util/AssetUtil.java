/*
 * Looks up asset data in the Resources table through DataAccessUtil; one lazily created singleton
 * serves all callers.
 */
package com.adventnet.servicedesk.asset.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.utils.DataAccessUtil;

/**
 * Assets (Resources).
 */
public class AssetUtil {

    private static AssetUtil assetUtil;

    public static synchronized AssetUtil getInstance() {
        if (assetUtil == null) {
            assetUtil = new AssetUtil();
        }
        return assetUtil;
    }

    public String getAssetName(Long assetId) throws Exception {
        // Selects the Resources rows whose RESOURCEID equals the id and returns the first one's
        // RESOURCENAME.
        return (String) DataAccessUtil.getInstance().get("Resources", new Criteria(Column.getColumn("Resources", "RESOURCEID"), assetId, QueryConstants.EQUAL))
                .getFirstValue("Resources", "RESOURCENAME");
    }
}
