/*
 * Trains text classifiers and answers predictions for the AI actions. Training first gathers
 * {label, text} samples, either from a corpus path or by applying labelled edits to the dataset
 * files and then reading them back. It picks or makes a model id, opens a training-history row,
 * trains into ZIA/output/<modelId>, then upserts the AI_ZIAModel row and marks the history
 * COMPLETED. A query finds the model file the same way and maps the classifier's raw label to a
 * readable name through LABELS. getInstance must run first so ZiaBaseHandler has created the
 * folders.
 */
package com.calvodex.servicedesk.sdpai.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.ml.TextClassifier;
import com.calvodex.sdpod.v3api.bean.AIModule;
import com.calvodex.sdpod.v3api.bean.TrainingDetail;
import com.calvodex.sdpod.v3api.bean.TrainingJob;
import com.calvodex.servicedesk.mailutils.MailAPI;
import com.calvodex.servicedesk.sdpai.builder.QueryParameter;
import com.calvodex.servicedesk.sdpai.builder.TrainingHistoryParameter;
import com.calvodex.servicedesk.sdpai.builder.TrainingParameter;
import com.calvodex.servicedesk.sdpai.dao.AIModuleDAO;
import com.calvodex.servicedesk.sdpai.dao.ZIAModelDAO;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The gateway to the AI engine. Training reads the module's corpus file (category, template) or the
 * "<label>;<text>" dataset files with the labelled changes applied (reopen, approval), stores the
 * model as ZIA/output/<modelId> under the server root, and records it in AI_ZIAModel and the
 * training history. A query answers {message, prediction, mail_content, predicted_content} from the
 * module's model.
 */
public class ZiaOperationHandler {

    private static Logger logger = Logger.getLogger(ZiaOperationHandler.class.getName());
    private static ZiaOperationHandler operationHandler = null;
    /**
     * The name order follows the label codes: raw "1" maps to the first name, "0" to the second,
     * and anything else to the third (see toPrediction). Actions not listed here return the raw
     * label.
     */
    private static final Map<String, String[]> LABELS = Map.of(
            "reopenprediction", new String[]{"Reopen", "Retain Closure"},
            "approvalprediction", new String[]{"Approve", "Reject", "Need Clarification"});

    public static synchronized ZiaOperationHandler getInstance() throws Exception {
        if (operationHandler == null) {
            // Called for its side effect of creating the ZIA folders and datasets; if that throws,
            // no handler is created.
            ZiaBaseHandler.getInstance();
            operationHandler = new ZiaOperationHandler();
        }
        return operationHandler;
    }

