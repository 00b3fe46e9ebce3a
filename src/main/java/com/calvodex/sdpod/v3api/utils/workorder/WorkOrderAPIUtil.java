package com.calvodex.sdpod.v3api.utils.workorder;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.servicedesk.mailutils.ApprovalMailHandler;
import com.calvodex.servicedesk.mailutils.OutgoingMail;
import com.calvodex.servicedesk.mailutils.OutgoingMailBuilder;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;

/** Helpers of the v3 request API. */
public class WorkOrderAPIUtil {

    private static WorkOrderAPIUtil instance;

    public static synchronized WorkOrderAPIUtil getInstance() {
        if (instance == null) {
            instance = new WorkOrderAPIUtil();
        }
        return instance;
    }

    /**
     * Gives each request additional field (ColumnAliases of a WorkOrder table) that has no API name the
     * field name the forms use (udf_<type>_<id>), then records Request_UDF_Default_Column_Handling/IS_COMPLETED.
     */
    public void updateAPINameForDefaultUDFColumns() throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), "WorkOrder", 10)
                .and(new Criteria(Column.getColumn("ColumnAliases", "API_NAME"), null, 0));
        DataObject aliases = DataAccessUtil.getInstance().get("ColumnAliases", criteria);
        Iterator rows = aliases.getRows("ColumnAliases");
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            row.set("API_NAME", WOTemplateUtil.getInstance().getDynamicFieldName((String) row.get("FIELD_TYPE"), (Long) row.get("COLUMNALIASESID")));
            aliases.updateRow(row);
        }
        DataAccessUtil.getInstance().update(aliases);
        GlobalConfigUtil.getInstance().updateGlobalConfigValue("IS_COMPLETED", "Request_UDF_Default_Column_Handling", "true");
    }

    /** The comma-separated values as a JSON array, blanks left out; null gives an empty array. */
    public JSONArray getJSONArrayFromString(String values) {
        JSONArray array = new JSONArray();
        if (values != null) {
            for (String value : values.split(",")) {
                if (!value.trim().isEmpty()) {
                    array.put(value.trim());
                }
            }
        }
        return array;
    }

    /**
     * Keeps site, group and technician consistent: a group of another site than the request's is
     * dropped, and so is a technician who is not active.
     */
    public void validateSGT(WorkOrder workOrder) throws Exception {
        Long groupId = workOrder.getGroupID();
        if (groupId != null) {
            Object groupSite = DataAccessUtil.getInstance().get("QueueDefinition", new Criteria(Column.getColumn("QueueDefinition", "QUEUEID"), groupId, 0))
                    .getFirstValue("QueueDefinition", "SITEID");
            if (groupSite != null && !groupSite.equals(workOrder.getSiteID())) {
                workOrder.setGroupID(null);
            }
        }
        if (workOrder.getTechnicianID() != null && !UserAdminUtil.getInstance().isActiveUser(workOrder.getTechnicianID())) {
            workOrder.setTechnicianID(null);
        }
    }

    /** The first failure message (with its status_code) of the call's response, or an empty object. */
    public JSONObject getMessageObjectForAPIFailure(APIRequest apiRequest) {
        List<JSONObject> messages = apiRequest.er.getMessages().getMessages();
        return messages.isEmpty() ? new JSONObject() : messages.get(0);
    }

    /** The request as the v3 API gives it. */
    public WorkOrder getWorkOrderBean(Long workOrderId) throws Exception {
        APIRequest request = SDPAPIUtil.invokeGetAPI("request", workOrderId, null, ServiceDeskUtil.getInstance().getSystemUser(), true);
        JSONObject json = request.er.getResultJSON(request.operation).optJSONObject("request");
        if (json == null) {
            throw new IllegalArgumentException("No request " + workOrderId);
        }
        return (WorkOrder) EntityBeanObject.getNewBeanObject(Entity.getByName("request"), json);
    }

    /** The site of the template (RequestTemplate_List SITEID), or null for a template of all sites. */
    public Long getTemplateSite(Long templateId) throws Exception {
        Row row = DataAccessUtil.getInstance().get("RequestTemplate_List", new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"), templateId, 0))
                .getFirstRow("RequestTemplate_List");
        return row == null ? null : (Long) row.get("SITEID");
    }

    /** A resource question's key in mail (qstn_12) as its API key (res_qstn_12); null when it is no question key. */
    public String getTransformedQstnAPIKey(String questionKey) {
        return questionKey != null && questionKey.startsWith("qstn_") ? "res_" + questionKey : null;
    }

    /** The values each reference field of a request allows: {"allowed_values": {field: [{id, name}]}} from the referred tables. */
    public JSONObject getAllAllowedValues(List templateIds, boolean includeAll, Object filter) throws Exception {
        JSONObject allowed = new JSONObject();
        for (Field field : Entity.getByName("request").getFields()) {
            Entity ref = field.getRefEntity();
            if (ref == null || field.isCollection()) {
                continue;
            }
            JSONArray values = new JSONArray();
            Iterator rows = DataAccessUtil.getInstance().get(ref.getTableName(), (Criteria) null).getRows(ref.getTableName());
            while (rows.hasNext()) {
                Row row = (Row) rows.next();
                Field name = ref.getFieldByName("name");
                values.put(new JSONObject().put("id", row.get(ref.getIdColumn())).put("name", name == null ? null : row.get(name.getColumnName())));
            }
            allowed.put(field.getName(), values);
        }
        return new JSONObject().put("allowed_values", allowed);
    }

    /** Adds "category" to the fields to fill when a subcategory or item is given without the category it belongs to. */
    public void validateCSI(WorkOrder woBean, ArrayList toFill, JSONObject templateFields) {
        if ((woBean.has("subcategory") || woBean.has("item")) && !woBean.has("category") && !toFill.contains("category")) {
            toFill.add("category");
        }
    }

    /**
     * Sends the request's notification of the type at once: the NotificationContent template, its
     * placeholders replaced (for approval acknowledgements from inputData "approval_details"), mailed to
     * the approver or else the requester, and recorded as a notification of the request.
     */
    public void notifyOnRequestSynchronousUsingAPI(Long workOrderId, Object fields, String notificationType, Object recipients, HashMap<String, Object> inputData,
            Long userId, Long helpdeskId, Object attachments, Object transientObj) throws Exception {
        String[] content = NotificationFactory.getInstance().getNotificationContent(notificationType, null);
        if (content[0] == null) {
            return;
        }
        JSONObject approval = inputData == null ? null : (JSONObject) inputData.get("approval_details");
        String to;
        Long recipientId;
        if (approval != null && ApprovalMailHandler.getInstance().isApprovalNotificationType(notificationType)) {
            content[0] = ApprovalMailHandler.getInstance().getReplacedString(content[0], approval);
            content[1] = ApprovalMailHandler.getInstance().getReplacedString(content[1], approval);
            to = approval.getJSONObject("approver").optString("email_id", null);
            recipientId = approval.getJSONObject("approver").optLong("id");
        } else {
            recipientId = getWorkOrderBean(workOrderId).getRequesterID();
            to = NotificationFactory.getInstance().getNotifyToAddress(recipientId, "E-Mail");
        }
        OutgoingMail mail = new OutgoingMailBuilder().setToAddress(to).setRecipientId(recipientId).setSenderId(userId).setTitle(content[0])
                .setDescription(content[1]).setNotificationType(notificationType).setModule("Request").setModuleId(workOrderId).build();
        mail.messageId = NotificationFactory.getInstance().sendMail(mail);
        if (mail.messageId != null) {
            NotificationFactory.getInstance().populateNotificationWithModule(mail);
        }
    }
}
