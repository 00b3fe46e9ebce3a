/*
 * Static helpers behind the AI prediction features: they switch prediction modules on and off per
 * portal, store approval and reopen predictions and the category and template suggestions made on
 * work orders, compute daily accuracy, turn technician-verified predictions into training data,
 * and build the notification lists shown to verifiers. Scheduled entry points such as
 * handleDailyAccuracy and handleDailyUpdate walk the enabled AI_Module rows, load each row's
 * portal into MDHThreadLocal and then run the accuracy or training path for it. Shared state lives
 * in tables such as AI_Module, AI_Properties and the prediction tables, and in CacheUtil entries
 * whose writers and readers must agree on one shape.
 */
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
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.mdh.MDHUsers;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.ZIAApprovalPrediction;
import com.calvodex.sdpod.v3api.bean.ZIAReopenPrediction;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.platformai.PlatformAIUtil;
import com.calvodex.servicedesk.sdpai.builder.TrainingParameter;
import com.calvodex.servicedesk.setup.util.StatusUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Properties;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.servicedesk.common.DateTime;
import com.adventnet.servicedesk.common.FieldDetail;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.utils.RebrandUtil;
import com.calvodex.servicedesk.utils.RequestTemplateCacheUtil;
import com.calvodex.servicedesk.utils.RequestTemplateQueryUtil;
import com.calvodex.servicedesk.utils.ServiceTemplateUtil;
import org.json.JSONArray;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.sql.Timestamp;
import com.calvodex.sdpod.v3api.bean.TrainingDetail;
import com.calvodex.sdpod.v3api.bean.TrainingJob;
import com.calvodex.servicedesk.sdpai.builder.TrainingHistoryParameter;
import com.adventnet.servicedesk.change.ChangeManagementUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.calvodex.servicedesk.release.utils.ReleaseAuthUtil;
import com.adventnet.db.api.RelationalAPI;
import java.util.Collections;
import java.util.TreeMap;
import com.adventnet.ds.query.Range;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.calvodex.sdpod.v3api.ListInfo;
import java.util.HashSet;
import java.util.Objects;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import java.io.FileInputStream;
import java.net.URLEncoder;
import java.util.Set;
import java.util.stream.Collectors;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.ActionInfo;
import com.adventnet.servicedesk.purchase.util.POUtil;
import com.calvodex.servicedesk.change.ChangeAdminUtil;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.Message;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.NotificationServlet;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.NotificationUtil;
import com.calvodex.servicedesk.release.utils.ReleaseAdminUtil;
import com.calvodex.servicedesk.utils.SDPThreadLocal;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.bean.SDPAIEntity;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.bean.ZIAWOSuggestion;
import java.util.Hashtable;
import javax.servlet.http.HttpServletRequest;

/**
 * Every member is static; besides the logger, the only mutable static state is approvalActionMap,
 * filled lazily near the end of the class.
 */
public class AIUtil {

	private static Logger logger = Logger.getLogger(AIUtil.class.getName());

	/**
	 * Reports whether ZiaBaseHandler can be obtained. Throwable, not just Exception, is caught, so
	 * linkage or static-initializer errors from its dependencies come back as false and are logged
	 * instead of reaching the caller.
	 */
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

	/**
	 * Same check for ApprovalPrediction; any Throwable while obtaining the instance is logged with
	 * the MLAP prefix and turns into false.
	 */
	public static boolean isMLAPInitialized() {
		boolean isInitialized = false;
		try {
			ApprovalPrediction.getInstance();
			logger.log(Level.INFO, "MLAP:: Successfully instantiated the ApprovalPrediction.");
			isInitialized = true;
		} catch (Throwable t) {
			logger.log(Level.SEVERE, "MLAP:: Failed to initialze the dependency configurations for Approval Prediction. Please refer below error trace for further analysis: ", t);
		}
		return isInitialized;
	}

