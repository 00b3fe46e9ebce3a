/*
 * Serves the widget layout table from a cache. The first read loads every WidgetDimensionDetail
 * row and stores the DataObject under one cache key tied to that table, and later reads return the
 * cached object. Access goes through one lazily created shared instance.
 */
package com.calvodex.servicedesk.reports.utils;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import java.util.Collections;

/**
 * The widgets of the home pages and dashboards.
 */
public class WidgetUtil {

    private static WidgetUtil widgetUtil = null;

    public static synchronized WidgetUtil getInstance() {
        if (widgetUtil == null) {
            widgetUtil = new WidgetUtil();
        }
        return widgetUtil;
    }

    /** Every widget layout (WidgetDimensionDetail), kept in the cache until that table is written. */
    public DataObject getWidgetDimensionDObjFromCache() throws DataAccessException {
        DataObject dobj = (DataObject) CacheUtil.getFromCache("WIDGET_DIMENSION_DETAIL");
        if (dobj == null) {
            // A null criteria reads every row of the table.
            dobj = DataAccessUtil.getInstance().get("WidgetDimensionDetail", (Criteria) null);
            CacheUtil.addToCache("WIDGET_DIMENSION_DETAIL", dobj, Collections.singletonList("WidgetDimensionDetail"));
        }
        return dobj;
    }
}
