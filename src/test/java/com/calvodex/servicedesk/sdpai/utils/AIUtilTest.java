/*
 * Checks AIUtil as the AI schedules, the approval and reply handling, the request flow and the AI
 * admin call it. Setup adds Email and Access categories with six requests each, trains module 1501
 * and enables 1501 and 1504; the helpers come from AIQueryUtilTest. All tests share one database
 * and the AI properties, so state one test changes persists. Tests that switch modules off or hide
 * notifications restore the setting in a finally block; others, such as the min_limit_create and
 * cumulative_accuracy_duration values, stay as set. The checks go both through AIUtil calls and
 * through zia_action operations and SQL reads of the tables those calls write.
 */
package com.calvodex.servicedesk.sdpai.utils;

import static com.calvodex.servicedesk.sdpai.utils.AIQueryUtilTest.addRequest;
import static com.calvodex.servicedesk.sdpai.utils.AIQueryUtilTest.enable;
import static com.calvodex.servicedesk.sdpai.utils.AIQueryUtilTest.execute;
import static com.calvodex.servicedesk.sdpai.utils.AIQueryUtilTest.ziaAction;
import static com.calvodex.servicedesk.server.SDPTestContext.add;
import static com.calvodex.servicedesk.server.SDPTestContext.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.taskengine.TaskContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.sdpai.dao.ZIAModelDAO;
import com.calvodex.servicedesk.sdpai.tasks.AIScheduleTask;
import com.calvodex.servicedesk.server.SDPTestContext;
import com.calvodex.servicedesk.sdpai.builder.QueryParameter;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.Properties;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The AI features, called as the AI schedules, the approval and reply handling, the request flow and the AI admin call them. */
class AIUtilTest {

    /**
     * Generated category ids, filled once by start() and compared against by the prediction and
     * accuracy checks.
     */
    static long email;
    static long access;

    @BeforeAll
    static void start() throws Exception {
        SDPTestContext.start();
        email = add("CategoryDefinition", "CATEGORYNAME", "Email").getLong("CATEGORYID");
        access = add("CategoryDefinition", "CATEGORYNAME", "Access").getLong("CATEGORYID");
        String[] mail = {"outlook mailbox full", "email bounced back", "mail not syncing", "mailbox quota exceeded", "email attachment blocked", "outlook crashes on mail"};
        String[] login = {"password reset needed", "account locked out", "login denied", "cannot sign in account", "password expired", "account access revoked"};
        for (int i = 0; i < mail.length; i++) {
            addRequest(mail[i], email, 4L);
            addRequest(login[i], access, 4L);
        }
        AIUtil.processCategoryTemplateData(1501L);
        // Several tests depend on 1501 and 1504 being enabled; dependencyCheckAndSwitchOff turns
        // them back on in its finally block for that reason.
        enable(1501L, 1504L);
    }

    @Test
    void dependencyCheckAndSwitchOff() throws Exception {
        assertTrue(AIUtil.isAIConfigurationsInitialized());
        assertTrue(AIUtil.isMLAPInitialized());
        enable(1503L);
        // Switches off every module, including 1503 just enabled; afterwards no AI_Module row may
        // keep ACTION_ENABLED true.
        AIUtil.disableAllPredictionsAndNotifyUsers();
        try {
            assertEquals(0L, value("SELECT COUNT(*) FROM AI_Module WHERE ACTION_ENABLED = TRUE"));
            // MAX picks the latest notification of this type, so rows left by earlier calls do not
            // change which one is checked; the admin, user 2, must be among its recipients.
            Object notification = value("SELECT MAX(DYNAMICNOTIFICATIONID) FROM DynamicNotifications WHERE NOTIFY_TYPE = 'zia-prediction-dependency'");
            assertEquals(2L, value("SELECT USERID FROM UserNotifications WHERE DYNAMICNOTIFICATIONID = ?", notification));
        } finally {
            enable(1501L, 1504L);
        }
    }

