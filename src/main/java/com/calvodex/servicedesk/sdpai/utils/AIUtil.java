package com.calvodex.servicedesk.sdpai.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.mdh.MDHUtil;
import com.calvodex.sdpod.v3api.bean.AIModule;
import com.calvodex.sdpod.v3api.bean.ZIAModel;
import com.calvodex.servicedesk.notification.util.NotificationOperationHandler;
import com.calvodex.servicedesk.sdpai.dao.AIModuleDAO;
import com.calvodex.servicedesk.sdpai.dao.ZIAModelDAO;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONObject;

public class AIUtil {

	private static Logger logger = Logger.getLogger(AIUtil.class.getName());

	public static boolean isAIConfigurationsInitialized() {
		boolean isInitialized = false;
		try {
			ZiaBaseHandler.getInstance();
			logger.log(Level.INFO, "Successfully instantiated the ZiaBaseHandler which intialized the AI configurations required for predictions.");
			isInitialized = true;
		} catch (Throwable t) {
			logger.log(Level.SEVERE, "Failed to initialze the dependency configurations. Please refer below error trace for further analysis: ", t);
		}
		return isInitialized;
	}

	public static boolean isMLAPInitialized() {
		boolean isInitialized = false;
		try {
			// The same pattern as above: the method returns true only if getInstance completes
			// without throwing.
			ApprovalPrediction.getInstance();
			logger.log(Level.INFO, "MLAP:: Successfully instantiated the ApprovalPrediction.");
			isInitialized = true;
		} catch (Throwable t) {
			logger.log(Level.SEVERE, "MLAP:: Failed to initialze the dependency configurations for Approval Prediction. Please refer below error trace for further analysis: ", t);
		}
		return isInitialized;
	}

	public static void disableAllPredictionsAndNotifyUsers() {
		// The caller's helpdesk is saved here and restored in the finally block, because each loop
		// pass below switches the thread-local helpdesk so that queries and updates apply to that
		// portal only.
		Long currentHelpDeskId = MDHThreadLocal.getHelpdesk();
		try {
			Map<Long, String> helpdeskMap = MDHSettings.getInstance().getHelpdeskDetails();
			for (Long helpdeskID: helpdeskMap.keySet()) {
				MDHThreadLocal.setHelpdeskId(helpdeskID);

				SelectQueryImpl selectQuery = new SelectQueryImpl(Table.getTable("AI_Module"));
				selectQuery.addSelectColumn(Column.getColumn("AI_Module", "MODULEID"));
				selectQuery.addSelectColumn(Column.getColumn("AI_Module", "ACTION_ENABLED"));

				selectQuery.setCriteria(new Criteria(Column.getColumn("AI_Module", "ACTION_ENABLED"), true, 0));

				DataObject dataObject = ResourcesUtil.getInstance().get(selectQuery);

				if(!dataObject.isEmpty()) {
					Iterator<Row> iterator = dataObject.getRows("AI_Module");
					// After the loop this holds only the last enabled module's ID, so the single
					// notification below carries that one module ID even when several modules were
					// disabled.
					Long moduleID = null;

					while (iterator.hasNext()) {
						Row aiModuleRow = iterator.next();
						moduleID = (Long) aiModuleRow.getLong("MODULEID");

						aiModuleRow.set("ACTION_ENABLED", false);

						dataObject.updateRow(aiModuleRow);

					}

					try {
						ResourcesUtil.getInstance().update(dataObject);
						logger.log(Level.INFO, "All Zia Predictions are disabled for the portal - {0}", helpdeskID);
					} catch (Exception exp) {
						logger.log(Level.SEVERE, "Exception while disabling all Zia Predictions for the portal - {0}", helpdeskID);
						logger.log(Level.SEVERE, exp.getMessage(), exp);
					}

					// The notification runs in its own try, so admins are still notified when the
					// update above fails. With an empty admin list, only the DynamicNotifications
					// row is added.
					try {
						Map<Long, Long> sdAdminsList = MDHUtil.getInstance().getSDAdminList();

						DataObject dObject = DataAccessUtil.getInstance().constructDataObject();
						Row rowObj = new Row("DynamicNotifications");

						rowObj.set("MODULE", "Zia");
						rowObj.set("MODULEID", moduleID);
						rowObj.set("NOTIFY_TYPE", "zia-prediction-dependency");
						rowObj.set("NOTIFY_TIME", System.currentTimeMillis());
						rowObj.set("OWNERID", HdServiceDeskUtil.getInstance().getSystemUser());
						dObject.addRow(rowObj);

						for (Long userId : sdAdminsList.keySet()) {
							rowObj = new Row("UserNotifications");
							// Every UserNotifications row takes its ID from the
							// DynamicNotifications row already placed in dObject, so all rows are
							// added together in the single add call below.
							rowObj.set("DYNAMICNOTIFICATIONID", dObject.getFirstRow("DynamicNotifications").get("DYNAMICNOTIFICATIONID"));
							rowObj.set("USERID", userId);
							dObject.addRow(rowObj);
						}

						DataObject addedDO = DataAccessUtil.getInstance().add(dObject);

						if (addedDO.containsTable("DynamicNotifications")) {
							NotificationOperationHandler.getInstance().updateUserNotificationsCache(addedDO);
						}

						logger.log(Level.INFO, "Successfully notified the SDAdmins of the following portal - {0}", helpdeskID);

					} catch (Exception exp) {
						logger.log(Level.SEVERE, "Exception while notifying SDAdmins", exp);
					}
				}
			}
		} catch (Exception exp) {
			logger.log(Level.SEVERE, "Exception while disabling all Zia Predictions and notifying SDAdmins", exp);
		} finally {
			MDHThreadLocal.setHelpdeskId(currentHelpDeskId);
		}

	}