	/**
	 * For every portal in the helpdesk map, switches each AI_Module row that still has
	 * ACTION_ENABLED true to false and, when such rows existed, posts one DynamicNotifications row
	 * of type zia-prediction-dependency addressed to every SD admin of that portal. The thread's
	 * portal id is changed for each portal so the queries and writes apply to it, and the finally
	 * block restores the caller's portal whatever happens.
	 */
	public static void disableAllPredictionsAndNotifyUsers() {
		// Saved so the finally block can put back the portal the caller was working in after the
		// loop changes it.
		Long currentHelpDeskId = MDHThreadLocal.getHelpdesk();
		try {
			Map<Long, String> helpdeskMap = MDHSettings.getInstance().getHelpdeskDetails();
			for (Long helpdeskID: helpdeskMap.keySet()) {
				// The select, update and notification below all run under this thread-local
				// portal, so it has to be set before any of them.
				MDHThreadLocal.setHelpdeskId(helpdeskID);

				SelectQueryImpl selectQuery = new SelectQueryImpl(Table.getTable("AI_Module"));
				selectQuery.addSelectColumn(Column.getColumn("AI_Module", "MODULEID"));
				selectQuery.addSelectColumn(Column.getColumn("AI_Module", "ACTION_ENABLED"));

				// Only modules that are still enabled are loaded; a portal with none skips both
				// the update and the notification.
				selectQuery.setCriteria(new Criteria(Column.getColumn("AI_Module", "ACTION_ENABLED"), true, 0));

				DataObject dataObject = ResourcesUtil.getInstance().get(selectQuery);

				if(!dataObject.isEmpty()) {
					Iterator<Row> iterator = dataObject.getRows("AI_Module");
					// Ends up holding the MODULEID of the row iterated last, and that single id is
					// what the notification row records, even when several modules were disabled.
					Long moduleID = null;

					while (iterator.hasNext()) {
						Row aiModuleRow = iterator.next();
						moduleID = aiModuleRow.getLong("MODULEID");

						aiModuleRow.set("ACTION_ENABLED", false);

						// Marks the row as changed inside dataObject so that the one update call
						// below writes every disabled module together.
						dataObject.updateRow(aiModuleRow);

					}

					// The update and the notification sit in separate try blocks, so a failed
					// update is logged and the admins are still notified.
					try {
						ResourcesUtil.getInstance().update(dataObject);
						logger.log(Level.INFO, "All Zia Predictions are disabled for the portal - {0}", helpdeskID);
					} catch (Exception exp) {
						logger.log(Level.SEVERE, "Exception while disabling all Zia Predictions for the portal - {0}", helpdeskID);
						logger.log(Level.SEVERE, exp.getMessage(), exp);
					}

					try {
						// Only the keys of this map, the admin user ids, are used as recipients;
						// its values are not read here.
						Map<Long, Long> sdAdminsList = MDHUtil.getInstance().getSDAdminList();

						DataObject dObject = DataAccessUtil.getInstance().constructDataObject();
						// One notification row is shared by every recipient; each admin gets a
						// UserNotifications row pointing to it.
						Row rowObj = new Row("DynamicNotifications");

						rowObj.set("MODULE", "Zia");
						rowObj.set("MODULEID", moduleID);
						rowObj.set("NOTIFY_TYPE", "zia-prediction-dependency");
						rowObj.set("NOTIFY_TIME", System.currentTimeMillis());
						rowObj.set("OWNERID", HdServiceDeskUtil.getInstance().getSystemUser());
						dObject.addRow(rowObj);

						for (Long userId : sdAdminsList.keySet()) {
							rowObj = new Row("UserNotifications");
							// Each recipient row copies the DYNAMICNOTIFICATIONID held by the
							// notification row in the same DataObject, tying every recipient to
							// that one notification within the single add below.
							rowObj.set("DYNAMICNOTIFICATIONID", dObject.getFirstRow("DynamicNotifications").get("DYNAMICNOTIFICATIONID"));
							rowObj.set("USERID", userId);
							dObject.addRow(rowObj);
						}

						DataObject addedDO = DataAccessUtil.getInstance().add(dObject);

						// The user notification cache is refreshed from the DataObject the add
						// returned, so it reflects the rows actually stored.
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
			// Runs even when a portal throws, so later work on this thread does not silently keep
			// using the last portal of the loop.
			MDHThreadLocal.setHelpdeskId(currentHelpDeskId);
		}

	}

	/**
	 * Same flow as disableAllPredictionsAndNotifyUsers narrowed to the approvalprediction module
	 * of each portal: it is turned off only if still enabled, and admins receive a notification of
	 * type zia-approvalprediction-dependency.
	 */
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
				// Both conditions must hold, so a portal whose approval module is already off is
				// left untouched and no one there is notified.
				criteria = criteria.and(new Criteria(Column.getColumn("AI_Module", "ACTIONNAME"), "approvalprediction", 0));
				selectQuery.setCriteria(criteria);

				DataObject dataObject = ResourcesUtil.getInstance().get(selectQuery);

				if(!dataObject.isEmpty()) {
					// Only one row is read and updated here, unlike the loop in the all-modules
					// variant; its MODULEID is the one recorded in the notification.
					Row aiModuleRow = dataObject.getRow("AI_Module");
					Long moduleID = aiModuleRow.getLong("MODULEID");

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

						// The add goes through ResourcesUtil here, while the all-modules variant
						// stores the same kind of rows through DataAccessUtil.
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

	/**
	 * Daily job: for each enabled AI_Module row whose portal is neither retired nor license
	 * expired, loads that portal into the thread and records one accuracy value. Approval and
	 * reopen modules go to updateAccuracy(Long), which scores technician verification, while
	 * category and template modules go to updateAccuracy(Long, String) with the active model and
	 * are skipped when no active model exists.
	 */
	public static void handleDailyAccuracy() throws Exception {
		logger.log(Level.INFO, "inside handledailyaccuracy::");
		SelectQuery query = new SelectQueryImpl(Table.getTable("AI_Module"));
		Criteria crit = new Criteria(Column.getColumn("AI_Module", "ACTION_ENABLED"), true, 0);
		query.setCriteria(crit);
		query.addSelectColumn(Column.getColumn("AI_Module", "*"));
		// Each row carries its own HELPDESKID, and that value decides which portal is loaded
		// before the module is scored.
		DataObject moduleDO = DataAccessUtil.getInstance().get(query);
		if (!moduleDO.isEmpty()) {
			Iterator moduleItr = moduleDO.getRows("AI_Module");
			while (moduleItr.hasNext()) {
				Row modRow = (Row) moduleItr.next();
				Long moduleId = (Long) modRow.get("MODULEID");
				String action = (String) modRow.get("ACTIONNAME");
				Long currentPortal = (Long) modRow.get("HELPDESKID");
				if (!MDHSettings.getInstance().isRetiredOrLicenseExpiredHelpdesk(currentPortal)) {
					MDHThreadLocal.loadHelpdeskDetails(currentPortal);
					// The job id is only logged, but getTrainingJobID also creates a default
					// AI_TrainingJob row when the module has none, so this call has that side
					// effect.
					Long jobId = getTrainingJobID(moduleId);
					// Approval and reopen accuracy comes from verified prediction rows; category
					// and template accuracy needs the active model id to label the accuracy row it
					// writes.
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
			// Clears the portal loaded for the last row; it runs only when at least one enabled
			// module was found, so the thread keeps its prior portal otherwise.
			MDHThreadLocal.removeHelpdesk();
		}

	}

	/**
	 * Accuracy for approval and reopen prediction: the share of predictions in the accuracy window
	 * whose ISVALID is true, stored as a whole percentage in ZIA_CumulativeAccuracy. For example
	 * 45 valid out of 60 gives (45*100)/60 = 75; integer division truncates, so 2 of 3 gives 66.
	 * Nothing is stored when the window holds no predictions.
	 */
	public static void updateAccuracy(Long moduleId) throws Exception {
		AIModule aiModule = AIModuleDAO.getInstance().getModule(moduleId);

		// The rows come back limited to the window from getAccuracyDateCriteria and to predictions
		// other than "Unable to predict".
		DataObject verifiedDO = getTechVerifiedDataForAccuracy(aiModule.getPortalId(), aiModule.getAction());
		String tableName = "ZIA_ApprovalPrediction";
		String columnName = "ISVALID";
		// Any action other than reopenprediction reads the approval table; only the table name
		// changes, the column is ISVALID in both.
		if (aiModule.getAction().equalsIgnoreCase("reopenprediction")) {
			tableName = "ZIA_ReopenPrediction";
			columnName = "ISVALID";
		}
		int totalRecords = verifiedDO.size(tableName);
		Criteria criteria = new Criteria(Column.getColumn(tableName, columnName), true, 0);
		// Filters the rows already held in memory; no second database query is made.
		DataObject dobj = verifiedDO.getDataObject(tableName, criteria);
		int validRecords = 0;
		if (dobj.size(tableName) > 0) {
			validRecords = dobj.size(tableName);
		}
		logger.log(Level.INFO, "totalrecords::{0}::validrecords::{1}", new Object[] { totalRecords, validRecords });

		// Guards the division below; an empty window leaves the last stored accuracy as the newest
		// one.
		if (totalRecords > 0) {
			int newAccuracy = 0;
			if (validRecords > 0) {
				newAccuracy = (validRecords * 100) / totalRecords;
			}

			updateAccuracyInfo(newAccuracy, moduleId);
		}
	}

	/**
	 * Accuracy for category or template prediction: each suggestion stored in AI_WOSuggestion for
	 * work orders created since yesterday's preferred schedule time is compared with the value the
	 * work order holds now, and a match counts as valid. The percentage is stored in
	 * AI_AccuracyDetails against the given model id, and a result below the low_accuracy_rate
	 * property also sends an accuracy notification to admins.
	 */
	public static void updateAccuracy(Long moduleId, String modelId) throws Exception {
		AIModule aiModule = AIModuleDAO.getInstance().getModule(moduleId);

		String action = aiModule.getAction();
		DataObject dob = getAISuggestedData(action);
		// The total counts suggestion rows while valid matches are counted over work order rows;
		// both come from the same joined result.
		int totalRecords = dob.size("AI_WOSuggestion");
		int validRecords = 0;
		if (totalRecords > 0) {
			if ("categoryprediction".equalsIgnoreCase(action)) {
				// A work order counts as valid when a suggestion row exists for it with the same
				// CATEGORYID that its WorkOrderStates row now holds.
				Iterator<Row> iterator = dob.getRows("WorkOrderStates");
				while (iterator.hasNext()) {
					Row row = iterator.next();
					Long workorderId = row.getLong("WORKORDERID");
					Long categoryId = row.getLong("CATEGORYID");
					Criteria criteria = new Criteria(Column.getColumn("AI_WOSuggestion", "WORKORDERID"), workorderId, 0);
					criteria = criteria.and(new Criteria(Column.getColumn("AI_WOSuggestion", "CATEGORYID"), categoryId, 0));
					if (dob.getRow("AI_WOSuggestion", criteria) != null) {
						validRecords++;
					}
				}
			} else if ("templateprediction".equalsIgnoreCase(action)) {
				// Same test for templates, matched on the TEMPLATEID stored on the WorkOrder row
				// itself.
				Iterator<Row> iterator = dob.getRows("WorkOrder");
				while (iterator.hasNext()) {
					Row row = iterator.next();
					Long workorderId = row.getLong("WORKORDERID");
					Long templateId = row.getLong("TEMPLATEID");
					Criteria criteria = new Criteria(Column.getColumn("AI_WOSuggestion", "WORKORDERID"), workorderId, 0);
					criteria = criteria.and(new Criteria(Column.getColumn("AI_WOSuggestion", "TEMPLATEID"), templateId, 0));
					if (dob.getRow("AI_WOSuggestion", criteria) != null) {
						validRecords++;
					}
				}
			}

			// For example 8 matching work orders out of 10 suggestions gives (8*100)/10 = 80.
			int accuracy = (validRecords * 100) / totalRecords;
			// Integer.parseInt throws when the property is absent, which ends the method before
			// the accuracy row is written.
			int lowestAccuracyRate = Integer.parseInt(getAIProperty("low_accuracy_rate"));
			logger.log(Level.INFO, "totalrecords : {0} :: validrecords : {1}", new Object[] { totalRecords, validRecords });

			// With low_accuracy_rate at 85, say, an accuracy of 80 would post
			// zia-category-accuracy or zia-template-accuracy through updateStatusInTechSpace; the
			// accuracy row below is written either way.
			if (accuracy < lowestAccuracyRate) {
				updateStatusInTechSpace("accuracy", action);
			}
			updateAccuracyInfo(accuracy, moduleId, modelId);
		}
	}

	/**
	 * Loads work orders joined to their AI_WOSuggestion rows with a CREATEDTIME criteria anchored
	 * at yesterday's preferred schedule time. For categoryprediction it also joins WorkOrderStates
	 * and keeps rows where both the work order's and the suggestion's CATEGORYID are set; for
	 * templateprediction it keeps rows where both TEMPLATEIDs are set. Any other action gets only
	 * the base join and date criteria.
	 */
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
		// Moves the calendar back one day; for add, DAY_OF_WEEK shifts by whole days just as
		// DAY_OF_MONTH would.
		cal.add(Calendar.DAY_OF_WEEK, -1);
		// getPreferredAIScheduleTime returns null when the property is absent or malformed, and
		// the getInt call below then throws.
		JSONObject schDate = getPreferredAIScheduleTime();
		int hours = schDate.getInt("hours");
		int minutes = schDate.getInt("minutes");
		// Formats yesterday's date, appends hour and minute and parses the text back: hours 2 and
		// minutes 5 give "2:5", which parses as 02:05 yesterday, in the JVM's default time zone,
		// as epoch milliseconds.
		Long time = formatter1.parse(formatter.format(cal.getTime()) + " " + hours + ":" + minutes).getTime();
		Criteria criteria = new Criteria(Column.getColumn("WorkOrder", "CREATEDTIME"), time, 5);

		// Category checks need the work order's current state row, so WorkOrderStates is joined
		// only for this action.
		if ("categoryprediction".equalsIgnoreCase(action)) {
			columns.add(Column.getColumn("WorkOrderStates", "WORKORDERID"));
			columns.add(Column.getColumn("WorkOrderStates", "CATEGORYID"));
			columns.add(Column.getColumn("AI_WOSuggestion", "CATEGORYID"));
			join = new Join("WorkOrder", "WorkOrderStates", new String[] { "WORKORDERID" },
					new String[] { "WORKORDERID" }, 1);
			query.addJoin(join);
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
		// The column list grows per action above, so it is attached only once all branches have
		// run.
		query.addSelectColumns(columns);
		query.setCriteria(criteria);
		return ResourcesUtil.getInstance().get(query);

	}

	/**
	 * Splits the preferred_schedule_time property on ':' into an object with string values under
	 * hours and minutes; "02:30" gives hours "02" and minutes "30". Any failure, such as an absent
	 * property or a value without ':', returns null instead of throwing.
	 */
	public static JSONObject getPreferredAIScheduleTime() {
		try {
			String schTime = getAIProperty("preferred_schedule_time");
			String[] timeArr = schTime.split(":");
			JSONObject timeObject = new JSONObject();
			timeObject.put("hours", timeArr[0]);
			timeObject.put("minutes", timeArr[1]);
			logger.log(Level.INFO, "AI preferred time object::{0}", timeObject);
			return timeObject;
		} catch (Exception exp) {
			return null;
		}
	}

	/**
	 * Returns the accuracy window as {start, end} in epoch milliseconds: start is local midnight N
	 * days before today, where N is the cumulative_accuracy_duration property, and end is 23:59:59
	 * of yesterday. With N = 7 the window covers the seven full days before today. Returns null on
	 * any failure, such as an absent property making Integer.valueOf throw.
	 */
	public static Long[] getAccuracyDateCriteria() {
		try {
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd",Locale.US);
			SimpleDateFormat formatter1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.US);
			Calendar cal2 = Calendar.getInstance(Locale.US);
			Calendar cal1 = Calendar.getInstance(Locale.US);
			cal1.add(Calendar.DAY_OF_WEEK, -1);
			// End of the window is the last second of yesterday, so predictions made today never
			// count.
			Long time = formatter1.parse(formatter.format(cal1.getTime()) + " 23:59:59").getTime();
			Long date2_inLong = time;
			cal2.add(Calendar.DAY_OF_WEEK, -Integer.valueOf(getAIProperty("cumulative_accuracy_duration")));
			Long date1_inLong = formatter1.parse(formatter.format(cal2.getTime()) + " 00:00:00").getTime();
			logger.log(Level.INFO, "date1::{0}::date2::{1}", new Object[] { date1_inLong, date2_inLong });
			return new Long[] { date1_inLong, date2_inLong };
		} catch (Exception exp) {
			return null;
		}
	}

	/**
	 * Appends a ZIA_CumulativeAccuracy row stamped with the current time; older rows stay, and
	 * getZIAActionList shows the newest by ACCURACY_ON. Failures are logged and swallowed, unlike
	 * the three-argument overload.
	 */
	public static void updateAccuracyInfo(int accuracy, Long moduleId) throws Exception {
		try {
			DataObject accuracyDO = ResourcesUtil.getInstance().constructDataObject();
			Row accuracyRow = new Row("ZIA_CumulativeAccuracy");
			accuracyRow.set("MODULEID", moduleId);
			accuracyRow.set("ACCURACY_ON", System.currentTimeMillis());
			accuracyRow.set("ACCURACY", accuracy);
			accuracyDO.addRow(accuracyRow);
			logger.log(Level.FINE, "accuracyrow::{0}", accuracyRow);
			ResourcesUtil.getInstance().add(accuracyDO);
		} catch (Exception exp) {
			logger.log(Level.SEVERE, "Exception while updating the accuracy details", exp);
		}
	}
	
	/**
	 * Appends an AI_AccuracyDetails row for the model; any failure propagates to the caller, which
	 * ends updateAccuracy for that module.
	 */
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


    /**
     * Utility methods for daily model updates, AI prediction storage, AI property access,
     * and suggestion handling for work orders.
     */


    public static void handleDailyUpdate(Long scheduleID) throws Exception {

        // Scheduled training refresh. The schedule's name chooses the work: AIUpdateSchedule
        // retrains approval and reopen prediction from technician-verified data,
        // AIDailyUpdateSchedule creates or updates the category and template models. Each enabled
        // module of a live portal runs with that portal loaded into the thread.
        logger.log(Level.INFO,"Inside handledaily update");
        // Reads the schedule by id; its SCHEDULE_NAME, not the id, decides which branch runs for
        // every module below.
        DataObject scheduleDO = DataAccessUtil.getInstance().get("Schedule", new Criteria(Column.getColumn("Schedule", "SCHEDULE_ID"), scheduleID, 0));

        String scheduleName = (String) scheduleDO.getFirstValue("Schedule", "SCHEDULE_NAME");
        SelectQuery query = new SelectQueryImpl(Table.getTable("AI_Module"));
        Criteria crit = new Criteria(Column.getColumn("AI_Module", "ACTION_ENABLED"), true, 0);
        query.setCriteria(crit);
        query.addSelectColumn(Column.getColumn("AI_Module", "*"));

        DataObject moduleDO = DataAccessUtil.getInstance().get(query);
        if (!moduleDO.isEmpty()) {
            Iterator moduleItr = moduleDO.getRows("AI_Module");
            while (moduleItr.hasNext()) {
                Row modRow = (Row) moduleItr.next();
                logger.log(Level.FINE, "module row in update::{0}", modRow);
                Long moduleId = (Long) modRow.get("MODULEID");
                String action = (String) modRow.get("ACTIONNAME");
                Long portalID = (Long) modRow.get("HELPDESKID");
                if (!MDHSettings.getInstance().isRetiredOrLicenseExpiredHelpdesk(portalID)) {
                    MDHThreadLocal.loadHelpdeskDetails(portalID);
                    // Modules whose action does not belong to the running schedule are passed over
                    // without work.
                    if (scheduleName.equals("AIUpdateSchedule")) {
                        if (action.equalsIgnoreCase("approvalprediction")) {
                            logger.log(Level.INFO, "ProcessApprovalVerifiedData called for portal::{0}", portalID);
                            processApprovalVerifiedData(portalID);
                        } else if (action.equalsIgnoreCase("reopenprediction")) {
                            logger.log(Level.INFO, "ProcessReopenVerifiedData called for portal::{0}", portalID);
                            processReopenVerifiedData(portalID);
                        }
                    } else if (scheduleName.equals("AIDailyUpdateSchedule")) {
                        if (action.equalsIgnoreCase("categoryprediction") || action.equalsIgnoreCase("templateprediction")) {
                            logger.log(Level.INFO, "Create/Update training of {0} via Daily Update Schedule for portal::{1}", new Object[]{action, portalID});
                            processCategoryTemplateData(moduleId);
                        }
                    }
                } else {
                    logger.log(Level.INFO, "Training is not updated for the retired/license expired portal::{0}", new Object[]{portalID});
                }
            }
            // Cleared once after the loop, and only when enabled modules were found.
            MDHThreadLocal.removeHelpdesk();
        }
    }

    /**
     * Trains the category or template model of the module: with no default model yet it creates
     * one, otherwise it updates the default. The algorithm comes from getAlgorithm, training
     * starts only when getTrainingDataset finds at least the configured minimum of records, and a
     * first creation also notifies admins with zia-category-training or zia-template-training.
     */
    public static void processCategoryTemplateData(Long moduleId) throws Exception {

        AIModule aiModule = AIModuleDAO.getInstance().getModule(moduleId);
        String action = aiModule.getAction();
        String defaultModel = ZIAModelDAO.getInstance().getDefaultModelID(action, moduleId);
        TrainingParameter trParams = new TrainingParameter();
        trParams.setAimodule(aiModule).setActionName(action).setUserID(HdServiceDeskUtil.getInstance().getSystemUser());
        // The default model id decides both the operation and, for updates, which model is
        // retrained.
        if (defaultModel == null) {
            trParams.setOperation("create");
        } else {
            trParams.setOperation("update").setModelID(defaultModel);
        }
        trParams.setAlgorithm(getAlgorithm(trParams.getOperation(), action));
        // Fills trParams with the row count, corpus file path and first and last record ids that
        // trainData reads, so it must run before trainData.
        JSONObject result = getTrainingDataset(trParams, true);
        if (result.getString("status").equals("success")) {
            ZiaOperationHandler.getInstance().trainData(trParams);
            if (trParams.getOperation().equals("create")) {
                updateStatusInTechSpace("training", action);
            }
        } else {
            logger.log(Level.INFO, "Training is not done for {0} because of insufficient dataset. Operation::{1}", new Object[]{action, trParams.getOperation()});
        }
    }

    /**
     * Stores one approval prediction through the zia_approval_prediction API entity and returns
     * its new id, or null when the add failed and was logged. appProperties must hold approvalId,
     * module, prediction, entityId and content; module picks which entity field receives entityId,
     * and any module not matched earlier is stored as a purchase request.
     */
    public static Long setApprovalPrediction(Properties appProperties) throws Exception {
        logger.log(Level.INFO, "inside setapprovalprediction");
        ZIAApprovalPrediction appPrediction = (ZIAApprovalPrediction) EntityBeanObject.getNewBeanObject(Entity.getByName("zia_approval_prediction"));
        Long approvalId = (Long) appProperties.get("approvalId");
        String module = (String) appProperties.get("module");
        String prediction = (String) appProperties.get("prediction");
        Long zapID = null;
        appPrediction.setModule(module);
        // Module names are compared case-insensitively, so "request" and "Request" both store the
        // id as the request.
        if (module.equalsIgnoreCase("Request")) {
            appPrediction.setApprovalId(approvalId);
            appPrediction.setRequest((Long) appProperties.get("entityId"));
        } else if (module.equalsIgnoreCase("Change")) {
            appPrediction.setApprovalId(approvalId);
            appPrediction.setChange((Long) appProperties.get("entityId"));
        } else if (module.equalsIgnoreCase("Release")) {
            appPrediction.setApprovalId(approvalId);
            appPrediction.setRelease((Long) appProperties.get("entityId"));
        } else if (module.equalsIgnoreCase("PurchaseOrder")) {
            appPrediction.setPurchaseorder((Long) appProperties.get("entityId"));
            appPrediction.setApprovalId(approvalId);
        } else {
            appPrediction.setPurchaserequest((Long) appProperties.get("entityId"));
            appPrediction.setApprovalId(approvalId);
        }
        appPrediction.setMailContent((String) appProperties.get("content"));
        appPrediction.setPrediction(prediction);
        appPrediction.setActionDate(System.currentTimeMillis());
        // Need Clarification predictions outside Request are stamped as verified by the system
        // user at once; because the unverified lists select rows with VERIFIEDBY null, these never
        // appear as notifications to verify.
        if (prediction.equals("Need Clarification") && !module.equalsIgnoreCase("Request")) {
            appPrediction.setVerifiedBy(HdServiceDeskUtil.getInstance().getSystemUser());
            appPrediction.setVerifiedOn(System.currentTimeMillis());
        }
        logger.log(Level.INFO, "appprediction in saving::{0}", appPrediction);
        try {
            logger.log(Level.FINE, "appprediction::{0}", appPrediction);
            APIRequest newRequest = SDPAPIUtil.invokeAPICall("zia_approval_prediction", null, EntityOperation.ADD, appPrediction, null, false, null);
            // er.getData holds the saved bean, from which the generated id is read.
            appPrediction = (ZIAApprovalPrediction) newRequest.er.getData();
            zapID = appPrediction.getLong("id");
            logger.log(Level.FINE, "resultjson::{0}", appPrediction);
        } catch (Exception e) {
            logger.log(Level.SEVERE, e.getMessage(), e);
        }
        return zapID;
    }

    /**
     * Records that a prediction came from the platform AI by adding a row that links predictionId
     * to the vendor id configured for the approval_prediction or reopen_prediction use case; any
     * prediction value other than approvalprediction is treated as reopen.
     * getTechVerifiedDataForUpdate later joins these rows to decide how valid predictions are
     * labelled.
     */
    public static void setPlatformAIPrediction(String prediction, Long predictionId) throws Exception {
        JSONObject useCaseDetails = PlatformAIUtil.getAIUseCaseDetails();
        Row platformAIPredictionRow;
        if (prediction.equalsIgnoreCase("approvalprediction")) {
            platformAIPredictionRow = new Row("ZIA_Approval_PlatformAI_Prediction");
            platformAIPredictionRow.set("PREDICTIONID", predictionId);
            platformAIPredictionRow.set("VENDOR_ID", useCaseDetails.getJSONObject("approval_prediction").getLong("platform_ai_vendor_id"));
        } else {
            platformAIPredictionRow = new Row("ZIA_Reopen_PlatformAI_Prediction");
            platformAIPredictionRow.set("PREDICTIONID", predictionId);
            platformAIPredictionRow.set("VENDOR_ID", useCaseDetails.getJSONObject("reopen_prediction").getLong("platform_ai_vendor_id"));
        }
        DataObject PlatformAIPredictionDO = ResourcesUtil.getInstance().constructDataObject();
        PlatformAIPredictionDO.addRow(platformAIPredictionRow);
        DataAccessUtil.getInstance().add(PlatformAIPredictionDO);
    }

    /**
     * Stores one reopen prediction for a work order through the zia_reopen_prediction API entity
     * and returns its id, or null after logging a failure. props must hold workorderId, content,
     * prediction and sender.
     */
    public static Long setReopenPrediction(Properties props) throws Exception {
        Long zrpID =null;
        ZIAReopenPrediction reopenPrediction = (ZIAReopenPrediction) EntityBeanObject.getNewBeanObject(Entity.getByName("zia_reopen_prediction"));
        reopenPrediction.setRequest((Long) props.get("workorderId"));
        reopenPrediction.setMailContent((String) props.get("content"));
        reopenPrediction.setPrediction((String) props.get("prediction"));
        reopenPrediction.setPerformedBy(((Long) props.get("sender")));
        reopenPrediction.setActionDate(System.currentTimeMillis());
        try {
            APIRequest newRequest = SDPAPIUtil.invokeAPICall("zia_reopen_prediction", null, EntityOperation.ADD, reopenPrediction, null, false, null);
            reopenPrediction = (ZIAReopenPrediction) newRequest.er.getData();
            zrpID = reopenPrediction.getLong("id");
            logger.log(Level.FINE, "resultjson::{0}", reopenPrediction);
        } catch (Exception e) {
            logger.log(Level.SEVERE, e.getMessage(), e);
        }
        return zrpID;
    }

    /**
     * Returns all AI_Properties rows, reading the database only when the AI_PROPERTIES cache entry
     * is absent; the entry is stored with AI_Properties as its table list.
     */
    public static DataObject getAIPropertiesDO() throws Exception {
        List tableNames = new ArrayList<>();
        tableNames.add("AI_Properties");
        DataObject propDO = (DataObject) CacheUtil.getFromCache("AI_PROPERTIES");
        if (propDO == null) {
            propDO = DataAccessUtil.getInstance().get("AI_Properties", (Criteria) null);
            CacheUtil.addToCache("AI_PROPERTIES", propDO, tableNames);
        }
        return propDO;
    }

    /**
     * Flattens the property rows into PROPNAME to PROPVALUE; if two rows share a name, the one
     * read later wins.
     */
    public static JSONObject getAIProperties() throws Exception {
        JSONObject aiJSON = new JSONObject();
        DataObject propDO = getAIPropertiesDO();
        Iterator itr = propDO.getRows("AI_Properties");
        while (itr.hasNext()) {
            Row aiRow = (Row) itr.next();
            aiJSON.put((String) aiRow.get("PROPNAME"), (String) aiRow.get("PROPVALUE"));
        }
        return aiJSON;
    }

    /**
     * Returns null for an unknown key, so callers that parse the value with Integer.parseInt or
     * Integer.valueOf throw when a property is absent, while Boolean.parseBoolean yields false.
     */
    public static String getAIProperty(String key) throws Exception {
        JSONObject aiJSON = getAIProperties();
        if (aiJSON.has(key)) {
            return (String) aiJSON.get(key);
        } else {
            return null;
        }
    }

    /**
     * Updates PROPVALUE only on rows already named key; an unknown key matches no row, so no
     * property is created here.
     */
    public static void setAIProperty(String key, String value) throws Exception {
        UpdateQueryImpl updateQuery = new UpdateQueryImpl("AI_Properties");
        Criteria updateCriteria = new Criteria(Column.getColumn("AI_Properties", "PROPNAME"), key, 0);
        updateQuery.setCriteria(updateCriteria);
        updateQuery.setUpdateColumn("PROPVALUE", value);
        ResourcesUtil.getInstance().update(updateQuery);
    }

    /**
     * Tells whether the logged-in user is the work order's requester or the owner held in its
     * state row, checking the requester first; returns null when neither matches or no user id is
     * available. A user who is both is reported as requester.
     */
    public static String getAssociatedUserRole(Long woId) throws Exception {
        Long requesterId = null;
        Long ownerId = null;
        SelectQuery query = new SelectQueryImpl(Table.getTable("WorkOrder"));
        Join join1 = new Join("WorkOrder", "WorkOrderStates", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, 1);
        query.addJoin(join1);
        query.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
        query.addSelectColumn(Column.getColumn("WorkOrder", "REQUESTERID"));
        query.addSelectColumn(Column.getColumn("WorkOrderStates", "WORKORDERID"));
        query.addSelectColumn(Column.getColumn("WorkOrderStates", "OWNERID"));
        Criteria criteria = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), woId, 0);
        query.setCriteria(criteria);
        DataObject dobj = ResourcesUtil.getInstance().get(query);
        // Each read is guarded, so a missing state row leaves ownerId null instead of failing.
        if (dobj.containsTable("WorkOrder")) {
            Row woRow = dobj.getRow("WorkOrder");
            requesterId = (Long) woRow.get("REQUESTERID");
        }
        if (dobj.containsTable("WorkOrderStates")) {
            Row wosRow = dobj.getRow("WorkOrderStates");
            ownerId = (Long) wosRow.get("OWNERID");
        }
        Long login_userID = HdServiceDeskUtil.getInstance().getUserId();
        if (login_userID != null && requesterId != null && (login_userID.compareTo(requesterId) == 0)) {
            return "requester";
        } else if (login_userID != null && ownerId != null && (login_userID.compareTo(ownerId) == 0)) {
            return "owner";
        }
        return null;
    }

    /**
     * Records a rejected suggestion. A requester's rejection sets ISUSER_DISCARDED and an owner's
     * sets ISTECH_DISCARDED on the AI_WODiscardDetails row of the work order and action, creating
     * the row when missing; the owner case also writes a ZIA_SUGGESTION_REJECTED history entry
     * with tempId as its description. Anyone else rejecting a template is remembered only in the
     * in-memory discard cache. The current user's remind-later mark is always cleared.
     */
    public static void discardAISuggestion(Long woId, String action, String tempId) throws Exception {
        String userRole = getAssociatedUserRole(woId);
        logger.log(Level.INFO, "userrole::{0}", userRole);
        // Any action other than categoryprediction is stored as template, the same reduced names
        // the apply path uses.
        if (action.equalsIgnoreCase("categoryprediction")) {
            action = "category";
        } else {
            action = "template";
        }
        if (userRole != null && userRole.equals("requester")) {
            //update roletype as user_discarded
            Criteria discCri = new Criteria(Column.getColumn("AI_WODiscardDetails", "WORKORDERID"), woId, 0);
            // Rows are keyed by work order and reduced action, so one row per pair collects the
            // discard, apply and recommend flags.
            discCri = discCri.and(new Criteria(Column.getColumn("AI_WODiscardDetails", "ACTION"), action, 0));
            DataObject discardDO = ResourcesUtil.getInstance().get("AI_WODiscardDetails", discCri);
            if (discardDO.isEmpty()) {
                discardDO = ResourcesUtil.getInstance().constructDataObject();
                Row row = new Row("AI_WODiscardDetails");
                row.set("WORKORDERID", woId);
                row.set("ACTION", action);
                row.set("ISUSER_DISCARDED", true);
                discardDO.addRow(row);
                ResourcesUtil.getInstance().add(discardDO);
            } else {
                Row row = discardDO.getRow("AI_WODiscardDetails");
                row.set("ISUSER_DISCARDED", true);
                discardDO.updateRow(row);
                ResourcesUtil.getInstance().update(discardDO);
            }
        } else if (userRole != null && userRole.equals("owner")) {
            //update roletype as tech_discarded
            Criteria discCri = new Criteria(Column.getColumn("AI_WODiscardDetails", "WORKORDERID"), woId, 0);
            discCri = discCri.and(new Criteria(Column.getColumn("AI_WODiscardDetails", "ACTION"), action, 0));
            DataObject discardDO = ResourcesUtil.getInstance().get("AI_WODiscardDetails", discCri);
            if (discardDO.isEmpty()) {
                discardDO = ResourcesUtil.getInstance().constructDataObject();
                Row row = new Row("AI_WODiscardDetails");
                row.set("WORKORDERID", woId);
                row.set("ACTION", action);
                row.set("ISTECH_DISCARDED", true);
                discardDO.addRow(row);
                ResourcesUtil.getInstance().add(discardDO);
            } else {
                Row row = discardDO.getRow("AI_WODiscardDetails");
                row.set("ISTECH_DISCARDED", true);
                discardDO.updateRow(row);
                ResourcesUtil.getInstance().update(discardDO);
            }
            // Only an owner's rejection writes request history.
            createZiaHistory(woId, HdServiceDeskUtil.getInstance().getUserId(), "ZIA_SUGGESTION_REJECTED", tempId);
        } else {
            // Other users leave no database trace; isUserDiscarded reads this cache back for the
            // same work order and user.
            if (action.equals("template")) {
                updateDiscardCache(woId, HdServiceDeskUtil.getInstance().getUserId());

            }
        }
        removeRemindLaterCache(woId, HdServiceDeskUtil.getInstance().getUserId());
    }

    /**
     * Marks the work order's suggestion as applied on its AI_WODiscardDetails row, creating the
     * row when none exists, then writes a ZIA_SUGGESTION_APPLIED history entry and clears the
     * user's remind-later mark. Once IS_APPLIED is set, canProceedAISuggestion returns false for
     * that action.
     */
    public static void applyAISuggestion(Long woId, String action) throws Exception {
        if (action.equalsIgnoreCase("templateprediction")) {
            action = "template";
        } else {
            action = "category";
        }
        Criteria criteria = new Criteria(Column.getColumn("AI_WODiscardDetails", "WORKORDERID"), woId, 0);
        criteria = criteria.and(new Criteria(Column.getColumn("AI_WODiscardDetails", "ACTION"), action, 0));
        DataObject discardDO = ResourcesUtil.getInstance().get("AI_WODiscardDetails", criteria);
        // The empty DataObject returned by the get is reused to hold the new row.
        if (discardDO.isEmpty()) {
            Row row = new Row("AI_WODiscardDetails");
            row.set("WORKORDERID", woId);
            row.set("ACTION", action);
            row.set("IS_APPLIED", true);
            discardDO.addRow(row);
            ResourcesUtil.getInstance().add(discardDO);
        } else {
            Row row = discardDO.getRow("AI_WODiscardDetails", criteria);
            row.set("IS_APPLIED", true);
            discardDO.updateRow(row);
            ResourcesUtil.getInstance().update(discardDO);
        }
        createZiaHistory(woId, HdServiceDeskUtil.getInstance().getUserId(), "ZIA_SUGGESTION_APPLIED");
        removeRemindLaterCache(woId, HdServiceDeskUtil.getInstance().getUserId());
    }

    /**
     * Marks the work order's suggestion as recommended and attaches a ZIA_RECOMMENDED diff to the
     * given history entry. Unlike apply and discard, the action string is stored exactly as
     * passed, so it only meets the rows those methods write when the caller already uses category
     * or template.
     */
    public static void recommendAISuggestion(Long woId, Long templateId, String action, Long historyID) throws Exception {
        logger.log(Level.INFO, "inside recommend woid::{0}::tempid::{1}", new Object[]{woId,templateId});
        Criteria criteria = new Criteria(Column.getColumn("AI_WODiscardDetails", "WORKORDERID"), woId, 0);
        criteria = criteria.and(new Criteria(Column.getColumn("AI_WODiscardDetails", "ACTION"), action, 0));
        DataObject discardDO = ResourcesUtil.getInstance().get("AI_WODiscardDetails", criteria);
        if (discardDO.isEmpty()) {
            Row row = new Row("AI_WODiscardDetails");
            row.set("WORKORDERID", woId);
            row.set("ACTION", action);
            row.set("IS_RECOMMENDED", true);
            discardDO.addRow(row);
            ResourcesUtil.getInstance().add(discardDO);
        } else {
            Row row = discardDO.getRow("AI_WODiscardDetails", criteria);
            row.set("IS_RECOMMENDED", true);
            discardDO.updateRow(row);
            ResourcesUtil.getInstance().update(discardDO);
        }
        // Work order history entry marking the Zia recommendation

        DataObject historyDO = DataAccessUtil.getInstance().constructDataObject();
        Row woHistoryDiffRow = new Row("WorkOrderHistoryDiff");
        woHistoryDiffRow.set("COLUMNNAME", "ZIA_RECOMMENDED");
        // The diff row has no CURRENT_VALUE; the column name alone marks the history entry as a
        // recommendation.
        woHistoryDiffRow.set("HISTORYID", historyID);
        historyDO.addRow(woHistoryDiffRow);
        ResourcesUtil.getInstance().add(historyDO);

    }

    /**
     * Decides from the work order's state and the user's rights whether a suggestion may be shown.
     * It returns false for a request in trash (ISPARENT false), reopened, in a completed status or
     * carrying any approval status. Otherwise a non-internal call also needs access permission,
     * after which a non-technician must be allowed to modify the request as requester and a
     * technician needs both CreateRequests and ModifyRequests.
     */
    public static boolean getStatusRoleCheckForZia(long woId, boolean isInternalCall,Long loggedInUser) throws Exception {
        boolean showSuggestion = true;
        ArrayList completedStatusIds = StatusUtil.getInstance().getCompletedStatusIDs();
        HashMap<String, List<String>> reqTablesList = new HashMap<>();
        reqTablesList.put("WorkOrder", Arrays.asList("IS_CATALOG_TEMPLATE", "ISSHARED","REQUESTERID","OBOID","DEPTID","SITEID","ISPARENT"));
        reqTablesList.put("WorkOrderStates", Arrays.asList("STATUSID", "REOPENED","APPR_STATUSID","EDITORID","OWNERID"));
        // Only the listed WorkOrder and WorkOrderStates columns are fetched; the same woDO is also
        // handed to the permission helpers below.
        DataObject woDO = WorkOrderUtil.getInstance().getWorkOrderDO(woId,reqTablesList);
        Row wosRow = woDO.getRow("WorkOrderStates");
        Long currentStatus = wosRow.getLong("STATUSID");
        boolean isReOpened = wosRow.getBoolean("REOPENED");
        boolean isTrash = !woDO.getRow("WorkOrder").getBoolean("ISPARENT");
        Long currentApprStatus = wosRow.getLong("APPR_STATUSID");
        // Any non-null approval status, whatever its value, blocks the suggestion.
        if (isTrash || isReOpened || completedStatusIds.contains(currentStatus) || currentApprStatus!=null) {
            showSuggestion = false;
        } else {
            if(!isInternalCall && !WorkOrderUtil.getInstance().checkUserAccessPersmission(woId, woDO, null)){
                showSuggestion = false;
            }
            else if (!MDHUsers.getInstance().isPortalTechnician(loggedInUser)) {
                // allowedToModifyRequest grants modification with the value 1L; any other value
                // hides the suggestion.
                if (!HdServiceDeskUtil.getInstance().allowedToModifyRequest(woId, "Requester", woDO, false).equals(1L)) {
                    showSuggestion = false;
                }
            } else {
                String[] rolesToHave = {"CreateRequests", "ModifyRequests" };
                if (!HdServiceDeskUtil.getInstance().isUserContainsRole(rolesToHave, loggedInUser, true)) {
                    showSuggestion = false;
                }
            }
        }
        return showSuggestion;
    }




    /**
     * Combines getStatusRoleCheckForZia with the stored discard flags of the work order and
     * action. A suggestion is blocked once applied or recommended, once a technician discarded it,
     * or when the current user is the requester and the requester discarded it; otherwise it may
     * proceed.
     */
    public static boolean canProceedAISuggestion(long woId,String action,boolean isInternalCall, Long loggedInUser) throws Exception{
        boolean canProceed = true;
        boolean isUserDiscarded = false;
        boolean isTechDiscarded = false;
        boolean isRecommended = false;
        boolean isApplied = false;

        boolean statusRoleCheckForSuggestion = getStatusRoleCheckForZia(woId,isInternalCall, loggedInUser); //Check the status and role based checks
        if(statusRoleCheckForSuggestion){
            String associatedRole = getAssociatedUserRole(woId);
            if(action.equalsIgnoreCase("categoryprediction")){
                action = "category";
            }else{
                action = "template";
            }
            // Builds the list-info search workorder = woId AND action = category or template for
            // the zia_wo_discarddetail entity.
            JSONArray children = new JSONArray().put(new JSONObject().put("field","action").put("condition","=").put("value",action).put("logical_operator","AND"));
            JSONObject search_cri = new JSONObject().put("field","workorder").put("condition","=").put("value",woId);
            search_cri.put("children",children);
            JSONObject list_info = new JSONObject();
            list_info.put("search_criteria",search_cri);

            JSONArray result = SDPAPIUtil.getJSONArrayForEntity("zia_wo_discarddetail",list_info,null,true,false);
            // Flags are read only when exactly one discard row exists; with none, every flag stays
            // false and the suggestion may proceed.
            if(result.length() == 1){
                JSONObject discardDetails = result.optJSONObject(0);
                logger.log(Level.INFO, "discard details::{0}",discardDetails);
                // The casts expect each flag to arrive as a Boolean in the API result.
                isUserDiscarded = (Boolean) discardDetails.get("is_user_discarded");
                isTechDiscarded = (Boolean) discardDetails.get("is_tech_discarded");
                isRecommended = (Boolean) discardDetails.get("is_recommended");
                isApplied = (Boolean) discardDetails.get("is_applied");
            }

            // Applied or recommended stops the suggestion for everyone, a technician's discard
            // also does, while a requester's discard stops it only for the requester.
            if(isApplied || isRecommended){
                canProceed = false;
            }else if("requester".equals(associatedRole) && isUserDiscarded){
                canProceed = false;
            }else if(isTechDiscarded){
                canProceed = false;
            }
        }else{
            logger.log(Level.INFO, "Zia prediction is stopped based on its current status / approval status / Role");
            canProceed = false;
        }
        return canProceed;
    }

    /**
     * Returns all AI_Module rows, cached under ZIA_MODULE_DO. On a rebranded setup the cached rows
     * have TRAINING_ENABLED and ACTION_ENABLED forced to false; the rows are changed only in
     * memory and never written back.
     */
    public static DataObject getZIAModuleDO() throws Exception{
        List tableNames = new ArrayList();
        tableNames.add("AI_Module");
        DataObject moduleDO = (DataObject) CacheUtil.getFromCache("ZIA_MODULE_DO");
        if(moduleDO==null)
        {
            SelectQuery sql = new SelectQueryImpl(Table.getTable("AI_Module"));
            sql.addSelectColumn(Column.getColumn("AI_Module", "*"));
            moduleDO = ResourcesUtil.getInstance().get(sql);
            if(RebrandUtil.getInstance().isRebrand()){
                Iterator iter = moduleDO.getRows("AI_Module");
                while(iter.hasNext())
                {
                    Row row = (Row) iter.next();
                    row.set("TRAINING_ENABLED", false);
                    row.set("ACTION_ENABLED", false);
                }
            }
            CacheUtil.addToCache("ZIA_MODULE_DO", moduleDO, tableNames);
        }
        return moduleDO;
    }
    
    /**
     * Builds, and caches under ZIA_MODULE_JSON, a map from each module name to an array of one-key
     * objects, one per action, holding display name, enabled flags, the last training time and
     * user of the enabled model, the training status and the newest accuracy. The entry is
     * registered against the module, training, model and both accuracy tables.
     */
    public static JSONObject getZIAActionList() throws Exception{
        List tableNames = new ArrayList();
        tableNames.add("AI_Module");
        tableNames.add("AI_TrainingDetail");
        tableNames.add("AI_TrainingJob");
        tableNames.add("AI_ZIAModel");
        tableNames.add("ZIA_CumulativeAccuracy");
        tableNames.add("AI_AccuracyDetails");
        JSONObject moduleObj = (JSONObject) CacheUtil.getFromCache("ZIA_MODULE_JSON");
        if(moduleObj==null)
        {
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("AI_Module"));
            sql.addSelectColumn(Column.getColumn("AI_Module", "*"));
            sql.addSelectColumn(Column.getColumn("AI_TrainingJob", "*"));
            sql.addSelectColumn(Column.getColumn("AI_TrainingDetail", "*"));
            sql.addSelectColumn(Column.getColumn("AI_ZIAModel", "*"));
            // Sorting by MODULEID fixes the order in which actions are appended inside each
            // module's array.
            SortColumn sc = new SortColumn(Column.getColumn("AI_Module", "MODULEID"), true);
            sql.addSortColumn(sc);
            Join join1 = new Join("AI_Module", "AI_TrainingJob",
                                        new String[]{"MODULEID"}, new String[]{"MODULEID"},
                                        1);
            sql.addJoin(join1);
            Join join2 = new Join("AI_TrainingJob", "AI_TrainingDetail",
                                        new String[]{"JOBID"}, new String[]{"JOBID"},
                                        1);
            sql.addJoin(join2);
            Join join3 = new Join("AI_Module", "AI_ZIAModel",
                                        new String[]{"MODULEID"}, new String[]{"MODULEID"},
                                        1);
            sql.addJoin(join3);
            
            DataObject moduleDO = ResourcesUtil.getInstance().get(sql);
            moduleObj = new JSONObject();
            JSONObject propertyObj = null;
            String moduleName = null;
            JSONArray proparray = null;
            if(!moduleDO.isEmpty() && moduleDO.containsTable("AI_Module")){
                Iterator moduleItr = moduleDO.getRows("AI_Module");
                while(moduleItr.hasNext()){
                    JSONObject propObject =  new JSONObject();
                    String actionname = null;
                    Row modRow = (Row) moduleItr.next();
                    Long moduleId = (Long) modRow.get("MODULEID");
                    moduleName = (String) modRow.get("MODULENAME");
                    propertyObj = new JSONObject();
                    // Several actions share a module name, so the array built for an earlier row
                    // is fetched and extended rather than replaced.
                    if(moduleObj.has(moduleName)){
                        proparray = moduleObj.getJSONArray(moduleName);
                    }
                    else{
                        proparray = new JSONArray();
                    }
                    actionname = (String) modRow.get("ACTIONNAME");
                    propertyObj.put("actionname",(String) modRow.get("ACTIONNAME"));
                    propertyObj.put("displayname", (String) modRow.get("DISPLAYNAME"));
                    propertyObj.put("is_training_enabled",(Boolean) modRow.get("TRAINING_ENABLED"));
                    propertyObj.put("is_action_enabled", (Boolean) modRow.get("ACTION_ENABLED"));
                    propertyObj.put("is_default_training", (Boolean) modRow.get("IS_DEFAULT_TRAINING"));

                    Long trainingId = null;
                    if(moduleDO.containsTable("AI_ZIAModel")){
                        // Only the enabled model of this module supplies the training id and the
                        // trained-on details.
                        Criteria modelCri = new Criteria(Column.getColumn("AI_ZIAModel", "ENABLED"), true, 0);
                        modelCri = modelCri.and(new Criteria(Column.getColumn("AI_ZIAModel", "MODULEID"), moduleId, 0));
                        Row modelRow = moduleDO.getRow("AI_ZIAModel", modelCri);
                        if(modelRow != null){
                            trainingId = (Long) modelRow.get("TRAININGID");
                            Long lastupdatetime = (Long) modelRow.get("LASTUPDATETIME");
                            Long lastupdatedby = (Long) modelRow.get("LASTUPDATEDBY");
                            String userName = HdServiceDeskUtil.getInstance().getUserName(new Long(lastupdatedby));
                            String timeToDisplay = DateTime.longdateToString(lastupdatetime, "yyyy-MM-dd HH:mm:ss");
                            propertyObj.put("trainedon",timeToDisplay);
                            propertyObj.put("trainedby",userName);
                        }
                    }

                    if(moduleDO.containsTable("AI_TrainingDetail")){
                        Criteria trCri = new Criteria(Column.getColumn("AI_TrainingDetail", "TRAININGID"), trainingId, 0);
                        Row trRow = moduleDO.getRow("AI_TrainingDetail", trCri);
                        if(trRow != null){
                            String status = (String) trRow.get("STATUS");
                            propertyObj.put("trainingstatus", status);
                        }
                    }
                    // Approval and reopen accuracy lives in ZIA_CumulativeAccuracy, category and
                    // template accuracy in AI_AccuracyDetails, written by the two
                    // updateAccuracyInfo overloads; column names are the same in both.
                    String accuracyTable = "ZIA_CumulativeAccuracy";
                    String moduleIdColumn = "MODULEID";
                    String accuracyOnColumn = "ACCURACY_ON";
                    String accuracyColumn = "ACCURACY";
                    if(actionname.equalsIgnoreCase("categoryprediction") || actionname.equalsIgnoreCase("templateprediction")){
                        accuracyTable = "AI_AccuracyDetails";
                        moduleIdColumn = "MODULEID";
                        accuracyOnColumn = "ACCURACY_ON";
                        accuracyColumn = "ACCURACY";
                    }

                    // One query per action; sorting ACCURACY_ON descending makes the first row the
                    // latest value.
                    SelectQueryImpl accsql = new SelectQueryImpl(Table.getTable(accuracyTable));
                    accsql.addSelectColumn(Column.getColumn(accuracyTable, "*"));
                    Criteria accuracyCri = new Criteria(Column.getColumn(accuracyTable, moduleIdColumn), moduleId, 0);
                    accsql.setCriteria(accuracyCri);
                    SortColumn accsc = new SortColumn(Column.getColumn(accuracyTable, accuracyOnColumn), false);
                    accsql.addSortColumn(accsc);
                    DataObject accDO = ResourcesUtil.getInstance().get(accsql);
                    Integer accuracy = 0;
                    // The accuracy key is set only when at least one row exists, so a module never
                    // scored carries no accuracy at all.
                    if(!accDO.isEmpty()){
                        Row accuracyRow = accDO.getFirstRow(accuracyTable);
                        if(accuracyRow != null){
                            accuracy = (Integer) accuracyRow.get(accuracyColumn);
                        }
                        propertyObj.put("accuracy",accuracy);
                    }
                    propObject.put(actionname,propertyObj);
                    proparray.put(propObject);
                    moduleObj.put(moduleName, proparray);
                }
            }
            CacheUtil.addToCache("ZIA_MODULE_JSON",moduleObj,tableNames);
        }
        return moduleObj;
    }

    /**
     * Lists the actions that may produce suggestions now: modules from the cached rows that are
     * enabled, not on default training and already have a default model. On a rebranded setup the
     * cached rows are all disabled, so the list is empty.
     */
    public static ArrayList getZiaSuggestionList() throws Exception{
        ArrayList ziaAllowedList = new ArrayList();
        Criteria cri = new Criteria(Column.getColumn("AI_Module","IS_DEFAULT_TRAINING"),false,0);
        cri = cri.and(new Criteria(Column.getColumn("AI_Module","ACTION_ENABLED"),true,0));
        DataObject moduleDO = getZIAModuleDO().getDataObject("AI_Module",cri);

        if(!moduleDO.isEmpty()){
            Iterator itr = moduleDO.getRows("AI_Module");
            while(itr.hasNext()){
                Row modRow = (Row) itr.next();
                String actionName = modRow.getString("ACTIONNAME");
                Long moduleId = modRow.getLong("MODULEID");

                // A module counts only once a default model exists, so an enabled action before
                // its first training is left out.
                String defaultModel = ZIAModelDAO.getInstance().getDefaultModelID(actionName, moduleId);
                if(defaultModel != null){
                    ziaAllowedList.add(actionName);
                }
            }
        }
        return ziaAllowedList;
    }

    /**
     * True when getZiaSuggestionList holds at least one action.
     */
    public static Boolean canZiaSuggests() throws Exception{
        return (getZiaSuggestionList().size() > 0);
    }

    /**
     * Action names are matched exactly, for example categoryprediction.
     */
    public static boolean isZiaSuggestionEnabled(String action) throws Exception{
        return (getZiaSuggestionList().contains(action));
    }

    /**
     * True when the template, as seen by the current user type, contains a CATEGORYID field with a
     * position above zero and no default value; a template where the field is hidden or pre-filled
     * returns false.
     */
    public static boolean canDoCategoryPrediction(Long templateId) throws Exception {
        boolean canDoCategoryPrediction = false;
        String userType = ServiceDeskUtil.getInstance().getUserType();
        ArrayList templateArray = ServiceTemplateUtil.getInstance().getTemplateFieldDetails(templateId, userType);
        Iterator<FieldDetail> fdIter = templateArray.iterator();
        while(fdIter.hasNext()) {
            FieldDetail fd = fdIter.next();
            logger.log(Level.FINE, "field name::{0}::default::{1}::enabled::{2}::view::{3}::pos::{4}", new Object[]{fd.getName(), fd.getDefaultValue(), fd.getEnabled(), fd.getViewable(), fd.getPosition()});
            if(fd.getName().equals("CATEGORYID") && fd.getPosition()>0 && fd.getDefaultValue()==null) {
                canDoCategoryPrediction = true;
            }
        }
        logger.log(Level.INFO, "canDoCategoryPrediction:::{0}", canDoCategoryPrediction);
        return canDoCategoryPrediction;
    }

    /**
     * True when the template is visible to the current user under the request-template user
     * criteria and, for a catalog template, the ServiceCatalog module is enabled; a template
     * outside the user's scope returns false.
     */
    public static boolean getTemplateScope(Long templateId) throws Exception{
        Long userId = ServiceDeskUtil.getInstance().getUserId();
        DataObject allTemplDO = RequestTemplateCacheUtil.getInstance().getAllTemplatesDOFromCache();
        Criteria tempCri = RequestTemplateQueryUtil.getInstance().getUserCriteriaForTemplates(userId);
        tempCri = tempCri.and(new Criteria(Column.getColumn("RequestTemplate_List","TEMPLATEID"), templateId, 0));
        Row tempRow = allTemplDO.getRow("RequestTemplate_List", tempCri);
        if(tempRow!=null){
            if(tempRow.getBoolean("IS_CATALOG_TEMPLATE") && !ServiceDeskUtil.getInstance().isModuleEnabled("ServiceCatalog")){
                logger.log(Level.INFO,"Zia predicted template cannot be shown because service catalog module is not available for the current license");
                return false;
            }else{
                return true;
            }
        }else{
            logger.log(Level.INFO, "Zia predicted template does not have scope to the user (ID) : {0}", userId);
            return false;
        }
    }
    
    /**
     * Persists the outcome of suggestions on a saved work order. It stores the predicted template
     * and category ids in one AI_WOSuggestion row, marks as applied the predicted actions whose id
     * equals the saved value, records each discarded action with a flag matching the user's role,
     * and writes a history diff for every applied, discarded and automatically applied category.
     * actionVsID carries the predicted ids to the later steps.
     */
    public static void recordZiaSuggestion(ZIASuggestion ziaSuggestion) throws Exception {
        HashMap<String,Long> actionVsID = new HashMap<String,Long>();
        Long workorderId = ziaSuggestion.getWorkOrderId();
        Long requesterId = ziaSuggestion.getRequesterId();
        Long technicianId = ziaSuggestion.getTechnicianId();
        Long categoryId = ziaSuggestion.getCategoryId();
        Long templateId = ziaSuggestion.getTemplateId();
        JSONObject prediction = ziaSuggestion.getPrediction();
        JSONArray discardlist = ziaSuggestion.getUserDiscardList();
        JSONArray appliedlist = ziaSuggestion.getUserAppliedList();
        JSONArray ziaAppliedList = ziaSuggestion.getZiaAppliedList();

        logger.log(Level.INFO, "prediction::{0}::discard::{1}::applied::{2}",new Object[]{prediction,discardlist,appliedlist});

        // Without a prediction actionVsID stays empty, so no applied entry can match and discard
        // diffs carry null values.
        if(prediction != null){
            Iterator ziaItr = prediction.keySet().iterator();
            DataObject suggestionDO = ResourcesUtil.getInstance().constructDataObject();
            Row suggestionRow = new Row("AI_WOSuggestion");
            suggestionRow.set("WORKORDERID", workorderId);
            while(ziaItr.hasNext()){
                String action = (String) ziaItr.next();
                JSONObject propsObject = prediction.getJSONObject(action);
                Long id = propsObject.getLong("id");
                actionVsID.put(action, id);
                // Keys other than template and category are remembered in actionVsID but not
                // stored in the suggestion row.
                if(action.equals("template")){
                    suggestionRow.set("TEMPLATEID", id);
                }
                if(action.equals("category")){
                    suggestionRow.set("CATEGORYID", id);
                }
            }
            suggestionDO.addRow(suggestionRow);
            ResourcesUtil.getInstance().add(suggestionDO);
        }

        if(appliedlist.length()>0){
            for(int i=0;i<appliedlist.length();i++){
                String action = (String)appliedlist.get(i);
                Long actionID = actionVsID.get(action);
                boolean isActionApplied = false;
                // An action counts as applied only when the saved work order holds exactly the
                // predicted id, for example predicted category 7 and saved category 7.
                if(action.equals("category")){
                    if(categoryId != null && categoryId.equals(actionID)){
                        isActionApplied = true;
                    }
                }else if(action.equals("template")){
                    if(templateId != null && templateId.equals(actionID)){
                        isActionApplied = true;
                    }
                }
                if(isActionApplied){
                    DataObject appliedDO = ResourcesUtil.getInstance().constructDataObject();
                    Row appliedRow = new Row("AI_WODiscardDetails");
                    appliedRow.set("WORKORDERID", workorderId);
                    appliedRow.set("ACTION", action);
                    appliedRow.set("IS_APPLIED", true);
                    appliedDO.addRow(appliedRow);
                    ResourcesUtil.getInstance().add(appliedDO);
                    // The diff column name is built from the action, for example
                    // USER_APPLIED_ZIA_CATEGORY.
                    AIUtil.addZiaActionHistoryDiff(workorderId, "USER_APPLIED_ZIA_"+action.toUpperCase(), actionID);
                }
            }
        }

        if(discardlist.length()>0){
            for(int i=0;i<discardlist.length();i++){
                String action = (String)discardlist.get(i);
                Long userId = HdServiceDeskUtil.getInstance().getUserId();

                DataObject discardDO = ResourcesUtil.getInstance().constructDataObject();
                Row discardRow = new Row("AI_WODiscardDetails");
                discardRow.set("WORKORDERID", workorderId);
                discardRow.set("ACTION", action);

                // The current user is matched with the requester first, then the technician;
                // anyone else discarding a template goes to the in-memory cache, and the discard
                // row is still added with neither flag set.
                if(requesterId !=null && userId.compareTo(requesterId)==0){
                    discardRow.set("ISUSER_DISCARDED", true);
                }else if(technicianId != null && (userId.compareTo(technicianId)==0)){
                    discardRow.set("ISTECH_DISCARDED", true);
                }else if(action.equals("template")){
                    updateDiscardCache(workorderId,userId);
                }
                discardDO.addRow(discardRow);
                ResourcesUtil.getInstance().add(discardDO);
                AIUtil.addZiaActionHistoryDiff(workorderId, "USER_DISCARDED_ZIA_"+action.toUpperCase(), actionVsID.get(action));
            }
        }
        // Entries name the category set automatically, as built by handleZiaCategoryPrediction; a
        // history diff is written only when the saved work order still holds that category.
        if(ziaAppliedList.length()>0){
            for(int i=0;i<ziaAppliedList.length();i++){
                JSONObject ziaAppliedObj = ziaAppliedList.getJSONObject(i);
                if(ziaAppliedObj.has("category")){
                    Long categoryID = ziaAppliedObj.getLong("category");
                    if(categoryId != null && categoryId.equals(categoryID)){
                        AIUtil.addZiaActionHistoryDiff(workorderId, "AI_CATEGORYID", categoryID);
                    }
                }
            }
        }
    }

    /**
     * Adds userID to the list kept for the work order in the ZIA_DISCARD_MAP cache and stores the
     * map back. Repeated calls append the same user again; readers only test membership, so
     * repeats make no difference to them.
     */
    public static void updateDiscardCache(Long workorderID,Long userID) throws Exception{
        HashMap<Long,ArrayList> discardMap = new HashMap<Long,ArrayList>();
        discardMap = (HashMap) CacheUtil.getFromCache("ZIA_DISCARD_MAP");
        if(discardMap == null){
            discardMap = new HashMap<Long,ArrayList>();
        }
        if(!discardMap.containsKey(workorderID)){
            ArrayList userArray = new ArrayList();
            userArray.add(userID);
            discardMap.put(workorderID, userArray);
        }else{
            ArrayList userArray = discardMap.get(workorderID);
            userArray.add(userID);
            discardMap.put(workorderID, userArray);
        }
        logger.log(Level.FINE, "discard cache detail::{0}",discardMap);
        // Stored with a null table list, so no table is named for this entry.
        CacheUtil.addToCache("ZIA_DISCARD_MAP", discardMap, null);
    }

    /**
     * Membership test on ZIA_DISCARD_MAP; a missing map or work order means not discarded.
     */
    public static boolean isUserDiscarded(Long workorderID,Long userID) {
        HashMap<Long,ArrayList> discardMap = (HashMap)CacheUtil.getFromCache("ZIA_DISCARD_MAP");
        boolean isDiscarded = false;
        if (discardMap != null && !discardMap.isEmpty() && discardMap.containsKey(workorderID)) {
            ArrayList userArray = discardMap.get(workorderID);
            if (userArray.contains(userID)) {
                isDiscarded = true;
            }
        }
        logger.log(Level.FINE, "isdiscarded::{0}",isDiscarded);
        return isDiscarded;
    }

     /**
      * Same structure as updateDiscardCache under ZIA_REMAIN_LATER_MAP, recording users who chose
      * to be reminded later about the work order's suggestion.
      */
     public static void updateRemaindLaterCache(Long workorderID,Long userID) throws Exception{
        HashMap<Long,ArrayList> remainLaterMap = new HashMap<Long,ArrayList>();
        remainLaterMap = (HashMap) CacheUtil.getFromCache("ZIA_REMAIN_LATER_MAP");

        if(remainLaterMap == null){
            remainLaterMap = new HashMap<Long,ArrayList>();
        }
        if(!remainLaterMap.containsKey(workorderID)){
            ArrayList userArray = new ArrayList();
            userArray.add(userID);
            remainLaterMap.put(workorderID, userArray);
        }else{
            ArrayList userArray = remainLaterMap.get(workorderID);
            userArray.add(userID);
            remainLaterMap.put(workorderID, userArray);
        }
        logger.log(Level.FINE, "remindLater cache detail::{0}",remainLaterMap);
        CacheUtil.addToCache("ZIA_REMAIN_LATER_MAP", remainLaterMap, null);
    }

    /**
     * Membership test on ZIA_REMAIN_LATER_MAP; a missing map or work order gives false.
     */
    public static boolean isUserSetRemindLater(Long workorderID,Long userID) {
        HashMap<Long,ArrayList> remainLaterMap = (HashMap)CacheUtil.getFromCache("ZIA_REMAIN_LATER_MAP");
        boolean isSetRemindLater = false;
        if(remainLaterMap != null && !remainLaterMap.isEmpty() && remainLaterMap.containsKey(workorderID)){
            ArrayList userArray = remainLaterMap.get(workorderID);
            if(userArray.contains(userID)){
                isSetRemindLater = true;
            }
        }
        logger.log(Level.FINE, "isSetRemindLater::{0}",isSetRemindLater);
        return isSetRemindLater;
    }



    /**
     * Drops the user from the work order's remind-later list and stores the map again; with no
     * map, or an empty one, nothing is written.
     */
    public static void removeRemindLaterCache(Long workorderID, Long userID) throws Exception {
        logger.log(Level.INFO, "inside removeRemindLaterCache");
        HashMap<Long, ArrayList> remainLaterMap = (HashMap<Long, ArrayList>) CacheUtil.getFromCache("ZIA_REMAIN_LATER_MAP");
        if (remainLaterMap != null && !remainLaterMap.isEmpty()) {
            if (remainLaterMap.containsKey(workorderID)) {
                ArrayList userArray = remainLaterMap.get(workorderID);
                if (userArray.contains(userID)) {
                    // userID is a Long, so ArrayList.remove(Object) runs and removes the first
                    // equal element instead of treating the value as an index.
                    userArray.remove(userID);
                }
                remainLaterMap.put(workorderID, userArray);
            }
            logger.log(Level.FINE, "remind later cache detail::{0}", remainLaterMap);
            CacheUtil.addToCache("ZIA_REMAIN_LATER_MAP", remainLaterMap, null);
        }
    }

    /**
     * Appends a WorkOrderHistoryDiff row under the WorkOrderHistory row returned first for the
     * work order, with columnName as the diff column and columnValue as its current value. The
     * work order must already have a history row, since getRow returns null otherwise.
     */
    public static void addZiaActionHistoryDiff(Long workorderId, String columnName, Long columnValue) throws Exception {
        Criteria hisCri = new Criteria(Column.getColumn("WorkOrderHistory", "WORKORDERID"), workorderId, 0);
        DataObject historyDO = ResourcesUtil.getInstance().get("WorkOrderHistory", hisCri);
        Long historyId = (Long) historyDO.getRow("WorkOrderHistory", hisCri).get("HISTORYID");
        DataObject historyDiffDO = DataAccessUtil.getInstance().constructDataObject();
        Row woHistoryDiffRow = new Row("WorkOrderHistoryDiff");
        woHistoryDiffRow.set("HISTORYID", historyId);
        woHistoryDiffRow.set("COLUMNNAME", columnName);
        woHistoryDiffRow.set("CURRENT_VALUE", columnValue);
        historyDiffDO.addRow(woHistoryDiffRow);
        ResourcesUtil.getInstance().add(historyDiffDO);
    }

    /**
     * True when either the general approvalprediction module or the platform AI
     * approval_prediction use case is enabled.
     */
    public static Boolean isZiaApprovalEnabled() throws Exception {
        Boolean isZiaActionEnabled =  AIModuleDAO.getInstance().isZiaActionEnabled("general", "approvalprediction");
        boolean isPlatformAIApprovalEnabled = PlatformAIUtil.isUseCaseEnabled("approval_prediction");
        return isZiaActionEnabled || isPlatformAIApprovalEnabled;
    }

    /**
     * Reads the English custom dataset file of the action (see getDatasetFileName) into label_1
     * and label_2 maps and arrays of texts. Lines must look like "<one character>;<text>"; label 1
     * goes to label_1 and any other label to label_2. A missing file gives an empty object, and a
     * read failure also leaves it empty because the puts come after the loop.
     */
    public static JSONObject getWizardContent(String action) throws Exception {
        String fileName = getDatasetFileName(action, "custom", "english");
        JSONObject dataSet = new JSONObject();
        // This reader looks in the dataset folder itself, while the approval readers use its
        // approval subfolder.
        String filePath = ServiceDeskUtil.getInstance().getServerHomeDir() + File.separator + "ZIA" + File.separator + "dataset" + File.separator + fileName;
        if (new File(filePath).exists()) {
            FileReader fileReader = new FileReader(filePath);
            BufferedReader reader = new BufferedReader(fileReader);
            JSONObject label1JSON = new JSONObject();
            JSONObject label2JSON = new JSONObject();
            JSONArray label1Array = new JSONArray();
            JSONArray label2Array = new JSONArray();
            String line;
            try {
                while ((line = reader.readLine()) != null) {
                    logger.log(Level.FINE, "line::{0}", line);
                    if (!line.trim().equals("")) {
                        // only lines of the form "<label>;<text>" are read
                        if (line.charAt(1) != ';') {
                            continue;
                        }
                        // split(";") keeps only the part up to the next semicolon, so
                        // "1;yes;please" is stored as "yes".
                        String key = line.split(";")[1].trim();
                        String value = line.split(";")[0];
                        // The label character is kept as the map value; label_1 takes "1" and
                        // everything else, such as "0", lands in label_2.
                        if (value.equals("1")) {
                            label1JSON.put(key, value);
                            label1Array.put(key);
                        } else {
                            label2JSON.put(key, value);
                            label2Array.put(key);
                        }
                    } else {
                        continue;
                    }
                    
                }
                dataSet.put("label_1", label1JSON);
                dataSet.put("label_2", label2JSON);
                dataSet.put("label_1_array", label1Array);
                dataSet.put("label_2_array", label2Array);
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Error in reading the custom data file for reopen prediction", e);
            } finally {
                fileReader.close();
                reader.close();
            }
        }
        return dataSet;
    }

    /**
     * Compares the key sets of two label maps: keys only in oldJSON are deleted, keys only in
     * newJSON are added, and datamodified "true" is set when either list is non-empty. As a side
     * effect every value of oldJSON is overwritten with appType. For old {a, b} and new {b, c} the
     * result is added [c] and deleted [a].
     */
    public static JSONObject getDiffData(JSONObject oldJSON, JSONObject newJSON, String appType) throws Exception {
        logger.log(Level.FINE, "old::{0}::new::{1}", new Object[]{oldJSON, newJSON});
        JSONArray deletedList = new JSONArray();
        JSONArray addedList = new JSONArray();
        Iterator itr = oldJSON.keys();
        while (itr.hasNext()) {
            String val = (String) itr.next();
            if (!newJSON.has(val)) {
                deletedList.put(val);
            }
            // Replacing the value of an existing key leaves the key set unchanged, so the
            // iteration over keys stays valid.
            oldJSON.put(val, appType);
        }
        itr = newJSON.keys();
        while (itr.hasNext()) {
            String val = (String) itr.next();
            if (!oldJSON.has(val)) {
                addedList.put(val);
            }
        }

        JSONObject diffJSON = new JSONObject();
        diffJSON.put("added", addedList);
        diffJSON.put("deleted", deletedList);
        if (addedList.length() > 0 || deletedList.length() > 0) {
            diffJSON.put("datamodified", "true");
        }
        return diffJSON;
    }

    /**
     * Turns texts edited in the wizard into a training diff for the action: without an existing
     * custom file every text counts as added, otherwise label_1 and label_2 are diffed against the
     * file with getDiffData. The diff goes to traincustomizedData with fromWizard true, whose
     * result tells whether training started.
     */
    public static boolean processDataFromWizard(JSONObject newData) throws Exception {
        logger.log(Level.FINE, "newdata::{0}", newData);
        String action = newData.getString("action");
        JSONObject label1NewJSON = newData.getJSONObject("label_1");
        JSONObject label2NewJSON = newData.getJSONObject("label_2");
        JSONObject oldData = AIUtil.getWizardContent(action);
        logger.log(Level.FINE, "olddata::{0}", oldData);
        JSONObject label1DiffData = new JSONObject();
        JSONObject label2DiffData = new JSONObject();
        // getWizardContent returns an empty object when the file is missing or unreadable, which
        // is treated as first-time data with nothing deleted.
        if (oldData.length() == 0) {
            JSONArray addedList = new JSONArray();
            JSONArray deletedList = new JSONArray();
            Iterator itr = label1NewJSON.keys();
            while (itr.hasNext()) {
                String val = (String) itr.next();
                addedList.put(val);
            }
            label1DiffData.put("added", addedList);
            label1DiffData.put("deleted", deletedList);
            addedList = new JSONArray();
            deletedList = new JSONArray();
            itr = label2NewJSON.keys();
            while (itr.hasNext()) {
                String val = (String) itr.next();
                addedList.put(val);
            }
            label2DiffData.put("added", addedList);
            label2DiffData.put("deleted", deletedList);
        } else {
            JSONObject label1OldJSON = oldData.getJSONObject("label_1");
            JSONObject label2OldJSON = oldData.getJSONObject("label_2");
            // getDiffData also rewrites the old maps' values to "1;" and "0;", but only the
            // returned diffs are used further.
            label1DiffData = AIUtil.getDiffData(label1OldJSON, label1NewJSON, "1;");
            label2DiffData = AIUtil.getDiffData(label2OldJSON, label2NewJSON, "0;");
        }
        TrainingParameter trParams = new TrainingParameter();
        trParams.setLabel2JSON(label2DiffData).setLabel1JSON(label1DiffData).setActionName(action);
        return AIUtil.traincustomizedData(trParams, true);
    }

    /**
     * Builds, per language value of MLAP_SUPPORTED_LANGUAGES plus verified-emailapproval, the
     * label_1, label_2 and label_3 changes between the submitted custom dataset and the approval
     * custom file on disk. Languages absent from customDataset are skipped; a language stays in
     * the result only when at least one label changed, and a label only when its diff carries
     * datamodified.
     */
    public static JSONObject getDiffBasedCustomDataset(String action, JSONObject customDataset) throws Exception {
        JSONObject customDatasetDiff = new JSONObject();
        // The map values are the language names used both as keys in customDataset and inside
        // dataset file names.
        ArrayList<String> customDatasetFiles = new ArrayList(AIConstants.MLAP_SUPPORTED_LANGUAGES.values());
        customDatasetFiles.add("verified-emailapproval");
        for(String lang : customDatasetFiles){
            if(customDataset.has(lang)) {
                JSONObject label1DiffData = new JSONObject();
                JSONObject label2DiffData = new JSONObject();
                JSONObject label3DiffData = new JSONObject();
                JSONObject customDatasetOfLang = customDataset.getJSONObject(lang);
                String fileName = AIUtil.getDatasetFileName(action, "custom", lang);
                // Approval custom files sit in the approval subfolder, unlike the reopen files
                // read by getWizardContent.
                String filePath = ServiceDeskUtil.getInstance().getServerHomeDir() + File.separator + "ZIA" + File.separator + "dataset"+ File.separator + "approval" + File.separator + fileName;
                if (new File(filePath).exists()) {
                    JSONObject label1Json_old = new JSONObject();
                    JSONObject label2Json_old = new JSONObject();
                    JSONObject label3Json_old = new JSONObject();
                    try (FileReader fileReader = new FileReader(filePath);
                         BufferedReader reader = new BufferedReader(fileReader)) {
                        String line = reader.readLine();
                        while(line != null) {
                            if (!line.trim().isEmpty()) {
                                // A limit of 2 keeps any further semicolons inside the text:
                                // "1;a;b" gives label 1 with text "a;b". Lines whose label is not
                                // 1, 0 or 2 are ignored.
                                String[] data = line.split(";",2);
                                // File label 1 is label_1, 0 is label_2 and 2 is label_3; the same
                                // codes are attached when the submitted arrays are turned into
                                // maps below.
                                if (data[0].equals("1")) {
                                    label1Json_old.put(data[1],data[0]);
                                } else if (data[0].equals("0")) {
                                    label2Json_old.put(data[1],data[0]);
                                } else if (data[0].equals("2")) {
                                    label3Json_old.put(data[1],data[0]);
                                }
                            }
                            line = reader.readLine();
                        }
                    }
                    JSONObject label1Json_new = new JSONObject();
                    JSONObject label2Json_new = new JSONObject();
                    JSONObject label3Json_new = new JSONObject();
                    if (customDatasetOfLang.has("label_1")) {
                        JSONArray label1Array_new = customDatasetOfLang.getJSONArray("label_1");
                        for (int i=0;i<label1Array_new.length();i++) {
                            label1Json_new.put(label1Array_new.getString(i),"1");
                        }
                        // Only labels present in the submission are diffed; an absent label keeps
                        // an empty diff, so its stored texts are not treated as deleted.
                        label1DiffData = AIUtil.getDiffData(label1Json_old,label1Json_new, "1");
                    }
                    if (customDatasetOfLang.has("label_2")) {
                        JSONArray label2Array_new = customDatasetOfLang.getJSONArray("label_2");
                        for (int i=0;i<label2Array_new.length();i++) {
                            label2Json_new.put(label2Array_new.getString(i),"0");
                        }
                        label2DiffData = AIUtil.getDiffData(label2Json_old,label2Json_new, "0");
                    }
                    if (customDatasetOfLang.has("label_3")) {
                        JSONArray label3Array_new = customDatasetOfLang.getJSONArray("label_3");
                        for (int i=0;i<label3Array_new.length();i++) {
                            label3Json_new.put(label3Array_new.getString(i),"2");
                        }
                        label3DiffData = AIUtil.getDiffData(label3Json_old,label3Json_new, "2");
                    }
                } else {
                    // With no file yet, every text of a non-empty submitted label counts as added
                    // and the diff carries no deleted list.
                    if (customDatasetOfLang.has("label_1")) {
                        JSONArray customDatasetOfLangArray = customDatasetOfLang.getJSONArray("label_1");
                        if(!customDatasetOfLangArray.isEmpty()) {
                            label1DiffData.put("added", customDatasetOfLang.getJSONArray("label_1"));
                            label1DiffData.put("datamodified", "true");
                        }
                    }
                    if (customDatasetOfLang.has("label_2")) {
                        JSONArray customDatasetOfLangArray = customDatasetOfLang.getJSONArray("label_2");
                        if(!customDatasetOfLangArray.isEmpty()) {
                            label2DiffData.put("added", customDatasetOfLang.getJSONArray("label_2"));
                            label2DiffData.put("datamodified", "true");
                        }
                    }
                    if (customDatasetOfLang.has("label_3")) {
                        JSONArray customDatasetOfLangArray = customDatasetOfLang.getJSONArray("label_3");
                        if(!customDatasetOfLangArray.isEmpty()) {
                            label3DiffData.put("added", customDatasetOfLang.getJSONArray("label_3"));
                            label3DiffData.put("datamodified", "true");
                        }
                    }
                }
                // A placeholder object is put first, filled with the changed labels and removed
                // again when none changed.
                customDatasetDiff.put(lang, new JSONObject());
                if (label1DiffData.has("datamodified")) {
                    customDatasetDiff.getJSONObject(lang).put("label_1", label1DiffData);
                }
                if (label2DiffData.has("datamodified")) {
                    customDatasetDiff.getJSONObject(lang).put("label_2", label2DiffData);
                }
                if (label3DiffData.has("datamodified")){
                    customDatasetDiff.getJSONObject(lang).put("label_3", label3DiffData);
                }
                if (customDatasetDiff.getJSONObject(lang).isEmpty()) {
                    customDatasetDiff.remove(lang);
                }
            }
        }
        return customDatasetDiff;
    }

	/**
	 * Loads approval predictions, or reopen ones for reopenprediction, whose ACTION_DATE lies in
	 * the window from getAccuracyDateCriteria, leaving out "Unable to predict". portalId is not
	 * read. Before filtering, a delete is also issued on the prediction table with a criteria on
	 * ACTION_DATE against the window start.
	 */
	public static DataObject getTechVerifiedDataForAccuracy(Long portalId, String action) throws Exception{
		// getAccuracyDateCriteria returns null on failure, and the index reads below then throw.
		Long[] timePeriod = AIUtil.getAccuracyDateCriteria();
        Long fromTime = timePeriod[0];
        Long toTime = timePeriod[1];
		logger.log(Level.INFO, "for accuracy::from::{0}::to::{1}", new Object[]{fromTime, toTime});
		String tableName = "ZIA_ApprovalPrediction";
		String columnName1 = "ACTION_DATE";
		String columnName2 = "PREDICTION";
		if ("reopenprediction".equalsIgnoreCase(action)) {
			tableName = "ZIA_ReopenPrediction";
			columnName1 = "ACTION_DATE";
			columnName2 = "PREDICTION";
		}
		// The whole table is read before the delete below, and the window is filtered from these
		// rows in memory.
		DataObject dobj = ResourcesUtil.getInstance().get(tableName, (Criteria) null);
        Criteria delcri = new Criteria(Column.getColumn(tableName, columnName1), fromTime, 6);
        logger.log(Level.FINE, "delcri::{0}", delcri);
        ResourcesUtil.getInstance().delete(delcri);
		Criteria cri = new Criteria(Column.getColumn(tableName, columnName1), fromTime, 5);
		cri = cri.and(new Criteria(Column.getColumn(tableName, columnName1), toTime, 6));
		// "Unable to predict" rows are kept out, so they count neither as valid nor in the total
		// of updateAccuracy.
		cri = cri.and(new Criteria(Column.getColumn(tableName, columnName2), "Unable to predict", 1));
		return dobj.getDataObject(tableName, cri);
	}

	/**
	 * Loads verified approval or reopen predictions whose VERIFIEDON lies between the execution
	 * start time of the AIUpdateSchedule task and now, with their platform AI link rows joined in.
	 * Without a task input row the window starts at 0 and takes every verified row. Approval reads
	 * also fetch MODULE and VERIFIED_ACTION, which processApprovalVerifiedData needs.
	 */
	public static DataObject getTechVerifiedDataForUpdate(Long portalId, String action) throws Exception {
		Long fromTime = 0L;
        Long toTime = System.currentTimeMillis();

        SelectQueryImpl sql = new  SelectQueryImpl(Table.getTable("Task_Input"));
        sql.addSelectColumn(Column.getColumn("Task_Input", "*"));
        String[] base = {"SCHEDULE_ID"};
        Join j0 = new Join("Task_Input", "Schedule",base,base,2);
        sql.addJoin(j0);
        Criteria c = new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), "AIUpdateSchedule", 0);
        sql.setCriteria(c);
        DataObject dObject = DataAccessUtil.getInstance().get(sql);   

        if(dObject.containsTable("Task_Input")){
            Row row = dObject.getRow("Task_Input");
            // EXECUTION_START_TIME of the schedule's task input becomes the lower bound of the
            // VERIFIEDON window.
            Timestamp startTimeStamp = (Timestamp) row.get("EXECUTION_START_TIME");
            Long schStartTime = startTimeStamp.getTime();
            fromTime = schStartTime;
        }
		logger.log(Level.INFO, "For update::from::{0}::to::{1}", new Object[]{fromTime, toTime});
		String tableName = "ZIA_ApprovalPrediction";
		String columnName = "VERIFIEDON";
		String platformAITable = "ZIA_Approval_PlatformAI_Prediction";
		String pkColumnName = "ID";
		String predictionIDColumnName = "PREDICTIONID";
		Column pkColumn = Column.getColumn(tableName, pkColumnName);
		Column predictionColumn = Column.getColumn(tableName, "PREDICTION");
		Column mailContentColumn = Column.getColumn(tableName, "MAILCONTENT");
		Column isValidColumn = Column.getColumn(tableName, "ISVALID");
		Column platformAIPKColumn = Column.getColumn(platformAITable, "ID");
		Column predictionIDColumn = Column.getColumn(platformAITable, predictionIDColumnName);
		// Only the table names differ between the two actions; every column name is the same.
		if ("reopenprediction".equalsIgnoreCase(action)) {
			tableName = "ZIA_ReopenPrediction";
			columnName = "VERIFIEDON";
			platformAITable = "ZIA_Reopen_PlatformAI_Prediction";
			pkColumnName = "ID";
			predictionIDColumnName = "PREDICTIONID";
			pkColumn = Column.getColumn(tableName, pkColumnName);
			predictionColumn = Column.getColumn(tableName, "PREDICTION");
			mailContentColumn = Column.getColumn(tableName, "MAILCONTENT");
			isValidColumn = Column.getColumn(tableName, "ISVALID");
			platformAIPKColumn = Column.getColumn(platformAITable, "ID");
			predictionIDColumn = Column.getColumn(platformAITable, predictionIDColumnName);
		}
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(tableName));
		selectQuery.addSelectColumn(pkColumn);
		selectQuery.addSelectColumn(predictionColumn);
		selectQuery.addSelectColumn(mailContentColumn);
		selectQuery.addSelectColumn(isValidColumn);
		selectQuery.addSelectColumn(platformAIPKColumn);
		selectQuery.addSelectColumn(predictionIDColumn);
		if ("approvalprediction".equalsIgnoreCase(action)) {
			selectQuery.addSelectColumn(Column.getColumn(tableName, "MODULE"));
			selectQuery.addSelectColumn(Column.getColumn(tableName, "VERIFIED_ACTION"));
		}
		Criteria cri = new Criteria(Column.getColumn(tableName, columnName), fromTime, 5);
		cri = cri.and(new Criteria(Column.getColumn(tableName, columnName), toTime, 6));
		selectQuery.setCriteria(cri);
		// The platform AI table joins by its PREDICTIONID to the prediction ID, so its rows sit in
		// the same DataObject for the isPlatformAIPredicted test.
		selectQuery.addJoin(new Join(tableName, platformAITable, new String[]{pkColumnName},
				new String[]{predictionIDColumnName}, 1));
		DataObject dobj = ResourcesUtil.getInstance().get(selectQuery);
		logger.log(Level.FINE, "dobj in update training::{0}", dobj);
		return dobj;
	}



    /**
     * Turns verified approval predictions into labelled training texts. An invalid prediction
     * takes the technician's VERIFIED_ACTION as label (Approve 1, Reject 2, Need Clarification 3);
     * a valid one is used only when the platform AI made it, labelled by its own prediction, with
     * Need Clarification kept only for Request. Each text is kept once per label, and training
     * runs only when some label received a text.
     */
    public static void processApprovalVerifiedData(Long portalID) throws Exception
    {
        logger.log(Level.INFO,"inside processApprovalverification");
        JSONObject customDataSet = new JSONObject();
        JSONArray label_1_array = new JSONArray();
        JSONArray label_2_array = new JSONArray();
        JSONArray label_3_array = new JSONArray();

        DataObject verifiedDO = getTechVerifiedDataForUpdate(portalID,"approvalprediction");
        Iterator itr = verifiedDO.getRows("ZIA_ApprovalPrediction");
        ArrayList<String> label_1_list = new ArrayList<>();
        ArrayList<String> label_2_list = new ArrayList<>();
        ArrayList<String> label_3_list = new ArrayList<>();
        while(itr.hasNext())
        {
            Row row = (Row) itr.next();
            Long id = row.getLong("ID");
            String prediction = (String) row.get("PREDICTION");
            String mailContent = (String) row.get("MAILCONTENT");
            Boolean isValid = (Boolean) row.get("ISVALID");
            // VERIFIED_ACTION holds a ZIA_ApprovalAction ID, which is why it is compared with
            // getApprovalActionId below.
            Long verifiedAction = row.getLong("VERIFIED_ACTION");

            Row platformAIRow = verifiedDO.getRow("ZIA_Approval_PlatformAI_Prediction", new Criteria(Column.getColumn("ZIA_Approval_PlatformAI_Prediction", "PREDICTIONID"), id, 0));
            boolean isPlatformAIPredicted = platformAIRow != null;

            // Line breaks become spaces so each text fits the one-entry-per-line dataset files
            // read elsewhere in this class.
            mailContent = mailContent.replaceAll("\n", " ");
            mailContent = mailContent.replaceAll("\r", " ");
            // invalid prediction: use the action chosen by the technician
            if (!isValid) {
                // The ids come from the lazily built approvalActionMap, so after the first call
                // these are map lookups.
                Long approveID = getApprovalActionId("Approve");
                Long rejectID = getApprovalActionId("Reject");
                Long needClarificationID = getApprovalActionId("Need Clarification");

                // The lists stop repeats only within one label; a text given different actions by
                // different rows can land in more than one label.
                if (verifiedAction.equals(approveID)) {
                    // label 1
                    if (!label_1_list.contains(mailContent)) {
                        label_1_array.put(mailContent);
                        label_1_list.add(mailContent);
                    }
                } else if (verifiedAction.equals(rejectID)) {
                    // label 2
                    if (!label_2_list.contains(mailContent)) {
                        label_2_array.put(mailContent);
                        label_2_list.add(mailContent);
                    }
                } else if (verifiedAction.equals(needClarificationID)) {
                    // label 3
                    if (!label_3_list.contains(mailContent)) {
                        label_3_array.put(mailContent);
                        label_3_list.add(mailContent);
                    }
                }
            } else if (isPlatformAIPredicted) {
                // MODULE is read only for valid platform AI rows, the one place it is needed.
                String module = row.getString("MODULE");
                // label 1
                if (prediction.equalsIgnoreCase("Approve")) {
                    if (!label_1_list.contains(mailContent)) {
                        label_1_array.put(mailContent);
                        label_1_list.add(mailContent);
                    }
                } else if (prediction.equalsIgnoreCase("Reject")) {
                    // label 2
                    if (!label_2_list.contains(mailContent)) {
                        label_2_array.put(mailContent);
                        label_2_list.add(mailContent);
                    }
                } else if (prediction.equalsIgnoreCase("Need Clarification") && module.equalsIgnoreCase("Request")) {
                    // label 3
                    if (!label_3_list.contains(mailContent)) {
                        label_3_array.put(mailContent);
                        label_3_list.add(mailContent);
                    }
                }
            }
        }
        // The texts are grouped under verified-emailapproval, the name getDatasetFileName maps to
        // the portal's verified approval file.
        customDataSet.put("verified-emailapproval",new JSONObject().put("label_1", label_1_array).put("label_2", label_2_array).put("label_3", label_3_array));

        if(label_1_array.length() > 0 || label_2_array.length() > 0 || label_3_array.length() > 0) {
            // The diff against the stored verified file and the full grouped set both go into the
            // training parameters, together with the update schedule flag.
            JSONObject customDatasetDiff = AIUtil.getDiffBasedCustomDataset("approvalprediction", customDataSet);

            TrainingParameter trParams = new TrainingParameter();
            trParams.setActionName("approvalprediction").setUpdateSchedule(true);
            trParams.setCustomDataset(customDataSet);
            trParams.setCustomDatasetDiff(customDatasetDiff);
            traincustomizedData(trParams,false);

            logger.log(Level.INFO,"Approval data customized successfully");
        }
    }

    /**
     * Turns verified reopen predictions into label 1 and label 2 texts and trains the reopen model
     * with them as additions. "Unable to predict" rows follow ISVALID (true to label 1, false to
     * label 2); wrong Reopen predictions go to label 2 and wrong Retain Closure ones to label 1;
     * correct platform AI predictions go to label 1 for Reopen and to label 2 otherwise. Correct
     * predictions not made by the platform AI are not used.
     */
    public static void processReopenVerifiedData(Long portalID) throws Exception
    {
        logger.log(Level.INFO,"inside processreopenverification");
        JSONObject label1DiffData =new JSONObject();
        JSONObject label2DiffData =new JSONObject();
        // Deleted lists start empty because verified data only adds texts, and
        // getCustomizedEntriesCount needs both keys present.
        label1DiffData.put("deleted",new JSONArray());
        label2DiffData.put("deleted",new JSONArray());
        JSONArray label_1_array = new JSONArray();
        JSONArray label_2_array = new JSONArray();

        DataObject verifiedDO = getTechVerifiedDataForUpdate(portalID,"reopenprediction");
        Iterator itr = verifiedDO.getRows("ZIA_ReopenPrediction");
        ArrayList label_1_list = new ArrayList();
        ArrayList label_2_list = new ArrayList();

        while(itr.hasNext())
        {
            Row row = (Row) itr.next();
            Long id = row.getLong("ID");
            String prediction = (String) row.get("PREDICTION");
            String mailContent = (String) row.get("MAILCONTENT");
            Boolean isValid = (Boolean) row.get("ISVALID");

            Row platformAIRow = verifiedDO.getRow("ZIA_Reopen_PlatformAI_Prediction", new Criteria(Column.getColumn("ZIA_Reopen_PlatformAI_Prediction", "PREDICTIONID"), id, 0));
            boolean isPlatformAIPredicted = platformAIRow != null;

            // Line breaks become spaces for the same one-entry-per-line reason as in the approval
            // path.
            mailContent = mailContent.replaceAll("\n", " ");
            mailContent = mailContent.replaceAll("\r", " ");

            if(prediction.equalsIgnoreCase("Unable to predict")){
                if(isValid){
                    // label 1
                    if (!label_1_list.contains(mailContent)) {
                        label_1_array.put(mailContent);
                        label_1_list.add(mailContent);
                    }
                }
                else{
                    // label 2
                    if (!label_2_list.contains(mailContent)) {
                        label_2_array.put(mailContent);
                        label_2_list.add(mailContent);
                    }
                }
            }
            else if (!isValid && prediction.equalsIgnoreCase("Reopen")) {
                // label 2
                if (!label_2_list.contains(mailContent)) {
                    label_2_array.put(mailContent);
                    label_2_list.add(mailContent);
                }
            } else if (!isValid && prediction.equalsIgnoreCase("Retain Closure")) {
                // label 1
                if (!label_1_list.contains(mailContent)) {
                    label_1_array.put(mailContent);
                    label_1_list.add(mailContent);
                }
            } else if (isValid && isPlatformAIPredicted) {
                if (prediction.equalsIgnoreCase("Reopen")) {
                    // label 1
                    if (!label_1_list.contains(mailContent)) {
                        label_1_array.put(mailContent);
                        label_1_list.add(mailContent);
                    }
                } else {
                    // label 2
                    if (!label_2_list.contains(mailContent)) {
                        label_2_array.put(mailContent);
                        label_2_list.add(mailContent);
                    }
                }
            }
        }
        label1DiffData.put("added",label_1_array);
        label2DiffData.put("added",label_2_array);

        if(label_1_array.length() > 0 || label_2_array.length() > 0)
        {
            // The balance check adds the texts already in the custom reopen file to these new
            // ones; see isBalancedData for the 40 percent rule.
            Boolean isBalancedData = AIUtil.isBalancedData(label_1_array, label_2_array, "reopenprediction");
            logger.log(Level.INFO, "isBalancedData in tech verification::{0}", isBalancedData);
            // A balanced result deletes the BALANCED_REOPEN property instead of storing true; an
            // unbalanced one stores "false".
            if (isBalancedData) {
                AIUtil.setDataBalancedStatus("delete", "reopenprediction");
            }
            else {
                AIUtil.setDataBalancedStatus(isBalancedData.toString(), "reopenprediction");
            }

            TrainingParameter trParams = new TrainingParameter();
            trParams.setLabel2JSON(label2DiffData).setLabel1JSON(label1DiffData).setActionName("reopenprediction");
            traincustomizedData(trParams,false);

            logger.log(Level.INFO,"Reopen data customized successfully");
        }
    }

    /**
     * Creates a zia_training_detail record for a training run. Approval and reopen runs are
     * recorded as COMPLETED with the current time as start, any other action as INPROGRESS; the
     * stored bean is returned.
     */
    public static TrainingDetail createHistory(TrainingHistoryParameter historyParams,String actionname) throws Exception
    {
        TrainingDetail history = (TrainingDetail) EntityBeanObject.getNewBeanObject(Entity.getByName("zia_training_detail"));
        history.setModuleId(historyParams.getModuleId());
        history.setJob(historyParams.getJobId());
        history.setFirstRecord(historyParams.getFirstRecord());
        history.setLastRecord(historyParams.getLastRecord());
        history.setRecordCount(historyParams.getRecordCount());
        history.setOperation(historyParams.getOperation());

        if(actionname.equalsIgnoreCase("approvalprediction") || actionname.equalsIgnoreCase("reopenprediction"))
        {
            history.setStartTime(System.currentTimeMillis());
            history.setStatus("COMPLETED");
        }
        else{
            history.setStatus("INPROGRESS");
        }
        APIRequest newRequest  = SDPAPIUtil.invokeAddAPI("zia_training_detail",null,history,historyParams.getUserId(),true,true,false,false,null,false,false);
        history = (TrainingDetail)newRequest.er.getData();
        return  history;

    }

    /**
     * Returns the AI_TrainingJob id of the module, creating a job named default training when none
     * exists. A new job's ROWS is the default dataset record count for approval and reopen, and
     * otherwise rowcount, or 0 when it is null. The lookup of an existing job uses the cached rows
     * from getTrainingJobDO.
     */
    public static Long getTrainingJobID(Long moduleID,Long rowcount) throws Exception
    {
        Criteria crit = new Criteria(Column.getColumn("AI_TrainingJob","MODULEID"),moduleID,0);
        DataObject trainingJob = getTrainingJobDO().getDataObject("AI_TrainingJob",crit);
        Long jobId = null;

        if(!trainingJob.isEmpty())
        {
            // Only one job id is taken even if several rows match the module.
            Row jobRow = trainingJob.getRow("AI_TrainingJob");
            jobId = jobRow.getLong("JOBID");
            logger.log(Level.INFO,"job available::{0}",jobId);
        }
        else
        {
            trainingJob = ResourcesUtil.getInstance().constructDataObject();
            Row jobRow = new Row("AI_TrainingJob");
            jobRow.set("NAME", "default training");
            jobRow.set("MODULEID", moduleID);
            String action = AIModuleDAO.getInstance().getModule(moduleID).getAction();
            Long rowCount;
            // Approval and reopen jobs ignore rowcount and count their default dataset instead.
            if(action.equals("approvalprediction") || action.equals("reopenprediction")){
                rowCount=getTrainingRecordCount(action,"default");
            }
            else rowCount = (rowcount == null) ? 0 : rowcount;
            jobRow.set("ROWS", rowCount);
            trainingJob.addRow(jobRow);
            ResourcesUtil.getInstance().add(trainingJob);
            jobId = jobRow.getLong("JOBID");
            logger.log(Level.INFO,"job created ::jobid::{0}",jobId);
        }
        return jobId;
    }


    public static Long getTrainingJobID(Long moduleID) throws Exception
    {
        return getTrainingJobID(moduleID, null);
    }

    /**
     * Uses the row count already set on trParams, which getTrainingDataset fills in, so that call
     * has to come first for the count to be set.
     */
    public static Long getTrainingJobID(TrainingParameter trParams) throws Exception
    {
        return getTrainingJobID(trParams.getAimodule().getId(), Long.valueOf(trParams.getRowCount()));
    }

    /**
     * Counts training records for the action and dataset type. Approval counts come from
     * ApprovalPrediction, default or total size, and fall back to 0 on any Throwable; every other
     * action counts the non-blank lines of its English dataset file, 0 when the file is missing.
     */
    public static Long getTrainingRecordCount(String action,String datasetType) throws Exception
    {
        if(action.equals("approvalprediction"))
        {
            try{
                if(datasetType.equalsIgnoreCase("default")) return ApprovalPrediction.getInstance().getDefaultDataSize();
                else return ApprovalPrediction.getInstance().getTotalDataSize();
            }
            catch(Throwable t){
                return 0L;
            }
        }
        String filePath = ServiceDeskUtil.getInstance().getServerHomeDir()+ File.separator+"ZIA"+File.separator+ "dataset"+File.separator;
        // The file name depends on the thread's current portal through getDatasetFileName.
        String fileName = getDatasetFileName(action, datasetType, "english");
        int rowCount = 0;
        String filePathNew = filePath+fileName;
        if(new File(filePathNew).exists())
        {

            try (FileReader fr = new FileReader(filePathNew);
                 BufferedReader br = new BufferedReader(fr))
            {
                String line = br.readLine();
                while (line != null)
                {
                    if(!line.trim().equals(""))
                    {
                        rowCount++;
                    }
                    line = br.readLine();
                }
            }
        }

        return (long)rowCount;
    }
    /**
     * Collects training work orders for a request module and checks them against min_limit_create
     * or min_limit_update. It returns status failure with recordCount and minLimit when too few
     * were found, otherwise success; when isDatasetRequired it also writes the corpus file and
     * stores its path and first and last work order ids on trParams. Modules other than request
     * return success with nothing gathered.
     */
    public static JSONObject getTrainingDataset(TrainingParameter trParams,boolean isDatasetRequired) throws Exception
    {
        JSONObject resultObject = new JSONObject();
        AIWorkOrderUtil woUtil = AIWorkOrderUtil.getInstance();
        AIModule aimodule = trParams.getAimodule();
        Long recordCount = 0L;
        Long firstRecord = 0L;
        Long lastRecord = 0L;
        String moduleName = aimodule.getName();
        if("request".equalsIgnoreCase(moduleName))
        {
            try {
                // The minimum depends on whether a model is being created or updated; an absent
                // property makes Integer.valueOf throw.
                String minimumLimitProperty = trParams.getOperation().equals("create") ? "min_limit_create" : "min_limit_update";
                Integer minimumLimit = Integer.valueOf(getAIProperty(minimumLimitProperty));
                List woList = woUtil.getWOList(null,trParams.getAimodule(),trParams.getOperation(),isDatasetRequired,minimumLimit);
                if(woList.size() > 0)
                {
                    // With the dataset required the list is read as work orders; otherwise its
                    // first element is read as an Integer record count.
                    recordCount = isDatasetRequired ? Long.valueOf(woList.size()) : (long) (Integer)woList.get(0);
                }
                trParams.setRowCount(recordCount);
                // Too few records end here with failure; trParams still receives the row count set
                // just above.
                if(recordCount < minimumLimit)
                {
                    return resultObject.put("status", "failure").put("recordCount",recordCount).put("minLimit",minimumLimit);
                }
                else if(isDatasetRequired)
                {
                    trParams.setDataList(woList);
                    File file = AIFileUtil.writeDataIntoFile(trParams);
                    // The first record id comes from the last list entry and the last record id
                    // from the first entry; with 3 records, index 2 gives firstRecord and index 0
                    // lastRecord.
                    firstRecord = ((AIWorkOrder)woList.get((int) (recordCount - 1))).getWorkOrderId();
                    lastRecord = ((AIWorkOrder)woList.get(0)).getWorkOrderId();
                    trParams.setCorpusPath(file.getPath()).setFirstRecord(firstRecord).setLastRecord(lastRecord);
                }
            }
            catch(Exception e)
            {
                logger.log(Level.SEVERE,"Error in getting the training dataset",e);
                throw e;
            }
        }
        return resultObject.put("status", "success");
    }

    /**
     * Starts an update training of approval or reopen prediction from custom data. The module is
     * request for reopenprediction and general otherwise; the user is the system user unless
     * fromWizard, then the logged-in user. Approval always trains and returns true; reopen trains
     * only when the label diffs hold at least one added or deleted text; any other action returns
     * false.
     */
    public static boolean traincustomizedData(TrainingParameter trParams,Boolean fromWizard) throws Exception
    {
        String action = trParams.getActionName();
        String module = action.equalsIgnoreCase("reopenprediction") ? "request" : "general";
        AIModule aimodule = AIModuleDAO.getInstance().getModule(module, action);
        Long jobId = getTrainingJobID(aimodule.getId());
        Long userId = HdServiceDeskUtil.getInstance().getSystemUser();
        if(fromWizard){ //to train if the data is added from the wizard
            userId = HdServiceDeskUtil.getInstance().getUserId();
        }
        TrainingJob jobinfo = new TrainingJob();
        if(action.equalsIgnoreCase("approvalprediction"))
        {
            jobinfo.setId(jobId);
            // Approval training takes its data from the custom dataset and diff already placed on
            // trParams by the caller.
            trParams.setJob(jobinfo).setUserID(userId).setAimodule(aimodule).setOperation("update");
            ZiaOperationHandler.getInstance().trainData(trParams);
            logger.log(Level.INFO, "MLAP customization done");
            return true;
        }
        else if(action.equalsIgnoreCase("reopenprediction")){
            JSONObject label_1_data = trParams.getLabel1JSON();
            JSONObject label_2_data = trParams.getLabel2JSON();
            // For example 3 added and 1 deleted in label 1 plus 2 added in label 2 gives 6, which
            // is also set as the job's row count.
            Long modifiedCount = AIUtil.getCustomizedEntriesCount(label_1_data,label_2_data);
            if(modifiedCount>0){
                logger.log(Level.FINE, "inside traincustomizedData::fromwiz{0}::label 1::{1}::label 2::{2}",new Object[]{fromWizard,label_1_data,label_2_data});
                jobinfo.setId(jobId);
                jobinfo.setRows(modifiedCount);//sets no of added/deleted rows
                trParams.setJob(jobinfo).setUserID(userId).setLabel1JSON(label_1_data).setLabel2JSON(label_2_data).setAimodule(aimodule).setOperation("update");
                String modelID = ZiaOperationHandler.getInstance().trainData(trParams);
                logger.log(Level.INFO,"Modelid after customization::{0}",modelID);
                return true;
            }
        }
        return false;
    }

    /**
     * Sum of added and deleted entries over both labels; each label object must carry both arrays
     * or get throws.
     */
    public static Long getCustomizedEntriesCount(JSONObject label1Data,JSONObject label2Data) throws Exception {
        int label1Count=0;
        JSONArray label_1_added = (JSONArray)label1Data.get("added");
        JSONArray label_1_deleted = (JSONArray)label1Data.get("deleted");
        label1Count=label_1_added.length()+label_1_deleted.length();

        int label2Count=0;
        JSONArray label_2_added = (JSONArray)label2Data.get("added");
        JSONArray label_2_deleted = (JSONArray)label2Data.get("deleted");
        label2Count=label_2_added.length()+label_2_deleted.length();

        return new Long(label1Count+label2Count);
    }

    /**
     * Builds the criteria that picks approval predictions of one entity: always MODULE = module,
     * plus the entity column for request, change, release, purchaseorder or purchaserequest when
     * the matching feature is enabled. When the feature is off or the module unknown, only the
     * MODULE test remains. Release checks ChangeModule, the same feature as change.
     */
    public static Criteria getApprovalNotificationCriteria(String module,Long entityId)throws Exception{
        Criteria crit = new Criteria(Column.getColumn("ZIA_ApprovalPrediction", "MODULE"), module, 0);

        if(module.equalsIgnoreCase("request") && ServiceDeskUtil.getInstance().isModuleEnabled("Requests")){
            crit = crit.and(new Criteria(Column.getColumn("ZIA_ApprovalPrediction", "WORKORDERID"), entityId, 0));
        }
        else if(module.equalsIgnoreCase("change") && ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule")){
            crit = crit.and(new Criteria(Column.getColumn("ZIA_ApprovalPrediction", "CHANGEID"), entityId, 0));
        }
        else if(module.equalsIgnoreCase("release") && ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule") ){
            crit = crit.and(new Criteria(Column.getColumn("ZIA_ApprovalPrediction", "RELEASEID"), entityId, 0));
        }
        else if(ServiceDeskUtil.getInstance().isModuleEnabled("Purchase")) {
            if (module.equalsIgnoreCase("purchaseorder")) {
                crit = crit.and(new Criteria(Column.getColumn("ZIA_ApprovalPrediction", "PURCHASEORDERID"), entityId, 0));
            } else if (module.equalsIgnoreCase("purchaserequest")) {
                crit = crit.and(new Criteria(Column.getColumn("ZIA_ApprovalPrediction", "PURCHASEREQUESTID"), entityId, 0));
            }
        }
        return crit;
    }

    /**
     * Counts unverified predictions the user can see: global_count is the size of the user's id
     * list for the action and, when module and entity are both given, entity_count is how many of
     * those ids belong to that entity. Actions other than approval and reopen return an empty
     * object.
     */
    public static JSONObject getNotificationsCount(String module,Long entityId, String action,Long userId) throws Exception
    {
        JSONObject countObj = new JSONObject();
        JSONArray ziaList;
        if("approvalprediction".equalsIgnoreCase(action))
        {
            JSONObject ziaJSON = AIUtil.getZia_Global_Approval_Notifications(userId);
            ziaList = (JSONArray) ziaJSON.get("id_list");
            countObj.put("global_count", ziaList.length());
            if(module != null && entityId != null)
            {
                int entityCount = 0;
                if(ziaList.length() > 0)
                {
                    Long[] ziaid = new Long[ziaList.length()];
                    for(int i = 0; i < ziaList.length(); i++)
                    {
                        ziaid[i] = ((Long) ziaList.get(i));
                    }
                    // The user's ids are combined with the entity criteria and evaluated on the
                    // cached unverified rows rather than by a new query.
                    Criteria crit = new Criteria(Column.getColumn("ZIA_ApprovalPrediction", "ID"), ziaid, 8);
                    crit = crit.and(AIUtil.getApprovalNotificationCriteria(module,entityId));
                    DataObject ziaObj = AIUtil.getUnverifiedApprovalDO().getDataObject("ZIA_ApprovalPrediction", crit);
                    if(!ziaObj.isEmpty()) {
                        entityCount = ziaObj.size("ZIA_ApprovalPrediction");
                    }
                }
                countObj.put("entity_count", entityCount);
            }
        }
        else if("reopenprediction".equalsIgnoreCase(action))
        {
            JSONObject ziaJSON = AIUtil.getZia_Global_Reopen_Notifications(userId);
            ziaList = (JSONArray) ziaJSON.get("id_list");
            countObj.put("global_count", ziaList.length());
            if(module != null && entityId != null)
            {
                int entityCount = 0;
                if(ziaList.length() > 0)
                {
                    Long[] ziaid = new Long[ziaList.length()];
                    for(int i = 0; i < ziaList.length(); i++)
                    {
                        ziaid[i] = ((Long) ziaList.get(i));
                    }
                    Criteria crit = new Criteria(Column.getColumn("ZIA_ReopenPrediction", "ID"), ziaid, 8);
                    // Reopen predictions always belong to requests, so the entity is matched on
                    // WORKORDERID whatever module says.
                    crit = crit.and(new Criteria(Column.getColumn("ZIA_ReopenPrediction", "WORKORDERID"), entityId, 0));
                    DataObject ziaObj = AIUtil.getUnverifiedReopenDO().getDataObject("ZIA_ReopenPrediction", crit);
                    if(!ziaObj.isEmpty()) {
                        entityCount = ziaObj.size("ZIA_ReopenPrediction");
                    }
                }
                countObj.put("entity_count", entityCount);
            }
        }
        logger.log(Level.INFO,"notification countobj::{0}",countObj);

        return countObj;
    }

    /**
     * Convenience overload for the logged-in user.
     */
    public static JSONObject getNotificationsCount(String module,Long entityId, String action) throws Exception
    {
        Long userId = ServiceDeskUtil.getInstance().getUserId();
        return AIUtil.getNotificationsCount(module,entityId, action, userId);
    }

	/**
	 * Returns the number of days ago for dates a day or more old,
	 * otherwise the time of day in 12 hour format.
	 */
	public static String getTimeToDisplay(Long actionDate)throws Exception {
		SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
		Long currDate = System.currentTimeMillis();
		Long diff = currDate - actionDate;
		// Hours are truncated, so 23 hours 59 minutes still counts as under a day; 50 hours gives
		// 50 / 24 = 2 days ago.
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
			// Pads single-digit minutes, so 5 becomes 05.
			if(cal.get(Calendar.MINUTE) < 10) {
				minitues = "0"+minitues;
			}
			// Calendar.HOUR is 0 at both midnight and noon, so it is shown as 12; 14:05 shows as
			// 2:05 followed by the pm label.
			if(cal.get(Calendar.HOUR) == 0) {
				time = "12"+":"+minitues;
			}
			else {
				time = cal.get(Calendar.HOUR)+":"+minitues;
			}
			// AM_PM 0 is the morning half; the am and pm texts come from the user's resource
			// bundle.
			if(cal.get(Calendar.AM_PM) == 0) {
				time += " " + bnd.getString("common.am");
			}
			else {
				time += " " + bnd.getString("common.pm");
			}
		}
		return time;
	}
	
	/**
	 * Returns every approval prediction whose VERIFIEDBY is null, cached under
	 * ZIA_UNVERIFIED_APPROVAL_DO against the approval prediction table. Counting, paging totals
	 * and notification cleanup filter this cached set in memory.
	 */
	public static DataObject getUnverifiedApprovalDO() throws Exception {
		List tableNames = new ArrayList();
		tableNames.add("ZIA_ApprovalPrediction");
		DataObject approvalDO = (DataObject) CacheUtil.getFromCache("ZIA_UNVERIFIED_APPROVAL_DO", tableNames, false);	// No I18N
		if(approvalDO == null) {
			Criteria ziaCri = new Criteria(Column.getColumn("ZIA_ApprovalPrediction", "VERIFIEDBY"), null, 0);
			approvalDO = ResourcesUtil.getInstance().get("ZIA_ApprovalPrediction", ziaCri);	// No I18N
			CacheUtil.addToCache("ZIA_UNVERIFIED_APPROVAL_DO", approvalDO, tableNames);	// No I18N
		}
		return approvalDO;
	}
	
	/**
	 * Reopen counterpart, cached under ZIA_UNVERIFIED_REOPEN_DO against the reopen prediction
	 * table.
	 */
	public static DataObject getUnverifiedReopenDO() throws Exception {
		List tableNames = new ArrayList();
		tableNames.add("ZIA_ReopenPrediction");
		DataObject reopenDO = (DataObject) CacheUtil.getFromCache("ZIA_UNVERIFIED_REOPEN_DO", tableNames, false);	// No I18N
		if(reopenDO == null) {
			Criteria ziaCri = new Criteria(Column.getColumn("ZIA_ReopenPrediction", "VERIFIEDBY"), null, 0);
			reopenDO = ResourcesUtil.getInstance().get("ZIA_ReopenPrediction", ziaCri);	// No I18N
			CacheUtil.addToCache("ZIA_UNVERIFIED_REOPEN_DO", reopenDO, tableNames);	// No I18N
		}
		return reopenDO;
	}
	
	/**
	 * Returns the ZIA_APPROVALPREDICTION_PARTIALDATA cache: for each of Request, Change, Release,
	 * PurchaseOrder and PurchaseRequest, an array of {ZAPID, ACTIONDATE, ENTITYID} for unverified
	 * approval predictions. It is built from the database only when absent, with an empty table
	 * list, and the add and delete helpers below keep it in step afterwards.
	 */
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
                // MODULE is matched case-insensitively to pick the array, and the entity id comes
                // from that module's column; a MODULE outside these five is left out.
                if(module.equalsIgnoreCase("request")) {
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
			// An empty table list is given, so only the add and delete helpers below update this
			// entry.
			CacheUtil.addToCache("ZIA_APPROVALPREDICTION_PARTIALDATA",partialDataJSON, new ArrayList());
		}
		return partialDataJSON;
	}
	
	/**
	 * Appends one entry to the module's array and stores the JSON back. module must be one of the
	 * five capitalised keys created in getApprovalParentCache, or getJSONArray throws.
	 */
	public static void addApprovalNotificationToParentCache(String module, long entityId, long zapId, long actionDate) throws Exception {
	    JSONObject partialDataJSON = getApprovalParentCache();
	    JSONArray partialList = partialDataJSON.getJSONArray(module);
	    partialList.put(new JSONObject().put("ZAPID", zapId).put("ACTIONDATE", actionDate).put("ENTITYID", entityId));
	    partialDataJSON.put(module, partialList);
	    CacheUtil.addToCache("ZIA_APPROVALPREDICTION_PARTIALDATA",partialDataJSON, new ArrayList());
	}
	
	/**
	 * Removes the entry with this ZAPID from whichever module array holds it, stopping at the
	 * first hit, then removes the id from every technician's notification list.
	 */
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
        
        deleteApprovalNotificationFromChildCache(id);
	}
	
	/**
	 * Removes the first entry of the module's array that belongs to entityId and passes its ZAPID
	 * to the child-cache removal; when none matches, -1 is passed on.
	 */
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
            // Checked after every element, so the loop ends right after the first removal and the
            // shifted indexes are never visited.
            if(removedId != -1) {
                break;
            }
        }
        
        deleteApprovalNotificationFromChildCache(removedId);
	}
	
	/**
	 * Puts a new approval prediction id at the front of the cached list of every technician who
	 * has ZiaVerifier, may view the module and, through scoping, can see the entity. Putting it
	 * first keeps the newest-first order of getZia_Global_Approval_Notifications. Purchase order
	 * and purchase request checks test only that the record exists, without scoping.
	 */
	public static void addApprovalNotificationToChildCache(String module, long entityId, long zapId) throws Exception {
	    List tableNames = new ArrayList();
        tableNames.add("SDAuthorizedRole"); //No I18N
        tableNames.add("AaaImpliedRole"); //No I18N
        ArrayList<Long> techs = new ArrayList<Long>(ServiceDeskUtil.getInstance().getAllTechnician().keySet());
        for (long techId : techs) {
            // Read for every technician, including those skipped below; the call builds and caches
            // the list when absent.
            JSONObject approvalNotificationsJSON = getZia_Global_Approval_Notifications(techId);
            if (ServiceDeskUtil.getInstance().isUserContainsRole("ZiaVerifier", techId)){ //No I18N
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
                            // A new array is built with zapId first and the existing ids after it.
                            JSONArray idsInQueue = new JSONArray();
                            idsInQueue.put(zapId);
                            idsInQueue.putAll(approvalNotificationsJSON.getJSONArray("id_list"));
                            approvalNotificationsJSON.put("id_list", idsInQueue);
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
	 * Removes the id from each technician's cached list, at most once per list, and stores only
	 * lists that changed.
	 */
	public static void deleteApprovalNotificationFromChildCache(long id) throws Exception {
	    List tableNames = new ArrayList();
        tableNames.add("SDAuthorizedRole"); //No I18N
        tableNames.add("AaaImpliedRole"); //No I18N
        ArrayList<Long> techs = new ArrayList<Long>(ServiceDeskUtil.getInstance().getAllTechnician().keySet());
        for (long techId : techs) {
            JSONObject approvalNotificationsJSON = getZia_Global_Approval_Notifications(techId);
            JSONArray idList = approvalNotificationsJSON.getJSONArray("id_list");
            for(int i = 0; i<idList.length(); i++) {
                if(idList.getLong(i) == id) {
                    idList.remove(i);
                    approvalNotificationsJSON.put("id_list", idList);
                    CacheUtil.addToCache("ZIA_APPROVAL_NOTIFICATIONS",techId,approvalNotificationsJSON, tableNames);
                    break;
                }
            }
        }
	}
	



    /**
     * Returns {id_list} of unverified approval prediction ids the user may see, newest action date
     * first, or an empty list when approval prediction is disabled. The list is cached per user
     * under ZIA_APPROVAL_NOTIFICATIONS against the role tables and built only when absent. A user
     * without ZiaVerifier gets an empty list; otherwise each enabled module the user can view adds
     * its scoped predictions.
     */
    public static JSONObject getZia_Global_Approval_Notifications(Long userId) throws Exception {
        logger.log(Level.INFO, "inside getzia_global");
        JSONObject returnJSON = new JSONObject();
        if (!AIModuleDAO.getInstance().isZiaActionEnabled("general", "approvalprediction")) {
            return returnJSON.put("id_list", new JSONArray());
        }
        List tableNames = new ArrayList();
        tableNames.add("SDAuthorizedRole");
        tableNames.add("AaaImpliedRole");

        Criteria existingCriteria = null;

        returnJSON = (JSONObject) (CacheUtil.getFromCache("ZIA_APPROVAL_NOTIFICATIONS", userId,
                tableNames, false));
        if (returnJSON == null) {
        try {
            returnJSON = new JSONObject();
            ArrayList<DataObject> dataObjects = new ArrayList<>();

            Table ziaAppPredictionTable = Table.getTable("ZIA_ApprovalPrediction");
            Column ziaAppPredictionIDColumn = Column.getColumn("ZIA_ApprovalPrediction", "ID");
            Column ziaAppPredictionActionDateColumn = Column.getColumn("ZIA_ApprovalPrediction", "ACTION_DATE");

            // predictions not yet verified
            Criteria ziaCriteria = new Criteria(Column.getColumn("ZIA_ApprovalPrediction", "VERIFIEDBY"), null, 0);

            // Every module query below sits inside this role check, so lacking ZiaVerifier yields
            // an empty cached list.
            if (ServiceDeskUtil.getInstance().isUserContainsRole("ZiaVerifier", userId)) {
                if (ServiceDeskUtil.getInstance().isModuleEnabled("Requests") && ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequests", userId)) {
                    SelectQuery query = new SelectQueryImpl(ziaAppPredictionTable);
                    query.addSelectColumn(ziaAppPredictionIDColumn);
                    query.addSelectColumn(ziaAppPredictionActionDateColumn);
                    query.addSelectColumn(Column.getColumn("ZIA_ApprovalPrediction", "WORKORDERID"));
                    query.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
                    query.addJoin(new Join("ZIA_ApprovalPrediction", "WorkOrder", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, 1));
                    // The scoping helper adds its own conditions, and the unverified test is then
                    // combined with whatever criteria it returns.
                    query.setCriteria(new Criteria(Column.getColumn("ZIA_ApprovalPrediction", "WORKORDERID"), null, 1));
                    query = WorkOrderUtil.getInstance().applyRequestScoping(query, userId);

                    existingCriteria = query.getCriteria();
                    existingCriteria = existingCriteria.and(ziaCriteria);
                    query.setCriteria(existingCriteria);

                    DataObject dataObject = (ResourcesUtil.getInstance().get(query));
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
                    Criteria siteAndGroupCrit = ChangeManagementUtil.getInstance().getSiteAndGroupRestrictionCriteriaForChange("-2", null, Boolean.valueOf(true), userId);
                    Criteria chCriteria = (new Criteria(Column.getColumn("ZIA_ApprovalPrediction", "CHANGEID"), null, 1)).and(siteAndGroupCrit);
                    existingCriteria = chCriteria.and(ziaCriteria);
                    query.setCriteria(existingCriteria);

                    DataObject dataObject = (ResourcesUtil.getInstance().get(query));
                    if (!dataObject.isEmpty()) {
                        dataObjects.add(dataObject);
                    }
                }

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

                // Purchase order and purchase request predictions get no further scoping; the view
                // role is the only check.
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
            // Keys are action dates in descending order, so each date holds one id and a later row
            // with the same ACTION_DATE replaces the earlier one.
            for (DataObject dataObject : dataObjects) {
                Iterator itr = dataObject.getRows("ZIA_ApprovalPrediction");
                while (itr.hasNext()) {
                    Row row = (Row) (itr.next());
                    timeIdMap.put(((Long) row.getLong("ACTION_DATE")), (Long) row.getLong("ID"));
                    logger.log(Level.FINE, "row::{0}", row);
                }
            }
            for (Map.Entry<Long, Long> entry : timeIdMap.entrySet()) {
                permittedIDs.put(entry.getValue());
            }
            returnJSON.put("id_list", permittedIDs);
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
     * Reopen counterpart: ids of unverified reopen predictions on requests the user may see,
     * cached per user under ZIA_REOPEN_NOTIFICATIONS and registered also against the reopen
     * prediction table. The user needs Requests enabled, ViewRequests and ZiaVerifier; ids keep
     * the query's row order without date sorting.
     */
    public static JSONObject getZia_Global_Reopen_Notifications(Long userId) throws Exception {
        logger.log(Level.INFO, "inside getzia_global_reopen");

        JSONObject returnJSON = new JSONObject();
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

                // The scoping helper may leave no criteria, so the unverified test is used alone
                // in that case.
                existingCriteria = (existingCriteria != null) ? existingCriteria.and(ziaCriteria) : ziaCriteria;

                query.setCriteria(existingCriteria);

                logger.log(Level.FINE, "final query::{0}", RelationalAPI.getInstance().getSelectSQL(query));

                DataObject dataObject = (ResourcesUtil.getInstance().get(query));
                logger.log(Level.FINE, "dob::{0}", dataObject);
                Iterator itr = dataObject.getRows("ZIA_ReopenPrediction");
                while (itr.hasNext()) {
                    Row row = (Row) (itr.next());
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



    /**
     * Returns the slice of ids for a 1-based start index and a row count, clamped to the array.
     * For 25 ids, startindex 11 and rowcount 10 give ids[10..19]; startindex 21 gives the last
     * five; a start past the end gives an empty array, and a start of 0 or less begins at the
     * first id.
     */
    private static Long[] getPage(Long[] ids, int startindex, int rowcount) {
        long start = (long) startindex - 1;
        int from = (int) Math.min(Math.max(start, 0L), (long) ids.length);
        long end = start + rowcount;
        // to never falls below from, so a negative rowcount yields an empty slice instead of an
        // exception.
        int to = (int) Math.max((long) from, Math.min(end, (long) ids.length));
        return Arrays.copyOfRange(ids, from, to);
    }

    /**
     * Serves one page of approval notifications for the logged-in user. Ids come from
     * getZia_Global_Approval_Notifications; a module and entity search narrows them, getPage cuts
     * the page, and each row is returned with its approval e-mail, entity subject, relative time
     * and a link per module. Defaults are start 1 and 10 rows.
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
            // Search, paging and the id restriction all live inside this block, so they apply only
            // when list info was sent.
            if (listinfo.length() > 0) {
                if (listinfo.has("search_criteria")) {
                    JSONArray searchCriteriaArr = listinfo.getJSONArray("search_criteria");
                    String module = "";
                    long entity = 0L;
                    for (int i = 0; i < searchCriteriaArr.length(); i++) {
                        JSONObject searchCriteria = searchCriteriaArr.getJSONObject(i);
                        String field = searchCriteria.getString("field");
                        // Only the module and entity fields are read; any other field is ignored,
                        // and an absent one stays as an empty module or entity 0.
                        if(field.equals("module")) {
                            module = searchCriteria.getString("value");
                        }
                        if (field.equals("entity")) {
                            entity = searchCriteria.getLong("value");
                        }
                    }
                    // getApprovalNotificationCriteria turns the search into MODULE plus entity
                    // conditions, as in the count path.
                    sql.setCriteria(getApprovalNotificationCriteria(module, entity));
                }
                if (listinfo.has("start_index")) {
                    startindex = listinfo.getInt("start_index");
                }
                if (listinfo.has("row_count")) {
                    rowcount = listinfo.getInt("row_count");
                }
                // The sort orders only the fetched page; which ids form the page is decided
                // beforehand from list order.
                SortColumn sc = new SortColumn(Column.getColumn("ZIA_ApprovalPrediction", "ACTION_DATE"), false);
                sql.addSortColumn(sc);
                // Paging is applied on the prediction ids rather than through a query range
                Long[] queryZiaIds;
                // With a search, the total becomes the number of unverified rows matching it, and
                // the page is cut from those of its ids that are also in the user's list, in the
                // cached rows' order.
                if (listinfo.has("search_criteria")) {
                    DataObject totalDO = AIUtil.getUnverifiedApprovalDO().getDataObject("ZIA_ApprovalPrediction", sql.getCriteria());
                    if (!totalDO.isEmpty()) {
                        totalPrediction = totalDO.size("ZIA_ApprovalPrediction");
                    }
                    Long[] moduleSpecificNotifIds = totalDO.getRowsAsStream("ZIA_ApprovalPrediction")
                        .map(row -> row.getLong("ID"))
                        .distinct()
                        .toArray(Long[]::new);
                    // A HashSet of the user's ids gives quick membership tests while keeping the
                    // order of the module-specific ids.
                    HashSet<Long> set = new HashSet<>(Arrays.asList(ziaid));
                    Long[] validNotifIds = Arrays.stream(moduleSpecificNotifIds)
                                             .filter(set::contains)
                                             .toArray(Long[]::new);
                    queryZiaIds = Arrays.stream(getPage(validNotifIds, startindex, rowcount))
                                    .filter(Objects::nonNull)
                                    .toArray(Long[]::new);
                } else {
                    // Without a search the page is cut straight from the user's newest-first id
                    // list.
                    queryZiaIds = Arrays.stream(getPage(ziaid, startindex, rowcount))
                                    .filter(Objects::nonNull)
                                    .toArray(Long[]::new);
                }
                Criteria existingCriteria = sql.getCriteria();
                // The query is limited to the ids of the page, joined with any search criteria set
                // earlier.
                Criteria idsCri = new Criteria(Column.getColumn("ZIA_ApprovalPrediction", "ID"), queryZiaIds, 8);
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
                entity = null;
                Long approvalId = (Long) ziaRow.get("APPROVALID");
                Long actionDate = (Long) ziaRow.get("ACTION_DATE");
                String timeToDisplay = getTimeToDisplay(actionDate);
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
                    // For purchase orders entity_id becomes the numeric POCUSTOMID after the link
                    // has used the internal id; new Long throws when that custom id is not
                    // numeric.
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
                propsJSON.put("mail_content", ziaRow.get("MAILCONTENT").toString());
                propsJSON.put("predicted_action", ziaRow.get("PREDICTION"));
                propsJSON.put("helpdesk_Url", url);
                arr.put(propsJSON);
                // startindex counts the rows served; with start 21 and five rows left of 25 it
                // ends at 26, and 26 - 1 >= 25 ends paging below.
                startindex++;
                logger.log(Level.FINE, "startindex after::{0}", startindex);
            }
            // An empty read also sets the total to 0, so total_count reports 0 and has_more_rows
            // is false.
            if (ziaNotificationDO.isEmpty()) {
                totalPrediction = 0;
                hasMoreRows = false;
            }
        }
        // Also covers the case of no ids at all: 1 - 1 >= 0 makes has_more_rows false.
        if ((startindex - 1) >= totalPrediction) {
            hasMoreRows = false;
        }
        returnJSON.put("zia_notifications", arr);
        if(listinfo.has("get_total_count")){
            returnJSON.put("total_count", totalPrediction);
        }
        returnJSON.put("has_more_rows", hasMoreRows);
        returnJSON.put("no_of_objects", arr.length());
        logger.log(Level.FINE, "return json approval::{0}", returnJSON);
        return returnJSON;
    }

    /**
     * Reopen counterpart served from the user's reopen id list with a default page size of 5.
     * Paging uses a query Range from startindex instead of slicing ids, the subject comes from the
     * joined WorkOrder row, and the mail id is the sender's e-mail address.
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
                    // With a search the query is limited to the user's ids on that work order;
                    // only the entity field is read from the criteria.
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
                    DataObject totalDO = AIUtil.getUnverifiedReopenDO().getDataObject("ZIA_ReopenPrediction", sql.getCriteria());
                    if (!totalDO.isEmpty()) {
                        totalPrediction = totalDO.size("ZIA_ReopenPrediction");
                    }
                }
                // A start of 0 or below sets no range, so the whole id list is read.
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
                mailId = ServiceDeskUtil.getInstance().getUserEMailID(sender);
                String timeToDisplay = getTimeToDisplay(actionDate);
                Criteria reqCri = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), entity, 0);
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


	

	/**
	 * Reads a dataset file for display and returns label_1 and label_2, plus label_3 for approval,
	 * each as {data, size}. Properties files contribute keys that start with display and end in
	 * .1, .0 or .2; other files contribute lines "<one character>;<text>". Each label is sorted
	 * case-insensitively, exact duplicates are dropped, and the texts are joined with newlines
	 * plus a trailing one and URL-encoded. A missing file gives an empty object.
	 */
	public static JSONObject getDisplayData(String dataFor, String prediction, String language) throws Exception {
		JSONObject defaultData = new JSONObject();
		ArrayList<String> label1List = new ArrayList<String>(), label2List = new ArrayList<String>(), label3List = new ArrayList<String>();
		String filePath = ServiceDeskUtil.getInstance().getServerHomeDir() + File.separator + "ZIA" + File.separator + "dataset" + File.separator;
		if (prediction.equalsIgnoreCase("approvalprediction")) {
			// Only approval files sit in the approval subfolder.
			filePath += "approval"+File.separator;
		}
		String fileName = getDatasetFileName(prediction,dataFor,language);
		filePath += fileName;
		if (new File(filePath).exists()) {
			if (fileName.endsWith(".properties")) {
                Properties properties = new Properties();
                try (FileInputStream fileInputStream = new FileInputStream(filePath)) {
                    properties.load(fileInputStream);
                }

                Set<String> datasetKeys = properties.stringPropertyNames();
                for (String datasetKey : datasetKeys) {
                    String datasetValue = properties.getProperty(datasetKey);
                    if(datasetKey.startsWith("display")) {
                        if(datasetKey.endsWith(".1")) {
                            label1List.add(datasetValue);
                        } else if (datasetKey.endsWith(".0")) {
                            label2List.add(datasetValue);
                        } else if (datasetKey.endsWith(".2")) {
                            label3List.add(datasetValue);
                        }
                    }
                }
            } else {
			FileReader reader = new FileReader(filePath);
			BufferedReader bufferedReader = new BufferedReader(reader);
			try {
				String line;
				while ((line = bufferedReader.readLine()) != null) {
					// The length check keeps charAt(1) safe for one-character lines; lines without
					// a single-character label are skipped.
					if (!line.trim().equals("") && line.length() > 1 && line.charAt(1) == ';') {
							String[] word = line.split(";", 2); // separate value and display
							String key = word[1].trim();
							String value = word[0];
							if (value.equals("1")) {
								label1List.add(key);
							}
							else if (value.equals("0")) {
								label2List.add(key);
							}
							else if(value.equals("2")) {
								label3List.add(key);
							}
					}
				}
			} catch (Exception e) {
				logger.log(Level.SEVERE, "Error in reading display data file", e);
			} finally {
				reader.close();
				bufferedReader.close();
			}
            }
			// Sorting ignores case but distinct() compares exactly, so "Yes" and "yes" both
			// remain, next to each other.
			Collections.sort(label1List,String.CASE_INSENSITIVE_ORDER);
			Collections.sort(label2List,String.CASE_INSENSITIVE_ORDER);
			Collections.sort(label3List,String.CASE_INSENSITIVE_ORDER);
			List<String> label1Disticnt = label1List.stream().distinct().collect(Collectors.toList());
			List<String> label2Disticnt = label2List.stream().distinct().collect(Collectors.toList());
			String label1Collect = label1Disticnt.stream().collect(Collectors.joining("\n"));
			label1Collect = label1Collect.concat("\n");
			// For ["a b", "c"] the joined text "a b\nc\n" encodes to a+b%0Ac%0A and the replace
			// makes it a%20b%0Ac%0A; a literal + in a text was already encoded as %2B and is not
			// touched.
			label1Collect = URLEncoder.encode(label1Collect, "UTF-8");
			label1Collect = (StringUtil.getInstance()).replaceSomeString(label1Collect, "+", "%20");
			JSONObject dataSet = new JSONObject();
			dataSet.put("data", label1Collect);
			dataSet.put("size", label1Disticnt.size());
			defaultData.put("label_1", dataSet);
			String label2Collect = label2Disticnt.stream().collect(Collectors.joining("\n"));
			label2Collect = label2Collect.concat("\n");
			label2Collect = URLEncoder.encode(label2Collect, "UTF-8");
			label2Collect = (StringUtil.getInstance()).replaceSomeString(label2Collect, "+", "%20");
			JSONObject dataSet1 = new JSONObject();
			dataSet1.put("data", label2Collect);
			dataSet1.put("size", label2Disticnt.size());
			defaultData.put("label_2", dataSet1);

			// label3List is filled for any action, but label_3 is returned only for approval.
			if (prediction.equalsIgnoreCase("approvalprediction")) {
				List<String> label3Disticnt = label3List.stream().distinct().collect(Collectors.toList());
				String label3Collect = label3Disticnt.stream().collect(Collectors.joining("\n"));
				label3Collect = label3Collect.concat("\n");
				label3Collect = URLEncoder.encode(label3Collect, "UTF-8");
				label3Collect = (StringUtil.getInstance()).replaceSomeString(label3Collect, "+", "%20");
				dataSet = new JSONObject();
				dataSet.put("data", label3Collect);
				dataSet.put("size", label3Disticnt.size());
				defaultData.put("label_3", dataSet);
			}
		}
		return defaultData;
	}
	
	/**
	 * Collects display and custom data for the prediction. Approval returns one entry per
	 * supported language, only English without a localization license, plus the
	 * verified-emailapproval custom data; if the language map is empty a single English entry is
	 * built. Any other prediction returns its display file under defaultdata.
	 */
	public static JSONObject getDataToDisplay(String prediction) throws Exception{
		JSONObject resultObj=new JSONObject();
		boolean multiLingualLicense  = ResourcesUtil.getInstance().isLocalizationSupported();
		if (prediction.equalsIgnoreCase("approvalprediction")) {		
			if(!AIConstants.MLAP_SUPPORTED_LANGUAGES.isEmpty()){
				for(String language : AIConstants.MLAP_SUPPORTED_LANGUAGES.values()){
					// Without multilingual support only the language named english, in any case,
					// is included.
					if(multiLingualLicense || "english".equalsIgnoreCase(language)){
						JSONObject customDataObj = getDisplayData("custom", prediction, language);
						JSONObject displayDataObj = getDisplayData("display", prediction, language);
						JSONObject displayCustomOject=new JSONObject();
						displayCustomOject.put("customdata", customDataObj);
						displayCustomOject.put("displaydata", displayDataObj);
						resultObj.put(language, displayCustomOject);
					}
				}				
			}else {
				JSONObject displayObj=new JSONObject();
				displayObj.put("customdata", getDisplayData("custom", prediction, "English"));
				displayObj.put("displaydata", getDisplayData("display", prediction, "English"));			
				resultObj.put("English", displayObj);
			}
			JSONObject verifiedDataObj = getDisplayData("custom", prediction, "verified-emailapproval");	
			JSONObject verifiedData=new JSONObject();
			verifiedData.put("customdata", verifiedDataObj);
			resultObj.put("verified-emailapproval", verifiedData);		
		}else {			
			// A null language works here because only approval file names use the language.
			JSONObject displayData = getDisplayData("display", prediction, null);
			resultObj.put("defaultdata", displayData);			
		}
		return resultObj;
	}

	/**
	 * Sets ACTION_ENABLED of the approvalprediction module row to option as given; nothing happens
	 * when no such row exists.
	 */
	public static void updateApprovalPrediction(String option) throws Exception {
		Criteria aiCri = new Criteria(Column.getColumn("AI_Module", "ACTIONNAME"), "approvalprediction", 0);
		DataObject moduleDO = ResourcesUtil.getInstance().get("AI_Module", aiCri);
		if (!moduleDO.isEmpty()) {
			Row modRow = moduleDO.getRow("AI_Module", aiCri);
			modRow.set("ACTION_ENABLED", option);
			moduleDO.updateRow(modRow);
			ResourcesUtil.getInstance().update(moduleDO);
			logger.log(Level.INFO, "prediction updated successfully");
		}
	}

	/**
	 * Turns the acknowledgement setting off only when it is currently "true"; any other value is
	 * left as it is.
	 */
	public static void disableApprovalAcknowledgementNotification() throws Exception {
		String enableAcknowledgeNotification = GlobalConfigUtil.getInstance().getGlobalConfigValue("EnableAcknowledgeMentNotification","ApprovalEmailReplyAction");
		if ("true".equals(enableAcknowledgeNotification)) {
			GlobalConfigUtil.getInstance().updateGlobalConfigValue("EnableAcknowledgeMentNotification","ApprovalEmailReplyAction", "false");
		}
		
	}

	/**
	 * Returns the enabled state as the strings "true" or "false".
	 */
	public static String getApprovalPrediction() throws Exception {
		Boolean isEnabled = AIModuleDAO.getInstance().isZiaActionEnabled("general","approvalprediction");
		if (isEnabled) {
			return "true";
		} else {
			return "false";
		}
	}
	
	/**
	 * Maps a lower-case module name to its history table and column names; any other name returns
	 * null. The double-brace blocks create anonymous JSONObject subclasses filled in their
	 * initialisers.
	 */
	private static JSONObject getHistoryColumnObject(String module) {
		JSONObject historyColumnObject = null;
		switch (module) {
			case "request":
				historyColumnObject = new JSONObject(){{
					put("table", "WorkOrderHistory");
					put("entityId", "WORKORDERID");
					put("operationOwnerId", "OPERATIONOWNERID");
					put("operationTime", "OPERATIONTIME");
					put("operation", "OPERATION");
					put("historyId", "HISTORYID");
				}};
				break;
			case "change":
				historyColumnObject = new JSONObject(){{
					put("table", "ChangeHistory");
					put("entityId", "CHANGEID");
					put("operationOwnerId", "OPERATIONOWNERID");
					put("operationTime", "OPERATIONTIME");
					put("operation", "OPERATION");
					put("historyId", "HISTORYID");
				}};
				break;
			case "release":
				historyColumnObject = new JSONObject(){{
					put("table", "ReleaseHistory");
					put("entityId", "RELEASEID");
					put("operationOwnerId", "OPERATIONOWNERID");
					put("operationTime", "OPERATIONTIME");
					put("operation", "OPERATION");
					put("historyId", "HISTORYID");
				}};
				break;
			case "purchaseorder":
				historyColumnObject = new JSONObject(){{
					put("table", "POHistory");
					put("entityId", "PURCHASEORDERID");
					put("operationOwnerId", "OPERATIONOWNERID");
					put("operationTime", "OPERATIONTIME");
					put("operation", "OPERATION");
					put("historyId", "HISTORYID");
				}};
				break;
			case "purchaserequest":
				historyColumnObject = new JSONObject(){{
					put("table", "PRHistory");
					put("entityId", "REQUESTID");
					put("operationOwnerId", "OPERATIONOWNERID");
					put("operationTime", "OPERATIONTIME");
					put("operation", "OPERATION");
					put("historyId", "HISTORYID");
				}};
				break;
		}

		return historyColumnObject;
	}

	/**
	 * Adds one history row for the entity and returns its HISTORYID as read from the row after the
	 * add, which the diff rows then reference.
	 */
	private static Long createHistoryRow(String module,Long entityId, Long loggedInUser, String operation) throws Exception{
		JSONObject historyColumnObject = getHistoryColumnObject(module);
		DataObject historyDO = ResourcesUtil.getInstance().constructDataObject();
		Row historyRow = new Row(historyColumnObject.getString("table"));
		historyRow.set(historyColumnObject.getString("entityId"), entityId);
		historyRow.set(historyColumnObject.getString("operationOwnerId"), loggedInUser);
		historyRow.set(historyColumnObject.getString("operationTime"), System.currentTimeMillis());
		historyRow.set(historyColumnObject.getString("operation"), operation);
		historyDO.addRow(historyRow);
		DataAccessUtil.getInstance().add(historyDO);
		return historyRow.getLong(historyColumnObject.getString("historyId"));	
	}

	/**
	 * Diff-table counterpart; only purchaseorder and purchaserequest carry an operation column.
	 */
	private static JSONObject getHistoryDiffColumnObject(String module) {
		JSONObject historyDiffColumnObject = null;
		switch (module) {
			case "request":
				historyDiffColumnObject = new JSONObject(){{
					put("table", "WorkOrderHistoryDiff");
					put("columnName", "COLUMNNAME");
					put("currentValue", "CURRENT_VALUE");
					put("historyId", "HISTORYID");
				}};
				break;
			case "change":
				historyDiffColumnObject = new JSONObject(){{
					put("table", "ChangeHistoryDiff");
					put("columnName", "COLUMNNAME");
					put("currentValue", "CURRENT_VALUE");
					put("historyId", "HISTORYID");
				}};
				break;
			case "release":
				historyDiffColumnObject = new JSONObject(){{
					put("table", "ReleaseHistoryDiff");
					put("columnName", "COLUMNNAME");
					put("currentValue", "CURRENT_VALUE");
					put("historyId", "HISTORYID");
				}};
				break;
			case "purchaseorder":
				historyDiffColumnObject = new JSONObject(){{
					put("table", "POHistoryDiff");
					put("operation", "OPERATION");
					put("columnName", "COLUMNNAME");
					put("currentValue", "CURRENT_VALUE");
					put("historyId", "HISTORYID");
				}};
				break;
			case "purchaserequest":
				historyDiffColumnObject = new JSONObject(){{
					put("table", "PRHistoryDiff");
					put("operation", "OPERATION");
					put("columnName", "COLUMNNAME");
					put("currentValue", "CURRENT_VALUE");
					put("historyId", "HISTORYID");
				}};
				break;
		}

		return historyDiffColumnObject;
	}

	private static Row createHistoryDiffRow(String module, String operation, String colname, String value, Long historyId) {
        JSONObject historyDiffColumnObject = getHistoryDiffColumnObject(module);
		Row historyDiffRow = new Row(historyDiffColumnObject.getString("table"));
		historyDiffRow.set(historyDiffColumnObject.getString("columnName"), colname);
		historyDiffRow.set(historyDiffColumnObject.getString("currentValue"), value);
		historyDiffRow.set(historyDiffColumnObject.getString("historyId"), historyId);
		// optString gives an empty string for an absent key, so only purchase order and purchase
		// request diff rows get OPERATION.
		String operationColumn = historyDiffColumnObject.optString("operation");
		if (!operationColumn.isEmpty()){
			historyDiffRow.set(operationColumn, operation);
		}
		return historyDiffRow;
	}

	/**
	 * Writes a history entry for a verification on any of the five modules, with diff rows for the
	 * mail content, the predicted action and what the user verified it as, plus the verified
	 * action when one is given. Absent optional fields are stored as empty strings.
	 */
	public static void updateVerificationHistory(JSONObject verifyJSON) throws Exception{
		Long loggedInUser = ServiceDeskUtil.getInstance().getUserId();
		// Lower-cased to match the switch keys of the column helpers; PurchaseOrder becomes
		// purchaseorder.
		String module = verifyJSON.getString("module").toLowerCase();
		Long entityId = verifyJSON.getLong("entityid");
		String operation = verifyJSON.optString("operation");
		String content = verifyJSON.optString("mailcontent");
		String prediction = verifyJSON.optString("prediction");
		String verifiedas = verifyJSON.optString("verifiedas");
		String verifiedAction = verifyJSON.optString("verifiedAction");

		Long historyId = createHistoryRow(module, entityId, loggedInUser, operation);
		DataObject historyDiffDO = ResourcesUtil.getInstance().constructDataObject();
		historyDiffDO.addRow(createHistoryDiffRow(module, operation, "APPROVAL_MAIL_CONTENT", content, historyId));
		historyDiffDO.addRow(createHistoryDiffRow(module, operation, "ZIA_PREDICTED_AS", prediction, historyId));
		historyDiffDO.addRow(createHistoryDiffRow(module, operation, "USER_VERIFIED_AS", verifiedas, historyId));
		if (!verifiedAction.isEmpty()){
			historyDiffDO.addRow(createHistoryDiffRow(module, operation, "USER_VERIFIED_ACTION", verifiedAction, historyId));
		}
		DataAccessUtil.getInstance().add(historyDiffDO);
	}

	/**
	 * Checks whether new label texts plus the texts already in the action's custom file are
	 * balanced: the smaller label must be at least 40 percent of the total in integer percent.
	 * With 3 and 7 texts the smaller share is 30, so false; with 4 and 6 it is 40, so true.
	 */
	public static Boolean isBalancedData(JSONArray label1JSON, JSONArray label2JSON, String action) throws Exception{
		logger.log(Level.FINE, "inside arr balanced data::app::{0}::rej::{1}",new Object[] {label1JSON,label2JSON});
		JSONObject dataObj = getWizardContent(action);
		JSONArray customLabel1 = new JSONArray();
		JSONArray customLabel2 = new JSONArray();
		if(dataObj.has("label_1_array")) {
			customLabel1 = dataObj.getJSONArray("label_1_array");
		}
		if(dataObj.has("label_2_array")) {
			customLabel2 = dataObj.getJSONArray("label_2_array");
		}
		logger.log(Level.FINE, "customLabel1::{0}::customLabel2{1}::",new Object[] {customLabel1,customLabel2});
		int label1Count = label1JSON.length() + customLabel1.length();
		int label2Count = label2JSON.length() + customLabel2.length();
		logger.log(Level.INFO, "label 1 count::{0}::label 2 count::{1}",new Object[] {label1Count,label2Count});
		int mincount = label1Count;
		int totaldata = label1Count + label2Count;
		if (label2Count < label1Count) {
			mincount = label2Count;
		}
		logger.log(Level.INFO, "mincount::{0}",mincount);
		// Integer division truncates, so 39.9 percent counts as 39 and fails the threshold.
		int minpercen = (mincount * 100) / totaldata;
		logger.log(Level.INFO, "minper::{0}",minpercen);
		if (minpercen < 40) {
			return false;
		}
		return true;
	}

	/**
	 * Same 40 percent rule on two label maps, counting their keys.
	 */
	public static Boolean isBalancedData(JSONObject label1JSON, JSONObject label2JSON) throws Exception{
		logger.log(Level.INFO, "inside balanced data::");
		int mincount = label1JSON.length();
		int totaldata = label1JSON.length() + label2JSON.length();
		if (label2JSON.length() < label1JSON.length()) {
			mincount = label2JSON.length();
		}
		logger.log(Level.INFO, "mincount::{0}",mincount);
		int minpercen = (mincount * 100) / totaldata;
		logger.log(Level.INFO, "minper::{0}",minpercen);
		if (minpercen < 40) {
			return false;
		}
		return true;
	}

	/**
	 * True when the module has an active model whose id names an existing path under the root
	 * ZIA/output folder.
	 */
	public static boolean modelAvailable(String action, Long moduleId) throws Exception {
		boolean modelAvailable = false;
		String model = null;

		ZIAModel ziaModel = ZIAModelDAO.getInstance().getActiveModel(moduleId);
		if (ziaModel != null) {
			model = ziaModel.getModelId();
		}
		
		if (model != null) {
			String modelPath = SDDataManager.getInstance().getRootDir() + File.separator + "ZIA" + File.separator + "output" + File.separator + model;
			logger.log(Level.INFO, "modelpath::{0}",modelPath);
			File mfile = new File(modelPath);
			logger.log(Level.INFO, "file exists::{0}",mfile);
			if (mfile.exists()) {
				modelAvailable = true;
			}
		}
		return modelAvailable;
	}


	/**
	 * Tells whether the prediction has never been switched on. Approval and reopen read the
	 * *_enabled_once properties, and an absent one parses as false, so it counts as never enabled;
	 * other predictions count as never enabled when their request module is off and has no default
	 * model.
	 */
	public static Boolean isZiaActionNotYetEnabled(String prediction) throws Exception {
		
		if (prediction.equalsIgnoreCase("approvalprediction")) {
			return !Boolean.parseBoolean(getAIProperty("approval_prediction_enabled_once"));
		}else if (prediction.equalsIgnoreCase("reopenprediction")) {
			return !Boolean.parseBoolean(getAIProperty("reopen_prediction_enabled_once"));			
		}else {
				AIModule aiModule = AIModuleDAO.getInstance().getModule("request", prediction);				
				Boolean isActionEnabled = aiModule.getActionEnabled();
				String defaultModel = ZIAModelDAO.getInstance().getDefaultModelID(prediction,aiModule.getId());
				logger.log(Level.INFO, "action enabled:::{0}::def model::{1}",new Object[] {isActionEnabled,defaultModel});								
				if (!isActionEnabled && defaultModel == null) {
					return true;
				}
				return false;				
		}		
	}
	
	/**
	 * True when no fallback model exists: for approval, when ApprovalPrediction reports no merged
	 * label data for the current portal, with a Throwable counted as absent; for others, when the
	 * request module of the action is disabled and its model file is missing.
	 */
	public static Boolean isBackupModelNotAvailable(String prediction) throws Exception {		
		if (prediction.equalsIgnoreCase("approvalprediction")) {			
			// get the current portal id
			long portalId = MDHThreadLocal.getHelpdesk();
			boolean isModelPresentInCache = false;
			try {
				isModelPresentInCache = ApprovalPrediction.getInstance().isMergedLabelDataPresentForPortal(portalId);
			} catch (Throwable t){
				logger.log(Level.SEVERE,"Error in checking if merged label data is present for portal in approval prediction", t);
			}
			return !isModelPresentInCache;
		}else {
			AIModule aiModule = AIModuleDAO.getInstance().getModule("request", prediction);
			Boolean isActionEnabled = aiModule.getActionEnabled();
			Boolean modelAvailable = modelAvailable(aiModule.getAction(),aiModule.getId());
			logger.log(Level.INFO, "action enabled:::{0}::model available::{1}",new Object[] {isActionEnabled,modelAvailable});			
			if (!isActionEnabled && !modelAvailable) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Builds a dataset file name from action, type and language, using the thread's portal in
	 * custom names. Default files are shared; approval custom files carry the language suffix and
	 * portal, or form the portal's verified-emailapproval file; reopen custom files get a portal
	 * suffix only outside the default portal. Other types give the display properties for approval
	 * and the reopen custom file otherwise. English approval custom data in portal P gives
	 * customized-emailapproval-P.csv.
	 */
	public static String getDatasetFileName(String action, String datasetType, String languageOfDataset) {
		String fileName;

		Long currentPortal = MDHThreadLocal.getHelpdesk();
		Boolean isDefaultPortal = MDHSettings.getInstance().isDefaultHelpdesk(currentPortal);

		if(datasetType.equals("default")){
			if(action.equalsIgnoreCase("approvalprediction")){
				fileName = "default-emailapproval.csv";
			} else{
				fileName= "default-reopen.csv";
			}
		} else if(datasetType.equals("custom")){
			if(action.equalsIgnoreCase("approvalprediction")){
				// A null language with custom approval falls into the verified file name as well.
				if(languageOfDataset != null && !languageOfDataset.equals("verified-emailapproval")){
					fileName = "customized-emailapproval"+getLanguageSuffix(languageOfDataset)+"-"+currentPortal+".csv";
				} else{
					fileName = "verified-emailapproval-"+currentPortal+".csv";
				}
			} else{
				fileName = "customized-reopen.csv";
				// The default portal keeps the unsuffixed reopen file name; every other portal
				// gets its own.
				if (!isDefaultPortal){
					fileName = "customized-reopen-"+currentPortal+".csv";
				}
			}
		} else{
			if(action.equalsIgnoreCase("approvalprediction")){
				fileName = "default-emailapproval"+getLanguageSuffix(languageOfDataset)+".properties";
			} else{
				fileName= "customized-reopen.csv";
				if (!isDefaultPortal){
					fileName = "customized-reopen-"+currentPortal+".csv";
				}
			}
		}

		return fileName;
	}



    /**
     * To set/ delete the data balanced status
     * @param propValue
     * @param action
     * @throws Exception
     */
    public static void setDataBalancedStatus(String propValue, String action) throws Exception {
        // Only reopenprediction is handled; other actions do nothing. "delete" removes
        // BALANCED_REOPEN when present and notifies with zia-reopen-balanced, since only "false"
        // maps to the imbalanced type; other values are stored in the property, notified, and also
        // put under zia_balanced_data in the SDPThreadLocal map.
        if ("reopenprediction".equalsIgnoreCase(action)) {
            String propName = "BALANCED_REOPEN";

            if ("delete".equalsIgnoreCase(propValue)) {
                if (getAIProperty(propName) != null) {
                    Criteria crit = new Criteria(Column.getColumn("AI_Properties", "PROPNAME"), propName, QueryConstants.EQUAL);
                    ResourcesUtil.getInstance().delete(crit);
                    updateStatusInTechSpace(propValue, action);
                }
            } else {
                Criteria crit = new Criteria(Column.getColumn("AI_Properties", "PROPNAME"), propName, QueryConstants.EQUAL);
                DataObject dobj = ResourcesUtil.getInstance().get("AI_Properties", crit);
                if (!dobj.isEmpty()) {
                    Row row = dobj.getRow("AI_Properties");
                    row.set("PROPVALUE", propValue);
                    dobj.updateRow(row);
                    ResourcesUtil.getInstance().update(dobj);
                } else {
                    DataObject aiDO = ResourcesUtil.getInstance().constructDataObject();
                    Row aiRow = new Row("AI_Properties");
                    aiRow.set("PROPNAME", propName);
                    aiRow.set("PROPVALUE", propValue);
                    aiDO.addRow(aiRow);
                    ResourcesUtil.getInstance().add(aiDO);
                }
                updateStatusInTechSpace(propValue, action);

                // A fresh map is created when the thread has none, so the value is reachable from
                // the current thread afterwards.
                HashMap threadLocalMap = SDPThreadLocal.get();
                if (threadLocalMap == null) {
                    threadLocalMap = new HashMap();
                }

                threadLocalMap.put("zia_balanced_data", propValue);
                SDPThreadLocal.set(threadLocalMap);
            }
        }
    }

    /**
     * Posts a DynamicNotifications row about the action's status to every logged-in technician who
     * is an SD admin, then refreshes the notification cache. The type is zia-app- or zia-reopen-
     * followed by balanced or imbalanced, imbalanced only for "false", or zia-category- or
     * zia-template- followed by propValue, such as zia-template-training. Failures are logged and
     * never thrown.
     */
    public static void updateStatusInTechSpace(String propValue, String action) {
        try {
            String notify_type;
            AIModule aiModule;
            if (action.equalsIgnoreCase("approvalprediction")) {
                notify_type = "zia-app-balanced";
                if (propValue.equalsIgnoreCase("false")) {
                    notify_type = "zia-app-imbalanced";
                }
                aiModule = AIModuleDAO.getInstance().getModule("general", "approvalprediction");
            } else if (action.equalsIgnoreCase("reopenprediction")) {
                notify_type = "zia-reopen-balanced";
                if (propValue.equalsIgnoreCase("false")) {
                    notify_type = "zia-reopen-imbalanced";
                }
                aiModule = AIModuleDAO.getInstance().getModule("request", "reopenprediction");
            } else {
                notify_type = action.equalsIgnoreCase("categoryprediction") ? "zia-category-" + propValue : "zia-template-" + propValue;
                aiModule = AIModuleDAO.getInstance().getModule("request", action);
            }
            DataObject dObject = DataAccessUtil.getInstance().constructDataObject();
            Row rowObj = new Row("DynamicNotifications");
            rowObj.set("MODULE", "Zia");
            rowObj.set("MODULEID", aiModule.getId());
            rowObj.set("NOTIFY_TYPE", notify_type);
            rowObj.set("NOTIFY_TIME", System.currentTimeMillis());
            // Falls back to the system user as owner when no user id is available on this thread.
            Long ownerID = HdServiceDeskUtil.getInstance().getUserId();
            if (ownerID == null) {
                ownerID = HdServiceDeskUtil.getInstance().getSystemUser();
            }
            rowObj.set("OWNERID", ownerID);
            dObject.addRow(rowObj);
            ArrayList<String> intimate_tech_list = NotificationUtil.getInstance().getLoggedInTechinicans();
            for (String tech : intimate_tech_list) {
                // Logged-in ids arrive as strings and are converted for the role check and the
                // recipient row.
                if (ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin", new Long(tech))) {
                    rowObj = new Row("UserNotifications");
                    rowObj.set("DYNAMICNOTIFICATIONID", dObject.getFirstRow("DynamicNotifications").get("DYNAMICNOTIFICATIONID"));
                    rowObj.set("USERID", Long.valueOf(tech));
                    dObject.addRow(rowObj);
                }
            }
            DataObject addedDO = DataAccessUtil.getInstance().add(dObject);
            if (addedDO.containsTable("DynamicNotifications")) {
                NotificationOperationHandler.getInstance().updateUserNotificationsCache(addedDO);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while updating status in techspace", e);
        }
    }

    /**
     * Create zia history rows for workorder (request)
     * 
     * @param id to identify the target request
     * @param userId the modified user to be updated
     * @param operation to specify the event type to be stored
     * @param description to be stored in the History table
     * @throws Exception
     */
    public static Row createZiaHistory(Long id, Long userId, String operation, String description) throws Exception {
        // The row is built by WorkOrderUtil from the given values, saved on its own and returned.
        logger.log(Level.INFO, "inside create zia history::");
        DataObject historyDO = ResourcesUtil.getInstance().constructDataObject();
        Row hisRow = WorkOrderUtil.getInstance().createHistoryRow(id, userId, operation, description);
        logger.log(Level.FINE, "historyrow::{0}", hisRow);
        historyDO.addRow(hisRow);
        DataAccessUtil.getInstance().add(historyDO);
        return hisRow;
    }

    /**
     * Create zia history rows for workorder (request)
     * 
     * @param id to identify the target request
     * @param userId the modified user to be updated
     * @param operation to specify the event type to be stored
     * @throws Exception
     */
    public static Row createZiaHistory(Long id, Long userId, String operation) throws Exception {
        return createZiaHistory(id, userId, operation, "Predicted by Zia");
    }

    /**
     * All AI_TrainingJob rows, cached under ZIA_TRAINING_JOB against that table.
     */
    public static DataObject getTrainingJobDO() throws Exception {
        List tableNames = new ArrayList();
        tableNames.add("AI_TrainingJob");
        DataObject trainingjobDO = (DataObject) CacheUtil.getFromCache("ZIA_TRAINING_JOB");
        if (trainingjobDO == null) {
            trainingjobDO = DataAccessUtil.getInstance().get("AI_TrainingJob", (Criteria) null);
            CacheUtil.addToCache("ZIA_TRAINING_JOB", trainingjobDO, tableNames);
        }
        return trainingjobDO;
    }

    /**
     * Sends to every logged-in technician; a failure to get the list is logged and nothing is
     * sent.
     */
    public static void sendNotificationToLoggedInTech(JSONObject messageJson, String notificationType) {
        try {
            ArrayList<String> intimate_tech_list = NotificationUtil.getInstance().getLoggedInTechinicans();
            sendNotificationToLoggedInTech(messageJson, notificationType, intimate_tech_list);
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while getting Logged in Technicians", ex);
        }
    }

    /**
     * Pushes a real-time message about a prediction event to the given technicians, only when
     * show_unverified_notifications is true. The message gets a localized text, the verifying user
     * for zia_action_verify, and fresh unverified counts per technician. A technician is skipped
     * without the module's view role or ZiaVerifier, or when scoping hides the request, change or
     * release.
     */
    public static void sendNotificationToLoggedInTech(JSONObject messageJson, String notificationType, ArrayList<String> intimate_tech_list) {
        try {
            Boolean canShowZiaIcon = Boolean.valueOf(getAIProperty("show_unverified_notifications"));
            if (canShowZiaIcon) {
                HashMap<String, String> roleMap = new HashMap(4);
                // Keys are capitalised, so the module in messageJson must use this exact spelling
                // for the role lookup to find a role.
                roleMap.put("Request", "ViewRequests");
                roleMap.put("Change", "ViewChanges");
                roleMap.put("Release", "ViewReleases");
                roleMap.put("PurchaseOrder", "ViewPurchaseOrder");
                roleMap.put("PurchaseRequest", "ViewPR");
                SDResourceBundle bnd = SDResourceBundle.getDefaultLocaleResourceBundle();
                String userID = null;

                String ziaAction = "zia.approval.label";
                if ("reopenprediction".equalsIgnoreCase(messageJson.optString("action"))) {
                    ziaAction = "zia.reopen.label";
                }
                ziaAction = bnd.getString(ziaAction);

                if (notificationType.equals("zia_action_performed")) {
                    messageJson.put("message", bnd.getString("zia.collaboration.actiontaken.msg", new String[]{ ziaAction }));
                } else if (notificationType.equals("zia_action_verify")) {
                    messageJson.put("message", bnd.getString("zia.collaboration.verify.msg", new String[]{ ziaAction }));

                    JSONObject verified_by = new JSONObject();
                    Long userId = HdServiceDeskUtil.getInstance().getUserId();
                    // userID is set only for verify messages and is passed along with every
                    // message sent below.
                    userID = userId.toString();
                    verified_by.put("id", userId);
                    verified_by.put("name", ServiceDeskUtil.getInstance().getUserName(userId));

                    messageJson.put("verified_by", verified_by);
                }
                messageJson.put("portal_id", MDHThreadLocal.getHelpdesk());

                String module = messageJson.getString("module");
                Long entityID = messageJson.getLong("entityid");
                logger.log(Level.INFO, "intimate_tech_list::{0}", intimate_tech_list);
                ArrayList<String> sent_tech_list = new ArrayList();
                for (String techID : intimate_tech_list) {
                    Long techIdL = Long.valueOf(techID);
                    if (HdServiceDeskUtil.getInstance().isUserContainsRole(roleMap.get(module), techIdL) && HdServiceDeskUtil.getInstance().isUserContainsRole("ZiaVerifier", techIdL)) {
                        ArrayList tech = new ArrayList();
                        tech.add(techID);
                        int unverified_global = 0;
                        int unverified_entity = 0;
                        if (module.equalsIgnoreCase("request")) {
                            SelectQuery query = new SelectQueryImpl(Table.getTable("WorkOrder"));
                            query.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
                            query.setCriteria(new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), entityID, QueryConstants.EQUAL));
                            WorkOrderUtil.getInstance().applyRequestScoping(query, techIdL);
                            DataObject dataObject = ResourcesUtil.getInstance().get(query);
                            if (dataObject.isEmpty()) {
                                continue;
                            }
                        } else if (module.equalsIgnoreCase("change")) {
                            SelectQuery query = new SelectQueryImpl(Table.getTable("ChangeDetails"));
                            query.addSelectColumn(Column.getColumn("ChangeDetails", "CHANGEID"));
                            Criteria siteAndGroupCrit = ChangeManagementUtil.getInstance().getSiteAndGroupRestrictionCriteriaForChange("-2", null, true, techIdL);
                            query.setCriteria(new Criteria(Column.getColumn("ChangeDetails", "CHANGEID"), entityID, QueryConstants.EQUAL).and(siteAndGroupCrit));
                            DataObject dataObject = ResourcesUtil.getInstance().get(query);
                            if (dataObject.isEmpty()) {
                                continue;
                            }
                        } else if (module.equalsIgnoreCase("release")) {
                            SelectQuery query = new SelectQueryImpl(Table.getTable("ReleaseDetails"));
                            query.addSelectColumn(Column.getColumn("ReleaseDetails", "RELEASEID"));
                            query.setCriteria(new Criteria(Column.getColumn("ReleaseDetails", "RELEASEID"), entityID, QueryConstants.EQUAL));
                            ReleaseAuthUtil.getInstance().applyScopingRulesForSelectQuery(query, techIdL);
                            DataObject dataObject = ResourcesUtil.getInstance().get(query);
                            if (dataObject.isEmpty()) {
                                continue;
                            }
                        }

                        // Approval counts are always included; for requests the reopen counts of
                        // the same work order are added to both totals, while other modules add
                        // only the global reopen count.
                        JSONObject appCountObj = getNotificationsCount(module, entityID, "approvalprediction", Long.valueOf(techID));
                        unverified_entity = appCountObj.getInt("entity_count");
                        unverified_global = appCountObj.getInt("global_count");
                        if (module.equalsIgnoreCase("request")) {
                            JSONObject reopenCountObj = getNotificationsCount(module, entityID, "reopenprediction", Long.valueOf(techID));
                            unverified_entity += reopenCountObj.getInt("entity_count");
                            unverified_global += reopenCountObj.getInt("global_count");

                            messageJson.put("unverified_global_reopen", reopenCountObj.getInt("global_count"));
                            messageJson.put("unverified_entity_reopen", reopenCountObj.getInt("entity_count"));
                        } else {
                            int global_reopen = getNotificationsCount(null, null, "reopenprediction", Long.valueOf(techID)).getInt("global_count");
                            messageJson.put("unverified_global_reopen", global_reopen);
                            unverified_global += global_reopen;
                        }

                        messageJson.put("unverified_global", unverified_global);
                        messageJson.put("unverified_entity", unverified_entity);

                        // messageJson is shared across technicians and its counts are overwritten
                        // for each one, so each message is built from the current values before
                        // the next technician is handled.
                        Message mesg = new Message(messageJson.toString(), 0L, null, "GeneralNotifications", notificationType, entityID.toString());
                        NotificationServlet.sendUserMessage(tech, mesg, userID);
                        sent_tech_list.add(techID);
                    }
                }
                logger.log(Level.INFO, "Zia Notification Sent Tech List: {0}", sent_tech_list);
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while sending notifications to the logged-in Technicians for Zia Action", ex);
        }
    }

    /**
     * Used to Delete the Zia Notifications which are present in the
     * ZIA_ApprovalPrediction and ZIA_ReopenPrediction tables.
     * @param dataObject
     */
    public static void deleteZiaNotification(DataObject dataObject) {
        // Looks at the UPDATE operations recorded on the DataObject and, for the first updated row
        // that ends unverified predictions of its entity, deletes those prediction rows, drops the
        // approval ones from the parent and child caches and notifies the current user with
        // zia_notifications_deleted. Requests qualify when moved to trash or when their status is
        // no longer pending; changes and releases when closed completed or cancelled; purchase
        // orders and requests when closed or canceled.
        try {
            List operations = dataObject.getOperations();
            for (Object obj : operations) {
                ActionInfo actinfo = (ActionInfo) obj;
                Row involvedRow = actinfo.getValue();

                if (involvedRow.getOperationIndex() == ActionInfo.UPDATE) {
                    String involvedTableName = involvedRow.getOriginalTableName();

                    Long entityID = null;
                    String module = null;
                    boolean isZiaNotifPresent = false;
                    Criteria criteria = null;

                    ArrayList<Criteria> criteriaList = new ArrayList();

                    if (involvedTableName.equals("WorkOrder")) {
                        entityID = involvedRow.getLong("WORKORDERID");
                        module = "Request";
                        Boolean isParent = involvedRow.getBoolean("ISPARENT");
                        // ISPARENT false is what getStatusRoleCheckForZia treats as trash; both
                        // approval and reopen predictions of the request are then removed.
                        if (!isParent) {
                            criteria = new Criteria(Column.getColumn("ZIA_ApprovalPrediction", "WORKORDERID"), entityID, QueryConstants.EQUAL);
                            isZiaNotifPresent = !getUnverifiedApprovalDO().getDataObject("ZIA_ApprovalPrediction", criteria).isEmpty();
                            if (isZiaNotifPresent) {
                                criteriaList.add(criteria);
                                deleteApprovalNotificationFromParentCache(module, entityID.longValue());
                            }

                            criteria = new Criteria(Column.getColumn("ZIA_ReopenPrediction", "WORKORDERID"), entityID, QueryConstants.EQUAL);
                            isZiaNotifPresent = !getUnverifiedReopenDO().getDataObject("ZIA_ReopenPrediction", criteria).isEmpty();
                            if (isZiaNotifPresent) {
                                criteriaList.add(criteria);
                            }
                        }
                    } else if (involvedTableName.equals("WorkOrderStates")) {
                        entityID = involvedRow.getLong("WORKORDERID");
                        module = "Request";
                        criteria = new Criteria(Column.getColumn("ZIA_ApprovalPrediction", "WORKORDERID"), entityID, QueryConstants.EQUAL);
                        isZiaNotifPresent = !getUnverifiedApprovalDO().getDataObject("ZIA_ApprovalPrediction", criteria).isEmpty();
                        Long statusID = involvedRow.getLong("STATUSID");
                        // A status change removes only approval predictions, and only when the new
                        // status is not a pending one.
                        if (isZiaNotifPresent && !HdServiceDeskUtil.getInstance().getIsPending(statusID)) {
                            criteriaList.add(criteria);
                            deleteApprovalNotificationFromParentCache(module, entityID.longValue());
                        }
                    } else if (involvedTableName.equals("ChangeDetails")) {
                        entityID = involvedRow.getLong("CHANGEID");
                        module = "Change";
                        criteria = new Criteria(Column.getColumn("ZIA_ApprovalPrediction", "CHANGEID"), entityID, QueryConstants.EQUAL);
                        isZiaNotifPresent = !getUnverifiedApprovalDO().getDataObject("ZIA_ApprovalPrediction", criteria).isEmpty();
                        if (isZiaNotifPresent) {
                            Long statusID = involvedRow.getLong("WFSTATUSID");
                            Long closeCompleted = ChangeAdminUtil.getInstance().getStatusId(ChangeAdminUtil.getInstance().getStageId("Close"), "Completed");
                            Long closeCancelled = ChangeAdminUtil.getInstance().getStatusId(ChangeAdminUtil.getInstance().getStageId("Close"), "Canceled");
                            if (statusID.equals(closeCompleted) || statusID.equals(closeCancelled)) {
                                criteriaList.add(criteria);
                                deleteApprovalNotificationFromParentCache(module, entityID.longValue());
                            }
                        }
                    } else if (involvedTableName.equals("ReleaseDetails")) {
                        entityID = involvedRow.getLong("RELEASEID");
                        module = "Release";
                        criteria = new Criteria(Column.getColumn("ZIA_ApprovalPrediction", "RELEASEID"), entityID, QueryConstants.EQUAL);
                        isZiaNotifPresent = !getUnverifiedApprovalDO().getDataObject("ZIA_ApprovalPrediction", criteria).isEmpty();
                        if (isZiaNotifPresent) {
                            Long statusID = involvedRow.getLong("STATUSID");
                            Long closeCompleted = ReleaseAdminUtil.getInstance().getStatusDetails(ReleaseAdminUtil.getInstance().getStageId(ReleaseAdminUtil.ReleaseStages.CLOSE.getInternalName()), "completed", true).getId();
                            Long closeCancelled = ReleaseAdminUtil.getInstance().getStatusDetails(ReleaseAdminUtil.getInstance().getStageId(ReleaseAdminUtil.ReleaseStages.CLOSE.getInternalName()), "cancelled", true).getId();
                            if (statusID.equals(closeCompleted) || statusID.equals(closeCancelled)) {
                                criteriaList.add(criteria);
                                deleteApprovalNotificationFromParentCache(module, entityID.longValue());
                            }
                        }
                    } else if (involvedTableName.equals("PurchaseOrder")) {
                        entityID = involvedRow.getLong("PURCHASEORDERID");
                        module = "PurchaseOrder";
                        criteria = new Criteria(Column.getColumn("ZIA_ApprovalPrediction", "PURCHASEORDERID"), entityID, QueryConstants.EQUAL);
                        isZiaNotifPresent = !getUnverifiedApprovalDO().getDataObject("ZIA_ApprovalPrediction", criteria).isEmpty();
                        if (isZiaNotifPresent) {
                            Long closedId = POUtil.getInstance().getPOStatusId("closed");
                            Long canceledId = POUtil.getInstance().getPOStatusId("canceled");
                            Long statusID = involvedRow.getLong("STATUSID");
                            if (statusID.equals(closedId) || statusID.equals(canceledId)) {
                                criteriaList.add(criteria);
                                deleteApprovalNotificationFromParentCache(module, entityID.longValue());
                            }
                        }
                    } else if (involvedTableName.equals("PurchaseRequest")) {
                        entityID = involvedRow.getLong("REQUESTID");
                        module = "PurchaseRequest";
                        criteria = new Criteria(Column.getColumn("ZIA_ApprovalPrediction", "PURCHASEREQUESTID"), entityID, QueryConstants.EQUAL);
                        isZiaNotifPresent = !getUnverifiedApprovalDO().getDataObject("ZIA_ApprovalPrediction", criteria).isEmpty();
                        if (isZiaNotifPresent) {
                            Long closedId = POUtil.getInstance().getPOStatusId("closed");
                            Long canceledId = POUtil.getInstance().getPOStatusId("canceled");
                            Long statusID = involvedRow.getLong("STATUSID");
                            if (statusID.equals(closedId) || statusID.equals(canceledId)) {
                                criteriaList.add(criteria);
                                deleteApprovalNotificationFromParentCache(module, entityID.longValue());
                            }
                        }
                    }

                    // Each criteria deletes all matching prediction rows of the entity, not just
                    // one.
                    if (criteriaList.size() > 0) {
                        for (Criteria crit : criteriaList) {
                            ResourcesUtil.getInstance().delete(crit);
                        }

                        JSONObject messageJson = new JSONObject();
                        messageJson.put("entityid", entityID);
                        messageJson.put("module", module);

                        ArrayList<String> tech_list = new ArrayList();
                        tech_list.add(HdServiceDeskUtil.getInstance().getUserId().toString());

                        sendNotificationToLoggedInTech(messageJson, "zia_notifications_deleted", tech_list);
                        // Stops after the first operation that deleted something, so later rows of
                        // the same DataObject are not examined.
                        break;
                    }
                }
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while deleting zia approval notifications when entity status is changed", ex);
            logger.log(Level.INFO, "dobj::{0}", dataObject);
        }
    }

	
	/**
	 * Runs template prediction for a work order and returns what the UI needs to recommend it:
	 * AISuggestedTemplate, plus isSetRemindLater or canRecommendTemplate. A recommendation is made
	 * only when the suggestion scope allows it and the predicted template is known, differs from
	 * the current one, the current one is the default template and no template was recommended
	 * before. Errors are logged and leave an empty or partial object.
	 */
	public static JSONObject getZiaRecommendation(Long woID){
		JSONObject ziaRecommendationObj = new JSONObject();
		try {
			SDPAIEntity entity = (SDPAIEntity) EntityBeanObject.getNewBeanObject(Entity.getByName("zia_action"));
			entity.setWorkOrder(woID);
			entity.setActionName("templateprediction");
			entity = ZIAAPIUtil.getZiaSuggestionScope(entity,true);
			JSONObject ziaObj = entity.getZiaScope();
			logger.log(Level.INFO, "ziaobj::{0}", ziaObj);
			Boolean canDoSuggestion = ziaObj.getBoolean("canDoSuggestion");
			Long ZiaSuggestedTemplate = null;
			if (canDoSuggestion) {
				SelectQuery sql = new SelectQueryImpl(Table.getTable("WorkOrder"));
				sql.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
				sql.addSelectColumn(Column.getColumn("WorkOrder", "TITLE"));
				sql.addSelectColumn(Column.getColumn("WorkOrder", "TEMPLATEID"));
				sql.addSelectColumn(Column.getColumn("WorkOrder", "RECOMMEND_TEMPLATEID"));
				sql.addSelectColumn(Column.getColumn("WorkOrder", "IS_CATALOG_TEMPLATE"));
				sql.addSelectColumn(Column.getColumn("WorkOrder", "OBOID"));
				sql.addSelectColumn(Column.getColumn("WorkOrder", "REQUESTERID"));
				sql.addSelectColumn(Column.getColumn("WorkOrderToDescription", "WORKORDERID"));
				sql.addSelectColumn(Column.getColumn("WorkOrderToDescription", "FULLDESCRIPTION"));
				sql.addSelectColumn(Column.getColumn("WorkOrderStates", "WORKORDERID"));
				sql.addSelectColumn(Column.getColumn("WorkOrderStates", "STATUSID"));
				sql.addJoin(new Join("WorkOrder", "WorkOrderToDescription", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, 2));
				sql.addJoin(new Join("WorkOrder", "WorkOrderStates", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, 2));
				sql.setCriteria(new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), woID, 0));
				DataObject woDO = ResourcesUtil.getInstance().get(sql);
				String subject = woDO.getRow("WorkOrder").getString("TITLE");
				String desc = woDO.getRow("WorkOrderToDescription").getString("FULLDESCRIPTION");
				Long oldTempId = woDO.getRow("WorkOrder").getLong("TEMPLATEID");
				Long recommendedTemplateId = woDO.getRow("WorkOrder").getLong("RECOMMEND_TEMPLATEID");
				Long defaultTemplate = WOTemplateUtil.getInstance().getDefaultTemplateID();
				entity.setSubject(subject);
				entity.setContent(desc);
				boolean isSetRemindLater = ziaObj.getBoolean("isSetRemindLater");
				Long templateID = null;
				// When the user chose remind later, the earlier suggestion's template is read so
				// it can be compared with the new prediction.
				if (isSetRemindLater) {
					JSONObject search_cri = new JSONObject().put("field", "workorder").put("condition", "=").put("value", woID);
					JSONObject list_info = new JSONObject().put("search_criteria", search_cri);
					APIRequest newRequest = SDPAPIUtil.invokeListAPICall("zia_wo_suggestion", list_info, null, null,Boolean.valueOf(true), Boolean.valueOf(false));
					JSONObject resultObj = newRequest.er.getResultJSON(EntityOperation.GET);
					JSONArray suggestArray = (JSONArray) resultObj.get("zia_wo_suggestions");
					// The first stored suggestion of the work order supplies the earlier template.
					JSONObject jsonobj = suggestArray.getJSONObject(0);
					templateID = jsonobj.getLong("template");
				}
				// The prediction call returns the entity with its template set when one was
				// predicted; that suggestion is then recorded.
				APIRequest newRequest = SDPAPIUtil.invokeConvenienceOperation("zia_action", null, null, EntityOperation.ADD, entity, null, "templateprediction", null, Boolean.valueOf(false), Boolean.valueOf(false), Boolean.valueOf(false), Boolean.valueOf(false), null, false);
				entity = (SDPAIEntity) newRequest.result.getResultJSON(EntityOperation.ADD).getJSONObject("ziaaction");
				if (entity.getTemplate() != null) {
					ZIAWOSuggestion suggestion = (ZIAWOSuggestion) EntityBeanObject.getNewBeanObject(Entity.getByName("zia_wo_suggestion"));
					suggestion.setTemplate(entity.getTemplate());
					suggestion.setWorkorder(entity.getWorkOrder());
					ZIAAPIUtil.recordZiaSuggestion(suggestion);
					ZiaSuggestedTemplate = entity.getTemplate();
					logger.log(Level.INFO, "template prediction completed::{0}", ZiaSuggestedTemplate);
				}
				Hashtable temptable = WOTemplateUtil.getInstance().getTemplatesHash(null, false);
				// All five must hold, for example a request still on the default template with no
				// earlier recommendation, predicted onto a different template that exists in the
				// template list.
				if ((ZiaSuggestedTemplate != null) && (temptable.containsKey(ZiaSuggestedTemplate)) && (oldTempId.compareTo(defaultTemplate) == 0) && (oldTempId.compareTo(ZiaSuggestedTemplate) != 0) && (recommendedTemplateId == null)) {
					Long loggedInUserID = ServiceDeskUtil.getInstance().getUserId();
					if (isSetRemindLater) {
						// The same template predicted again keeps the remind-later state; a
						// different one clears the user's mark so the new template can be offered.
						if (ZiaSuggestedTemplate.equals(templateID))
						{
							ziaRecommendationObj.put("isSetRemindLater", true);
						}
						else
						{
							isSetRemindLater = false;
							removeRemindLaterCache(woID, loggedInUserID);
						}
					}
					if (!isSetRemindLater) {
						Long requesterID = woDO.getRow("WorkOrder").getLong("REQUESTERID");
						boolean canRecommendTemplate;
						// False when the logged-in user is the requester; otherwise the
						// requester's own rights decide: both request roles if the requester is a
						// technician, modify permission as requester if not.
						if (loggedInUserID.equals(requesterID))
						{
							canRecommendTemplate = false;
						}
						else if (MDHUsers.getInstance().isPortalTechnician(requesterID)) {
							String[] rolesToHave = { "CreateRequests", "ModifyRequests" };
							canRecommendTemplate = HdServiceDeskUtil.getInstance().isUserContainsRole(rolesToHave, requesterID, true);
						} else {
							canRecommendTemplate = HdServiceDeskUtil.getInstance().allowedToModifyRequest(woID, "Requester", woDO, false).equals(Long.valueOf(1L));
						}
						ziaRecommendationObj.put("canRecommendTemplate", canRecommendTemplate);
					}
					ziaRecommendationObj.put("AISuggestedTemplate", ZiaSuggestedTemplate);
				}
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception while getting Zia Recommendation", e);
		}
		return ziaRecommendationObj;
	}
	
	/**
	 * Predicts a category while a work order bean is built and stores the result under
	 * zia_properties. It runs only outside the native mobile app, when the thread's
	 * isCategoryPredictionRestricted info is absent, category suggestions are enabled and the bean
	 * has no zia_properties yet. The category is applied only when the bean has none, and
	 * ziaAppliedList then records it for recordZiaSuggestion.
	 */
	public static void handleZiaCategoryPrediction(WorkOrder woBean) {
		try {
			if (!MDHThreadLocal.isRequestFromSDPMobileNative()
					&& MDHThreadLocal.getAdditionalInfo("isCategoryPredictionRestricted") == null
					&& isZiaSuggestionEnabled("categoryprediction")
					&& !woBean.has("zia_properties")) {

				SDPAIEntity entity = (SDPAIEntity) EntityBeanObject.getNewBeanObject(Entity.getByName("zia_action"));
				entity.setSubject(woBean.getSubject());
				entity.setContent(woBean.getDescription());

				APIRequest newRequest = SDPAPIUtil.invokeConvenienceOperation("zia_action", null, null, EntityOperation.ADD, entity, null, "categoryprediction", null, false, false, false, false, null, false);
				APIResult result = newRequest.result;
				entity = (SDPAIEntity) result.getResultJSON(EntityOperation.ADD).getJSONObject("ziaaction");
				if (entity.getCategory() != null) {
					Long categoryID = entity.getCategory();
					JSONObject ziaPropObj = new JSONObject();
					JSONObject predictionObj = new JSONObject();
					JSONObject catObj = new JSONObject();
					catObj.put("id", categoryID);
					catObj.put("name", WorkOrderUtil.getInstance().categoryDefinition().get(categoryID));
					predictionObj.put("category", catObj);
					ziaPropObj.put("prediction", predictionObj);
					// A category chosen by the user is kept; the prediction is still stored under
					// zia_properties.
					if (woBean.getCategoryID() == null) {
						woBean.setCategoryID(categoryID);
						JSONArray ziaAppliedList = new JSONArray();
						ziaAppliedList.put(new JSONObject().put("category", categoryID));
						ziaPropObj.put("ziaAppliedList", ziaAppliedList);
					}

					woBean.put("zia_properties", ziaPropObj);
				}
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception while handling Zia Category Prediction", e);
		}
	}
	
	/**
	 * Picks the training algorithm: creation uses FASTTEXT on a 64-bit build unless the
	 * lower-cased OS name contains windows server 2012, and WVCS otherwise; updates use the
	 * category_algorithm or template_algorithm property, any non-category action getting the
	 * template one.
	 */
	public static String getAlgorithm(String operation, String action)
			throws Exception {
		if(operation.equalsIgnoreCase("create"))
		{
			String algorithm = "WVCS";
			if(SDDataManager.getInstance().getBuildArchitecture().equals("64") && !(System.getProperty("os.name").toLowerCase().contains("windows server 2012")))
			{
				algorithm = "FASTTEXT";
			}
			return algorithm;
		}
		else if(action.equalsIgnoreCase("categoryprediction"))
		{
			return getAIProperty("category_algorithm");	
		}
		else
		{
			return getAIProperty("template_algorithm");
		}
		
	}
	
	/**
	 * For a work order with a stored template suggestion, checks that a rejected or suggested
	 * template id sent by the caller is the predicted one and that the suggestion scope allows
	 * suggestions. A matching ziaSuggestedTemplateId makes the scope check internal; without a
	 * stored template it returns false.
	 */
	public static boolean canPerformZiaSuggestion(JSONObject inputObject) throws Exception{
		Long woID = inputObject.getLong("woID");
		String action  = inputObject.getString("action");
		boolean internalCall = false;
		Criteria cri = new Criteria(Column.getColumn("AI_WOSuggestion", "WORKORDERID"), woID, 0);
		// Reads TEMPLATEID of the work order's suggestion row; null means no template was
		// predicted.
		Long templateID = (Long) DBUtilities.getInstance().getResultObject("AI_WOSuggestion", cri, "TEMPLATEID");
		if(templateID != null)
		{
			// rejectedTempID is checked before ziaSuggestedTemplateId, so when both are sent only
			// the rejected one is compared.
			if(inputObject.has("rejectedTempID"))
			{
				Long rejectedTemplate = inputObject.getLong("rejectedTempID");
				if(!templateID.equals(rejectedTemplate))
				{
					logger.log(Level.INFO,"The rejected template ({0}) is different from the Zia predicted template ({1})" , new Object[]{rejectedTemplate, templateID});
					return false;
				}
			}
			else if (inputObject.has("ziaSuggestedTemplateId"))
			{
				Long ziaSuggestedTemplate = inputObject.getLong("ziaSuggestedTemplateId");
				if(!templateID.equals(ziaSuggestedTemplate))
				{
					logger.log(Level.INFO,"The request''s template ({0}) is different from the Zia predicted template ID ({1})" , new Object[]{ziaSuggestedTemplate, templateID});
					return false;
				}
				else
				{
					internalCall = true;
				}
			}
			SDPAIEntity entity = (SDPAIEntity) EntityBeanObject.getNewBeanObject(Entity.getByName("zia_action"));
			entity.setActionName(action);
			entity.setWorkOrder(woID);
			JSONObject ziaObj = ZIAAPIUtil.getZiaSuggestionScope(entity,internalCall).getZiaScope();
			return ziaObj.getBoolean("canDoSuggestion");
		}
		else{
			logger.log(Level.INFO,"Zia has no template prediction for the request: {0}" , woID);
		}
		return false;
	
	}
	
	/**
	 * Maps the current request's locale string to a supported language name, falling back to
	 * English when the locale is not a key of MLAP_SUPPORTED_LANGUAGES or when anything fails.
	 */
	public static String getUserPreferredLocaleBasedLanguage(){
		String language = "English";
		try{
			HttpServletRequest request = SecurityUtil.getCurrentRequest();
			String userLang = String.valueOf(ResourcesUtil.getInstance().getLocale(request));
			if(!AIConstants.MLAP_SUPPORTED_LANGUAGES.containsKey(userLang)){
				return language;
			}
			return AIConstants.MLAP_SUPPORTED_LANGUAGES.get(userLang);
		}
		catch (Exception e) {
			logger.log(Level.SEVERE,"Error in getting the user preferred language. Hence going with default language - english", e);
			return language;
		}		
	}
	
	/**
	 * Returns "_" plus the map key whose value equals language, so a language stored under key k
	 * gives "_k"; english in any case, and names not in the map, give an empty suffix.
	 */
	public static String getLanguageSuffix(String language){
		String suffix = "";
		if(!language.equalsIgnoreCase("english")){			
			for (Map.Entry<String, String> entry : AIConstants.MLAP_SUPPORTED_LANGUAGES.entrySet()) {
			    if(language.equals(entry.getValue())){
			    	return "_"+entry.getKey();
			    }
			}
		}		
		return suffix;
	}
	
	/**
	 * Filled once from ZIA_ApprovalAction on first use and then kept for the life of the class;
	 * later changes to that table are not re-read.
	 */
	private static HashMap<String, Long> approvalActionMap = null;
	public static Long getApprovalActionId(String action) throws Exception{
		if(approvalActionMap==null){
			DataObject dataObject = DataAccessUtil.getInstance().get("ZIA_ApprovalAction", (Criteria) null);
			Iterator iterator = dataObject.getRows("ZIA_ApprovalAction");
			approvalActionMap = new HashMap<String, Long>();
			while(iterator.hasNext()){
				Row approvalActionRow = (Row) iterator.next();
				approvalActionMap.put(approvalActionRow.getString("ACTION_NAME"), approvalActionRow.getLong("ID"));
			}
		}		
		// Returns null for a name not in the table.
		return approvalActionMap.get(action);
	}
	
	/**
	 * Reads supported_languages.txt in the approval dataset folder and splits every line on commas
	 * without trimming, so spaces after commas stay in the names. A missing file gives an empty
	 * list, and errors are printed rather than thrown.
	 */
	public static ArrayList<String> getZiaSupportedLanguages() {
		ArrayList<String> supportedLanguages = new ArrayList<>();
		try {
			String filePath = ServiceDeskUtil.getInstance().getServerHomeDir() + File.separator + "ZIA" + File.separator + "dataset" + File.separator + "approval" + File.separator + "supported_languages.txt";
			if (new File(filePath).exists()) {
				try (FileReader fr = new FileReader(filePath);
						BufferedReader br = new BufferedReader(fr);) {
					String line;
					while ((line = br.readLine()) != null) {
						supportedLanguages.addAll(Arrays.asList(line.split(",")));
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return supportedLanguages;
	}
	
	/**
	 * Lists the supported languages for the UI sorted by their localized name, each with
	 * i18n_value as the localized name and default_value as the internal language name.
	 */
	public static ArrayList<JSONObject> getLanguagesToBeShown() throws Exception {       
        SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
		HashMap<String, String> unsortedlanguageMap = new HashMap<>();
		for (Map.Entry<String, String> entry : AIConstants.MLAP_SUPPORTED_LANGUAGES_I18N.entrySet()) {
			String language= bnd.getString(entry.getValue());
			unsortedlanguageMap.put(entry.getKey(), language);
		}
		List<Map.Entry<String, String>> entryList = new ArrayList<>(unsortedlanguageMap.entrySet());
		entryList.sort(Map.Entry.comparingByValue());
		ArrayList<JSONObject> languagesToBeShown = new ArrayList<>();
		for(Map.Entry<String, String> entry :entryList){
			
			JSONObject languageObj = new JSONObject();
			languageObj.put("i18n_value", entry.getValue());
			languageObj.put("default_value",AIConstants.MLAP_SUPPORTED_LANGUAGES.get(entry.getKey()));
			languagesToBeShown.add(languageObj);
			
		}	
		return languagesToBeShown;
	}
	
}
