package com.calvodex.servicedesk.sdpai.utils;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.bean.AIModule;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.TrainingDetail;
import com.calvodex.sdpod.v3api.bean.TrainingJob;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.sdpai.builder.TrainingHistoryParameter;
import com.calvodex.servicedesk.sdpai.builder.TrainingParameter;
import com.calvodex.servicedesk.sdpai.dao.AIModuleDAO;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Helpers that turn technician-verified Zia predictions into training data and record training
 * jobs and history. They also count prediction notifications.
 */
public class AIUtil
{
    private static Logger logger = Logger.getLogger(AIUtil.class.getName());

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
            Long id = (Long) row.getLong("ID");
            String prediction = (String) row.get("PREDICTION");
            String mailContent = (String) row.get("MAILCONTENT");
            // ISVALID is unboxed in the tests below, so a null value throws.
            Boolean isValid = (Boolean) row.get("ISVALID");
            Long verifiedAction = (Long) row.getLong("VERIFIED_ACTION");

            Row platformAIRow = verifiedDO.getRow("ZIA_Approval_PlatformAI_Prediction", new Criteria(Column.getColumn("ZIA_Approval_PlatformAI_Prediction", "PREDICTIONID"), id, 0));
            boolean isPlatformAIPredicted = platformAIRow != null;

            // Line breaks become spaces before the duplicate check, so each mail is one line of
            // text. Duplicates are compared on this flattened form.
            mailContent = mailContent.replaceAll("\n", " ");
            mailContent = mailContent.replaceAll("\r", " ");
            // invalid prediction: use the action chosen by the technician
            if (!isValid) {
                Long approveID = getApprovalActionId("Approve");
                Long rejectID = getApprovalActionId("Reject");
                Long needClarificationID = getApprovalActionId("Need Clarification");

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
        // The dataset is always built, but training runs only when at least one label has an
        // entry.
        customDataSet.put("verified-emailapproval",new JSONObject().put("label_1", label_1_array).put("label_2", label_2_array).put("label_3", label_3_array));

        if(label_1_array.length() > 0 || label_2_array.length() > 0 || label_3_array.length() > 0) {
            // The diff is computed from the full dataset, and both are passed to training.
            JSONObject customDatasetDiff = AIUtil.getDiffBasedCustomDataset("approvalprediction", customDataSet);

            TrainingParameter trParams = new TrainingParameter();
            trParams.setActionName("approvalprediction").setUpdateSchedule(true);
            trParams.setCustomDataset(customDataSet);
            trParams.setCustomDatasetDiff(customDatasetDiff);
            traincustomizedData(trParams,false);

            logger.log(Level.INFO,"Approval data customized successfully");
        }
    }

