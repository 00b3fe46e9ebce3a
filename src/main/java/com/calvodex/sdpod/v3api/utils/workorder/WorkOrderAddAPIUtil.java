/*
 * Fills the rows of a new request before they are written and queues the work that must follow a
 * successful add. invokeAddRequestDOHandling sets the creator, the requester and the template,
 * fills status, site, technician and group from the template, and checks a caller's template. It
 * then chains a pending function onto the call's WorkOrderTransientObject. That function runs
 * registerHistoryWrite's history write first; only on success does it count the template's use and
 * run addApprovalsAndTasks, which issues further API calls for approvals and tasks.
 * handleHistoryForAdd builds the CREATE entry from the values the handler set, and
 * createReqViaQuickCreate turns quick-create form parameters into a request bean sent through the
 * add API.
 */
package com.calvodex.sdpod.v3api.utils.workorder;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.adventnet.servicedesk.workorder.form.WorkOrderForm;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.servicedesk.stats.TemplateUsageCounter;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.calvodex.servicedesk.workorder.util.WorkOrderTransientObject;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.servlet.http.HttpServletRequest;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The add pipeline of a request: the values a new request gets from its caller and its template
 * before its rows are written, and its first history entry.
 */
public class WorkOrderAddAPIUtil {

    private static Logger logger = Logger.getLogger(WorkOrderAddAPIUtil.class.getName());
    private static WorkOrderAddAPIUtil workOrderAddAPIUtil = null;
    /** The quick-create form's parameters and the request fields they fill. */
    private static final String[][] QUICK_CREATE_FIELDS = {{"title", "subject"}, {"description", "description"}, {"status", "status"},
        {"priority", "priority"}, {"category", "category"}, {"subCategory", "subcategory"}, {"item", "item"}, {"technician", "technician"},
        {"group", "group"}, {"siteID", "site"}, {"modeID", "mode"}, {"level", "level"}, {"urgency", "urgency"}, {"impact", "impact"},
        {"impactDetails", "impact_details"}, {"requestType", "request_type"}, {"emailCC", "email_ids_to_notify"}};
    /**
     * Parameter values that mean nothing was chosen. They are compared after trimming, so " -1 "
     * is skipped just like "-1".
     */
    private static final List<String> NO_CHOICE = Arrays.asList("", "0", "-1", "null");

    /**
     * Lazily creates the single instance; being synchronized, two threads calling it first at once
     * still get one instance.
     */
    public static synchronized WorkOrderAddAPIUtil getInstance() {
        if (workOrderAddAPIUtil == null) {
            workOrderAddAPIUtil = new WorkOrderAddAPIUtil();
        }
        return workOrderAddAPIUtil;
    }

