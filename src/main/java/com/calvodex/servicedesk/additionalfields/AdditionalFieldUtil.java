package com.calvodex.servicedesk.additionalfields;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.utils.DBUtilities;

/**
 * Additional fields (UDFs) and their life: a field is drafted, published, then may be retired.
 */
public class AdditionalFieldUtil {

    /** The id of a field status (AdditionalFieldStatus) by its name, such as "published"; -1 when unknown. */
    public static long getFieldStatusId(String statusName) throws Exception {
        Object id = DBUtilities.getInstance().getResultObject("AdditionalFieldStatus",
                new Criteria(Column.getColumn("AdditionalFieldStatus", "NAME"), statusName, QueryConstants.EQUAL), "STATUSID");
        return id == null ? -1L : (Long) id;
    }
}
