/*
 * Tests the AI prediction helpers, both called directly on AIQueryUtil and through the zia_action
 * entity run by the v3 API. start trains module 1501 once on twelve requests, six per category, so
 * every later test predicts against the same categories. The category ids are shared in static
 * fields. Tests that change AI_Module or CategoryDefinition rows restore them in finally, while
 * enable leaves its modules switched on for the rest of the class.
 */
package com.calvodex.servicedesk.sdpai.utils;

import static com.calvodex.servicedesk.server.SDPTestContext.add;
import static com.calvodex.servicedesk.server.SDPTestContext.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.SDPAIEntity;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.adventnet.db.api.RelationalAPI;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.servicedesk.sdpai.builder.TrainingParameter;
import com.calvodex.servicedesk.server.SDPTestContext;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Predictions, called as the zia_action entity and the reply handling call them. */
class AIQueryUtilTest {

    /**
     * Ids of the two categories created in start; predictions are compared against them.
     */
    static long hardware;
    static long network;

    @BeforeAll
    static void start() throws Exception {
        SDPTestContext.start();
        hardware = add("CategoryDefinition", "CATEGORYNAME", "Hardware").getLong("CATEGORYID");
        network = add("CategoryDefinition", "CATEGORYNAME", "Network").getLong("CATEGORYID");
        // The two lists have the same length and are added in pairs, giving six requests per
        // category, all with status id 4.
        String[] hw = {"printer jammed paper", "laptop screen cracked", "keyboard keys broken", "mouse not clicking", "printer toner empty", "monitor flickers"};
        String[] nw = {"wifi keeps dropping", "vpn cannot connect", "network cable unplugged", "internet very slow", "wifi password rejected", "vpn timeout error"};
        for (int i = 0; i < hw.length; i++) {
            addRequest(hw[i], hardware, 4L);
            addRequest(nw[i], network, 4L);
        }
        // Trains on the requests above; categoryTemplatePredictionFromText checks that
        // AI_TrainingDetail then reads COMPLETED for this module.
        AIUtil.processCategoryTemplateData(1501L);
    }

    static long addRequest(String subject, long category, long status) throws Exception {
        // Each request has requester 2, no template and a completion time of now. Its category and
        // status go into a separate WorkOrderStates row, and its description is the subject
        // wrapped in a paragraph.
        long id = add("WorkOrder", "TITLE", subject, "REQUESTERID", 2L, "TEMPLATEID", null, "COMPLETEDTIME", System.currentTimeMillis()).getLong("WORKORDERID");
        add("WorkOrderStates", "WORKORDERID", id, "STATUSID", status, "CATEGORYID", category);
        add("WorkOrderToDescription", "WORKORDERID", id, "FULLDESCRIPTION", "<p>" + subject + "</p>");
        return id;
    }

    static SDPAIEntity entity(String subject) {
        // A fresh zia_action bean whose subject and content carry the same text; the content is
        // wrapped in a div.
        SDPAIEntity entity = (SDPAIEntity) EntityBeanObject.getNewBeanObject(Entity.getByName("zia_action"));
        entity.setSubject(subject);
        entity.setContent("<div>" + subject + "</div>");
        return entity;
    }

    @Test
    void categoryTemplatePredictionFromText() throws Exception {
        assertEquals("COMPLETED", value("SELECT STATUS FROM AI_TrainingDetail WHERE MODULEID = 1501"));
        SDPAIEntity printer = entity("the printer has a paper jam");
        AIQueryUtil.setRequestAIFields(java.util.List.of("categoryprediction"), printer);
        // The printer text falls on the hardware side and the vpn text on the network side,
        // matching the words used in training.
        assertEquals(hardware, printer.getCategory());
        SDPAIEntity vpn = entity("my vpn does not connect");
        AIQueryUtil.setRequestAIFields(java.util.List.of("categoryprediction"), vpn);
        assertEquals(network, vpn.getCategory());
        // without a template prediction module the category just predicted is not taken as the template
        execute("UPDATE AI_Module SET ACTIONNAME = 'none' WHERE MODULEID = 1502");
        try {
            AIQueryUtil.setRequestAIFields(java.util.List.of("categoryprediction", "templateprediction"), printer);
            assertNull(printer.getTemplate());
        } finally {
            // Restores the action name of module 1502 whether or not the assertion passed.
            execute("UPDATE AI_Module SET ACTIONNAME = 'templateprediction' WHERE MODULEID = 1502");
        }
    }