    /**
     * Completes the rows of a new request: created now by the caller, the caller as requester
     * when none is given, the default template when none is given, the template's status, site,
     * group and technician where the input names none (else the status Open), and the request
     * out of the trash. A caller's template must be one he may use (a service template only with the
     * service catalog licensed). Once the add is through its history entries are written, its
     * template's use is counted, its service_approvers' users become a pending approval level and its
     * request_template_tasks (template task ids) its tasks.
     */
    public void invokeAddRequestDOHandling(APIRequest apiRequest, WorkOrder woBean, DataObject woDO) throws Exception {
        Row woRow = woDO.getRow("WorkOrder");
        Row statesRow = woDO.getRow("WorkOrderStates");
        // The same timestamp is used for the creation time, and handleHistoryForAdd later copies
        // it as the CREATE entry's time, so the two always match.
        long now = System.currentTimeMillis();
        woRow.set("CREATEDTIME", now);
        woRow.set("CREATEDBYID", apiRequest.userId);
        woRow.set("ISPARENT", Boolean.TRUE);
        // An explicit requester is kept; only a missing one falls back to the calling user.
        if (woRow.get("REQUESTERID") == null) {
            woRow.set("REQUESTERID", apiRequest.userId);
        }
        Long templateId = (Long) woRow.get("TEMPLATEID");
        ServiceCatalogUtil catalog = ServiceCatalogUtil.getInstance();
        // A missing template takes the default one without any check. A given template is checked
        // only for external calls (isInternalReq false): first the service-catalog license for a
        // catalog template, then whether the user may use it. Either failure stops the add with a
        // 4001 error on the template field.
        if (templateId == null) {
            templateId = WOTemplateUtil.getInstance().getDefaultTemplateID();
            woRow.set("TEMPLATEID", templateId);
        } else if (!apiRequest.isInternalReq && catalog.isCatalogTemplate(templateId) && !catalog.isServiceCatalogModuleEnabled()) {
            throw new SDPAPIException("sdp.servicecatalog.license.error", 4001, "template");
        } else if (!apiRequest.isInternalReq && !catalog.checkTemplateAvailability4User(templateId, apiRequest.userId)) {
            throw new SDPAPIException("sdp.request.template.notfound", 4001, "template");
        }
        // May be null when the template has no fields row; then only the status gets a value, the
        // Open status.
        Row templateRow = getTemplateFieldsRow(templateId);
        // Status example: no status in the input and a template status of 5 gives 5; with no
        // template status the id of Open is used.
        if (statesRow.get("STATUSID") == null) {
            Long statusId = templateRow == null ? null : templateRow.getLong("STATUSID");
            statesRow.set("STATUSID", statusId != null ? statusId : HdServiceDeskUtil.getInstance().getStatusID("Open"));
        }
        if (templateRow != null) {
            if (woRow.get("SITEID") == null) {
                woRow.set("SITEID", templateRow.get("SITEID"));
            }
            if (statesRow.get("OWNERID") == null) {
                statesRow.set("OWNERID", templateRow.get("TECHNICIANID"));
            }
            // A queue row already in the DataObject comes from the input, so the template's group
            // is added only when there is no such row and the template has a group.
            if (!woDO.containsTable("WorkOrder_Queue") && templateRow.get("GROUPID") != null) {
                Row queueRow = new Row("WorkOrder_Queue");
                queueRow.set("WORKORDERID", woRow.get("WORKORDERID"));
                queueRow.set("QUEUEID", templateRow.get("GROUPID"));
                woDO.addRow(queueRow);
            }
        }
        // registerHistoryWrite must run before the get() below, because it is what fills the
        // Optional; get() on an empty Optional throws NoSuchElementException.
        WorkOrderTransientObject woTransObj = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(apiRequest);
        registerHistoryWrite(woTransObj);
        Function<Object, Object> writeHistory = woTransObj.transactionFailureFunction.get();
        Long woId = (Long) woRow.get("WORKORDERID");
        // templateId is reassigned above, so it is not effectively final and the lambda cannot
        // capture it; this copy can be captured.
        Long usedTemplateId = templateId;
        // Replaces the history function with one that still calls it first, so history is written
        // whatever the outcome. Usage counting, approvals and tasks run only when the add's final
        // status is SUCCESS.
        woTransObj.transactionFailureFunction = Optional.of(ignored -> {
            writeHistory.apply(null);
            if (apiRequest.er.getFinalStatus() == MessageType.SUCCESS) {
                TemplateUsageCounter.getInstance().count(usedTemplateId);
                addApprovalsAndTasks(woId, woBean, woTransObj.getTemplateTaskList(), apiRequest.userId);
            }
            return null;
        });
    }

    /**
     * The approval level of the service approvers' users and the tasks of the template tasks (the template's
     * default tasks a mail's request carries, and request_template_tasks), through the request's own calls.
     */
    private void addApprovalsAndTasks(Long woId, WorkOrder woBean, List<?> defaultTasks, Long userId) {
        // Ids are read through toString, so both a numeric id and a string such as "12" become the
        // Long 12. All approvers go through one submit_for_approval call whose request object is
        // empty.
        JSONObject approvers = woBean.optJSONObject("service_approvers");
        JSONArray users = approvers == null ? null : approvers.optJSONArray("users");
        if (users != null && !users.isEmpty()) {
            JSONArray approvals = new JSONArray();
            for (int i = 0; i < users.length(); i++) {
                approvals.put(new JSONObject().put("approver", new JSONObject().put("id", Long.valueOf(users.getJSONObject(i).get("id").toString()))));
            }
            // A refused approval call is only logged, and the tasks are still added after it.
            logFailure(SDPAPIUtil.invokeAPICall("request", woId, EntityOperation.ADD, new JSONObject().put("request", new JSONObject()).put("approvals", approvals),
                    null, "submit_for_approval", null, userId, true, false, null));
        }
        // Copied so that the additions below leave the transient object's list unchanged; a null
        // list counts as empty.
        List<Object> taskIds = defaultTasks == null ? new ArrayList<>() : new ArrayList<>(defaultTasks);
        JSONArray templateTasks = woBean.optJSONArray("request_template_tasks");
        for (int i = 0; templateTasks != null && i < templateTasks.length(); i++) {
            taskIds.add(templateTasks.getJSONObject(i).get("id"));
        }
        // Each task takes the title of its task template, and putOpt leaves the title out when it
        // is null. A failed read throws and stops the remaining tasks, while a refused add is only
        // logged.
        for (Object taskId : taskIds) {
            try {
                Object title = DataAccessUtil.getInstance().get("TaskTemplateDetails", new Criteria(Column.getColumn("TaskTemplateDetails", "TEMPLATEID"),
                        Long.valueOf(taskId.toString()), QueryConstants.EQUAL)).getFirstValue("TaskTemplateDetails", "TITLE");
                logFailure(SDPAPIUtil.invokeAddAPI("request_task", "/requests/" + woId + "/tasks", new JSONObject().putOpt("title", title), userId, true));
            } catch (Exception e) {
                throw new IllegalStateException("The template tasks of request " + woId + " cannot be read", e);
            }
        }
    }