	public static void disableApprovalPredictionsAndNotifyUsers() {
		Long currentHelpDeskId = MDHThreadLocal.getHelpdesk();
		try {
			Map<Long, String> helpdeskMap = MDHSettings.getInstance().getHelpdeskDetails();
			for (Long helpdeskID: helpdeskMap.keySet()) {
				MDHThreadLocal.setHelpdeskId(helpdeskID);

				SelectQueryImpl selectQuery = new SelectQueryImpl(Table.getTable("AI_Module"));
				selectQuery.addSelectColumn(Column.getColumn("AI_Module", "MODULEID"));
				selectQuery.addSelectColumn(Column.getColumn("AI_Module", "ACTION_ENABLED"));

				Criteria criteria = new Criteria(Column.getColumn("AI_Module", "ACTION_ENABLED"), true, 0);
				criteria = criteria.and(new Criteria(Column.getColumn("AI_Module", "ACTIONNAME"), "approvalprediction", 0));
				selectQuery.setCriteria(criteria);

				DataObject dataObject = ResourcesUtil.getInstance().get(selectQuery);

				if(!dataObject.isEmpty()) {
					// Only the first matching row is read and disabled, so at most one approval
					// module per portal is switched off.
					Row aiModuleRow = dataObject.getRow("AI_Module");
					Long moduleID = (Long) aiModuleRow.getLong("MODULEID");

					aiModuleRow.set("ACTION_ENABLED", false);

					dataObject.updateRow(aiModuleRow);
					try {
						ResourcesUtil.getInstance().update(dataObject);
						logger.log(Level.INFO, "Approval Prediction is disabled for the portal - {0}", helpdeskID);
					} catch (Exception exp) {
						logger.log(Level.SEVERE, "Exception while disabling all Approval Prediction for the portal - {0}", helpdeskID);
						logger.log(Level.SEVERE, exp.getMessage(), exp);
					}

					try {
						Map<Long, Long> sdAdminsList = MDHUtil.getInstance().getSDAdminList();

						DataObject dObject = DataAccessUtil.getInstance().constructDataObject();
						Row rowObj = new Row("DynamicNotifications");

						rowObj.set("MODULE", "Zia");
						rowObj.set("MODULEID", moduleID);
						rowObj.set("NOTIFY_TYPE", "zia-approvalprediction-dependency");
						rowObj.set("NOTIFY_TIME", System.currentTimeMillis());
						rowObj.set("OWNERID", HdServiceDeskUtil.getInstance().getSystemUser());
						dObject.addRow(rowObj);

						for (Long userId : sdAdminsList.keySet()) {
							rowObj = new Row("UserNotifications");
							rowObj.set("DYNAMICNOTIFICATIONID", dObject.getFirstRow("DynamicNotifications").get("DYNAMICNOTIFICATIONID"));
							rowObj.set("USERID", userId);
							dObject.addRow(rowObj);
						}

						DataObject addedDO = ResourcesUtil.getInstance().add(dObject);

						if (addedDO.containsTable("DynamicNotifications")) {
							NotificationOperationHandler.getInstance().updateUserNotificationsCache(addedDO);
						}

						logger.log(Level.INFO, "Successfully notified the SDAdmins of the following portal - {0}", helpdeskID);

					} catch (Exception exp) {
						logger.log(Level.SEVERE, "Exception while notifying SDAdmins", exp);
					}
				}
			}
		} catch (Exception exp) {
			logger.log(Level.SEVERE, "Exception while disabling all Approval Prediction and notifying SDAdmins", exp);
		} finally {
			MDHThreadLocal.setHelpdeskId(currentHelpDeskId);
		}
	}

