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
        Criteria site = siteId == -1L ? null : new Criteria(Column.getColumn("QueueDefinition", "SITEID"), siteId, QueryConstants.EQUAL);
        return DataAccessUtil.getInstance().get("QueueDefinition", site);
    }

    /** The groups of the site that are not deleted, id to name; those of every site for a null site. */
    public java.util.Hashtable getAllQueues(Long siteId) throws Exception {
        java.util.Hashtable queues = new java.util.Hashtable();
        Criteria active = new Criteria(Column.getColumn("QueueDefinition", "ISDELETED"), Boolean.TRUE, QueryConstants.NOT_EQUAL);
        Iterator rows = getAllQueuesDO(siteId == null ? -1L : siteId).getRows("QueueDefinition", active);
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            queues.put(row.get("QUEUEID"), row.get("QUEUENAME"));
        }
        return queues;
    }
}