    /**
     * Logs, at WARNING, the path and response status of a call whose final status is not SUCCESS.
     * It never throws, so a refused follow-up call leaves the request in place.
     */
    private static void logFailure(APIRequest call) {
        if (call.er.getFinalStatus() != MessageType.SUCCESS) {
            logger.log(Level.WARNING, "{0} of a new request refused: {1}", new Object[] {call.reqPath, call.er.getMessages().getResponseStatus()});
        }
    }

    /** After the write the handler runs the call's pending function: it writes the history rows that the write left. */
    static void registerHistoryWrite(WorkOrderTransientObject woTransObj) {
        // Overwrites any function already set, so a caller that needs the earlier one, such as
        // invokeAddRequestDOHandling, must read it after this call. The history DataObject is read
        // when the function runs, not now, so rows added to it in between are included.
        woTransObj.transactionFailureFunction = Optional.of(ignored -> {
            DataObject historyDO = woTransObj.getHistoryDO();
            if (historyDO != null && !historyDO.isEmpty()) {
                try {
                    DataAccessUtil.getInstance().add(historyDO);
                } catch (Exception e) {
                    throw new IllegalStateException("The history of the request cannot be written", e);
                }
                // Cleared only after a successful write, so running the function twice writes the
                // rows once; a failed write leaves them in place.
                woTransObj.setHistoryDO(null);
            }
            return null;
        });
    }

    /**
     * Reads the template's RequestTemplate_Fields row by TEMPLATEID; callers treat a null result
     * as a template without defaults.
     */
    private Row getTemplateFieldsRow(Long templateId) throws Exception {
        return DataAccessUtil.getInstance().get("RequestTemplate_Fields",
                new Criteria(Column.getColumn("RequestTemplate_Fields", "TEMPLATEID"), templateId, QueryConstants.EQUAL)).getFirstRow("RequestTemplate_Fields");
    }

    /** The history of a new request: one CREATE entry by its creator at its creation time. */
    public DataObject handleHistoryForAdd(DataObject newDO, WorkOrderTransientObject woTransObj) throws Exception {
        DataObject historyDO = DataAccessUtil.getInstance().constructDataObject();
        Row historyRow = new Row("WorkOrderHistory");
        // The three values come from the WorkOrder row that invokeAddRequestDOHandling filled, so
        // the entry's owner and time are the creator and the creation time.
        historyRow.set("WORKORDERID", newDO.getFirstValue("WorkOrder", "WORKORDERID"));
        historyRow.set("OPERATIONOWNERID", newDO.getFirstValue("WorkOrder", "CREATEDBYID"));
        historyRow.set("OPERATIONTIME", newDO.getFirstValue("WorkOrder", "CREATEDTIME"));
        historyRow.set("OPERATION", "CREATE");
        historyDO.addRow(historyRow);
        return historyDO;
    }

    /** The site that the template sets, or null. */
    public Long getTemplateSite(Long templateId) throws Exception {
        Row templateRow = getTemplateFieldsRow(templateId);
        return templateRow == null ? null : templateRow.getLong("SITEID");
    }

    /**
     * Adds the request of the quick-create form (the call's parameters, the description as the form holds it,
     * the template reqTemplate or the default one) for the requester through the request API; returns its id.
     * A refused add throws its failure, the response_status message as details.
     */
    public Long createReqViaQuickCreate(HttpServletRequest request, String requesterId) throws Exception {
        // Example: title=" Printer " and priority="0" give {"subject":"Printer"}; the priority is
        // left out as no choice.
        JSONObject bean = new JSONObject();
        for (String[] field : QUICK_CREATE_FIELDS) {
            String value = request.getParameter(field[0]);
            if (value != null && !NO_CHOICE.contains(value.trim())) {
                bean.put(field[1], value.trim());
            }
        }
        // The form's description replaces any description parameter, keeping the text as the form
        // holds it.
        WorkOrderForm form = (WorkOrderForm) request.getAttribute("WorkOrderForm");
        if (form != null && form.getDescription() != null) {
            bean.put("description", form.getDescription());
        }
        String template = request.getParameter("reqTemplate");
        // A blank reqTemplate uses the default template. A non-numeric one throws
        // NumberFormatException from Long.valueOf, and so does a non-numeric requesterId.
        bean.put("template", template == null || template.trim().isEmpty() ? WOTemplateUtil.getInstance().getDefaultTemplateID() : Long.valueOf(template.trim()));
        bean.put("requester", Long.valueOf(requesterId));
        APIRequest apiRequest = SDPAPIUtil.invokeAddAPI("request", null, bean, null, false);
        // Only the first message is rethrown; its status_code, or 4000 when it has none, becomes
        // the exception's code.
        if (apiRequest.er.getFinalStatus() != MessageType.SUCCESS) {
            JSONObject message = apiRequest.er.getMessages().getMessages().get(0);
            logger.log(Level.INFO, "Quick create refused: {0}", message);
            throw new SDPAPIException(message.optInt("status_code", 4000), message);
        }
        return apiRequest.entityId;
    }
}
