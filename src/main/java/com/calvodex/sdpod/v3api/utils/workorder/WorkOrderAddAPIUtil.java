package com.calvodex.sdpod.v3api.utils.workorder;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.adventnet.servicedesk.workorder.form.WorkOrderForm;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.servlet.http.HttpServletRequest;
import org.json.JSONObject;

/**
 * Adding requests through the v3 API's request entity.
 */
public class WorkOrderAddAPIUtil {

    private static Logger logger = Logger.getLogger(WorkOrderAddAPIUtil.class.getName());
    private static WorkOrderAddAPIUtil workOrderAddAPIUtil = null;
    /** The quick-create form's parameters and the request fields they fill. */
    private static final String[][] QUICK_CREATE_FIELDS = {{"title", "subject"}, {"description", "description"}, {"status", "status"},
        {"priority", "priority"}, {"category", "category"}, {"subCategory", "subcategory"}, {"item", "item"}, {"technician", "technician"},
        {"group", "group"}, {"siteID", "site"}, {"modeID", "mode"}, {"level", "level"}, {"urgency", "urgency"}, {"impact", "impact"},
        {"impactDetails", "impact_details"}, {"requestType", "request_type"}, {"emailCC", "email_ids_to_notify"}};
    private static final List<String> NO_CHOICE = Arrays.asList("", "0", "-1", "null");

    public static synchronized WorkOrderAddAPIUtil getInstance() {
        if (workOrderAddAPIUtil == null) {
            workOrderAddAPIUtil = new WorkOrderAddAPIUtil();
        }
        return workOrderAddAPIUtil;
    }

    /**
     * Adds the request of the quick-create form (the call's parameters, the description as the form holds it,
     * the template reqTemplate or the
     * default one, whose status and priority fill those not chosen) for the requester; returns its id.
     * A refused add throws its failure, the response_status message as details.
     */
    public Long createReqViaQuickCreate(HttpServletRequest request, String requesterId) throws Exception {
        JSONObject bean = new JSONObject();
        for (String[] field : QUICK_CREATE_FIELDS) {
            String value = request.getParameter(field[0]);
            if (value != null && !NO_CHOICE.contains(value.trim())) {
                bean.put(field[1], value.trim());
            }
        }
        WorkOrderForm form = (WorkOrderForm) request.getAttribute("WorkOrderForm");
        if (form != null && form.getDescription() != null) {
            bean.put("description", form.getDescription());
        }
        String template = request.getParameter("reqTemplate");
        Long templateId = template == null || template.trim().isEmpty() ? WOTemplateUtil.getInstance().getDefaultTemplateID() : Long.valueOf(template.trim());
        Row defaults = DBUtilities.getInstance().getTheFirstRow("RequestTemplate_Fields",
                new Criteria(Column.getColumn("RequestTemplate_Fields", "TEMPLATEID"), templateId, QueryConstants.EQUAL));
        if (defaults != null) {
            bean.putOpt("status", bean.opt("status") == null ? defaults.get("STATUSID") : bean.get("status"));
            bean.putOpt("priority", bean.opt("priority") == null ? defaults.get("PRIORITYID") : bean.get("priority"));
        }
        bean.put("template", templateId);
        bean.put("requester", Long.valueOf(requesterId));
        bean.put("created_by", ServiceDeskUtil.getInstance().getUserId());
        bean.put("created_time", System.currentTimeMillis());
        APIRequest apiRequest = SDPAPIUtil.invokeAddAPI("request", null, bean, null, false);
        if (apiRequest.er.getFinalStatus() != MessageType.SUCCESS) {
            JSONObject message = apiRequest.er.getMessages().getMessages().get(0);
            logger.log(Level.INFO, "Quick create refused: {0}", message);
            throw new SDPAPIException(message.optInt("status_code", 4000), message);
        }
        return apiRequest.entityId;
    }
}
