/*
 * Reads support groups (QueueDefinition rows) for lists and for API validation. getAllQueuesDO
 * fetches the rows of one site or of all sites, and both getAllQueues forms filter out deleted
 * groups into id-to-name maps. The API validators find a group by id or name and check that it is
 * active and on the right site.
 */
package com.adventnet.servicedesk.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import org.json.JSONObject;

/**
 * The support groups (queues) of the helpdesk.
 */
public class QueueUtil {

    private static QueueUtil queueUtil = null;

    public static synchronized QueueUtil getInstance() {
        if (queueUtil == null) {
            queueUtil = new QueueUtil();
        }
        return queueUtil;
    }

    /** The groups that are not deleted, id to name. */
    public Map getAllQueues() throws Exception {
        Map queues = new LinkedHashMap();
        // NOT_EQUAL to TRUE keeps groups not marked deleted. The filter is applied to the fetched
        // DataObject's rows rather than in the query.
        Criteria active = new Criteria(Column.getColumn("QueueDefinition", "ISDELETED"), Boolean.TRUE, QueryConstants.NOT_EQUAL);
        Iterator rows = getAllQueuesDO(-1L).getRows("QueueDefinition", active);
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            queues.put(row.get("QUEUEID"), row.get("QUEUENAME"));
        }
        return queues;
    }

    /** The groups of a site, or of every site for -1, deleted ones included. */
    public DataObject getAllQueuesDO(long siteId) throws Exception {
        // -1 is the marker for every site and gives a null criteria, so every QueueDefinition row
        // is fetched.
        Criteria site = siteId == -1L ? null : new Criteria(Column.getColumn("QueueDefinition", "SITEID"), siteId, QueryConstants.EQUAL);
        return DataAccessUtil.getInstance().get("QueueDefinition", site);
    }

    /** The groups of the site that are not deleted, id to name; those of every site for a null site. */
    public java.util.Hashtable getAllQueues(Long siteId) throws Exception {
        // Hashtable rejects null keys and values, so a group with a null name makes put throw
        // NullPointerException. Unlike the other getAllQueues, this map has no fixed order.
        java.util.Hashtable queues = new java.util.Hashtable();
        Criteria active = new Criteria(Column.getColumn("QueueDefinition", "ISDELETED"), Boolean.TRUE, QueryConstants.NOT_EQUAL);
        // A null site is turned into the -1 marker, so every site's groups are read.
        Iterator rows = getAllQueuesDO(siteId == null ? -1L : siteId).getRows("QueueDefinition", active);
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            queues.put(row.get("QUEUEID"), row.get("QUEUENAME"));
        }
        return queues;
    }

    /** The id of the group the API input names ({"id"} or {"name"}), when it exists and belongs to the site (any site when none); else null. */
    public Long validateAndGetGroupIdForWorkOrderAPI(JSONObject group, Long siteId, Object context) throws Exception {
        // An "id" takes precedence over "name". The id is read through toString, so both 5 and "5"
        // work.
        Criteria criteria = group.has("id") ? new Criteria(Column.getColumn("QueueDefinition", "QUEUEID"), Long.valueOf(group.get("id").toString()), QueryConstants.EQUAL)
                : new Criteria(Column.getColumn("QueueDefinition", "QUEUENAME"), group.optString("name"), QueryConstants.EQUAL);
        criteria = criteria.and(new Criteria(Column.getColumn("QueueDefinition", "ISDELETED"), Boolean.TRUE, QueryConstants.NOT_EQUAL));
        // Both null and 0 skip the site filter, so siteId 0 accepts a group of any site.
        if (siteId != null && siteId != 0L) {
            criteria = criteria.and(new Criteria(Column.getColumn("QueueDefinition", "SITEID"), siteId, QueryConstants.EQUAL));
        }
        // getRow gives one of the matching rows, so when several active groups share a name, one
        // of them is picked.
        Row queue = DataAccessUtil.getInstance().get("QueueDefinition", criteria).getRow("QueueDefinition");
        if (queue == null) {
            return null;
        }
        return (Long) queue.get("QUEUEID");
    }

    /**
     * Runs the same lookup as the work-order form.
     */
    public Long validateAndGetGroupIdForAPI(JSONObject group, Long siteId, Object context) throws Exception {
        return validateAndGetGroupIdForWorkOrderAPI(group, siteId, context);
    }
}
