/*
 * Collects space ids from the mapping rows already held in a schedule's or a request's data object
 * into arrays, without querying the database. Both keep the order of the rows.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** The spaces (rooms, floors) of the facilities helpdesk. */
public class SpaceUtil {

    /** The spaces (SpaceToMaintenanceMapping.SPACEID) of a maintenance schedule's rows. */
    public static Long[] getAllSpacesFromSReq(DataObject scheduleDO) throws Exception {
        List<Long> spaces = new ArrayList<>();
        Iterator rows = scheduleDO.getRows("SpaceToMaintenanceMapping");
        while (rows.hasNext()) {
            Object space = ((Row) rows.next()).get("SPACEID");
            // Null ids are skipped and each space is kept once, at its first row.
            if (space != null && !spaces.contains(space)) {
                spaces.add((Long) space);
            }
        }
        return spaces.toArray(new Long[0]);
    }

    /** The spaces (SpaceToWorkOrderMapping.SPACEID) of a request's rows; none without rows. */
    public static Long[] getAssociatedSpaceIds(DataObject woDO) throws Exception {
        List<Long> ids = new ArrayList<>();
        // A null data object or one without the mapping table gives an empty array, not an error.
        if (woDO != null && woDO.containsTable("SpaceToWorkOrderMapping")) {
            Iterator rows = woDO.getRows("SpaceToWorkOrderMapping");
            while (rows.hasNext()) {
                // Every row's id is added as read, so unlike a schedule's spaces, repeats are
                // kept.
                ids.add(((Row) rows.next()).getLong("SPACEID"));
            }
        }
        return ids.toArray(new Long[0]);
    }
}
