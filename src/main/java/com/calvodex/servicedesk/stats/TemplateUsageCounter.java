/*
 * Buffers per-template use counts in a concurrent map, so creating a request only does an
 * in-memory add, and later folds them into TemplateUsageStatistics rows. count may run on many
 * threads at once; flushCounter is synchronized, so only one flush walks the map at a time.
 */
package com.calvodex.servicedesk.stats;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Counts in memory how often each request template is used and adds the counts to
 * TemplateUsageStatistics when flushed (the start-up service flushes them when the server stops).
 */
public class TemplateUsageCounter {

    private static Logger logger = Logger.getLogger(TemplateUsageCounter.class.getName());
    private static TemplateUsageCounter instance;
    private final Map<Long, Long> counts = new ConcurrentHashMap<>();

    public static synchronized TemplateUsageCounter getInstance() {
        if (instance == null) {
            instance = new TemplateUsageCounter();
        }
        return instance;
    }

    /** Counts one use of the template (a request created from it). */
    public void count(Long templateId) {
        // merge stores 1 for a new id or adds atomically to the existing count, so concurrent uses
        // are not lost; a null id throws NullPointerException because the map allows no null keys.
        counts.merge(templateId, 1L, Long::sum);
    }

    /** Adds the counts held to each template's USAGE_COUNT row and clears them. */
    public synchronized void flushCounter() throws DataAccessException {
        for (Long templateId : counts.keySet()) {
            // Removing before the write means that uses counted during the flush start a fresh
            // entry, which the next flush picks up.
            Long count = counts.remove(templateId);
            DataObject stats = DataAccessUtil.getInstance().get("TemplateUsageStatistics",
                    new Criteria(Column.getColumn("TemplateUsageStatistics", "TEMPLATEID"), templateId, 0));
            Row row = stats.getFirstRow("TemplateUsageStatistics");
            if (row == null) {
                row = new Row("TemplateUsageStatistics");
                row.set("TEMPLATEID", templateId);
                row.set("USAGE_COUNT", count);
                stats.addRow(row);
            } else {
                // Adds to the stored total: a stored 10 plus 3 buffered gives 13.
                row.set("USAGE_COUNT", (Long) row.get("USAGE_COUNT") + count);
                stats.updateRow(row);
            }
            DataAccessUtil.getInstance().update(stats);
        }
        logger.log(Level.FINE, "Template usage counts flushed");
    }
}