    /** Trains (creates or updates) the module's model and returns its id. */
    public String trainData(TrainingParameter trParams) throws Exception {
        String action = trParams.getActionName();
        AIModule aiModule = trParams.getAimodule();
        // A corpus path skips the dataset files altogether, so no labelled edits are applied on
        // that path.
        List<String[]> samples = trParams.getCorpusPath() != null ? readLines(new File(trParams.getCorpusPath()))
                : getCustomizedSamples(trParams);
        // An explicit model id wins, then the action's default model for the module. Otherwise a
        // new id is made, for example "reopenprediction-3-1700000000000".
        String modelId = trParams.getModelID() != null ? trParams.getModelID() : ZIAModelDAO.getInstance().getDefaultModelID(action, aiModule.getId());
        if (modelId == null) {
            modelId = action + "-" + aiModule.getId() + "-" + System.currentTimeMillis();
        }
        // A caller's job is kept; otherwise a new job is attached to trParams so the history
        // parameter built below can see it.
        if (trParams.getJob() == null) {
            TrainingJob job = new TrainingJob();
            job.setId(AIUtil.getTrainingJobID(trParams));
            trParams.setJob(job);
        }
        // Defaults to the number of samples gathered; a caller-given count is kept even if it
        // differs.
        if (trParams.getRowCount() == null) {
            trParams.setRowCount((long) samples.size());
        }
        // The history row is created before training. If TextClassifier.train throws, the
        // exception propagates and this row is never marked COMPLETED.
        TrainingDetail history = AIUtil.createHistory(new TrainingHistoryParameter(trParams), action);
        // Writes to the same output path that queryData reads, named by modelId, so retraining
        // under an existing id replaces that model file.
        TextClassifier.train(samples, new File(SDDataManager.getInstance().getRootDir() + "ZIA" + File.separator + "output", modelId));
        DataObject modelDO = DataAccessUtil.getInstance().get("AI_ZIAModel", new Criteria(Column.getColumn("AI_ZIAModel", "MODELID"), modelId, 0));
        // Upsert on MODELID: an empty result gets a new row and is added, while an existing row is
        // updated in place.
        Row modelRow = modelDO.isEmpty() ? new Row("AI_ZIAModel") : modelDO.getFirstRow("AI_ZIAModel");
        modelRow.set("MODELID", modelId);
        modelRow.set("MODULEID", aiModule.getId());
        modelRow.set("ENABLED", true);
        // Points the model at the history row of this run, so each retraining links the latest
        // history entry.
        modelRow.set("TRAININGID", history.getId());
        modelRow.set("LASTUPDATETIME", System.currentTimeMillis());
        modelRow.set("LASTUPDATEDBY", trParams.getUserID());
        if (modelDO.isEmpty()) {
            modelDO.addRow(modelRow);
            DataAccessUtil.getInstance().add(modelDO);
        } else {
            modelDO.updateRow(modelRow);
            DataAccessUtil.getInstance().update(modelDO);
        }
        DataObject historyDO = DataAccessUtil.getInstance().get("AI_TrainingDetail", new Criteria(Column.getColumn("AI_TrainingDetail", "TRAININGID"), history.getId(), 0));
        // Expects exactly the row created by createHistory above.
        Row historyRow = historyDO.getFirstRow("AI_TrainingDetail");
        historyRow.set("STATUS", "COMPLETED");
        historyRow.set("ENDTIME", System.currentTimeMillis());
        historyDO.updateRow(historyRow);
        DataAccessUtil.getInstance().update(historyDO);
        logger.log(Level.INFO, "Model {0} trained for {1} on {2} records", new Object[]{modelId, action, samples.size()});
        return modelId;
    }

    /** {message: SUCCESS, prediction} from the model, or {message: FAILURE, prediction: "Unable to predict"} without one. */
    public JSONObject queryData(QueryParameter qrParameter) throws Exception {
        String modelId = qrParameter.getModelID();
        String action = qrParameter.getActionName();
        if (modelId == null) {
            // Approval models live under the "general" module and every other action under
            // "request". With no module, modelId stays null and the query fails below.
            String module = "approvalprediction".equals(action) ? "general" : "request";
            AIModule aiModule = AIModuleDAO.getInstance().getModule(module, action);
            modelId = aiModule == null ? null : ZIAModelDAO.getInstance().getDefaultModelID(action, aiModule.getId());
        }
        // HTML input is first reduced to its current mail content through MailAPI.
        String text = qrParameter.isHtmlContent() ? MailAPI.getInstance().getCurrentMailContent(qrParameter.getQueryString()) : qrParameter.getQueryString();
        // Structured query data replaces the text, for example subject "VPN down" with description
        // "since 9" becomes "VPN down since 9"; missing keys give empty strings.
        if (qrParameter.getQueryData() != null) {
            text = qrParameter.getQueryData().optString("subject") + " " + qrParameter.getQueryData().optString("description");
        }
        // Both keys carry the same text, and they are present in both the success and failure
        // answers.
        JSONObject response = new JSONObject().put("mail_content", text).put("predicted_content", text);
        File modelFile = modelId == null ? null : new File(SDDataManager.getInstance().getRootDir() + "ZIA" + File.separator + "output", modelId);
        // No model id, or no file at the output path, counts as a failure; the classifier is never
        // called then.
        if (modelFile == null || !modelFile.exists()) {
            return response.put("message", "FAILURE").put("prediction", "Unable to predict");
        }
        return response.put("message", "SUCCESS").put("prediction", toPrediction(action, TextClassifier.predict(modelFile, text)));
    }

    private static String toPrediction(String action, String label) {
        String[] names = LABELS.get(action);
        if (names == null) {
            return label;
        }
        // Worked case: reopenprediction with label "2" gives index 2, capped by Math.min to 1, so
        // the result is "Retain Closure". Approval with "2" gives "Need Clarification".
        int index = "1".equals(label) ? 0 : "0".equals(label) ? 1 : 2;
        return names[Math.min(index, names.length - 1)];
    }

