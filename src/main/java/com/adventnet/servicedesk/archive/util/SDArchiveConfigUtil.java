/*
 * Reads and writes the GlobalConfig settings of the scheduled request clean-up, and builds the
 * query that picks which requests a run takes. Each setting is read under the Deletion or Archive
 * category, chosen by the type passed in. The query ages requests by the configured date column
 * and duration, then filters them by status names. Active requests are matched through their state
 * and status definition; archived ones by the status name held in Arc_WorkOrder.
 */
package com.adventnet.servicedesk.archive.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;

/**
 * The settings of the scheduled request clean-up, kept in GlobalConfig: for the deletion and for the archiving,
 * whether it runs, and which requests it takes (those in the statuses named, whose date column is older than
 * the duration in days); the archiving's segment size and time limit; and the time of the last run.
 */
public class SDArchiveConfigUtil {

    public static final String archiveCategory = "Archive";
    public static final String deletionCategory = "Deletion";
    public static final String scheduleArchiveParameter = "ScheduleArchive";
    public static final String scheduleDeletionParameter = "ScheduleDeletion";
    public static final String archiveMaxCountParameter = "SegmentMaxCount";
    public static final String archiveTimeLimitParameter = "TimeLimitHours";
    /** The request date column that ages a request: CREATEDTIME, RESOLVEDTIME or COMPLETEDTIME. */
    public static final String dateParameter = "DateColumn";
    /** The age, in days, past which a request is taken. */
    public static final String durationParameter = "Duration";
    /** The names of the statuses whose requests are taken, separated by commas. */
    public static final String statusParameter = "Statuses";
    public static final String deletionExceptionType = "Deletion";
    public static final String archiveExceptionType = "Archive";
    private static final String LAST_ARCHIVE_TIME = "LastArchiveTime";
    /**
     * One day in milliseconds, 86,400,000, by which the Duration setting in days is scaled.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    private static SDArchiveConfigUtil sdArchiveConfigUtil = null;

    public static synchronized SDArchiveConfigUtil getInstance() {
        if (sdArchiveConfigUtil == null) {
            sdArchiveConfigUtil = new SDArchiveConfigUtil();
        }
        return sdArchiveConfigUtil;
    }

    public void saveLastArchiveTime(long time) throws DataAccessException {
        GlobalConfigUtil.getInstance().updateGlobalConfigValue(LAST_ARCHIVE_TIME, archiveCategory, String.valueOf(time));
    }

    /**
     * The requests that the clean-up of that type (deletionExceptionType or archiveExceptionType) takes, oldest
     * first: active requests (WorkOrder) or, when isArchive, archived ones (Arc_WorkOrder). With its settings
     * incomplete the query takes no request.
     */
    public SelectQuery getSchedulingSelectQueryForRequests(String type, boolean isArchive) throws DataAccessException {
        // Any type other than archiveExceptionType, null included, reads the Deletion settings.
        String category = archiveExceptionType.equals(type) ? archiveCategory : deletionCategory;
        GlobalConfigUtil config = GlobalConfigUtil.getInstance();
        String dateColumn = config.getGlobalConfigValue(dateParameter, category);
        String duration = config.getGlobalConfigValue(durationParameter, category);
        String statuses = config.getGlobalConfigValue(statusParameter, category);
        String table = isArchive ? "Arc_WorkOrder" : "WorkOrder";
        SelectQuery query = new SelectQueryImpl(Table.getTable(table));
        query.addSelectColumn(Column.getColumn(table, "WORKORDERID"));
        query.addSortColumn(new SortColumn(Column.getColumn(table, "WORKORDERID"), true));
        // If any of the three settings is missing, the criteria WORKORDERID equal to null matches
        // no row, so the caller still gets a runnable query that takes nothing.
        if (dateColumn == null || duration == null || statuses == null) {
            query.setCriteria(new Criteria(Column.getColumn(table, "WORKORDERID"), null, QueryConstants.EQUAL));
            return query;
        }
        // Duration must parse as a long after trimming, or NumberFormatException is thrown.
        // Example: Duration 30 gives before = now - 30 × 86,400,000 = now - 2,592,000,000 ms, and
        // the date column must be earlier than that.
        long before = System.currentTimeMillis() - Long.parseLong(duration.trim()) * DAY;
        Criteria criteria = new Criteria(Column.getColumn(table, dateColumn), before, QueryConstants.LESS_THAN);
        // Only the spaces around each comma are dropped: Closed , Resolved gives Closed and
        // Resolved.
        Object[] names = statuses.split("\\s*,\\s*");
        if (isArchive) {
            criteria = criteria.and(new Criteria(Column.getColumn(table, "STATUSNAME"), names, QueryConstants.IN));
        } else {
            // These are inner joins, so an active request with no WorkOrderStates row or no
            // matching status definition is never taken. Only requests with ISPARENT true are
            // taken.
            query.addJoin(new Join("WorkOrder", "WorkOrderStates", new String[] {"WORKORDERID"}, new String[] {"WORKORDERID"}, Join.INNER_JOIN));
            query.addJoin(new Join("WorkOrderStates", "StatusDefinition", new String[] {"STATUSID"}, new String[] {"STATUSID"}, Join.INNER_JOIN));
            criteria = criteria.and(new Criteria(Column.getColumn("StatusDefinition", "STATUSNAME"), names, QueryConstants.IN))
                    .and(new Criteria(Column.getColumn("WorkOrder", "ISPARENT"), true, QueryConstants.EQUAL));
        }
        query.setCriteria(criteria);
        return query;
    }
}
