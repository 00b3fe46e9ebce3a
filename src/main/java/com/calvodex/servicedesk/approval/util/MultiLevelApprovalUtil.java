package com.calvodex.servicedesk.approval.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.helpdesk.util.ApprovalUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import java.util.Iterator;

/**
 * Multi-level approvals of requests, changes and releases: an item's approval levels are taken in the
 * order of their level number, each after the one before it is approved.
 */
public class MultiLevelApprovalUtil {

    private static MultiLevelApprovalUtil multiLevelApprovalUtil = null;

    public static synchronized MultiLevelApprovalUtil getInstance() {
        if (multiLevelApprovalUtil == null) {
            multiLevelApprovalUtil = new MultiLevelApprovalUtil();
        }
        return multiLevelApprovalUtil;
    }

    /**
     * True when pending approvals are listed whatever the state of their item, not only for items
     * still open: GlobalConfig parameter ShowAllPendingApprovals, category ApprovalAction.
     */
    public boolean showAllPendingApproval() throws Exception {
        return Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue("ShowAllPendingApprovals", "ApprovalAction"));
    }

    /**
     * The id of the item's current approval level: its first level, by level number, that is not yet
     * approved, else its last level; null when it has none. The module ("request", "change" or
     * "release") names the item; for a change or release a stage id limits it to that stage's levels.
     */
    public Long getCurrentLevelIdAPI(Long entityId, String module, Object stageId, String levelEntityName) throws Exception {
        String mapping = "change".equals(module) ? "Change_ApprovalLevel" : "release".equals(module) ? "ReleaseApprovalLevel" : "Request_ApprovalLevel";
        SelectQuery query = new SelectQueryImpl(Table.getTable(mapping));
        query.addJoin(new Join(mapping, "ApprovalLevel", new String[] {"LevelID"}, new String[] {"id"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("ApprovalLevel", "*"));
        Criteria criteria = new Criteria(Column.getColumn(mapping, "EntityID"), entityId, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("ApprovalLevel", "is_deleted"), false, QueryConstants.EQUAL));
        if (stageId != null) {
            criteria = criteria.and(new Criteria(Column.getColumn(mapping, "StageID"), stageId, QueryConstants.EQUAL));
        }
        query.setCriteria(criteria);
        query.addSortColumn(new SortColumn(Column.getColumn("ApprovalLevel", "level"), true));
        Long approved = ApprovalUtil.getApprStatusId(ApprovalUtil.APPROVED);
        Long levelId = null;
        for (Iterator<?> it = DataAccessUtil.getInstance().get(query).getRows("ApprovalLevel"); it.hasNext();) {
            Row level = (Row) it.next();
            levelId = level.getLong("id");
            if (!approved.equals(level.getLong("status_id"))) {
                break;
            }
        }
        return levelId;
    }
}
