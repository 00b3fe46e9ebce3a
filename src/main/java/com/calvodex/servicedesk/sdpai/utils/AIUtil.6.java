package com.calvodex.servicedesk.sdpai.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.change.ChangeManagementUtil;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.servicedesk.release.utils.ReleaseAuthUtil;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AIUtil
{
	/**
	 * Returns the number of days ago for dates a day or more old,
	 * otherwise the time of day in 12 hour format.
	 */
	public static String getTimeToDisplay(Long actionDate)throws Exception {
		SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
		Long currDate = System.currentTimeMillis();
		// A null actionDate throws when unboxed, and a future date gives a negative difference
		// that falls through to the time-of-day branch.
		Long diff = currDate - actionDate;
		// Whole hours, truncated: a 90,000,000 ms difference is 1500 minutes, 25 hours, shown
		// below as 1 day ago; 23h59m still shows a time of day.
		Long hrs = (( (diff / (1000*60)) / 60));
		String time = "";
		if(hrs >= 24) {
			Long days = hrs / 24;
			time = bnd.getString("common.d.ago", new Object[]{days}); //$NON-NLS-1$
		}
		else {//show time in 12 hr format am/pm
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(actionDate);
			String minitues = String.valueOf(cal.get(Calendar.MINUTE));
			// Pads single-digit minutes, so 7 becomes "07".
			if(cal.get(Calendar.MINUTE) < 10) {
				minitues = "0"+minitues;
			}
			// Calendar.HOUR runs 0 to 11, so 0 is shown as 12 to read as 12:05 rather than 0:05.
			if(cal.get(Calendar.HOUR) == 0) {
				time = "12"+":"+minitues;
			}
			else {
				time = cal.get(Calendar.HOUR)+":"+minitues;
			}
			// AM_PM is 0 before noon and 1 after.
			if(cal.get(Calendar.AM_PM) == 0) {
				time += " " + bnd.getString("common.am");
			}
			else {
				time += " " + bnd.getString("common.pm");
			}
		}
		return time;
	}
	
	public static DataObject getUnverifiedApprovalDO() throws Exception {
		List tableNames = new ArrayList();
		tableNames.add("ZIA_ApprovalPrediction");
		// The entry is tied to ZIA_ApprovalPrediction, so changes to that table drop it and the
		// next call reloads from the database.
		DataObject approvalDO = (DataObject) CacheUtil.getFromCache("ZIA_UNVERIFIED_APPROVAL_DO", tableNames, false);	// No I18N
		if(approvalDO == null) {
			// Same comparator 0 as the id lookups elsewhere, applied to VERIFIEDBY against null.
			Criteria ziaCri = new Criteria(Column.getColumn("ZIA_ApprovalPrediction", "VERIFIEDBY"), null, 0);
			approvalDO = ResourcesUtil.getInstance().get("ZIA_ApprovalPrediction", ziaCri);	// No I18N
			CacheUtil.addToCache("ZIA_UNVERIFIED_APPROVAL_DO", approvalDO, tableNames);	// No I18N
		}
		return approvalDO;
	}
	
	public static DataObject getUnverifiedReopenDO() throws Exception {
		List tableNames = new ArrayList();
		tableNames.add("ZIA_ReopenPrediction");
		// The entry is tied to ZIA_ReopenPrediction, so changes to that table drop it and the next
		// call reloads.
		DataObject reopenDO = (DataObject) CacheUtil.getFromCache("ZIA_UNVERIFIED_REOPEN_DO", tableNames, false);	// No I18N
		if(reopenDO == null) {
			Criteria ziaCri = new Criteria(Column.getColumn("ZIA_ReopenPrediction", "VERIFIEDBY"), null, 0);
			reopenDO = ResourcesUtil.getInstance().get("ZIA_ReopenPrediction", ziaCri);	// No I18N
			CacheUtil.addToCache("ZIA_UNVERIFIED_REOPEN_DO", reopenDO, tableNames);	// No I18N
		}
		return reopenDO;
	}
	
	public static JSONObject getApprovalParentCache() throws Exception {
		JSONObject partialDataJSON = (JSONObject) CacheUtil.getFromCache("ZIA_APPROVALPREDICTION_PARTIALDATA");
		if(partialDataJSON == null) {
			Table ziaAppPredictionTable = Table.getTable("ZIA_ApprovalPrediction");
            SelectQuery query = new SelectQueryImpl(ziaAppPredictionTable);
            Column idCol = Column.getColumn("ZIA_ApprovalPrediction", "ID");
            Column actionDateCol = Column.getColumn("ZIA_ApprovalPrediction", "ACTION_DATE");
            Column moduleCol = Column.getColumn("ZIA_ApprovalPrediction", "MODULE");
            Column workorderIdCol = Column.getColumn("ZIA_ApprovalPrediction", "WORKORDERID");
            Column changeIdCol = Column.getColumn("ZIA_ApprovalPrediction", "CHANGEID");
            Column releaseIdCol = Column.getColumn("ZIA_ApprovalPrediction", "RELEASEID");
            Column poIdCol = Column.getColumn("ZIA_ApprovalPrediction", "PURCHASEORDERID");
            Column prIdCol = Column.getColumn("ZIA_ApprovalPrediction", "PURCHASEREQUESTID");
            Column verifiedByCol = Column.getColumn("ZIA_ApprovalPrediction", "VERIFIEDBY");
            query.addSelectColumn(idCol);
            query.addSelectColumn(actionDateCol);
            query.addSelectColumn(moduleCol);
            query.addSelectColumn(workorderIdCol);
            query.addSelectColumn(changeIdCol);
            query.addSelectColumn(releaseIdCol);
            query.addSelectColumn(poIdCol);
            query.addSelectColumn(prIdCol);
            query.addSelectColumn(verifiedByCol);
            Criteria verifiedByCriteria = new Criteria(verifiedByCol, null, 0);
            query.setCriteria(verifiedByCriteria);
            DataObject partialDataDO = ResourcesUtil.getInstance().get(query);
            // All five buckets are created up front, so callers can fetch any of them even when no
            // row matched.
            partialDataJSON = new JSONObject();
            partialDataJSON.put("Request", new JSONArray());
            partialDataJSON.put("Change", new JSONArray());
            partialDataJSON.put("Release", new JSONArray());
            partialDataJSON.put("PurchaseOrder", new JSONArray());
            partialDataJSON.put("PurchaseRequest", new JSONArray());
            Iterator itr = partialDataDO.getRows("ZIA_ApprovalPrediction");
            while(itr.hasNext()) {
                Row row = (Row) itr.next();
                Long id = row.getLong("ID");
                Long actionDate = row.getLong("ACTION_DATE");
                String module = row.getString("MODULE");
                // Rows whose MODULE matches none of the five names are left out of every bucket,
                // and a null MODULE throws here.
                if(module.equalsIgnoreCase("request")) {
                    // getLong is unboxed into a primitive, so a null id column for the row's own
                    // module throws instead of being skipped.
                    long workorderId = row.getLong("WORKORDERID");
                    partialDataJSON.getJSONArray("Request").put(new JSONObject().put("ZAPID", id).put("ACTIONDATE", actionDate).put("ENTITYID", workorderId)); //No I18N
                }
                else if(module.equalsIgnoreCase("change")) {
                    long changeId = row.getLong("CHANGEID");
                    partialDataJSON.getJSONArray("Change").put(new JSONObject().put("ZAPID", id).put("ACTIONDATE", actionDate).put("ENTITYID", changeId)); //No I18N
                }
                else if(module.equalsIgnoreCase("release")) {
                    long releaseId = row.getLong("RELEASEID");
                    partialDataJSON.getJSONArray("Release").put(new JSONObject().put("ZAPID", id).put("ACTIONDATE", actionDate).put("ENTITYID", releaseId)); //No I18N
                }
                else if(module.equalsIgnoreCase("purchaseorder")) {
                    long poId = row.getLong("PURCHASEORDERID");
                    partialDataJSON.getJSONArray("PurchaseOrder").put(new JSONObject().put("ZAPID", id).put("ACTIONDATE", actionDate).put("ENTITYID", poId)); //No I18N
                }
                else if(module.equalsIgnoreCase("purchaserequest")) {
                    long prId = row.getLong("PURCHASEREQUESTID");
                    partialDataJSON.getJSONArray("PurchaseRequest").put(new JSONObject().put("ZAPID", id).put("ACTIONDATE", actionDate).put("ENTITYID", prId)); //No I18N
                }
            }
			// Registered with no source tables, so table changes never refresh this entry; the add
			// and delete methods below must patch it by hand to keep it in step with
			// ZIA_ApprovalPrediction.
			CacheUtil.addToCache("ZIA_APPROVALPREDICTION_PARTIALDATA",partialDataJSON, new ArrayList());
		}
		return partialDataJSON;
	}
	
	public static void addApprovalNotificationToParentCache(String module, long entityId, long zapId, long actionDate) throws Exception {
	    JSONObject partialDataJSON = getApprovalParentCache();
	    // module must be one of the exact bucket keys ("Request", "Change", "Release",
	    // "PurchaseOrder", "PurchaseRequest"); case matters here, unlike the loaders, and any
	    // other value makes getJSONArray throw.
	    JSONArray partialList = partialDataJSON.getJSONArray(module);
	    // There is no duplicate check, so adding the same zapId twice leaves two entries.
	    partialList.put(new JSONObject().put("ZAPID", zapId).put("ACTIONDATE", actionDate).put("ENTITYID", entityId));
	    partialDataJSON.put(module, partialList);
	    CacheUtil.addToCache("ZIA_APPROVALPREDICTION_PARTIALDATA",partialDataJSON, new ArrayList());
	}
	
	public static void deleteApprovalNotificationFromParentCache(long id) throws Exception {
	    JSONObject partialDataJSON = getApprovalParentCache();
        boolean idRemoved = false;
        Iterator itr = partialDataJSON.keys();
        while(itr.hasNext()) {
            String key = (String) itr.next();
            JSONArray partialList = partialDataJSON.getJSONArray(key);
            for(int i = 0; i<partialList.length(); i++) {
                JSONObject obj = partialList.getJSONObject(i);
                if(obj.getLong("ZAPID") == id) {
                    // Only the first entry with this ZAPID is removed; the outer loop stops as
                    // soon as one bucket had it.
                    partialList.remove(i);
                    partialDataJSON.put(key, partialList);
                    CacheUtil.addToCache("ZIA_APPROVALPREDICTION_PARTIALDATA",partialDataJSON, new ArrayList());
                    idRemoved = true;
                    break;
                }
            }
            if(idRemoved) {
                break;
            }
        }
        
        // Runs even if the id was not found in any bucket, so technician queues are cleared of it
        // regardless.
        deleteApprovalNotificationFromChildCache(id);
	}
	
	public static void deleteApprovalNotificationFromParentCache(String module, long entityId) throws Exception {
	    JSONObject partialDataJSON = getApprovalParentCache();
        long removedId = -1;
        JSONArray partialList = partialDataJSON.getJSONArray(module);
        for(int i = 0; i<partialList.length(); i++) {
            JSONObject obj = partialList.getJSONObject(i);
            if(obj.getLong("ENTITYID") == entityId) {
                removedId = obj.getLong("ZAPID");
                partialList.remove(i);
                partialDataJSON.put(module, partialList);
                CacheUtil.addToCache("ZIA_APPROVALPREDICTION_PARTIALDATA",partialDataJSON, new ArrayList());
            }
            // Stops after the first match, so only one entry per entity is removed and the index
            // shift from remove() is never seen.
            if(removedId != -1) {
                break;
            }
        }
        
        // When no entry matched, removedId is still -1 and the child cleanup runs with it,
        // removing nothing unless some id equals -1.
        deleteApprovalNotificationFromChildCache(removedId);
	}
	
	public static void addApprovalNotificationToChildCache(String module, long entityId, long zapId) throws Exception {
	    List tableNames = new ArrayList();
        tableNames.add("SDAuthorizedRole"); //No I18N
        tableNames.add("AaaImpliedRole"); //No I18N
        ArrayList<Long> techs = new ArrayList<Long>(ServiceDeskUtil.getInstance().getAllTechnician().keySet());
        for (long techId : techs) {
            JSONObject approvalNotificationsJSON = getZia_Global_Approval_Notifications(techId);
            // Only technicians holding ZiaVerifier get the notification; every branch also runs
            // one database query per such technician.
            if (ServiceDeskUtil.getInstance().isUserContainsRole("ZiaVerifier", techId)){ //No I18N
                // module is matched case-insensitively here, unlike the parent cache add, which
                // needs the exact key.
                if(module.equalsIgnoreCase("request")) {
                    if(ServiceDeskUtil.getInstance().isModuleEnabled("Requests") && ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequests", techId)) { //No I18N
                        SelectQuery query = new SelectQueryImpl(Table.getTable("WorkOrder"));
                        Column workorderIdCol = Column.getColumn("WorkOrder", "WORKORDERID");
                        query.addSelectColumn(workorderIdCol);
                        Criteria workorderIdCrit = new Criteria(workorderIdCol, entityId, 0);
                        query.setCriteria(workorderIdCrit);
                        query = WorkOrderUtil.getInstance().applyRequestScoping(query, techId);
                        DataObject dataObject = ResourcesUtil.getInstance().get(query);
                        if(!dataObject.isEmpty()) {
                            JSONArray idsInQueue = new JSONArray();
                            idsInQueue.put(zapId);
                            // The new zapId goes first and the existing queue follows, so each
                            // queue is kept newest first.
                            idsInQueue.putAll(approvalNotificationsJSON.getJSONArray("id_list"));
                            approvalNotificationsJSON.put("id_list", idsInQueue);
                            // Each technician's queue is tied to the role tables, so a role change
                            // drops the cached queue.
                            CacheUtil.addToCache("ZIA_APPROVAL_NOTIFICATIONS",techId,approvalNotificationsJSON, tableNames);
                        }
                    }
                }
                else if(module.equalsIgnoreCase("change")) {
                    if(ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule") && ServiceDeskUtil.getInstance().isUserContainsRole("ViewChanges", techId)) { //No I18N
                        SelectQuery query = new SelectQueryImpl(Table.getTable("ChangeDetails"));
                        Column changeIdCol = Column.getColumn("ChangeDetails", "CHANGEID");
                        query.addSelectColumn(changeIdCol);
                        Criteria changeIdCrit = new Criteria(changeIdCol, entityId, 0);
                        Criteria siteAndGroupCrit = ChangeManagementUtil.getInstance().getSiteAndGroupRestrictionCriteriaForChange("-2", null, true, techId);
                        query.setCriteria(changeIdCrit.and(siteAndGroupCrit));
                        DataObject dataObject = ResourcesUtil.getInstance().get(query);
                        if(!dataObject.isEmpty()) {
                            JSONArray idsInQueue = new JSONArray();
                            idsInQueue.put(zapId);
                            idsInQueue.putAll(approvalNotificationsJSON.getJSONArray("id_list"));
                            approvalNotificationsJSON.put("id_list", idsInQueue);
                            CacheUtil.addToCache("ZIA_APPROVAL_NOTIFICATIONS",techId,approvalNotificationsJSON, tableNames);
                        }
                    }
                }
                else if(module.equalsIgnoreCase("release")) {
                    if(ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule") && ServiceDeskUtil.getInstance().isUserContainsRole("ViewReleases", techId)) { //No I18N
                        SelectQuery query = new SelectQueryImpl(Table.getTable("ReleaseDetails"));
                        Column releaseIdCol = Column.getColumn("ReleaseDetails", "RELEASEID");
                        query.addSelectColumn(releaseIdCol);
                        Criteria releaseIdCrit = new Criteria(releaseIdCol, entityId, 0);
                        // The scoping call sets the query's criteria, so it must run before
                        // getCriteria() below, which ANDs the release id onto that criteria.
                        ReleaseAuthUtil.getInstance().applyScopingRulesForSelectQuery(query, techId);
                        query.setCriteria(releaseIdCrit.and(query.getCriteria()));
                        DataObject dataObject = ResourcesUtil.getInstance().get(query);
                        if(!dataObject.isEmpty()) {
                            JSONArray idsInQueue = new JSONArray();
                            idsInQueue.put(zapId);
                            idsInQueue.putAll(approvalNotificationsJSON.getJSONArray("id_list"));
                            approvalNotificationsJSON.put("id_list", idsInQueue);
                            CacheUtil.addToCache("ZIA_APPROVAL_NOTIFICATIONS",techId,approvalNotificationsJSON, tableNames);
                        }
                    }
                }
                else if(module.equalsIgnoreCase("purchaseorder")) {
                    // Unlike request, change and release, the purchase branches only check that
                    // the record exists, with no per-technician scoping.
                    if(ServiceDeskUtil.getInstance().isModuleEnabled("Purchase") && ServiceDeskUtil.getInstance().isUserContainsRole("ViewPurchaseOrder", techId)) { //No I18N
                        SelectQuery query = new SelectQueryImpl(Table.getTable("PurchaseOrder"));
                        Column poIdCol = Column.getColumn("PurchaseOrder", "PURCHASEORDERID");
                        query.addSelectColumn(poIdCol);
                        Criteria poIdCrit = new Criteria(poIdCol, entityId, 0);
                        query.setCriteria(poIdCrit);
                        DataObject dataObject = ResourcesUtil.getInstance().get(query);
                        if(!dataObject.isEmpty()) {
                            JSONArray idsInQueue = new JSONArray();
                            idsInQueue.put(zapId);
                            idsInQueue.putAll(approvalNotificationsJSON.getJSONArray("id_list"));
                            approvalNotificationsJSON.put("id_list", idsInQueue);
                            CacheUtil.addToCache("ZIA_APPROVAL_NOTIFICATIONS",techId,approvalNotificationsJSON, tableNames);
                        }
                    }
                }
                else if(module.equalsIgnoreCase("purchaserequest")) {
                    if(ServiceDeskUtil.getInstance().isModuleEnabled("Purchase") && ServiceDeskUtil.getInstance().isUserContainsRole("ViewPR", techId)) { //No I18N
                        SelectQuery query = new SelectQueryImpl(Table.getTable("PurchaseRequest"));
                        Column prIdCol = Column.getColumn("PurchaseRequest", "REQUESTID");
                        query.addSelectColumn(prIdCol);
                        Criteria prIdCrit = new Criteria(prIdCol, entityId, 0);
                        query.setCriteria(prIdCrit);
                        DataObject dataObject = ResourcesUtil.getInstance().get(query);
                        if(!dataObject.isEmpty()) {
                            JSONArray idsInQueue = new JSONArray();
                            idsInQueue.put(zapId);
                            idsInQueue.putAll(approvalNotificationsJSON.getJSONArray("id_list"));
                            approvalNotificationsJSON.put("id_list", idsInQueue);
                            CacheUtil.addToCache("ZIA_APPROVAL_NOTIFICATIONS",techId,approvalNotificationsJSON, tableNames);
                        }
                     }
                }
            }
        }
	}
	
	/**
	 * Removes the id from every technician's notification queue.
	 */
	public static void deleteApprovalNotificationFromChildCache(long id) throws Exception {
	    List tableNames = new ArrayList();
        tableNames.add("SDAuthorizedRole"); //No I18N
        tableNames.add("AaaImpliedRole"); //No I18N
        // Visits every technician, not just verifiers, since a queue may still hold the id.
        ArrayList<Long> techs = new ArrayList<Long>(ServiceDeskUtil.getInstance().getAllTechnician().keySet());
        for (long techId : techs) {
            JSONObject approvalNotificationsJSON = getZia_Global_Approval_Notifications(techId);
            JSONArray idList = approvalNotificationsJSON.getJSONArray("id_list");
            for(int i = 0; i<idList.length(); i++) {
                // Removes only the first occurrence, and writes the cache only for technicians
                // whose queue held the id.
                if(idList.getLong(i) == id) {
                    idList.remove(i);
                    approvalNotificationsJSON.put("id_list", idList);
                    CacheUtil.addToCache("ZIA_APPROVAL_NOTIFICATIONS",techId,approvalNotificationsJSON, tableNames);
                    break;
                }
            }
        }
	}
	
}