	public static void handleDailyAccuracy() throws Exception {
		logger.log(Level.INFO, "inside handledailyaccuracy::");
		SelectQuery query = new SelectQueryImpl(Table.getTable("AI_Module"));
		Criteria crit = new Criteria(Column.getColumn("AI_Module", "ACTION_ENABLED"), true, 0);
		query.setCriteria(crit);
		query.addSelectColumn(Column.getColumn("AI_Module", "*"));
		DataObject moduleDO = DataAccessUtil.getInstance().get(query);
		if (!moduleDO.isEmpty()) {
			Iterator moduleItr = moduleDO.getRows("AI_Module");
			while (moduleItr.hasNext()) {
				Row modRow = (Row) moduleItr.next();
				Long moduleId = (Long) modRow.get("MODULEID");
				String action = (String) modRow.get("ACTIONNAME");
				Long currentPortal = (Long) modRow.get("HELPDESKID");
				// Each module row carries its own HELPDESKID, and that portal's details are loaded
				// before any per-portal lookup. Retired or license-expired portals are skipped.
				if (!MDHSettings.getInstance().isRetiredOrLicenseExpiredHelpdesk(currentPortal)) {
					MDHThreadLocal.loadHelpdeskDetails(currentPortal);
					// The job ID is used only in the completion log message.
					Long jobId = getTrainingJobID(moduleId);
					if (action.equalsIgnoreCase("approvalprediction") || action.equalsIgnoreCase("reopenprediction")) {
						updateAccuracy(moduleId);
					} else {
						ZIAModel ziaModel = ZIAModelDAO.getInstance().getActiveModel(moduleId);
						if (ziaModel != null) {
							updateAccuracy(moduleId, ziaModel.getModelId());
						}
					}
					logger.log(Level.INFO, "accuracy calculation for {0} completed successfully", jobId);
				} else {
					logger.log(Level.INFO, "Accuracy is not calculated for the retired/license expired portal::{0}", new Object[] { currentPortal });
				}
			}
			// The thread-local helpdesk is cleared only when the whole loop finishes. An exception
			// inside the loop propagates before this line runs.
			MDHThreadLocal.removeHelpdesk();
		}

	}

	public static void updateAccuracy(Long moduleId) throws Exception {
		AIModule aiModule = AIModuleDAO.getInstance().getModule(moduleId);

		DataObject verifiedDO = getTechVerifiedDataForAccuracy(aiModule.getPortalId(), aiModule.getAction());
		String tableName = "ZIA_ApprovalPrediction";
		String columnName = "ISVALID";
		// The default is approval prediction. Only reopenprediction switches tables, and both
		// tables use the same ISVALID flag.
		if (aiModule.getAction().equalsIgnoreCase("reopenprediction")) {
			tableName = "ZIA_ReopenPrediction";
			columnName = "ISVALID";
		}
		int totalRecords = verifiedDO.size(tableName);
		Criteria criteria = new Criteria(Column.getColumn(tableName, columnName), true, 0);
		DataObject dobj = verifiedDO.getDataObject(tableName, criteria);
		int validRecords = 0;
		if (dobj.size(tableName) > 0) {
			validRecords = (int) dobj.size(tableName);
		}
		logger.log(Level.INFO, "totalrecords::{0}::validrecords::{1}", new Object[] { totalRecords, validRecords });

		if (totalRecords > 0) {
			int newAccuracy = 0;
			if (validRecords > 0) {
				// This is integer division, so the result is truncated. For example, 2 valid out
				// of 3 gives 66. When there are no records, nothing is stored.
				newAccuracy = (validRecords * 100) / totalRecords;
			}

			updateAccuracyInfo(newAccuracy, moduleId);
		}
	}