    @Test
    void scheduledTrainingUpdate() throws Exception {
        for (int i = 0; i < 6; i++) {
            // Twelve requests, six on template 91 and six on template 92, with no category or
            // status; the template model is trained from these.
            add("WorkOrderStates", "WORKORDERID", add("WorkOrder", "TITLE", "new laptop order " + i, "TEMPLATEID", 91L).getLong("WORKORDERID"));
            add("WorkOrderStates", "WORKORDERID", add("WorkOrder", "TITLE", "software install request " + i, "TEMPLATEID", 92L).getLong("WORKORDERID"));
        }
        enable(1502L);
        // the schedule skips every portal whose licence has expired, as all are here
        new AIScheduleTask().executeTask(new TaskContext(taskInput(1502L)));
        // The expired-licence run must leave module 1502 without an active model.
        assertNull(ZIAModelDAO.getInstance().getActiveModel(1502L));
        // A minimum of 1000 is more than the requests in the database, so training creates no
        // model; with 10, the twelve templated requests alone clear the limit and a model is
        // built.
        AIUtil.setAIProperty("min_limit_create", "1000");
        AIUtil.processCategoryTemplateData(1502L);
        assertNull(ZIAModelDAO.getInstance().getActiveModel(1502L));
        AIUtil.setAIProperty("min_limit_create", "10");
        AIUtil.processCategoryTemplateData(1502L);
        assertTrue(AIUtil.modelAvailable("templateprediction", 1502L));
        assertEquals("COMPLETED", value("SELECT STATUS FROM AI_TrainingDetail WHERE MODULEID = 1502"));
        // The template model predicts a template id as text; "order a laptop" is closest to the
        // "new laptop order" requests on template 91.
        assertEquals("91", ZiaOperationHandler.getInstance().queryData(new QueryParameter()
                .setActionName("templateprediction").setModelID(ZIAModelDAO.getInstance().getDefaultModelID("templateprediction", 1502L))
                .setQueryData(new JSONObject().put("subject", "order a laptop").put("description", ""))).getString("prediction"));
        // the update schedule learns from the reopen predictions technicians marked wrong since its last run
        execute("UPDATE Task_Input SET EXECUTION_START_TIME = DATEADD('DAY', -1, CURRENT_TIMESTAMP) WHERE SCHEDULE_ID = 1501");
        long wo = addRequest("reopen source", email, 2L);
        long verifiedOn = System.currentTimeMillis() - 60000L;
        // Both predictions were marked wrong, so each enters the dataset with the other label: a
        // wrong Reopen is written as 0 and a wrong Retain Closure as 1, as "label;content" lines.
        add("ZIA_ReopenPrediction", "WORKORDERID", wo, "MAILCONTENT", "wrongly reopened thanks", "PREDICTION", "Reopen", "ISVALID", false,
                "VERIFIEDBY", 2L, "VERIFIEDON", verifiedOn);
        add("ZIA_ReopenPrediction", "WORKORDERID", wo, "MAILCONTENT", "wrongly closed still down", "PREDICTION", "Retain Closure", "ISVALID", false,
                "VERIFIEDBY", 2L, "VERIFIEDON", verifiedOn);
        AIUtil.processReopenVerifiedData(1L);
        // The dataset lives under server.home, which SDPTestContext points at a temporary
        // directory.
        List<String> customized = Files.readAllLines(Path.of(System.getProperty("server.home"), "ZIA", "dataset", "customized-reopen.csv"));
        assertTrue(customized.contains("0;wrongly reopened thanks"));
        assertTrue(customized.contains("1;wrongly closed still down"));
        assertTrue(AIUtil.modelAvailable("reopenprediction", 1503L));
    }

    /**
     * The Task_Input row of the given schedule, which AIScheduleTask is run with.
     */
    static Row taskInput(long scheduleId) throws Exception {
        return DataAccessUtil.getInstance().get("Task_Input", new Criteria(Column.getColumn("Task_Input", "SCHEDULE_ID"), scheduleId, 0)).getFirstRow("Task_Input");
    }