    /** Applies the labelled changes to the customized dataset files, then reads the default and customized files. */
    private List<String[]> getCustomizedSamples(TrainingParameter trParams) throws Exception {
        String action = trParams.getActionName();
        String datasetDir = SDDataManager.getInstance().getRootDir() + "ZIA" + File.separator + "dataset" + File.separator;
        // Reopen keeps a single customized file in the dataset folder, fed from label_1 and
        // label_2. Every other action goes through the per-key files in dataset/approval.
        if ("reopenprediction".equalsIgnoreCase(action)) {
            File customized = new File(datasetDir + AIUtil.getDatasetFileName(action, "custom", "english"));
            // The edits are written to disk before reading, so they persist for later trainings
            // and are not applied twice through this call.
            applyDiff(customized, new JSONObject().put("label_1", trParams.getLabel1JSON()).put("label_2", trParams.getLabel2JSON()));
            // Default samples come first and customized samples after, so both feed the same
            // training.
            List<String[]> samples = readLines(new File(datasetDir + AIUtil.getDatasetFileName(action, "default", "english")));
            samples.addAll(readLines(customized));
            return samples;
        }
        JSONObject diff = trParams.getCustomDatasetDiff() == null ? new JSONObject() : trParams.getCustomDatasetDiff();
        // Each key of the diff selects one customized file through getDatasetFileName, and its
        // object holds the label_N edits for that file.
        for (String key : diff.keySet()) {
            applyDiff(new File(datasetDir + "approval" + File.separator + AIUtil.getDatasetFileName(action, "custom", key)), diff.getJSONObject(key));
        }
        List<String[]> samples = readLines(new File(datasetDir + AIUtil.getDatasetFileName(action, "default", "english")));
        // Every .csv in the approval folder is read, including files not named in this diff.
        // listFiles gives null when the folder can't be listed, and that is treated as empty.
        File[] customized = new File(datasetDir + "approval").listFiles((dir, name) -> name.endsWith(".csv"));
        for (File file : customized == null ? new File[0] : customized) {
            samples.addAll(readLines(file));
        }
        return samples;
    }

    /** Removes the deleted texts from the file and adds the added ones: label_1 as "1", label_2 as "0", label_3 as "2". */
    private static void applyDiff(File file, JSONObject labelDiffs) throws Exception {
        // A missing file starts empty and is created by the write below.
        List<String> lines = file.exists() ? new ArrayList<>(Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) : new ArrayList<>();
        // Index i matches key label_(i+1), so label_2 texts are stored with code "0".
        String[] codes = {"1", "0", "2"};
        for (int i = 0; i < codes.length; i++) {
            JSONObject diff = labelDiffs.optJSONObject("label_" + (i + 1));
            if (diff == null) {
                continue;
            }
            JSONArray deleted = diff.optJSONArray("deleted");
            for (int j = 0; deleted != null && j < deleted.length(); j++) {
                // List.remove drops only the first equal line, so a text added twice needs two
                // deletions. A text that is not present is ignored.
                lines.remove(codes[i] + ";" + deleted.getString(j));
            }
            JSONArray added = diff.optJSONArray("added");
            for (int j = 0; added != null && j < added.length(); j++) {
                // Additions run after deletions, so a text both deleted and added under one label
                // ends up present once more.
                lines.add(codes[i] + ";" + added.getString(j));
            }
        }
        file.getParentFile().mkdirs();
        // Rewrites the whole file from the edited list; the lines keep their original order, with
        // new ones appended at the end.
        Files.write(file.toPath(), lines, StandardCharsets.UTF_8);
    }

    /** The {label, text} pairs of a "<label>;<text>" file; a missing file has none. */
    private static List<String[]> readLines(File file) throws Exception {
        List<String[]> samples = new ArrayList<>();
        if (file.exists()) {
            for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                int split = line.indexOf(';');
                // Lines without ';' or starting with ';' are skipped. For "1; Printer broken" the
                // label is "1" (trimmed) and the text " Printer broken" keeps its leading space.
                if (split > 0) {
                    samples.add(new String[]{line.substring(0, split).trim(), line.substring(split + 1)});
                }
            }
        }
        return samples;
    }
}