	public static void updateAccuracy(Long moduleId, String modelId) throws Exception {
		AIModule aiModule = AIModuleDAO.getInstance().getModule(moduleId);

		String action = aiModule.getAction();
		DataObject dob = getAISuggestedData(action);
		// The total counts suggestion rows. Valid counts work orders whose actual category or
		// template equals a suggested one. For example, 30 matches out of 40 suggestions gives 75.
		int totalRecords = dob.size("AI_WOSuggestion");
		int validRecords = 0;
		if (totalRecords > 0) {
			if ("categoryprediction".equalsIgnoreCase(action)) {
				Iterator<Row> iterator = dob.getRows("WorkOrderStates");
				while (iterator.hasNext()) {
					Row row = iterator.next();
					Long workorderId = (Long) row.getLong("WORKORDERID");
					Long categoryId = (Long) row.getLong("CATEGORYID");
					Criteria criteria = new Criteria(Column.getColumn("AI_WOSuggestion", "WORKORDERID"), workorderId, 0);
					criteria = criteria.and(new Criteria(Column.getColumn("AI_WOSuggestion", "CATEGORYID"), categoryId, 0));
					if (dob.getRow("AI_WOSuggestion", criteria) != null) {
						validRecords++;
					}
				}
			} else if ("templateprediction".equalsIgnoreCase(action)) {
				Iterator<Row> iterator = dob.getRows("WorkOrder");
				while (iterator.hasNext()) {
					Row row = iterator.next();
					Long workorderId = (Long) row.getLong("WORKORDERID");
					Long templateId = (Long) row.getLong("TEMPLATEID");
					Criteria criteria = new Criteria(Column.getColumn("AI_WOSuggestion", "WORKORDERID"), workorderId, 0);
					criteria = criteria.and(new Criteria(Column.getColumn("AI_WOSuggestion", "TEMPLATEID"), templateId, 0));
					if (dob.getRow("AI_WOSuggestion", criteria) != null) {
						validRecords++;
					}
				}
			}

			// For actions other than category or template prediction, validRecords stays 0, so the
			// accuracy is recorded as 0.
			int accuracy = (validRecords * 100) / totalRecords;
			// Integer.parseInt throws when the property is not numeric, and that exception
			// propagates to the caller.
			int lowestAccuracyRate = Integer.parseInt(getAIProperty("low_accuracy_rate"));
			logger.log(Level.INFO, "totalrecords : {0} :: validrecords : {1}", new Object[] { totalRecords, validRecords });

			// The tech space status is updated before the accuracy row is stored, and only when
			// the accuracy is strictly below the configured rate.
			if (accuracy < lowestAccuracyRate) {
				updateStatusInTechSpace("accuracy", action);
			}
			updateAccuracyInfo(accuracy, moduleId, modelId);
		}
	}

	private static DataObject getAISuggestedData(String action) throws Exception {
		SelectQuery query = null;
		List<Column> columns = new ArrayList<>();
		columns.add(Column.getColumn("WorkOrder", "WORKORDERID"));
		columns.add(Column.getColumn("AI_WOSuggestion", "SUGGESTIONID"));
		columns.add(Column.getColumn("AI_WOSuggestion", "WORKORDERID"));

		query = new SelectQueryImpl(Table.getTable("WorkOrder"));
		Join join = new Join("WorkOrder", "AI_WOSuggestion", new String[] { "WORKORDERID" },
				new String[] { "WORKORDERID" }, 2);
		query.addJoin(join);

		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd",Locale.US);
		SimpleDateFormat formatter1 = new SimpleDateFormat("yyyy-MM-dd HH:mm",Locale.US);
		Calendar cal = Calendar.getInstance(Locale.US);
		// Adding -1 to DAY_OF_WEEK moves the calendar back one whole day, so the cutoff is
		// yesterday's date at the preferred schedule time, for example yesterday at 02:30.
		cal.add(Calendar.DAY_OF_WEEK, -1);
		// If the preferred time cannot be read, this returns null and the getInt call below throws
		// a NullPointerException.
		JSONObject schDate = getPreferredAIScheduleTime();
		int hours = (int) schDate.getInt("hours");
		int minutes = (int) schDate.getInt("minutes");
		Long time = formatter1.parse(formatter.format(cal.getTime()) + " " + hours + ":" + minutes).getTime();
		// This limits results to work orders created after the cutoff time computed above.
		Criteria criteria = new Criteria(Column.getColumn("WorkOrder", "CREATEDTIME"), time, 5);

		if ("categoryprediction".equalsIgnoreCase(action)) {
			columns.add(Column.getColumn("WorkOrderStates", "WORKORDERID"));
			columns.add(Column.getColumn("WorkOrderStates", "CATEGORYID"));
			columns.add(Column.getColumn("AI_WOSuggestion", "CATEGORYID"));
			join = new Join("WorkOrder", "WorkOrderStates", new String[] { "WORKORDERID" },
					new String[] { "WORKORDERID" }, 1);
			query.addJoin(join);
			// Both the actual and the suggested category must be non-null, so work orders without
			// either value are left out of the comparison.
			criteria = criteria
					.and(new Criteria(Column.getColumn("WorkOrderStates", "CATEGORYID"), null, 1));
			criteria = criteria.and(
					new Criteria(Column.getColumn("AI_WOSuggestion", "CATEGORYID"), null, 1));
		} else if ("templateprediction".equalsIgnoreCase(action)) {
			columns.add(Column.getColumn("AI_WOSuggestion", "TEMPLATEID"));
			columns.add(Column.getColumn("WorkOrder", "TEMPLATEID"));
			criteria = criteria
					.and(new Criteria(Column.getColumn("WorkOrder", "TEMPLATEID"), null, 1));
			criteria = criteria.and(
					new Criteria(Column.getColumn("AI_WOSuggestion", "TEMPLATEID"), null, 1));
		}
		query.addSelectColumns(columns);
		query.setCriteria(criteria);
		return ResourcesUtil.getInstance().get(query);

	}

