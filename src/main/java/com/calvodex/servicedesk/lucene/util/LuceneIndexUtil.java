/*
 * Gates index updates on a global setting. Each update method first reads the setting; when it is
 * on, the method only logs what it was given, and when it is off nothing happens. One lazily
 * created instance is shared.
 */
package com.calvodex.servicedesk.lucene.util;

import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The full-text search index of requests. It is on when the setting LuceneSearch/Search is "true";
 * no index is kept by this program, so the setting stays off.
 */
public class LuceneIndexUtil {

    private static Logger logger = Logger.getLogger(LuceneIndexUtil.class.getName());
    private static LuceneIndexUtil luceneIndexUtil = null;

    public static synchronized LuceneIndexUtil getInstance() {
        if (luceneIndexUtil == null) {
            luceneIndexUtil = new LuceneIndexUtil();
        }
        return luceneIndexUtil;
    }

    public boolean isLuceneSearchEnabled() throws Exception {
        // The match ignores case, so "TRUE" also turns it on; a missing setting counts as "false".
        return "true".equalsIgnoreCase(GlobalConfigUtil.getInstance().getGlobalConfigValue("LuceneSearch", "Search", "false"));
    }

    /** Refreshes the tag entries of the requests in the index, when there is one. */
    public void updateTagIndexRecords(List woIds) throws Exception {
        if (isLuceneSearchEnabled()) {
            // The setting is read again on every call, so a change to it takes effect without a
            // restart.
            logger.log(Level.INFO, "Tag index records to refresh: {0}", woIds);
        }
    }

    /** Adds the rows of the data object (archived requests, archived notifications) to the index, when there is one. */
    public void addToIndexRecord(DataObject indexDO) throws Exception {
        if (isLuceneSearchEnabled()) {
            logger.log(Level.INFO, "Index records to add: {0}", indexDO);
        }
    }

    /** Removes the entries of the table's rows whose column holds one of the ids, when there is an index. */
    public void deleteIndexRow(Long[] ids, String tableName, String columnName) throws Exception {
        if (isLuceneSearchEnabled()) {
            // The ids are logged with Arrays.toString, giving for example [3, 7], because an
            // array's own toString shows no elements.
            logger.log(Level.INFO, "Index records to remove from {0} by {1}: {2}", new Object[] {tableName, columnName, Arrays.toString(ids)});
        }
    }
}
