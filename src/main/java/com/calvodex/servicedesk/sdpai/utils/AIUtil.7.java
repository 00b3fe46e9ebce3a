package com.calvodex.servicedesk.sdpai.utils;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.change.ChangeManagementUtil;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.servicedesk.release.utils.ReleaseAuthUtil;
import com.calvodex.servicedesk.sdpai.dao.AIModuleDAO;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class AIUtil {

    private static Logger logger = Logger.getLogger(AIUtil.class.getName());

    /**
     * Returns {"id_list": [...]} with the IDs of unverified approval predictions that this user
     * may see, newest ACTION_DATE first. The result is cached per user. A user without the
     * ZiaVerifier role gets an empty list, and that empty list is cached too.
     */
    public static JSONObject getZia_Global_Approval_Notifications(Long userId) throws Exception {
        logger.log(Level.INFO, "inside getzia_global");
        JSONObject returnJSON = new JSONObject();
        // When the action is disabled, the method returns at once and neither reads nor writes the
        // cache. JSONObject.put returns the same object, so the caller gets {"id_list": []}.
        if (!AIModuleDAO.getInstance().isZiaActionEnabled("general", "approvalprediction")) {
            return returnJSON.put("id_list", new JSONArray());
        }
        List tableNames = new ArrayList();
        tableNames.add("SDAuthorizedRole");
        tableNames.add("AaaImpliedRole");

        // This is shared scratch space. Each module branch below overwrites it and never combines
        // it with an earlier branch's criteria.
        Criteria existingCriteria = null;

        returnJSON = (JSONObject) (CacheUtil.getFromCache("ZIA_APPROVAL_NOTIFICATIONS", userId,
                tableNames, false));
        if (returnJSON == null) {
        try {
            returnJSON = new JSONObject();
            ArrayList<DataObject> dataObjects = new ArrayList<>();

            Table ziaAppPredictionTable = Table.getTable("ZIA_ApprovalPrediction");
            Column ziaAppPredictionIDColumn = Column.getColumn("ZIA_ApprovalPrediction", "ID");
            // ACTION_DATE is selected only so that the merged IDs can be sorted after every query
            // has run.
            Column ziaAppPredictionActionDateColumn = Column.getColumn("ZIA_ApprovalPrediction", "ACTION_DATE");

            // predictions not yet verified
            Criteria ziaCriteria = new Criteria(Column.getColumn("ZIA_ApprovalPrediction", "VERIFIEDBY"), null, 0);

            if (ServiceDeskUtil.getInstance().isUserContainsRole("ZiaVerifier", userId)) {
                if (ServiceDeskUtil.getInstance().isModuleEnabled("Requests") && ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequests", userId)) {
                    SelectQuery query = new SelectQueryImpl(ziaAppPredictionTable);
                    query.addSelectColumn(ziaAppPredictionIDColumn);
                    query.addSelectColumn(ziaAppPredictionActionDateColumn);
                    query.addSelectColumn(Column.getColumn("ZIA_ApprovalPrediction", "WORKORDERID"));
                    query.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
                    query.addJoin(new Join("ZIA_ApprovalPrediction", "WorkOrder", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, 1));
                    query.setCriteria(new Criteria(Column.getColumn("ZIA_ApprovalPrediction", "WORKORDERID"), null, 1));
                    query = WorkOrderUtil.getInstance().applyRequestScoping(query, userId);

                    // The criteria are read back after scoping. This keeps the scoping
                    // restrictions, and the unverified filter is then ANDed on top of them.
                    existingCriteria = query.getCriteria();
                    existingCriteria = existingCriteria.and(ziaCriteria);
                    query.setCriteria(existingCriteria);

                    DataObject dataObject = (ResourcesUtil.getInstance().get(query));
                    // Empty results are dropped, so the merge loop only sees DataObjects that have
                    // rows.
                    if (!dataObject.isEmpty()) {
                        dataObjects.add(dataObject);
                    }
                }

                if (ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule") && ServiceDeskUtil.getInstance().isUserContainsRole("ViewChanges", userId)) {
                    SelectQuery query = new SelectQueryImpl(ziaAppPredictionTable);
                    query.addSelectColumn(ziaAppPredictionIDColumn);
                    query.addSelectColumn(ziaAppPredictionActionDateColumn);
                    query.addSelectColumn(Column.getColumn("ZIA_ApprovalPrediction", "CHANGEID"));
                    query.addSelectColumn(Column.getColumn("ChangeDetails", "CHANGEID"));
                    query.addJoin(new Join("ZIA_ApprovalPrediction", "ChangeDetails", new String[]{"CHANGEID"}, new String[]{"CHANGEID"}, 1));
                    // Changes use site and group restriction criteria instead of query scoping.
                    // These are ANDed with the CHANGEID filter before the unverified filter is
                    // added.
                    Criteria siteAndGroupCrit = ChangeManagementUtil.getInstance().getSiteAndGroupRestrictionCriteriaForChange("-2", null, Boolean.valueOf(true), userId);
                    Criteria chCriteria = (new Criteria(Column.getColumn("ZIA_ApprovalPrediction", "CHANGEID"), null, 1)).and(siteAndGroupCrit);
                    existingCriteria = chCriteria.and(ziaCriteria);
                    query.setCriteria(existingCriteria);

                    DataObject dataObject = (ResourcesUtil.getInstance().get(query));
                    if (!dataObject.isEmpty()) {
                        dataObjects.add(dataObject);
                    }
                }

                // The release branch is gated by the ChangeModule flag, not by a separate release
                // module flag.
                if (ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule") && ServiceDeskUtil.getInstance().isUserContainsRole("ViewReleases", userId)) {
                    SelectQuery query = new SelectQueryImpl(ziaAppPredictionTable);
                    query.addSelectColumn(ziaAppPredictionIDColumn);
                    query.addSelectColumn(ziaAppPredictionActionDateColumn);
                    query.addSelectColumn(Column.getColumn("ZIA_ApprovalPrediction", "RELEASEID"));
                    query.addSelectColumn(Column.getColumn("ReleaseDetails", "RELEASEID"));
                    query.addJoin(new Join("ZIA_ApprovalPrediction", "ReleaseDetails", new String[]{"RELEASEID"}, new String[]{"RELEASEID"}, 1));
                    Criteria relCriteria = (new Criteria(Column.getColumn("ZIA_ApprovalPrediction", "RELEASEID"), null, 1));
                    query.setCriteria(relCriteria);
                    ReleaseAuthUtil.getInstance().applyScopingRulesForSelectQuery(query, userId);
                    existingCriteria = query.getCriteria();
                    existingCriteria = existingCriteria.and(ziaCriteria);
                    query.setCriteria(existingCriteria);

                    DataObject dataObject = (ResourcesUtil.getInstance().get(query));
                    if (!dataObject.isEmpty()) {
                        dataObjects.add(dataObject);
                    }
                }

                // Purchase orders and purchase requests are filtered only by the view role. No
                // join or record scoping is applied to them.
                if (ServiceDeskUtil.getInstance().isModuleEnabled("Purchase")) {
                    if (ServiceDeskUtil.getInstance().isUserContainsRole("ViewPurchaseOrder", userId)) {
                        SelectQuery query = new SelectQueryImpl(ziaAppPredictionTable);
                        query.addSelectColumn(ziaAppPredictionIDColumn);
                        query.addSelectColumn(ziaAppPredictionActionDateColumn);
                        query.addSelectColumn(Column.getColumn("ZIA_ApprovalPrediction", "PURCHASEORDERID"));
                        Criteria poCriteria = new Criteria(Column.getColumn("ZIA_ApprovalPrediction", "PURCHASEORDERID"), null, 1);
                        existingCriteria = poCriteria.and(ziaCriteria);
                        query.setCriteria(existingCriteria);

                        DataObject dataObject = (ResourcesUtil.getInstance().get(query));
                        if (!dataObject.isEmpty()) {
                            dataObjects.add(dataObject);
                        }
                    }

                    if (ServiceDeskUtil.getInstance().isUserContainsRole("ViewPR", userId)) {
                        SelectQuery query = new SelectQueryImpl(ziaAppPredictionTable);
                        query.addSelectColumn(ziaAppPredictionIDColumn);
                        query.addSelectColumn(ziaAppPredictionActionDateColumn);
                        query.addSelectColumn(Column.getColumn("ZIA_ApprovalPrediction", "PURCHASEREQUESTID"));
                        Criteria prCriteria = new Criteria(Column.getColumn("ZIA_ApprovalPrediction", "PURCHASEREQUESTID"), null, 1);
                        existingCriteria = prCriteria.and(ziaCriteria);
                        query.setCriteria(existingCriteria);

                        DataObject dataObject = ResourcesUtil.getInstance().get(query);
                        if (!dataObject.isEmpty()) {
                            dataObjects.add(dataObject);
                        }
                    }
                }
            }
            JSONArray permittedIDs = new JSONArray();

            // newest action date first
            TreeMap<Long, Long> timeIdMap = new TreeMap<>(Collections.reverseOrder());
            // Rows from all modules are merged into a single map keyed by ACTION_DATE. Because the
            // comparator is reversed, iteration yields later dates first. For example, dates 300,
            // 100, 200 produce their IDs in the order 300, 200, 100.
            for (DataObject dataObject : dataObjects) {
                Iterator itr = dataObject.getRows("ZIA_ApprovalPrediction");
                while (itr.hasNext()) {
                    Row row = (Row) (itr.next());
                    timeIdMap.put(((Long) row.getLong("ACTION_DATE")), (Long) row.getLong("ID"));
                    logger.log(Level.FINE, "row::{0}", row);
                }
            }
            // The JSON array keeps the map's iteration order, so id_list goes from newest to
            // oldest.
            for (Map.Entry<Long, Long> entry : timeIdMap.entrySet()) {
                permittedIDs.put(entry.getValue());
            }
            returnJSON.put("id_list", permittedIDs);
            // The cache is written only after the whole list is built. If any query fails, the
            // catch rethrows and nothing is cached, so the next call queries again.
            CacheUtil.addToCache("ZIA_APPROVAL_NOTIFICATIONS", userId,
                returnJSON, tableNames);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in getZia_Global_Approval_Notifications", e);
            throw e;
        } }
        logger.log(Level.FINE, "return obj::{0}", returnJSON);
        return returnJSON;
    }


    /**
     * Returns {"id_list": [...]} with the IDs of unverified reopen predictions on requests this
     * user may view. The list is cached per user. Unlike the approval list, the IDs are not sorted
     * and follow the order of the query result.
     */
    public static JSONObject getZia_Global_Reopen_Notifications(Long userId) throws Exception {
        logger.log(Level.INFO, "inside getzia_global_reopen");

        JSONObject returnJSON = new JSONObject();
        // When the action is disabled, the method returns an empty id_list and bypasses the cache.
        if (!AIModuleDAO.getInstance().isZiaActionEnabled("request", "reopenprediction")) {
            return returnJSON.put("id_list", new JSONArray());
        }
        List tableNames = new ArrayList();
        tableNames.add("ZIA_ReopenPrediction");
        tableNames.add("SDAuthorizedRole");
        tableNames.add("AaaImpliedRole");

        returnJSON = (JSONObject) (CacheUtil.getFromCache("ZIA_REOPEN_NOTIFICATIONS", userId,
                tableNames, false));
        if (returnJSON == null) {
        try {
            returnJSON = new JSONObject();
            JSONArray permittedIDs = new JSONArray();

            // All three checks must pass. Otherwise an empty id_list is cached for this user.
            if (ServiceDeskUtil.getInstance().isModuleEnabled("Requests") && ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequests", userId) && ServiceDeskUtil.getInstance().isUserContainsRole("ZiaVerifier", userId)) {

                SelectQuery query = new SelectQueryImpl(Table.getTable("ZIA_ReopenPrediction"));
                query.addJoin(new Join("ZIA_ReopenPrediction", "WorkOrder", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, 1));
                query.addSelectColumn(Column.getColumn("ZIA_ReopenPrediction", "ID"));
                query.addSelectColumn(Column.getColumn("ZIA_ReopenPrediction", "WORKORDERID"));
                query.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
                query = WorkOrderUtil.getInstance().applyRequestScoping(query, userId);

                Criteria existingCriteria = query.getCriteria();

                Criteria ziaCriteria = new Criteria(
                        Column.getColumn("ZIA_ReopenPrediction", "VERIFIEDBY"), null, 0);

                // Request scoping may leave the query without criteria. In that case the
                // unverified filter becomes the whole criteria.
                existingCriteria = (existingCriteria != null) ? existingCriteria.and(ziaCriteria) : ziaCriteria;

                query.setCriteria(existingCriteria);

                // The SQL string is built only so it can be logged.
                logger.log(Level.FINE, "final query::{0}", RelationalAPI.getInstance().getSelectSQL(query));

                DataObject dataObject = (ResourcesUtil.getInstance().get(query));
                logger.log(Level.FINE, "dob::{0}", dataObject);
                Iterator itr = dataObject.getRows("ZIA_ReopenPrediction");
                while (itr.hasNext()) {
                    Row row = (Row) (itr.next());
                    // The raw column value is stored, with no Long cast, unlike the approval list.
                    permittedIDs.put(row.get("ID"));
                    logger.log(Level.FINE, "row::{0}", row);
                }

            }

            returnJSON.put("id_list", permittedIDs);
            CacheUtil.addToCache("ZIA_REOPEN_NOTIFICATIONS", userId,
                returnJSON, tableNames);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in getZia_Global_Reopen_Notifications", e);
            throw e;
        } }
        logger.log(Level.FINE, "return obj::{0}", returnJSON);
        return returnJSON;
    }
}