    @Test
    void dailyAccuracy() throws Exception {
        long now = System.currentTimeMillis();
        // Two requests created now: one filed under Email, one under Access.
        long right = add("WorkOrder", "TITLE", "mailbox full", "CREATEDTIME", now).getLong("WORKORDERID");
        add("WorkOrderStates", "WORKORDERID", right, "CATEGORYID", email);
        long wrong = add("WorkOrder", "TITLE", "locked out", "CREATEDTIME", now).getLong("WORKORDERID");
        add("WorkOrderStates", "WORKORDERID", wrong, "CATEGORYID", access);
        // Both are suggested as Email, so one of two suggestions matches: 1 / 2 = 50 percent
        // accuracy.
        add("AI_WOSuggestion", "WORKORDERID", right, "CATEGORYID", email);
        add("AI_WOSuggestion", "WORKORDERID", wrong, "CATEGORYID", email);
        String modelId = ZIAModelDAO.getInstance().getDefaultModelID("categoryprediction", 1501L);
        AIUtil.updateAccuracy(1501L, modelId);
        assertEquals(50, value("SELECT ACCURACY FROM AI_AccuracyDetails WHERE MODULEID = 1501 AND MODELID = ? ORDER BY ID DESC LIMIT 1", modelId));
        // verified approval predictions of the last days, "Unable to predict" left out
        long twoDaysAgo = now - 2 * 86400000L;
        // Within the window, the rows here give 1 valid of 2 counted (50), since "Unable to
        // predict" is excluded; the expected value is computed from the table because other tests
        // may add approval rows too.
        add("ZIA_ApprovalPrediction", "MODULE", "Request", "PREDICTION", "Approve", "ACTION_DATE", twoDaysAgo, "ISVALID", true, "VERIFIEDBY", 2L);
        add("ZIA_ApprovalPrediction", "MODULE", "Request", "PREDICTION", "Reject", "ACTION_DATE", twoDaysAgo, "ISVALID", false, "VERIFIEDBY", 2L);
        add("ZIA_ApprovalPrediction", "MODULE", "Request", "PREDICTION", "Unable to predict", "ACTION_DATE", twoDaysAgo, "ISVALID", true, "VERIFIEDBY", 2L);
        AIUtil.updateAccuracy(1504L);
        // The window is [start, end]; the SQL applies it as ACTION_DATE > start and ACTION_DATE <=
        // end, so a row exactly at the start is left out.
        Long[] window = AIUtil.getAccuracyDateCriteria();
        Object expected = value("SELECT COUNT(CASE WHEN ISVALID THEN 1 END) * 100 / COUNT(*) FROM ZIA_ApprovalPrediction"
                + " WHERE PREDICTION <> 'Unable to predict' AND ACTION_DATE > ? AND ACTION_DATE <= ?", window[0], window[1]);
        assertEquals(((Number) expected).intValue(), value("SELECT ACCURACY FROM ZIA_CumulativeAccuracy WHERE MODULEID = 1504 ORDER BY ID DESC LIMIT 1"));
    }

    @Test
    void recordApprovalReopenAndPlatformPredictions() throws Exception {
        long wo = addRequest("approve my laptop", email, 1L);
        Properties approval = new Properties();
        approval.put("approvalId", 77L);
        approval.put("module", "Request");
        approval.put("prediction", "Approve");
        // entityId is stored as the WORKORDERID for module Request; an Approve prediction is
        // stored unverified, so VERIFIEDBY stays null.
        approval.put("entityId", wo);
        approval.put("content", "yes approved");
        Long id = AIUtil.setApprovalPrediction(approval);
        assertEquals(wo, value("SELECT WORKORDERID FROM ZIA_ApprovalPrediction WHERE ID = ?", id));
        assertNull(value("SELECT VERIFIEDBY FROM ZIA_ApprovalPrediction WHERE ID = ?", id));
        AIUtil.setPlatformAIPrediction("approvalprediction", id);
        // The platform AI row is keyed by the prediction id returned above.
        assertEquals(1L, value("SELECT VENDOR_ID FROM ZIA_Approval_PlatformAI_Prediction WHERE PREDICTIONID = ?", id));
        // a clarification asked on any other module is taken as verified by the system user
        approval.put("module", "Change");
        approval.put("prediction", "Need Clarification");
        // The same Properties are reused with only module and prediction changed, so a second row
        // is recorded for the same request.
        assertEquals(1L, value("SELECT VERIFIEDBY FROM ZIA_ApprovalPrediction WHERE ID = ?", AIUtil.setApprovalPrediction(approval)));
        Properties reopen = new Properties();
        reopen.put("workorderId", wo);
        reopen.put("content", "broken again");
        reopen.put("prediction", "Reopen");
        // The sender is stored as SENDERID, which the query below filters on.
        reopen.put("sender", 2L);
        Long reopenId = AIUtil.setReopenPrediction(reopen);
        assertEquals("Reopen", value("SELECT PREDICTION FROM ZIA_ReopenPrediction WHERE ID = ? AND SENDERID = 2", reopenId));
    }