    public static void processReopenVerifiedData(Long portalID) throws Exception
    {
        logger.log(Level.INFO,"inside processreopenverification");
        JSONObject label1DiffData =new JSONObject();
        JSONObject label2DiffData =new JSONObject();
        // The "deleted" arrays stay empty but must exist, because getCustomizedEntriesCount reads
        // both keys. The count then equals the added entries only.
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
            Long id = (Long) row.getLong("ID");
            String prediction = (String) row.get("PREDICTION");
            String mailContent = (String) row.get("MAILCONTENT");
            Boolean isValid = (Boolean) row.get("ISVALID");

            Row platformAIRow = verifiedDO.getRow("ZIA_Reopen_PlatformAI_Prediction", new Criteria(Column.getColumn("ZIA_Reopen_PlatformAI_Prediction", "PREDICTIONID"), id, 0));
            boolean isPlatformAIPredicted = platformAIRow != null;

            mailContent = mailContent.replaceAll("\n", " ");
            mailContent = mailContent.replaceAll("\r", " ");

            // For "Unable to predict", validity alone picks the label: valid goes to label 1 and
            // invalid goes to label 2. The platform AI row is not checked here.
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
                if (!label_1_list.contains(mailContent)) {
                    label_2_array.put(mailContent);
                    label_1_list.add(mailContent);
                }
            } else if (!isValid && prediction.equalsIgnoreCase("Retain Closure")) {
                // label 1
                if (!label_2_list.contains(mailContent)) {
                    label_1_array.put(mailContent);
                    label_2_list.add(mailContent);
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
            // A balanced dataset clears the stored status with "delete". Otherwise the Boolean's
            // text "false" is stored.
            Boolean isBalancedData = AIUtil.isBalancedData(label_1_array, label_2_array, "reopenprediction");
            logger.log(Level.INFO, "isBalancedData in tech verification::{0}", isBalancedData);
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

    public static TrainingDetail createHistory(TrainingHistoryParameter historyParams,String actionname) throws Exception
    {
        TrainingDetail history = (TrainingDetail) EntityBeanObject.getNewBeanObject(Entity.getByName("zia_training_detail"));
        history.setModuleId(historyParams.getModuleId());
        history.setJob(historyParams.getJobId());
        history.setFirstRecord(historyParams.getFirstRecord());
        history.setLastRecord(historyParams.getLastRecord());
        history.setRecordCount(historyParams.getRecordCount());
        history.setOperation(historyParams.getOperation());

        // Approval and reopen histories are stored as already COMPLETED with a start time. Others
        // start INPROGRESS without one.
        if(actionname.equalsIgnoreCase("approvalprediction") || actionname.equalsIgnoreCase("reopenprediction"))
        {
            history.setStartTime(System.currentTimeMillis());
            history.setStatus("COMPLETED");
        }
        else{
            history.setStatus("INPROGRESS");
        }
        APIRequest newRequest  = (APIRequest) SDPAPIUtil.invokeAddAPI("zia_training_detail",null,history,historyParams.getUserId(),true,true,false,false,null,false,false);
        // The bean returned by the add API replaces the local one and is what callers receive.
        history = (TrainingDetail)newRequest.er.getData();
        return  history;

    }

    public static Long getTrainingJobID(Long moduleID,Long rowcount) throws Exception
    {
        Criteria crit = new Criteria(Column.getColumn("AI_TrainingJob","MODULEID"),moduleID,0);
        DataObject trainingJob = getTrainingJobDO().getDataObject("AI_TrainingJob",crit);
        Long jobId = null;

        // Each module has at most one job here. An existing job is reused and its ROWS is left
        // unchanged.
        if(!trainingJob.isEmpty())
        {
            Row jobRow = trainingJob.getRow("AI_TrainingJob");
            jobId = (Long)jobRow.getLong("JOBID");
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
            // Approval and reopen jobs take their row count from the default dataset. Other
            // actions use the given rowcount, or 0 when it is null.
            if(action.equals("approvalprediction") || action.equals("reopenprediction")){
                rowCount=getTrainingRecordCount(action,"default");
            }
            else rowCount = (rowcount == null) ? 0 : rowcount;
            jobRow.set("ROWS", rowCount);
            trainingJob.addRow(jobRow);
            ResourcesUtil.getInstance().add(trainingJob);
            // JOBID is read only after add(), once the row has been persisted.
            jobId = (Long)jobRow.getLong("JOBID");
            logger.log(Level.INFO,"job created ::jobid::{0}",jobId);
        }
        return jobId;
    }


    public static Long getTrainingJobID(Long moduleID) throws Exception
    {
        return getTrainingJobID(moduleID, null);
    }

    public static Long getTrainingJobID(TrainingParameter trParams) throws Exception
    {
        return getTrainingJobID(trParams.getAimodule().getId(), Long.valueOf(trParams.getRowCount()));
    }

    public static Long getTrainingRecordCount(String action,String datasetType) throws Exception
    {
        if(action.equals("approvalprediction"))
        {
            try{
                // Any Throwable from the size lookup yields 0, so job creation still proceeds.
                if(datasetType.equalsIgnoreCase("default")) return ApprovalPrediction.getInstance().getDefaultDataSize();
                else return ApprovalPrediction.getInstance().getTotalDataSize();
            }
            catch(Throwable t){
                return 0L;
            }
        }
        // Other actions count non-blank lines in the English dataset file under the server home's
        // ZIA/dataset folder. A missing file gives 0, and whitespace-only lines are skipped.
        // Example: lines "a", "", "  ", "b" give 2.
        String filePath = ServiceDeskUtil.getInstance().getServerHomeDir()+ File.separator+"ZIA"+File.separator+ "dataset"+File.separator;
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
    public static JSONObject getTrainingDataset(TrainingParameter trParams,boolean isDatasetRequired) throws Exception
    {
        JSONObject resultObject = new JSONObject();
        AIWorkOrderUtil woUtil = AIWorkOrderUtil.getInstance();
        AIModule aimodule = trParams.getAimodule();
        Long recordCount = 0L;
        Long firstRecord = 0L;
        Long lastRecord = 0L;
        String moduleName = aimodule.getName();
        // Only the request module gathers records. Any other module returns success without
        // setting a corpus or row count.
        if("request".equalsIgnoreCase(moduleName))
        {
            try {
                // The "create" operation uses min_limit_create and every other operation uses
                // min_limit_update. The property must parse as an integer.
                String minimumLimitProperty = trParams.getOperation().equals("create") ? "min_limit_create" : "min_limit_update";
                Integer minimumLimit = Integer.valueOf(getAIProperty(minimumLimitProperty));
                List woList = woUtil.getWOList(null,trParams.getAimodule(),trParams.getOperation(),isDatasetRequired,minimumLimit);
                if(woList.size() > 0)
                {
                    // When the full dataset is not needed, the list holds a single Integer count
                    // at index 0 instead of AIWorkOrder rows. Its size is the record count only
                    // when isDatasetRequired is true.
                    recordCount = isDatasetRequired ? Long.valueOf(woList.size()) : (long) (Integer)woList.get(0);
                }
                // The row count is set before the limit check, so it is set even when the result
                // is a failure.
                trParams.setRowCount(recordCount);
                // Example: 40 records against a limit of 50 returns failure with recordCount 40
                // and minLimit 50, and no file is written.
                if(recordCount < minimumLimit)
                {
                    return resultObject.put("status", "failure").put("recordCount",recordCount).put("minLimit",minimumLimit);
                }
                else if(isDatasetRequired)
                {
                    trParams.setDataList(woList);
                    File file = AIFileUtil.writeDataIntoFile(trParams);
                    // The list runs newest first, so the first record comes from its last element
                    // and the last record from index 0. Example: three rows give firstRecord from
                    // index 2 and lastRecord from index 0.
                    firstRecord = ((AIWorkOrder)woList.get((int) (recordCount - 1))).getWorkOrderId();
                    lastRecord = ((AIWorkOrder)woList.get(0)).getWorkOrderId();
                    trParams.setCorpusPath(file.getPath()).setFirstRecord(firstRecord).setLastRecord(lastRecord);
                }
            }
            catch(Exception e)
            {
                // The error is logged and then rethrown, so callers still see the failure.
                logger.log(Level.SEVERE,"Error in getting the training dataset",e);
                throw e;
            }
        }
        return resultObject.put("status", "success");
    }

    public static boolean traincustomizedData(TrainingParameter trParams,Boolean fromWizard) throws Exception
    {
        String action = trParams.getActionName();
        // Reopen models live under the "request" module and approval under "general".
        String module = action.equalsIgnoreCase("reopenprediction") ? "request" : "general";
        AIModule aimodule = AIModuleDAO.getInstance().getModule(module, action);
        Long jobId = getTrainingJobID(aimodule.getId());
        Long userId = HdServiceDeskUtil.getInstance().getSystemUser();
        // Training is attributed to the system user unless it comes from the wizard. fromWizard
        // must not be null.
        if(fromWizard){ //to train if the data is added from the wizard
            userId = HdServiceDeskUtil.getInstance().getUserId();
        }
        TrainingJob jobinfo = new TrainingJob();
        // Approval always trains and returns true. Reopen trains only when something was added or
        // deleted. Any other action returns false without training.
        if(action.equalsIgnoreCase("approvalprediction"))
        {
            jobinfo.setId(jobId);
            trParams.setJob(jobinfo).setUserID(userId).setAimodule(aimodule).setOperation("update");
            ZiaOperationHandler.getInstance().trainData(trParams);
            logger.log(Level.INFO, "MLAP customization done");
            return true;
        }
        else if(action.equalsIgnoreCase("reopenprediction")){
            JSONObject label_1_data = trParams.getLabel1JSON();
            JSONObject label_2_data = trParams.getLabel2JSON();
            Long modifiedCount = AIUtil.getCustomizedEntriesCount(label_1_data,label_2_data);
            if(modifiedCount>0){
                logger.log(Level.FINE, "inside traincustomizedData::fromwiz{0}::label 1::{1}::label 2::{2}",new Object[]{fromWizard,label_1_data,label_2_data});
                jobinfo.setId(jobId);
                // ROWS holds only the changed entries, not the dataset size.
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
     * Both objects must hold "added" and "deleted" arrays. Example: label 1 with 3 added and 0
     * deleted plus label 2 with 2 added and 1 deleted gives 6.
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

        Long total=new Long(label1Count+label2Count);
        return total;
    }

    /**
     * The criteria always match the module. They narrow to entityId only when that module's
     * feature is enabled, otherwise entityId is ignored.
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
     * global_count is always set for the two known actions. entity_count is added only when both
     * module and entityId are given, and is 0 when there are no global IDs. An unknown action
     * returns an empty object.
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
                        // The ID list entries must be Long values for this cast.
                        ziaid[i] = ((Long) ziaList.get(i));
                    }
                    // Operator 8 with an array matches any of the collected IDs.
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

    public static JSONObject getNotificationsCount(String module,Long entityId, String action) throws Exception
    {
        // This overload counts notifications for the current user.
        Long userId = ServiceDeskUtil.getInstance().getUserId();
        return AIUtil.getNotificationsCount(module,entityId, action, userId);
    }
}
