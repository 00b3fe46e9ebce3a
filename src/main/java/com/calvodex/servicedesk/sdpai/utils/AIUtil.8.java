package com.calvodex.servicedesk.sdpai.utils;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.ListInfo;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class AIUtil {

    private static Logger logger = Logger.getLogger(AIUtil.class.getName());

    /**
     * Slices one page out of ids using a 1-based start index. Bounds are clamped, so an
     * out-of-range request gives a short or empty array instead of throwing. With 12 ids,
     * startindex 11 and rowcount 5: from = 10 and to = min(15, 12) = 12, so two ids come back.
     */
    private static Long[] getPage(Long[] ids, int startindex, int rowcount) {
        // The arithmetic is done in long so that startindex - 1 + rowcount cannot overflow int for
        // large client values.
        long start = (long) startindex - 1;
        int from = (int) Math.min(Math.max(start, 0L), (long) ids.length);
        long end = start + rowcount;
        // Taking the max with from keeps to >= from, so a zero or negative rowcount gives an empty
        // page instead of an exception from copyOfRange.
        int to = (int) Math.max((long) from, Math.min(end, (long) ids.length));
        return Arrays.copyOfRange(ids, from, to);
    }

    /**
     * Lists the current user's approval predictions as notification JSON with zia_notifications,
     * has_more_rows and no_of_objects, plus total_count on request. Paging defaults to start index
     * 1 and 10 rows.
     */
    public static JSONObject getZiaApprovalNotifications(APIRequest apiRequest) throws Exception {
        ListInfo listInfo = apiRequest.inputData.listInfoObj;
        JSONArray arr = new JSONArray();
        Long userId = ServiceDeskUtil.getInstance().getUserId();
        JSONObject returnJSON = new JSONObject();
        JSONObject listinfo = new JSONObject();
        if (listInfo != null) {
            listinfo = listInfo.getListInfo();
        }
        int startindex = 1;
        int rowcount = 10;
        JSONObject ziaJSON = getZia_Global_Approval_Notifications(userId);
        // Each id_list entry must be a Long, because the cast below fails on any other type.
        JSONArray ziaList = (JSONArray) ziaJSON.get("id_list");
        int totalPrediction = ziaList.length();
        boolean hasMoreRows = true;
        if (totalPrediction > 0) {
            Long[] ziaid = new Long[totalPrediction];
            for (int i = 0; i < ziaList.length(); i++) {
                ziaid[i] = (Long)ziaList.get(i);
            }
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ZIA_ApprovalPrediction"));
            sql.addSelectColumn(Column.getColumn("ZIA_ApprovalPrediction", "*"));

            Join join = new Join ("ZIA_ApprovalPrediction", "ApprovalDetails",
                    new String[]{"APPROVALID"}, new String[]{"APPROVALID"}, 1);
            sql.addJoin(join);

            sql.addSelectColumn(Column.getColumn("ApprovalDetails", "APPROVALID"));
            sql.addSelectColumn(Column.getColumn("ApprovalDetails", "EMAIL"));
            sql.addSelectColumn(Column.getColumn("ApprovalDetails", "APPROVAL_STAGEID"));
            if (listinfo.length() > 0) {
                if (listinfo.has("search_criteria")) {
                    JSONArray searchCriteriaArr = listinfo.getJSONArray("search_criteria");
                    String module = "";
                    long entity = 0L;
                    // Search fields other than module and entity are ignored. If a field repeats,
                    // the last value wins. A missing module or entity stays "" or 0.
                    for (int i = 0; i < searchCriteriaArr.length(); i++) {
                        JSONObject searchCriteria = searchCriteriaArr.getJSONObject(i);
                        String field = searchCriteria.getString("field");
                        if(field.equals("module")) {
                            module = searchCriteria.getString("value");
                        }
                        if (field.equals("entity")) {
                            entity = searchCriteria.getLong("value");
                        }
                    }
                    sql.setCriteria(getApprovalNotificationCriteria(module, entity));
                }
                if (listinfo.has("start_index")) {
                    startindex = listinfo.getInt("start_index");
                }
                if (listinfo.has("row_count")) {
                    rowcount = listinfo.getInt("row_count");
                }
                SortColumn sc = new SortColumn(Column.getColumn("ZIA_ApprovalPrediction", "ACTION_DATE"), false);
                sql.addSortColumn(sc);
                // Paging is applied on the prediction ids rather than through a query range
                Long[] queryZiaIds;
                if (listinfo.has("search_criteria")) {
                    DataObject totalDO = AIUtil.getUnverifiedApprovalDO().getDataObject("ZIA_ApprovalPrediction", sql.getCriteria());
                    if (!totalDO.isEmpty()) {
                        // With a filter, total_count reflects the matching unverified rows. If
                        // none match, totalPrediction keeps the length of the user's id list.
                        totalPrediction = totalDO.size("ZIA_ApprovalPrediction");
                    }
                    Long[] moduleSpecificNotifIds = totalDO.getRowsAsStream("ZIA_ApprovalPrediction")
                        .map(row -> (Long) row.getLong("ID"))
                        .distinct()
                        .toArray(Long[]::new);
                    // Only predictions that are both in the user's id list and matched by the
                    // module/entity filter can appear on this page.
                    HashSet<Long> set = new HashSet<>(Arrays.asList(ziaid));
                    Long[] validNotifIds = Arrays.stream(moduleSpecificNotifIds)
                                             .filter(set::contains)
                                             .toArray(Long[]::new);
                    // The page is cut from validNotifIds in the order the unverified rows were
                    // read. The ACTION_DATE sort therefore only orders the rows inside the page
                    // that was picked.
                    queryZiaIds = Arrays.stream(getPage(validNotifIds, startindex, rowcount))
                                    .filter(Objects::nonNull)
                                    .toArray(Long[]::new);
                } else {
                    queryZiaIds = Arrays.stream(getPage(ziaid, startindex, rowcount))
                                    .filter(Objects::nonNull)
                                    .toArray(Long[]::new);
                }
                Criteria existingCriteria = sql.getCriteria();
                Criteria idsCri = new Criteria(Column.getColumn("ZIA_ApprovalPrediction", "ID"), queryZiaIds, 8);
                // The page's ids are ANDed with the module/entity criteria when those are present,
                // so the query returns at most rowcount predictions.
                existingCriteria = (existingCriteria != null) ? existingCriteria.and(idsCri) : idsCri;
                sql.setCriteria(existingCriteria);
                logger.log(Level.INFO, "rowcount after::{0}", rowcount);
            }

            logger.log(Level.FINE, "sql::{0}", RelationalAPI.getInstance().getSelectSQL(sql));
            DataObject ziaNotificationDO = DataAccessUtil.getInstance().get(sql);
            String subject = "";
            String mailId = "";
            String url = "";
            Long ziaId;
            Long entity;
            String moduleName;
            Iterator itr = ziaNotificationDO.getRows("ZIA_ApprovalPrediction");
            while (itr.hasNext()) {
                JSONObject propsJSON = new JSONObject();
                Row ziaRow = (Row)itr.next();
                ziaId = (Long) ziaRow.get("ID");
                moduleName = (String) ziaRow.get("MODULE");
                // entity is reset for every row, so a module that matches none of the branches
                // leaves it null. org.json's put with a null value drops the entity_id key.
                entity = null;
                Long approvalId = (Long) ziaRow.get("APPROVALID");
                Long actionDate = (Long) ziaRow.get("ACTION_DATE");
                String timeToDisplay = getTimeToDisplay(actionDate);
                // Module names match case-insensitively. Each branch reads its entity key from its
                // own column of the prediction row and takes the approver mail from the joined
                // ApprovalDetails row.
                if(moduleName.equalsIgnoreCase("Request")) {
                    entity = (Long) ziaRow.get("WORKORDERID");
                    Criteria reqCri = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), entity, 0);
                    subject = (String) DBUtilities.getInstance().getResultObject("WorkOrder", reqCri, "TITLE");
                    Row appRow = ziaNotificationDO.getRow("ApprovalDetails", new Criteria(Column.getColumn("ApprovalDetails", "APPROVALID"), approvalId, 0));
                    mailId = (String) appRow.get("EMAIL");
                    url = "/WorkOrder.do?woMode=viewWO&woID=" +entity;
                } else if(moduleName.equalsIgnoreCase("Change")) {
                    entity = (Long) ziaRow.get("CHANGEID");
                    Criteria chCri = new Criteria(Column.getColumn("ChangeDetails", "CHANGEID"), entity, 0);
                    subject = (String) DBUtilities.getInstance().getResultObject("ChangeDetails", chCri, "TITLE");
                    Row appRow = ziaNotificationDO.getRow("ApprovalDetails", new Criteria(Column.getColumn("ApprovalDetails", "APPROVALID"), approvalId, 0));
                    mailId = (String) appRow.get("EMAIL");
                    url = "/ui/changes?entity_id="+entity+"&mode=detail";
                } else if(moduleName.equalsIgnoreCase("Release")) {
                    entity = (Long) ziaRow.get("RELEASEID");
                    Criteria relCri = new Criteria(Column.getColumn("ReleaseDetails", "RELEASEID"), entity, 0);
                    subject = (String) DBUtilities.getInstance().getResultObject("ReleaseDetails", relCri, "TITLE");
                    Row appRow = ziaNotificationDO.getRow("ApprovalDetails", new Criteria(Column.getColumn("ApprovalDetails", "APPROVALID"), approvalId, 0));
                    mailId = (String) appRow.get("EMAIL");
                    url = "/ui/releases?entity_id="+entity+"&mode=detail";
                } else if(moduleName.equalsIgnoreCase("PurchaseOrder")) {
                    entity = (Long) ziaRow.get("PURCHASEORDERID");
                    Criteria poCri = new Criteria(Column.getColumn("PurchaseOrder", "PURCHASEORDERID"), entity, 0);
                    DataObject innerDO = ResourcesUtil.getInstance().get("PurchaseOrder", poCri);
                    Row PORow = innerDO.getRow("PurchaseOrder");
                    Row appRow = ziaNotificationDO.getRow("ApprovalDetails", new Criteria(Column.getColumn("ApprovalDetails", "APPROVALID"), approvalId, 0));
                    subject = (String) PORow.get("PONAME");
                    mailId = (String) appRow.get("EMAIL");
                    url = "/PurchaseOrder.do?module=view&poID="+entity;
                    // entity_id reports the purchase order's custom id instead of its key. The url
                    // has to be built before this line because it needs PURCHASEORDERID.
                    // POCUSTOMID must hold a numeric string, or this throws NumberFormatException.
                    entity = new Long((String) PORow.get("POCUSTOMID"));
                } else if(moduleName.equalsIgnoreCase("PurchaseRequest")) {
                    entity = (Long) ziaRow.get("PURCHASEREQUESTID");
                    Criteria titleCri = new Criteria(Column.getColumn("PurchaseRequest", "REQUESTID"), entity, 0);
                    subject = (String) DBUtilities.getInstance().getResultObject("PurchaseRequest", titleCri, "SUBJECT");
                    Row appRow = ziaNotificationDO.getRow("ApprovalDetails", new Criteria(Column.getColumn("ApprovalDetails", "APPROVALID"), approvalId, 0));
                    mailId = (String) appRow.get("EMAIL");
                    url = "/PurchaseRequest.do?task=viewPR&requestId=" +entity+ "&sectionLoad=false";
                }
                propsJSON.put("id", ziaId);
                propsJSON.put("module", moduleName);
                propsJSON.put("entity_id", entity);
                propsJSON.put("subject", subject);
                propsJSON.put("acted_on", timeToDisplay);
                propsJSON.put("mail_id", mailId);
                // MAILCONTENT must be non-null, because toString is called on it directly.
                propsJSON.put("mail_content", ziaRow.get("MAILCONTENT").toString());
                propsJSON.put("predicted_action", ziaRow.get("PREDICTION"));
                propsJSON.put("helpdesk_Url", url);
                arr.put(propsJSON);
                // startindex advances once per returned row, so after the loop startindex - 1 is
                // the position of the last row sent. With start_index 21, five rows and 25
                // predictions it becomes 26, and 25 >= 25 ends has_more_rows.
                startindex++;
                logger.log(Level.FINE, "startindex after::{0}", startindex);
            }
            // An empty result overrides both the count and the paging flag, so the reply reports
            // no predictions at all.
            if (ziaNotificationDO.isEmpty()) {
                totalPrediction = 0;
                hasMoreRows = false;
            }
        }
        // An empty id list skips the query and reaches this check with startindex 1 and a total of
        // 0, so has_more_rows is false.
        if ((startindex - 1) >= totalPrediction) {
            hasMoreRows = false;
        }
        returnJSON.put("zia_notifications", arr);
        // total_count is sent whenever the key is present, whatever its value.
        if(listinfo.has("get_total_count")){
            returnJSON.put("total_count", totalPrediction);
        }
        returnJSON.put("has_more_rows", hasMoreRows);
        returnJSON.put("no_of_objects", arr.length());
        logger.log(Level.FINE, "return json approval::{0}", returnJSON);
        return returnJSON;
    }

    /**
     * Lists the current user's reopen predictions. Unlike the approval list, paging here goes
     * through a query Range, the default page holds 5 rows, and no module is returned.
     */
    public static JSONObject getZiaReopenNotifications(APIRequest apiRequest) throws Exception {
        ListInfo listInfo = apiRequest.inputData.listInfoObj;
        JSONArray arr = new JSONArray();
        Long userId = ServiceDeskUtil.getInstance().getUserId();
        JSONObject returnJSON = new JSONObject();
        JSONObject listinfo = new JSONObject();
        if(listInfo != null) {
            listinfo = listInfo.getListInfo();
        }
        int startindex = 1;
        int rowcount = 5;
        JSONObject ziaJSON = getZia_Global_Reopen_Notifications(userId);
        JSONArray ziaList = (JSONArray) ziaJSON.get("id_list");
        int totalPrediction = ziaList.length();
        boolean hasMoreRows=true;
        if(totalPrediction > 0) {
            Long[] ziaid = new Long[totalPrediction];
            for (int i = 0; i < ziaList.length(); i++) {
                ziaid[i] = (Long)ziaList.get(i);
            }
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ZIA_ReopenPrediction"));
            sql.addSelectColumn(Column.getColumn("ZIA_ReopenPrediction", "*"));
            sql.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
            sql.addSelectColumn(Column.getColumn("WorkOrder", "TITLE"));

            Join join = new Join ("ZIA_ReopenPrediction", "WorkOrder",
                    new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, 1);

            sql.addJoin(join);
            if (listinfo.length() > 0) {
                if (listinfo.has("search_criteria")) {
                    JSONArray searchCriteriaArr = listinfo.getJSONArray("search_criteria");
                    long entity = 0L;
                    for (int i = 0; i < searchCriteriaArr.length(); i++) {
                        JSONObject searchCriteria = searchCriteriaArr.getJSONObject(i);
                        String field = searchCriteria.getString("field");
                        if(field.equals("entity")) {
                            entity = searchCriteria.getLong("value");
                        }
                    }
                    // entity defaults to 0 when search_criteria has no entity field, and the
                    // filter then compares WORKORDERID with 0.
                    Criteria crit = new Criteria(Column.getColumn("ZIA_ReopenPrediction", "ID"), ziaid, 8);
                    crit = crit.and(new Criteria(Column.getColumn("ZIA_ReopenPrediction", "WORKORDERID"), entity, 0));
                    sql.setCriteria(crit);
                } else {
                    Criteria crit = new Criteria(Column.getColumn("ZIA_ReopenPrediction", "ID"), ziaid, 8);
                    sql.setCriteria(crit);
                }
                if (listinfo.has("start_index")) {
                    startindex = listinfo.getInt("start_index");
                }
                if (listinfo.has("row_count")) {
                    rowcount = listinfo.getInt("row_count");
                }

                SortColumn sc = new SortColumn(Column.getColumn("ZIA_ReopenPrediction", "ACTION_DATE"), false);
                sql.addSortColumn(sc);

                if (listinfo.has("search_criteria")) {
                    // The total is recounted only when filtering. Otherwise it stays the length of
                    // the user's id list.
                    DataObject totalDO = AIUtil.getUnverifiedReopenDO().getDataObject("ZIA_ReopenPrediction", sql.getCriteria());
                    if (!totalDO.isEmpty()) {
                        totalPrediction = totalDO.size("ZIA_ReopenPrediction");
                    }
                }
                // Only a positive start_index sets a Range. Zero or a negative value fetches every
                // matching row, while startindex still counts on from the value supplied.
                if (startindex > 0) {
                    Range notifLimit = new Range(new Integer(startindex), rowcount);
                    sql.setRange(notifLimit);
                }
                logger.log(Level.FINE, "rowcount after::{0}", rowcount);
            }

            logger.log(Level.FINE, "sql::{0}", RelationalAPI.getInstance().getSelectSQL(sql));
            DataObject ziaNotificationDO = DataAccessUtil.getInstance().get(sql);

            HdServiceDeskUtil.getInstance().getScheme();
            HdServiceDeskUtil.getInstance().getSDWebUrl();
            String subject = "";
            String mailId = "";
            String url = "";
            Long ziaId;
            Long entity;

            Iterator itr = ziaNotificationDO.getRows("ZIA_ReopenPrediction");
            while (itr.hasNext()) {
                JSONObject propsJSON = new JSONObject();
                Row ziaRow = (Row)itr.next();
                ziaId = (Long) ziaRow.get("ID");
                entity = (Long) ziaRow.get("WORKORDERID");
                Long actionDate = (Long) ziaRow.get("ACTION_DATE");
                Long sender = (Long) ziaRow.get("SENDERID");
                // The mail shown is the sender's address, looked up for each row, whereas the
                // approval list reads it from ApprovalDetails.
                mailId = ServiceDeskUtil.getInstance().getUserEMailID(sender);
                String timeToDisplay = getTimeToDisplay(actionDate);
                Criteria reqCri = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), entity, 0);
                // The title comes from the WorkOrder row joined into the same DataObject, so no
                // extra query is made per row.
                Row woRow = ziaNotificationDO.getRow("WorkOrder", reqCri);
                subject = woRow.getString("TITLE");
                url = "/WorkOrder.do?woMode=viewWO&woID=" +entity;
                propsJSON.put("id", ziaId);
                propsJSON.put("entity_id", entity);
                propsJSON.put("subject", subject);
                propsJSON.put("acted_on", timeToDisplay);
                propsJSON.put("mail_id", mailId);
                propsJSON.put("mail_content", ziaRow.get("MAILCONTENT").toString());
                propsJSON.put("predicted_action", ziaRow.get("PREDICTION"));
                propsJSON.put("helpdesk_Url", url);
                arr.put(propsJSON);
                startindex++;
                logger.log(Level.FINE, "startindex after::{0}", startindex);
            }
            if (ziaNotificationDO.isEmpty()) {
                hasMoreRows=false;
                totalPrediction =0;
            }
        }
        if((startindex-1) >= totalPrediction) {
            hasMoreRows = false;
        }
        returnJSON.put("zia_notifications", arr);
        if(listinfo.has("get_total_count")) {
            returnJSON.put("total_count", totalPrediction);
        }
        returnJSON.put("has_more_rows" , hasMoreRows);
        returnJSON.put("no_of_objects", arr.length());
        logger.log(Level.FINE, "return json in reopen::{0}", returnJSON);
        return returnJSON;
    }

}