	public static JSONObject getPreferredAIScheduleTime() {
		try {
			String schTime = getAIProperty("preferred_schedule_time");
			// The property is expected as "hours:minutes", such as "02:30". A value without a
			// colon throws, and the catch returns null.
			String[] timeArr = schTime.split(":");
			JSONObject timeObject = new JSONObject();
			// The parts are stored as strings. JSONObject.getInt converts them to numbers when
			// they are read back.
			timeObject.put("hours", timeArr[0]);
			timeObject.put("minutes", timeArr[1]);
			logger.log(Level.INFO, "AI preferred time object::{0}", timeObject);
			return timeObject;
		} catch (Exception exp) {
			return null;
		}
	}

	public static Long[] getAccuracyDateCriteria() {
		try {
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd",Locale.US);
			SimpleDateFormat formatter1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.US);
			Calendar cal2 = Calendar.getInstance(Locale.US);
			Calendar cal1 = Calendar.getInstance(Locale.US);
			cal1.add(Calendar.DAY_OF_WEEK, -1);
			// The window ends at 23:59:59 yesterday.
			Long time = formatter1.parse(formatter.format(cal1.getTime()) + " 23:59:59").getTime();
			Long date2_inLong = time;
			// The window starts at 00:00:00 on the day that is cumulative_accuracy_duration days
			// back. With 7, it covers the seven full days that end yesterday.
			cal2.add(Calendar.DAY_OF_WEEK, -Integer.valueOf(getAIProperty("cumulative_accuracy_duration")));
			Long date1_inLong = formatter1.parse(formatter.format(cal2.getTime()) + " 00:00:00").getTime();
			logger.log(Level.INFO, "date1::{0}::date2::{1}", new Object[] { date1_inLong, date2_inLong });
			// The array holds the start of the window first and the end second. It is null if any
			// step fails.
			return new Long[] { date1_inLong, date2_inLong };
		} catch (Exception exp) {
			return null;
		}
	}

	public static void updateAccuracyInfo(int accuracy, Long moduleId) throws Exception {
		try {
			DataObject accuracyDO = ResourcesUtil.getInstance().constructDataObject();
			Row accuracyRow = new Row("ZIA_CumulativeAccuracy");
			accuracyRow.set("MODULEID", moduleId);
			accuracyRow.set("ACCURACY_ON", System.currentTimeMillis());
			accuracyRow.set("ACCURACY", accuracy);
			accuracyDO.addRow(accuracyRow);
			logger.log(Level.FINE, "accuracyrow::{0}", accuracyRow);
			// Failures here are logged and swallowed, unlike the model-level overload below, which
			// passes them to the caller.
			ResourcesUtil.getInstance().add(accuracyDO);
		} catch (Exception exp) {
			logger.log(Level.SEVERE, "Exception while updating the accuracy details", exp);
		}
	}
	
	public static void updateAccuracyInfo(int accuracy, Long moduleId, String modelId) throws Exception {
		DataObject accuracyDO = ResourcesUtil.getInstance().constructDataObject();
		Row accuracyRow = new Row("AI_AccuracyDetails");
		accuracyRow.set("MODULEID", moduleId);
		accuracyRow.set("ACCURACY_ON", System.currentTimeMillis());
		accuracyRow.set("ACCURACY", accuracy);
		accuracyRow.set("MODELID", modelId);
		accuracyDO.addRow(accuracyRow);
		ResourcesUtil.getInstance().add(accuracyDO);
	}

}