    static JSONObject categoryPrediction(String subject) {
        return ziaAction("categoryprediction", EntityOperation.ADD, entity(subject));
    }

    /** The result of a zia_action operation, as the v3 API runs it. */
    static JSONObject ziaAction(String operation, EntityOperation method, JSONObject input) {
        // Runs the named operation of zia_action with the given method and input; input may be
        // null, as the GET of reopen notifications shows. The result JSON for that method holds
        // the answer under ziaaction.
        APIRequest request = SDPAPIUtil.invokeConvenienceOperation("zia_action", null, null, method, input, null, operation, null, false, false, false,
                false, null, false);
        return request.result.getResultJSON(method).getJSONObject("ziaaction");
    }

    static DataObject requestRows(long woId) throws Exception {
        // Returns a data object holding the WorkOrder row and its WorkOrderStates row, the form in
        // which doZiaReopenPrediction takes a request.
        DataObject woDO = DataAccessUtil.getInstance().get("WorkOrder", new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), woId, 0));
        woDO.merge(DataAccessUtil.getInstance().get("WorkOrderStates", new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), woId, 0)));
        return woDO;
    }

    @Test
    void singleActionPrediction() throws Exception {
        assertEquals(network, categoryPrediction("wifi connection drops all the time").getLong("category"));
        // a category deleted since training is not suggested
        RelationalAPI.getInstance().executeUpdate("UPDATE CategoryDefinition SET ISDELETED = TRUE WHERE CATEGORYID = ?", java.util.List.of(hardware));
        try {
            assertFalse(categoryPrediction("printer paper jam again").has("category"));
        } finally {
            RelationalAPI.getInstance().executeUpdate("UPDATE CategoryDefinition SET ISDELETED = FALSE WHERE CATEGORYID = ?", java.util.List.of(hardware));
        }
    }

    /** Switches the AI actions on, as the AI admin does through the zia_action entity. */
    static void enable(long... moduleIds) {
        for (long moduleId : moduleIds) {
            // Sets action_enabled on each module id through the update API; the change persists
            // for later tests.
            SDPAPIUtil.invokeUpdateAPI("zia_action", moduleId, null, new JSONObject().put("action_enabled", true), null, true, false, false, false, null, false, false);
        }
    }

    static void execute(String sql) throws Exception {
        // The connection and statement are closed by try-with-resources even when the statement
        // fails.
        try (java.sql.Connection con = RelationalAPI.getInstance().getConnection(); java.sql.Statement st = con.createStatement()) {
            st.execute(sql);
        }
    }

    @Test
    void reopenPredictionOnAReply() throws Exception {
        JSONObject label1 = new JSONObject().put("added", new JSONArray().put("it broke again")).put("deleted", new JSONArray());
        JSONObject label2 = new JSONObject().put("added", new JSONArray().put("thanks all sorted")).put("deleted", new JSONArray());
        // Trains the reopen model on one phrase per label, and the next call switches module 1503
        // on.
        AIUtil.traincustomizedData(new TrainingParameter().setActionName("reopenprediction").setLabel1JSON(label1).setLabel2JSON(label2), false);
        enable(1503L);
        // A request with status id 2, which receives a prediction, unlike the status id 1 request
        // at the end.
        long closed = addRequest("disk full", hardware, 2L);
        // The reply ends with a line quoted with >, and the stored MAILCONTENT checked below holds
        // only the first line, so the quoted text is not kept.
        JSONObject reopen = AIQueryUtil.getInstance().doZiaReopenPrediction(requestRows(closed), "the issue is still not fixed, not working again\n> thanks that solved it");
        assertEquals("Reopen", reopen.getString("reopenPrediction"));
        assertEquals("Retain Closure", AIQueryUtil.getInstance().doZiaReopenPrediction(requestRows(closed), "thanks, that solved it").getString("reopenPrediction"));
        assertEquals("the issue is still not fixed, not working again", value("SELECT CAST(MAILCONTENT AS VARCHAR) FROM ZIA_ReopenPrediction WHERE WORKORDERID = ? AND PREDICTION = 'Reopen'", closed));
        // a request in a pending status gets no prediction
        assertFalse(AIQueryUtil.getInstance().doZiaReopenPrediction(requestRows(addRequest("open one", hardware, 1L)), "not fixed").getBoolean("isZiaPredicted"));
    }

    @Test
    void fullSuggestionForARequest() throws Exception {
        enable(1501L);
        // This request has no category in its states row, so the predicted hardware category is
        // both reported and suggested.
        long uncategorized = add("WorkOrder", "TITLE", "printer out of toner", "REQUESTERID", 2L).getLong("WORKORDERID");
        add("WorkOrderStates", "WORKORDERID", uncategorized, "STATUSID", 1L);
        JSONObject result = suggestion(uncategorized);
        assertEquals(hardware, result.getJSONObject("zia_prediction").getJSONObject("category").getLong("id"));
        assertEquals("Hardware", result.getJSONObject("zia_suggestion").getJSONObject("category").getString("name"));
        // the request already has the predicted category: nothing to suggest
        long categorized = addRequest("printer out of toner", hardware, 1L);
        // When the request already holds the predicted category, zia_prediction may still report
        // it but zia_suggestion has no category key.
        assertFalse(suggestion(categorized).getJSONObject("zia_suggestion").has("category"));
    }

    static JSONObject suggestion(long woId) {
        SDPAIEntity entity = (SDPAIEntity) EntityBeanObject.getNewBeanObject(Entity.getByName("zia_action"));
        // The suggestion operation takes only the work order id on the entity.
        entity.setWorkOrder(woId);
        return ziaAction("suggestion", EntityOperation.ADD, entity);
    }

    @Test
    void notificationLists() throws Exception {
        JSONObject list = ziaAction("reopen_notifications", EntityOperation.GET, null);
        // No reopen predictions have raised notifications here, so the list is empty and reports
        // no more rows.
        assertEquals(0, list.getJSONArray("zia_notifications").length());
        assertFalse(list.getBoolean("has_more_rows"));
    }

    @Test
    void criteriaHelper() throws Exception {
        long first = addRequest("range one", hardware, 4L);
        long second = addRequest("range two", network, 4L);
        QueryInfo info = new QueryInfo();
        // The id range is inclusive at both ends: first to second matches both requests, and
        // second to second matches one.
        info.setIdRange(first, second);
        // setQueryInfoToCriteria combines the range with the given title criteria, so only the two
        // requests whose titles start with range are candidates.
        Criteria criteria = AIQueryUtil.getInstance().setQueryInfoToCriteria(info, new Criteria(Column.getColumn("WorkOrder", "TITLE"), "range*", 2));
        java.util.List rows = AIWorkOrderUtil.getInstance().getWOList(criteria, com.calvodex.servicedesk.sdpai.dao.AIModuleDAO.getInstance().getModule(1501L),
                "update", true, 0);
        assertEquals(2, rows.size());
        info.setIdRange(second, second);
        assertEquals(1, AIWorkOrderUtil.getInstance().getWOList(AIQueryUtil.getInstance().setQueryInfoToCriteria(info,
                new Criteria(Column.getColumn("WorkOrder", "TITLE"), "range*", 2)), com.calvodex.servicedesk.sdpai.dao.AIModuleDAO.getInstance().getModule(1501L),
                "update", true, 0).size());
    }
}
