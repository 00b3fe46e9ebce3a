package com.calvodex.servicedesk.sdpai.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.bean.AIModule;
import com.calvodex.sdpod.v3api.bean.ZIAModel;
import com.calvodex.servicedesk.sdpai.dao.AIModuleDAO;
import com.calvodex.servicedesk.sdpai.dao.ZIAModelDAO;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Helpers for the AI prediction features: dataset display data, enable flags, verification
 * history, data balance checks and model file checks.
 */
public class AIUtil {
	
	private static Logger logger = Logger.getLogger(AIUtil.class.getName());

	public static JSONObject getDisplayData(String dataFor, String prediction, String language) throws Exception {
		JSONObject defaultData = new JSONObject();
		ArrayList<String> label1List = new ArrayList<String>(), label2List = new ArrayList<String>(), label3List = new ArrayList<String>();
		String filePath = ServiceDeskUtil.getInstance().getServerHomeDir() + File.separator + "ZIA" + File.separator + "dataset" + File.separator;
		// Approval datasets live in an "approval" subfolder of the dataset directory.
		if (prediction.equalsIgnoreCase("approvalprediction")) {
			filePath += "approval"+File.separator;
		}
		String fileName = getDatasetFileName(prediction,dataFor,language);
		filePath += fileName;
		// A missing dataset file returns an empty object with no label keys.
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
                        // Properties keys map to lists by their last segment: ".1" goes to label
                        // 1, ".0" to label 2 and ".2" to label 3, so "0" feeds label_2, not
                        // label_1. Keys not starting with "display" are ignored.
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
					// Only lines whose label is one character followed by ';' are read:
					// "1;Approve" adds "Approve" to label 1, while "10;x" or a blank line is
					// skipped. The split limit of 2 keeps any later ';' inside the display text.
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
			Collections.sort(label1List,String.CASE_INSENSITIVE_ORDER);
			Collections.sort(label2List,String.CASE_INSENSITIVE_ORDER);
			Collections.sort(label3List,String.CASE_INSENSITIVE_ORDER);
			// Sorting ignores case but distinct() does not, so "Yes" and "yes" both stay and both
			// count toward size.
			List<String> label1Disticnt = label1List.stream().distinct().collect(Collectors.toList());
			List<String> label2Disticnt = label2List.stream().distinct().collect(Collectors.toList());
			String label1Collect = label1Disticnt.stream().collect(Collectors.joining("\n"));
			// The trailing newline means even an empty list encodes to "%0A" while its size stays
			// 0.
			label1Collect = label1Collect.concat("\n");
			label1Collect = URLEncoder.encode(label1Collect, "UTF-8");
			// URLEncoder turns spaces into '+' and a literal '+' into "%2B", so this swap only
			// touches spaces: "Not now\n" becomes "Not%20now%0A".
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

			// label_3 is only emitted for approval prediction.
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
	
	public static JSONObject getDataToDisplay(String prediction) throws Exception{
		JSONObject resultObj=new JSONObject();
		boolean multiLingualLicense  = ResourcesUtil.getInstance().isLocalizationSupported();
		if (prediction.equalsIgnoreCase("approvalprediction")) {		
			if(!AIConstants.MLAP_SUPPORTED_LANGUAGES.isEmpty()){
				for(String language : AIConstants.MLAP_SUPPORTED_LANGUAGES.values()){
					// Without a localization license only the English entry is built.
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
			// The language argument here is the marker that makes getDatasetFileName pick the
			// verified file, not a real language.
			JSONObject verifiedDataObj = getDisplayData("custom", prediction, "verified-emailapproval");	
			JSONObject verifiedData=new JSONObject();
			verifiedData.put("customdata", verifiedDataObj);
			resultObj.put("verified-emailapproval", verifiedData);		
		}else {			
			// The language stays null here. The non-approval branches of getDatasetFileName never
			// use it.
			JSONObject displayData = getDisplayData("display", prediction, null);
			resultObj.put("defaultdata", displayData);			
		}
		return resultObj;
	}

	public static void updateApprovalPrediction(String option) throws Exception {
		Criteria aiCri = new Criteria(Column.getColumn("AI_Module", "ACTIONNAME"), "approvalprediction", 0);
		DataObject moduleDO = ResourcesUtil.getInstance().get("AI_Module", aiCri);
		// When no approval prediction module row exists, nothing is updated.
		if (!moduleDO.isEmpty()) {
			Row modRow = moduleDO.getRow("AI_Module", aiCri);
			modRow.set("ACTION_ENABLED", option);
			moduleDO.updateRow(modRow);
			ResourcesUtil.getInstance().update(moduleDO);
			logger.log(Level.INFO, "prediction updated successfully");
		}
	}

	public static void disableApprovalAcknowledgementNotification() throws Exception {
		String enableAcknowledgeNotification = GlobalConfigUtil.getInstance().getGlobalConfigValue("EnableAcknowledgeMentNotification","ApprovalEmailReplyAction");
		// The value is only rewritten when it is exactly "true". Any other stored value, including
		// none, is left as is.
		if ("true".equals(enableAcknowledgeNotification)) {
			GlobalConfigUtil.getInstance().updateGlobalConfigValue("EnableAcknowledgeMentNotification","ApprovalEmailReplyAction", "false");
		}
		
	}

	public static String getApprovalPrediction() throws Exception {
		Boolean isEnabled = AIModuleDAO.getInstance().isZiaActionEnabled("general","approvalprediction");
		if (isEnabled) {
			return "true";
		} else {
			return "false";
		}
	}
	
	private static JSONObject getHistoryColumnObject(String module) {
		JSONObject historyColumnObject = null;
		// Any module other than these five leaves the result null.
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
		// HISTORYID is read from the row only after the add, so the id must be taken after
		// persisting.
		return historyRow.getLong(historyColumnObject.getString("historyId"));	
	}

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
					// Unlike request, change and release, these diff tables also record the
					// operation.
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
		// optString yields "" when the mapping has no "operation" key. Only the purchase order and
		// purchase request diff tables get the operation set.
		String operationColumn = historyDiffColumnObject.optString("operation");
		if (!operationColumn.isEmpty()){
			historyDiffRow.set(operationColumn, operation);
		}
		return historyDiffRow;
	}

	public static void updateVerificationHistory(JSONObject verifyJSON) throws Exception{
		Long loggedInUser = ServiceDeskUtil.getInstance().getUserId();
		// The module is lower-cased so it matches the lower-case keys of the column maps.
		String module = verifyJSON.getString("module").toLowerCase();
		Long entityId = verifyJSON.getLong("entityid");
		String operation = verifyJSON.optString("operation");
		String content = verifyJSON.optString("mailcontent");
		String prediction = verifyJSON.optString("prediction");
		String verifiedas = verifyJSON.optString("verifiedas");
		String verifiedAction = verifyJSON.optString("verifiedAction");

		// The history row is written first in its own add, because every diff row needs its
		// HISTORYID.
		Long historyId = createHistoryRow(module, entityId, loggedInUser, operation);
		DataObject historyDiffDO = ResourcesUtil.getInstance().constructDataObject();
		// These three diff rows are always written, with "" when a key is absent. The verified
		// action is written only when non-empty.
		historyDiffDO.addRow(createHistoryDiffRow(module, operation, "APPROVAL_MAIL_CONTENT", content, historyId));
		historyDiffDO.addRow(createHistoryDiffRow(module, operation, "ZIA_PREDICTED_AS", prediction, historyId));
		historyDiffDO.addRow(createHistoryDiffRow(module, operation, "USER_VERIFIED_AS", verifiedas, historyId));
		if (!verifiedAction.isEmpty()){
			historyDiffDO.addRow(createHistoryDiffRow(module, operation, "USER_VERIFIED_ACTION", verifiedAction, historyId));
		}
		DataAccessUtil.getInstance().add(historyDiffDO);
	}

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
		// Counts add the passed labels to any stored custom labels, so custom data takes part in
		// the balance check.
		int label1Count = label1JSON.length() + customLabel1.length();
		int label2Count = label2JSON.length() + customLabel2.length();
		logger.log(Level.INFO, "label 1 count::{0}::label 2 count::{1}",new Object[] {label1Count,label2Count});
		int mincount = label1Count;
		int totaldata = label1Count + label2Count;
		if (label2Count < label1Count) {
			mincount = label2Count;
		}
		logger.log(Level.INFO, "mincount::{0}",mincount);
		// Integer division truncates toward zero: 30 of 100 gives 30 and fails, 45 of 100 gives 45
		// and passes, and 39.9% becomes 39 and fails.
		int minpercen = (mincount * 100) / totaldata;
		logger.log(Level.INFO, "minper::{0}",minpercen);
		if (minpercen < 40) {
			return false;
		}
		return true;
	}

	/**
	 * Counts the keys of each object, with the same 40% minimum share as the array overload.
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

	public static boolean modelAvailable(String action, Long moduleId) throws Exception {
		boolean modelAvailable = false;
		String model = null;

		ZIAModel ziaModel = ZIAModelDAO.getInstance().getActiveModel(moduleId);
		if (ziaModel != null) {
			model = ziaModel.getModelId();
		}
		
		// A model counts as available only if an active model exists and its file is present under
		// ZIA/output in the root directory.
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


	public static Boolean isZiaActionNotYetEnabled(String prediction) throws Exception {
		
		if (prediction.equalsIgnoreCase("approvalprediction")) {
			// Approval and reopen rely on an "enabled once" flag. A missing or non-"true" value
			// counts as never enabled.
			return !Boolean.parseBoolean(getAIProperty("approval_prediction_enabled_once"));
		}else if (prediction.equalsIgnoreCase("reopenprediction")) {
			return !Boolean.parseBoolean(getAIProperty("reopen_prediction_enabled_once"));			
		}else {
				AIModule aiModule = AIModuleDAO.getInstance().getModule("request", prediction);				
				Boolean isActionEnabled = aiModule.getActionEnabled();
				String defaultModel = ZIAModelDAO.getInstance().getDefaultModelID(prediction,aiModule.getId());
				logger.log(Level.INFO, "action enabled:::{0}::def model::{1}",new Object[] {isActionEnabled,defaultModel});								
				// Other predictions count as not yet enabled only when the action is off and no
				// default model exists.
				if (!isActionEnabled && defaultModel == null) {
					return true;
				}
				return false;				
		}		
	}
	
	public static Boolean isBackupModelNotAvailable(String prediction) throws Exception {		
		if (prediction.equalsIgnoreCase("approvalprediction")) {			
			// get the current portal id
			long portalId = MDHThreadLocal.getHelpdesk();
			boolean isModelPresentInCache = false;
			try {
				// Any Throwable from the cache check is logged and counts as no cached data, so
				// the method then returns true.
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
			// Other predictions lack a backup only when the action is off and no model file is
			// present.
			if (!isActionEnabled && !modelAvailable) {
				return true;
			}
		}
		return false;
	}

	public static String getDatasetFileName(String action, String datasetType, String languageOfDataset) {
		String fileName;

		Long currentPortal = MDHThreadLocal.getHelpdesk();
		Boolean isDefaultPortal = MDHSettings.getInstance().isDefaultHelpdesk(currentPortal);

		// The "default" dataset type uses fixed file names, with no portal or language part.
		if(datasetType.equals("default")){
			if(action.equalsIgnoreCase("approvalprediction")){
				fileName = "default-emailapproval.csv";
			} else{
				fileName= "default-reopen.csv";
			}
		} else if(datasetType.equals("custom")){
			if(action.equalsIgnoreCase("approvalprediction")){
				// A null language or the "verified-emailapproval" marker selects the per-portal
				// verified file, for example "verified-emailapproval-5.csv" for portal 5.
				if(languageOfDataset != null && !languageOfDataset.equals("verified-emailapproval")){
					fileName = "customized-emailapproval"+getLanguageSuffix(languageOfDataset)+"-"+currentPortal+".csv";
				} else{
					fileName = "verified-emailapproval-"+currentPortal+".csv";
				}
			} else{
				fileName = "customized-reopen.csv";
				// Reopen files carry the portal id only outside the default portal, for example
				// "customized-reopen-5.csv" for portal 5.
				if (!isDefaultPortal){
					fileName = "customized-reopen-"+currentPortal+".csv";
				}
			}
		} else{
			// Any dataset type other than "default" or "custom", such as "display", lands here.
			// Approval data then comes from a .properties file, which getDisplayData reads by key
			// prefix instead of by line.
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
}
