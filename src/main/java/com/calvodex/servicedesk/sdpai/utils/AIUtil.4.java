package com.calvodex.servicedesk.sdpai.utils;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.platformai.PlatformAIUtil;
import com.calvodex.servicedesk.sdpai.builder.TrainingParameter;
import com.calvodex.servicedesk.sdpai.dao.AIModuleDAO;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class AIUtil {

    private static Logger logger = Logger.getLogger(AIUtil.class.getName());

    public static void removeRemindLaterCache(Long workorderID, Long userID) throws Exception {
        logger.log(Level.INFO, "inside removeRemindLaterCache");
        HashMap<Long, ArrayList> remainLaterMap = (HashMap<Long, ArrayList>) CacheUtil.getFromCache("ZIA_REMAIN_LATER_MAP");
        if (remainLaterMap != null && !remainLaterMap.isEmpty()) {
            if (remainLaterMap.containsKey(workorderID)) {
                ArrayList userArray = remainLaterMap.get(workorderID);
                if (userArray.contains(userID)) {
                    // userID is a Long, so this calls remove(Object) and drops the matching ID. A
                    // primitive long here would select remove(int) and delete by index instead.
                    userArray.remove(userID);
                }
                // The list is put back even when unchanged, and an emptied list stays under its
                // work order key rather than being removed.
                remainLaterMap.put(workorderID, userArray);
            }
            logger.log(Level.FINE, "remind later cache detail::{0}", remainLaterMap);
            // The whole map is written back after every call that finds it non-empty, so the
            // change is stored in the cache explicitly.
            CacheUtil.addToCache("ZIA_REMAIN_LATER_MAP", remainLaterMap, null);
        }
    }

    public static void addZiaActionHistoryDiff(Long workorderId, String columnName, Long columnValue) throws Exception {
        // This matches every history row of the work order. getRow takes the first of them, and
        // the diff is attached to that row, so at least one history row must already exist.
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

    public static Boolean isZiaApprovalEnabled() throws Exception {
        Boolean isZiaActionEnabled =  AIModuleDAO.getInstance().isZiaActionEnabled("general", "approvalprediction");
        boolean isPlatformAIApprovalEnabled = PlatformAIUtil.isUseCaseEnabled("approval_prediction");
        // Approval prediction counts as enabled when either the module flag or the platform AI use
        // case is on.
        return isZiaActionEnabled || isPlatformAIApprovalEnabled;
    }

    public static JSONObject getWizardContent(String action) throws Exception {
        // The action only picks the file name. The language is always "english", and the file sits
        // directly under ZIA/dataset.
        String fileName = getDatasetFileName(action, "custom", "english");
        JSONObject dataSet = new JSONObject();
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
                        // Only the text between the first and second semicolon becomes the key,
                        // trimmed, so text containing ';' is cut short. A repeated text keeps only
                        // its last label.
                        String key = line.split(";")[1].trim();
                        String value = line.split(";")[0];
                        // Any label other than "1" goes to label_2.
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
        // This is empty when the file is missing or reading fails part-way, because the four keys
        // are only added after the whole file has been read.
        return dataSet;
    }

    /**
     * Compares key sets only and ignores values. For example, old {a,b} and new {b,c} give added
     * [c], deleted [a] and datamodified "true". Identical key sets give two empty arrays and no
     * datamodified key.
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
            // Side effect: every value in oldJSON is overwritten with appType while its keys are
            // walked, so callers get their old values back changed. Replacing values of existing
            // keys leaves the key set unchanged, so the iteration stays valid.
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

    public static boolean processDataFromWizard(JSONObject newData) throws Exception {
        logger.log(Level.FINE, "newdata::{0}", newData);
        String action = newData.getString("action");
        JSONObject label1NewJSON = newData.getJSONObject("label_1");
        JSONObject label2NewJSON = newData.getJSONObject("label_2");
        JSONObject oldData = AIUtil.getWizardContent(action);
        logger.log(Level.FINE, "olddata::{0}", oldData);
        JSONObject label1DiffData = new JSONObject();
        JSONObject label2DiffData = new JSONObject();
        // With no stored file this is a first save: every key counts as added and nothing as
        // deleted. Unlike getDiffData, this branch sets no datamodified flag.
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
            // getDiffData writes "1;" and "0;" into the old label objects as values; they play no
            // part in the diff itself.
            label1DiffData = AIUtil.getDiffData(label1OldJSON, label1NewJSON, "1;");
            label2DiffData = AIUtil.getDiffData(label2OldJSON, label2NewJSON, "0;");
        }
        TrainingParameter trParams = new TrainingParameter();
        trParams.setLabel2JSON(label2DiffData).setLabel1JSON(label1DiffData).setActionName(action);
        return AIUtil.traincustomizedData(trParams, true);
    }

    /**
     * Returns, for each supported language and for "verified-emailapproval", only the label diffs
     * that changed. A dataset with no change is left out entirely.
     */
    public static JSONObject getDiffBasedCustomDataset(String action, JSONObject customDataset) throws Exception {
        JSONObject customDatasetDiff = new JSONObject();
        ArrayList<String> customDatasetFiles = new ArrayList(AIConstants.MLAP_SUPPORTED_LANGUAGES.values());
        customDatasetFiles.add("verified-emailapproval");
        for(String lang : customDatasetFiles){
            if(customDataset.has(lang)) {
                JSONObject label1DiffData = new JSONObject();
                JSONObject label2DiffData = new JSONObject();
                JSONObject label3DiffData = new JSONObject();
                JSONObject customDatasetOfLang = customDataset.getJSONObject(lang);
                String fileName = AIUtil.getDatasetFileName(action, "custom", lang);
                // Unlike getWizardContent, these files live in the approval subfolder.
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
                                // The limit of 2 keeps any further semicolons inside the text.
                                // Labels "1", "0" and "2" map to label_1, label_2 and label_3, and
                                // any other label is dropped.
                                String[] data = line.split(";",2);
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
                    // A label absent from the request yields no diff, so its stored entries are
                    // never reported as deleted.
                    if (customDatasetOfLang.has("label_1")) {
                        JSONArray label1Array_new = customDatasetOfLang.getJSONArray("label_1");
                        for (int i=0;i<label1Array_new.length();i++) {
                            label1Json_new.put(label1Array_new.getString(i),"1");
                        }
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
                    // With no stored file, each non-empty array is reported whole as added, with
                    // no deleted list.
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
                // Drops the dataset when none of its labels changed.
                if (customDatasetDiff.getJSONObject(lang).isEmpty()) {
                    customDatasetDiff.remove(lang);
                }
            }
        }
        return customDatasetDiff;
    }

	public static DataObject getTechVerifiedDataForAccuracy(Long portalId, String action) throws Exception{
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
		// This is read before the delete below, so the in-memory filtering at the end works on
		// this snapshot rather than on the table after the delete.
		DataObject dobj = ResourcesUtil.getInstance().get(tableName, (Criteria) null);
        // Besides reading, this method permanently deletes rows of the prediction table, compared
        // on ACTION_DATE against fromTime.
        Criteria delcri = new Criteria(Column.getColumn(tableName, columnName1), fromTime, 6);
        logger.log(Level.FINE, "delcri::{0}", delcri);
        ResourcesUtil.getInstance().delete(delcri);
		Criteria cri = new Criteria(Column.getColumn(tableName, columnName1), fromTime, 5);
		cri = cri.and(new Criteria(Column.getColumn(tableName, columnName1), toTime, 6));
		cri = cri.and(new Criteria(Column.getColumn(tableName, columnName2), "Unable to predict", 1));
		// This filters the already loaded object in memory, and no second query is made.
		DataObject returnObj = dobj.getDataObject(tableName, cri);
		return returnObj;
	}

	public static DataObject getTechVerifiedDataForUpdate(Long portalId, String action) throws Exception {
		// This stays 0 when no AIUpdateSchedule task input exists, so every verification up to now
		// is returned.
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
            // When the schedule has several task inputs, only the first row returned is used.
            Row row = dObject.getRow("Task_Input");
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
		// Any action other than reopenprediction reads the approval tables.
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
		// MODULE and VERIFIED_ACTION are selected only for approvalprediction, so reopen results
		// lack them.
		if ("approvalprediction".equalsIgnoreCase(action)) {
			selectQuery.addSelectColumn(Column.getColumn(tableName, "MODULE"));
			selectQuery.addSelectColumn(Column.getColumn(tableName, "VERIFIED_ACTION"));
		}
		Criteria cri = new Criteria(Column.getColumn(tableName, columnName), fromTime, 5);
		cri = cri.and(new Criteria(Column.getColumn(tableName, columnName), toTime, 6));
		selectQuery.setCriteria(cri);
		// Pairs each prediction's ID with PREDICTIONID in the platform AI table.
		selectQuery.addJoin(new Join(tableName, platformAITable, new String[]{pkColumnName},
				new String[]{predictionIDColumnName}, 1));
		DataObject dobj = ResourcesUtil.getInstance().get(selectQuery);
		logger.log(Level.FINE, "dobj in update training::{0}", dobj);
		return dobj;
	}

}
