package com.calvodex.sdpod.v3api.utils;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The spaces (rooms, floors) that records are tied to.
 */
public class SpaceUtil {

    /** The spaces of a request in its rows (SpaceToWorkOrderMapping); none without rows. */
    public static Long[] getAssociatedSpaceIds(DataObject woDO) throws Exception {
        List<Long> ids = new ArrayList<>();
        if (woDO != null && woDO.containsTable("SpaceToWorkOrderMapping")) {
            Iterator rows = woDO.getRows("SpaceToWorkOrderMapping");
            while (rows.hasNext()) {
                ids.add(((Row) rows.next()).getLong("SPACEID"));
            }
        }
        return ids.toArray(new Long[0]);
    }
}