    @Test
    void aiSettingsAndAdminState() throws Exception {
        // The property is read back unchanged as a string, and it is left at 45 afterwards.
        AIUtil.setAIProperty("cumulative_accuracy_duration", "45");
        assertEquals("45", AIUtil.getAIProperty("cumulative_accuracy_duration"));
        JSONArray request = ziaAction("action_list", EntityOperation.GET, null).getJSONArray("request");
        // The "request" list holds one object per action, keyed by its action name.
        assertEquals("Category Prediction", request.getJSONObject(0).getJSONObject("categoryprediction").getString("displayname"));
        assertTrue(AIUtil.isZiaApprovalEnabled());
        assertTrue(AIUtil.getZiaSuggestionList().contains("categoryprediction"));
        // a module trained by default (reopen) is no suggestion
        assertFalse(AIUtil.getZiaSuggestionList().contains("reopenprediction"));
    }

    @Test
    void categoryTemplateSuggestionOnRequests() throws Exception {
        // A request added through the v3 API with no category gets the predicted one stored:
        // Email, from the mailbox and quota wording.
        APIRequest added = SDPAPIUtil.invokeAddAPI("request", null, new JSONObject().put("subject", "my mailbox is full")
                .put("description", "<p>outlook says quota exceeded</p>"), null, true);
        assertEquals(email, value("SELECT CATEGORYID FROM WorkOrderStates WHERE WORKORDERID = ?", ((WorkOrder) added.er.getData()).getId()));
        // a category the requester chose stays; the prediction is only offered
        WorkOrder chosen = (WorkOrder) EntityBeanObject.getNewBeanObject(Entity.getByName("request"), new JSONObject()
                .put("subject", "password expired").put("category", new JSONObject().put("id", email)));
        // The bean's own category stays Email; the Access prediction is only placed under
        // zia_properties.prediction.
        AIUtil.handleZiaCategoryPrediction(chosen);
        assertEquals(email, chosen.getCategoryID());
        assertEquals(access, chosen.getJSONObject("zia_properties").getJSONObject("prediction").getJSONObject("category").getLong("id"));
    }

    @Test
    void customDatasetWizard() throws Exception {
        // Each label maps phrases to values, "1;" under label_1 and "0;" under label_2.
        JSONObject data = new JSONObject().put("action", "reopenprediction")
                .put("label_1", new JSONObject().put("server down again", "1;").put("still failing", "1;"))
                .put("label_2", new JSONObject().put("works fine now", "0;"));
        assertTrue(ziaAction("wizard", EntityOperation.ADD, data).getBoolean("trained"));
        data.getJSONObject("label_1").remove("still failing");
        // Removing one phrase changes the dataset, so the second submission trains again; the GET
        // below no longer lists the phrase.
        assertTrue(ziaAction("wizard", EntityOperation.ADD, data).getBoolean("trained"));
        JSONObject content = ziaAction("wizard", EntityOperation.GET, new JSONObject().put("action", "reopenprediction"));
        assertTrue(content.getJSONObject("label_1").has("server down again"));
        assertFalse(content.getJSONObject("label_1").has("still failing"));
        assertTrue(content.getJSONObject("label_2").has("works fine now"));
        // nothing changed: nothing is trained
        assertFalse(AIUtil.processDataFromWizard(data));
    }

    @Test
    void unverifiedPredictionLists() throws Exception {
        long wo = addRequest("needs approval", email, 1L);
        // No VERIFIEDBY is given, so this approval prediction is unverified.
        add("ZIA_ApprovalPrediction", "MODULE", "Request", "WORKORDERID", wo, "PREDICTION", "Reject", "ACTION_DATE", System.currentTimeMillis());
        // requests are a licensed module, and no licence is held: no unverified prediction is listed
        assertEquals(0, AIUtil.getZia_Global_Approval_Notifications(2L).getJSONArray("id_list").length());
        // Counts for the Request module, this request, the approval action and user 2; both must
        // be zero while no licence is held.
        JSONObject count = AIUtil.getNotificationsCount("Request", wo, "approvalprediction", 2L);
        assertEquals(0, count.getInt("global_count"));
        assertEquals(0, count.getInt("entity_count"));
    }

    @Test
    void liveNotifications() throws Exception {
        // startServer also runs start(), and the server is kept for later calls.
        String base = SDPTestContext.startServer();
        HttpClient client = HttpClient.newHttpClient();
        // Basic authentication with the seeded administrator's login and password from
        // SDPTestContext.
        HttpRequest poll = HttpRequest.newBuilder(URI.create(base + "/notifications")).header("Authorization",
                "Basic " + Base64.getEncoder().encodeToString("administrator:Helpdesk-Admin1".getBytes())).build();
        // This first poll happens before anything is sent, and its response is ignored.
        client.send(poll, HttpResponse.BodyHandlers.ofString());
        long wo = addRequest("printer again", email, 2L);
        // The action reopenprediction is turned into the message "Action taken on the Reopen
        // suggestion", checked below.
        AIUtil.sendNotificationToLoggedInTech(new JSONObject().put("entityid", wo).put("module", "Request").put("action", "reopenprediction"),
                "zia_action_performed");
        JSONArray messages = new JSONObject(client.send(poll, HttpResponse.BodyHandlers.ofString()).body()).getJSONArray("messages");
        assertEquals("zia_action_performed", messages.getJSONObject(0).getString("type"));
        assertEquals("Action taken on the Reopen suggestion", messages.getJSONObject(0).getJSONObject("content").getString("message"));
        // with the unverified notifications hidden, nothing is sent
        AIUtil.setAIProperty("show_unverified_notifications", "false");
        try {
            AIUtil.sendNotificationToLoggedInTech(new JSONObject().put("entityid", wo).put("module", "Request"), "zia_action_performed");
            assertEquals(0, new JSONObject(client.send(poll, HttpResponse.BodyHandlers.ofString()).body()).getJSONArray("messages").length());
        } finally {
            // Restored in finally so later tests still get notifications.
            AIUtil.setAIProperty("show_unverified_notifications", "true");
        }
    }

    @Test
    void closingARequestDropsItsUnverifiedApprovalPredictions() throws Exception {
        long wo = addRequest("close me", email, 1L);
        add("ZIA_ApprovalPrediction", "MODULE", "Request", "WORKORDERID", wo, "PREDICTION", "Approve", "ACTION_DATE", System.currentTimeMillis());
        // Updating to status 1 keeps the unverified prediction; updating to status 2 removes it.
        SDPAPIUtil.invokeUpdateAPI("request", wo, null, new JSONObject().put("status", new JSONObject().put("id", 1L)), null, true, false, false, false, null, false, false);
        assertEquals(1L, value("SELECT COUNT(*) FROM ZIA_ApprovalPrediction WHERE WORKORDERID = ?", wo));
        SDPAPIUtil.invokeUpdateAPI("request", wo, null, new JSONObject().put("status", new JSONObject().put("id", 2L)), null, true, false, false, false, null, false, false);
        assertEquals(0L, value("SELECT COUNT(*) FROM ZIA_ApprovalPrediction WHERE WORKORDERID = ?", wo));
    }

    @Test
    void verificationHistory() throws Exception {
        long wo = addRequest("verify me", email, 1L);
        // A ZIA_VERIFIED operation on the request; the recorded history must hold three diff rows,
        // with ZIA_PREDICTED_AS set to the prediction, Approve.
        JSONObject verify = new JSONObject().put("module", "Request").put("entityid", wo).put("operation", "ZIA_VERIFIED")
                .put("mailcontent", "go ahead").put("prediction", "Approve").put("verifiedas", "Valid");
        ziaAction("verify", EntityOperation.ADD, verify);
        Object history = value("SELECT HISTORYID FROM WorkOrderHistory WHERE WORKORDERID = ? AND OPERATION = 'ZIA_VERIFIED'", wo);
        assertEquals(3L, value("SELECT COUNT(*) FROM WorkOrderHistoryDiff WHERE HISTORYID = ?", history));
        assertEquals("Approve", value("SELECT CAST(CURRENT_VALUE AS VARCHAR) FROM WorkOrderHistoryDiff WHERE HISTORYID = ? AND COLUMNNAME = 'ZIA_PREDICTED_AS'", history));
    }
}
