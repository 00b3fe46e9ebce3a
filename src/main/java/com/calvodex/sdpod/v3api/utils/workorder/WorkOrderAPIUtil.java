/*
 * Collects helpers for the request API, reached through a lazily created singleton or through
 * static methods. Fixed lists and two tables filled in the static block decide which fields each
 * purpose offers and which "for" values need roles or separate allowed-value handling. Most
 * methods read or write persistence tables through DataAccessUtil and shape JSON for the API.
 * Per-call request state is cached on the APIRequest under one transient key, so sub-calls share
 * it. Additional-field keys are translated in both directions through a name map rebuilt from
 * ColumnAliases on every call.
 */
package com.calvodex.sdpod.v3api.utils.workorder;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.servicedesk.mailutils.ApprovalMailHandler;
import com.calvodex.servicedesk.mailutils.OutgoingMail;
import com.calvodex.servicedesk.mailutils.OutgoingMailBuilder;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.calvodex.servicedesk.workorder.util.WorkOrderAuthorizationUtil;
import com.calvodex.servicedesk.workorder.util.WorkOrderTransientObject;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Helpers of the request API: the per-call state, read marks, the additional-field formats, the
 * fields that each metainfo purpose offers, the narrowing of allowed values and the request's
 * history entries for attachments and notifications.
 */
public class WorkOrderAPIUtil {

    private static Logger logger = Logger.getLogger(WorkOrderAPIUtil.class.getName());

    /**
     * The same key is used both to read and to store the per-call object in
     * getWOTransientObjFromAPIRequest. Changing it in one place only would give every lookup a
     * fresh object.
     */
    private static final String TRANSIENT_KEY = "WORKORDER_TRANSIENT_OBJECT";
    /** The "for" values whose allowed values need a role, with those roles. */
    private static final Map<String, List<String>> ROLES_FOR_ALLOWED_VALUES = new LinkedHashMap<>();
    /** The "for" values of rules whose fields get their own allowed values. */
    private static final Map<String, List<String>> SEPARATE_ALLOWED_VALUE_FIELDS = new LinkedHashMap<>();
    /** Fields a requester never reads. */
    private static final List<String> FIELDS_NOT_FOR_REQUESTER = Arrays.asList("technician", "group", "level", "priority", "sla", "due_by_time",
            "first_response_due_by_time", "is_overdue", "is_first_response_overdue", "cost", "time_elapsed");
    /**
     * getAllowedFields returns a copy of this list for the lifecycle purpose, so callers can
     * change their result without touching it.
     */
    private static final List<String> LIFECYCLE_FIELDS = Arrays.asList("status", "technician", "group", "priority", "category", "subcategory",
            "item", "level", "urgency", "impact", "mode", "request_type", "site", "requester", "subject", "description", "udf_fields");
    /**
     * Every forStr gets a copy of this same list from getAllowedFieldsForWFRule.
     */
    private static final List<String> RULE_FIELDS = Arrays.asList("subject", "description", "requester", "on_behalf_of", "status", "technician",
            "group", "priority", "category", "subcategory", "item", "level", "urgency", "impact", "mode", "request_type", "site", "template",
            "service_category", "current_user", "email_ids_to_notify", "is_fcr", "udf_fields");

    static {
        // Filled once at class load. LinkedHashMap keeps insertion order, so
        // getSupportedForParamForAllowedValues lists the "for" values in this order.
        ROLES_FOR_ALLOWED_VALUES.put("request_pre_rule.field_update", Arrays.asList("CommonRequestConfig", "IncidentBusinessRuleConfig"));
        ROLES_FOR_ALLOWED_VALUES.put("incident_request_business_rule.field_update", Arrays.asList("IncidentBusinessRuleConfig"));
        ROLES_FOR_ALLOWED_VALUES.put("request_business_rule_unique_group", Arrays.asList("IncidentBusinessRuleConfig", "ServiceRequestConfig"));
        // Each key here is also a key of ROLES_FOR_ALLOWED_VALUES. A "for" value missing from this
        // map gets an empty list from getFieldsForSeparateAllowedValuesHandling.
        SEPARATE_ALLOWED_VALUE_FIELDS.put("request_pre_rule.field_update", Arrays.asList("on_behalf_of", "template"));
        SEPARATE_ALLOWED_VALUE_FIELDS.put("incident_request_business_rule.field_update", Arrays.asList("on_behalf_of", "template"));
        SEPARATE_ALLOWED_VALUE_FIELDS.put("request_business_rule_unique_group", Arrays.asList("group"));
    }

    /** Operations that other modules run on a request inside its call. */
    public enum INTERNAL_OPERATIONS {
        PROBLEM_INCIDENT_COPY_SOLUTION
    }

    /**
     * Created lazily by getInstance. The class has no instance fields, so the single object only
     * carries the method calls.
     */
    private static WorkOrderAPIUtil instance;

    /**
     * synchronized ensures that concurrent first calls create only one instance.
     */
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
        // Selects ColumnAliases rows by table name whose API_NAME is still null. A rerun therefore
        // touches only rows that have no name yet.
        Criteria criteria = new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), "WorkOrder", 10)
                .and(new Criteria(Column.getColumn("ColumnAliases", "API_NAME"), null, 0));
        DataObject aliases = DataAccessUtil.getInstance().get("ColumnAliases", criteria);
        Iterator rows = aliases.getRows("ColumnAliases");
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            // The name is built from each row's FIELD_TYPE and COLUMNALIASESID. updateRow only
            // records the change in the DataObject; nothing is written yet.
            row.set("API_NAME", WOTemplateUtil.getInstance().getDynamicFieldName((String) row.get("FIELD_TYPE"), (Long) row.get("COLUMNALIASESID")));
            aliases.updateRow(row);
        }
        // One update writes every changed row. The completion flag is set only after that update
        // returns, so a failure leaves the flag unset.
        DataAccessUtil.getInstance().update(aliases);
        GlobalConfigUtil.getInstance().updateGlobalConfigValue("IS_COMPLETED", "Request_UDF_Default_Column_Handling", "true");
    }

    /** The comma-separated values as a JSON array, blanks left out; null gives an empty array. */
    public JSONArray getJSONArrayFromString(String values) {
        // Example: " a, ,b ,," gives ["a","b"]. Each piece is trimmed, and pieces that are empty
        // after trimming are skipped.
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
        // Both checks only clear ids and never set a replacement, so callers must accept a null
        // group or technician afterwards.
        Long groupId = workOrder.getGroupID();
        if (groupId != null) {
            Object groupSite = DataAccessUtil.getInstance().get("QueueDefinition", new Criteria(Column.getColumn("QueueDefinition", "QUEUEID"), groupId, 0))
                    .getFirstValue("QueueDefinition", "SITEID");
            // Example: a group on site 3 with the request on site 5 is cleared. With a null
            // request site it is also cleared, since equals(null) is false. A group whose SITEID
            // is null is kept for any site.
            if (groupSite != null && !groupSite.equals(workOrder.getSiteID())) {
                workOrder.setGroupID(null);
            }
        }
        // The technician check runs whether or not the group was kept.
        if (workOrder.getTechnicianID() != null && !UserAdminUtil.getInstance().isActiveUser(workOrder.getTechnicianID())) {
            workOrder.setTechnicianID(null);
        }
    }

    /** The first failure message (with its status_code) of the call's response, or an empty object. */
    public JSONObject getMessageObjectForAPIFailure(APIRequest apiRequest) {
        // When the call's er holds no message, an empty object is returned instead of null, so
        // callers can read keys without a null check.
        List<JSONObject> messages = apiRequest.er.getMessages().getMessages();
        return messages.isEmpty() ? new JSONObject() : messages.get(0);
    }

    /** The request as the v3 API gives it. */
    public WorkOrder getWorkOrderBean(Long workOrderId) throws Exception {
        // Runs a full v3 GET of the request with the system user as caller, then converts the
        // "request" object of its result into the bean.
        APIRequest request = SDPAPIUtil.invokeGetAPI("request", workOrderId, null, ServiceDeskUtil.getInstance().getSystemUser(), true);
        JSONObject json = request.er.getResultJSON(request.operation).optJSONObject("request");
        // A result without a "request" object is reported as IllegalArgumentException, so callers
        // never receive a null bean.
        if (json == null) {
            throw new IllegalArgumentException("No request " + workOrderId);
        }
        return (WorkOrder) EntityBeanObject.getNewBeanObject(Entity.getByName("request"), json);
    }

    /** The site of the template (RequestTemplate_List SITEID), or null for a template of all sites. */
    public Long getTemplateSite(Long templateId) throws Exception {
        Row row = DataAccessUtil.getInstance().get("RequestTemplate_List", new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"), templateId, 0))
                .getFirstRow("RequestTemplate_List");
        // Only the first row is read. A template id with no row gives null, just like a template
        // whose SITEID is null.
        return row == null ? null : (Long) row.get("SITEID");
    }

    /** A resource question's key in mail (qstn_12) as its API key (res_qstn_12); null when it is no question key. */
    public String getTransformedQstnAPIKey(String questionKey) {
        // Example: "qstn_12" gives "res_qstn_12". A null key, or "res_qstn_12" itself, gives null,
        // since only the qstn_ prefix is accepted.
        return questionKey != null && questionKey.startsWith("qstn_") ? "res_" + questionKey : null;
    }

    /** The values each reference field of a request allows: {"allowed_values": {field: [{id, name}]}} from the referred tables. */
    public JSONObject getAllAllowedValues(List templateIds, boolean includeAll, Object filter) throws Exception {
        JSONObject allowed = new JSONObject();
        for (Field field : Entity.getByName("request").getFields()) {
            Entity ref = field.getRefEntity();
            // Only single-valued fields that refer to another entity produce allowed values.
            if (ref == null || field.isCollection()) {
                continue;
            }
            JSONArray values = new JSONArray();
            // Null criteria reads every row of the referred table, so every row becomes one {id,
            // name} entry.
            Iterator rows = DataAccessUtil.getInstance().get(ref.getTableName(), (Criteria) null).getRows(ref.getTableName());
            while (rows.hasNext()) {
                Row row = (Row) rows.next();
                // When the referred entity has no "name" field, each entry's name is null.
                Field name = ref.getFieldByName("name");
                values.put(new JSONObject().put("id", row.get(ref.getIdColumn())).put("name", name == null ? null : row.get(name.getColumnName())));
            }
            allowed.put(field.getName(), values);
        }
        return new JSONObject().put("allowed_values", allowed);
    }

    /** Adds "category" to the fields to fill when a subcategory or item is given without the category it belongs to. */
    public void validateCSI(WorkOrder woBean, ArrayList toFill, JSONObject templateFields) {
        // Example: a bean with a subcategory but no category, and an empty toFill, adds
        // "category". A repeat call adds nothing, because the contains check prevents a duplicate.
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
        // content[0] becomes the mail title and content[1] its description. A missing title ends
        // the method with nothing sent or recorded.
        String[] content = NotificationFactory.getInstance().getNotificationContent(notificationType, null);
        if (content[0] == null) {
            return;
        }
        // approval_details must be a JSONObject. It switches to the approver path only when the
        // type is also an approval notification type.
        JSONObject approval = inputData == null ? null : (JSONObject) inputData.get("approval_details");
        String to;
        Long recipientId;
        if (approval != null && ApprovalMailHandler.getInstance().isApprovalNotificationType(notificationType)) {
            content[0] = ApprovalMailHandler.getInstance().getReplacedString(content[0], approval);
            content[1] = ApprovalMailHandler.getInstance().getReplacedString(content[1], approval);
            // With no email_id the address stays null. optLong gives 0 when the approver has no
            // id.
            to = approval.getJSONObject("approver").optString("email_id", null);
            recipientId = approval.getJSONObject("approver").optLong("id");
        } else {
            // Otherwise the request's requester, read through a full API GET, is the recipient,
            // and their E-Mail address is used.
            recipientId = getWorkOrderBean(workOrderId).getRequesterID();
            to = NotificationFactory.getInstance().getNotifyToAddress(recipientId, "E-Mail");
        }
        OutgoingMail mail = new OutgoingMailBuilder().setToAddress(to).setRecipientId(recipientId).setSenderId(userId).setTitle(content[0])
                .setDescription(content[1]).setNotificationType(notificationType).setModule("Request").setModuleId(workOrderId).build();
        mail.messageId = NotificationFactory.getInstance().sendMail(mail);
        // The mail is recorded on the request only when sendMail returns a message id.
        if (mail.messageId != null) {
            NotificationFactory.getInstance().populateNotificationWithModule(mail);
        }
    }

    /** The request state of the call (its sub-calls share it); a fresh one outside a call. */
    public WorkOrderTransientObject getWOTransientObjFromAPIRequest(APIRequest apiRequest) {
        // Outside a call there is nothing to share state with, so each such caller gets its own
        // new object.
        if (apiRequest == null) {
            return new WorkOrderTransientObject();
        }
        // Created and stored on first use, so later lookups in the same call return this same
        // object and see its changes.
        WorkOrderTransientObject transientObject = (WorkOrderTransientObject) apiRequest.getTransientValue(TRANSIENT_KEY);
        if (transientObject == null) {
            transientObject = new WorkOrderTransientObject();
            apiRequest.setTransientValue(TRANSIENT_KEY, transientObject);
        }
        return transientObject;
    }

    public void logWarningMessage(Object handler, String message) {
        // The message is prefixed with the handler's simple class name, so handler must not be
        // null.
        logger.log(Level.WARNING, "{0}: {1}", new Object[] {handler.getClass().getSimpleName(), message});
    }

    /** Marks the request read once its technician has opened it. */
    public void markIsRead(WorkOrder woBean, Long userId, APIRequest apiRequest) throws Exception {
        // Only the request's assigned technician marks it read. Another user, or a request with no
        // technician, changes nothing. userId must not be null, because equals is called on it.
        JSONObject technician = woBean.optJSONObject("technician");
        if (technician == null || !userId.equals(technician.optLong("id"))) {
            return;
        }
        // Sets ISREAD on the request's WorkOrderStates row directly by WORKORDERID, without
        // reading the row first.
        UpdateQuery query = new UpdateQueryImpl("WorkOrderStates");
        query.setUpdateColumn("ISREAD", Boolean.TRUE);
        query.setCriteria(new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), woBean.getWorkOrderID(), QueryConstants.EQUAL));
        DataAccessUtil.getInstance().update(query);
    }

    /** Whether the request's status is Closed. */
    public boolean isRequestClosed(Long woId) throws Exception {
        Object statusId = WorkOrderUtil.getInstance().getRequestValue("WorkOrderStates", "STATUSID", woId, "WORKORDERID");
        // The Closed status id is looked up by name on every call. A request whose status value is
        // null gives false.
        return statusId != null && statusId.equals(HdServiceDeskUtil.getInstance().getStatusID("Closed"));
    }

    /** Whether the caller is a technician who administers sites. */
    public boolean isSDSiteAdminTech() {
        Long userId = ServiceDeskUtil.getInstance().getUserId();
        // All three must hold: a known user id, a technician, and the SDSiteAdmin role.
        return userId != null && ServiceDeskUtil.getInstance().isTechnicianCheck(userId) && ServiceDeskUtil.getInstance().isUserContainsRole("SDSiteAdmin", userId);
    }

    /** An image of a user, technician or template shown in a request: the caller must see the request, when there is one. */
    public boolean checkReferEntityImageAccess(APIRequest apiRequest, Long woId) throws Exception {
        // With no request, the ViewRequests role is enough. With a request, the authorization
        // check of that request decides.
        return woId == null ? ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequests", apiRequest.userId)
                : WorkOrderAuthorizationUtil.getInstance().authorizeWorkOrder(woId, false);
    }

    /** A service request shows its cost: the services' cost and the total. */
    public void addCostDetails(WorkOrder woBean, DataObject woDO) throws Exception {
        Object totalCost = woDO.getFirstValue("WorkOrder", "TOTAL_COST");
        // A missing TOTAL_COST becomes 0, and both keys always receive the same value.
        double cost = totalCost == null ? 0 : ((Number) totalCost).doubleValue();
        woBean.put("service_cost", cost);
        woBean.put("total_cost", cost);
    }


    /** The field stored in the table's column, or null. */
    public Field getFieldFromRelationalMapping(Map<String, Field> fieldMap, String tableName, String columnName) {
        for (Field field : fieldMap.values()) {
            // A linear scan comparing table and column without regard to case. The first matching
            // field wins.
            if (tableName.equalsIgnoreCase(field.getTableName()) && columnName.equalsIgnoreCase(field.getColumnName())) {
                return field;
            }
        }
        return null;
    }

    /** The join of the query that brings in the table alias (as its referenced table, or as its base when asked). */
    public Join getCustomViewJoin(SelectQuery query, String tableAlias, boolean asBase) {
        for (Join join : query.getJoins()) {
            // asBase chooses which side of each join is compared with the alias, and the first
            // join that matches is returned.
            String alias = asBase ? join.getBaseTableAlias() : join.getReferencedTableAlias();
            if (tableAlias.equalsIgnoreCase(alias)) {
                return join;
            }
        }
        return null;
    }

    /** Whether the additional field holds personal data. */
    public boolean getUDFPIIinfo(String fieldName, String tableName) throws Exception {
        Long columnAliasId = getColumnAliasId(fieldName);
        if (columnAliasId == null) {
            return false;
        }
        Row row = DataAccessUtil.getInstance().get("ColumnAliases", new Criteria(Column.getColumn("ColumnAliases", "COLUMNALIASESID"), columnAliasId, 0)).getFirstRow("ColumnAliases");
        // IS_PII must be Boolean TRUE. A null value or a missing row counts as false.
        return row != null && Boolean.TRUE.equals(row.get("IS_PII"));
    }

    private static Long getColumnAliasId(String fieldName) {
        // Example: "udf_sline_301" gives "301", which becomes 301. "udf_char" gives "char", which
        // becomes null. A name without '_' is taken whole, because lastIndexOf returns -1.
        String id = fieldName.substring(fieldName.lastIndexOf('_') + 1);
        return id.matches("\\d+") ? Long.valueOf(id) : null;
    }

    /** The keys of the request's fields in field-and-form rules: the field's column. */
    public static Map<String, String> getFAFRKeys() {
        Map<String, String> keys = new HashMap<>();
        for (Field field : EntityFields.getFields(Entity.getByName("request"))) {
            // Fields without a column are left out. If two fields share a name, the column put
            // last wins.
            if (field.getColumnName() != null) {
                keys.put(field.getName(), field.getColumnName());
            }
        }
        return keys;
    }

    /** Criteria metainfo: date fields also offer relative dates. */
    public void appendSpecialCriteriaConditionsInMeta(Field field, JSONObject fieldInfo, String forStr, Field parentRefField) {
        // Only DATE and DATETIME fields get special_conditions. All other types leave fieldInfo
        // unchanged.
        if (field.getFieldType() == FieldType.DATE || field.getFieldType() == FieldType.DATETIME) {
            fieldInfo.put("special_conditions", new JSONArray(Arrays.asList("today", "yesterday", "this_week", "last_week", "this_month", "last_month")));
        }
    }

    /** The fields of a template's form; the default template's for none. */
    public HashSet getAllowedFieldsForRequestTemplate(Long templateId) throws Exception {
        // A null templateId falls back to the default template. The keys of that template's
        // view-mode field JSON become the set.
        Long id = templateId == null ? WOTemplateUtil.getInstance().getDefaultTemplateID() : templateId;
        return new HashSet<>(WOTemplateUtil.getInstance().getTemplateFieldsJSON(id, "view", "Technician").keySet());
    }

    /** The metainfo with only the allowed fields (all when none are named), additional fields kept. */
    public JSONObject reconstructMetaInfoObj(JSONObject metaInfo, String forStr, HashSet allowedFields) {
        // A null set means no filtering. In every case the same object is returned, changed in
        // place.
        if (allowedFields == null) {
            return metaInfo;
        }
        JSONObject fields = metaInfo.getJSONObject("fields");
        // The keys are copied first, so removing fields does not disturb the iteration.
        for (String name : new ArrayList<>(fields.keySet())) {
            // Example: with allowed {subject}, the fields subject, id and udf_sline_5 stay, and
            // status is removed.
            if (!allowedFields.contains(name) && !name.startsWith("udf_") && !"id".equals(name)) {
                fields.remove(name);
            }
        }
        return metaInfo;
    }

    /** The fields that a metainfo purpose offers. */
    public static ArrayList getAllowedFields(String purpose) {
        if ("lifecycle".equals(purpose)) {
            // The lifecycle purpose gets a copy of the fixed list, which already contains
            // udf_fields.
            return new ArrayList<>(LIFECYCLE_FIELDS);
        }
        ArrayList<String> fields = new ArrayList<>();
        for (Field field : EntityFields.getFields(Entity.getByName("request"))) {
            // For association_project, only fields shown by default in the list view are kept. Any
            // other purpose keeps every field.
            if (!"association_project".equals(purpose) || field.isDefaultFieldInListView()) {
                fields.add(field.getName());
            }
        }
        // Appended for every purpose except lifecycle, so additional fields are always offered.
        fields.add("udf_fields");
        return fields;
    }

    /** The fields that a workflow rule's criteria or field updates use. */
    public static ArrayList getAllowedFieldsForWFRule(String forStr) {
        return new ArrayList<>(RULE_FIELDS);
    }

    public ArrayList getSupportedForParamForAllowedValues() {
        return new ArrayList<>(ROLES_FOR_ALLOWED_VALUES.keySet());
    }

    public ArrayList<String> getRolesBasedOnTypeForAllowedValues(String forParam) {
        // An unknown "for" value gives an empty list. The result is a copy, so callers cannot
        // change the table.
        return new ArrayList<>(ROLES_FOR_ALLOWED_VALUES.getOrDefault(forParam, new ArrayList<>()));
    }

    /** Whether the user holds one of the roles. */
    public Boolean authorizeRoleForType(ArrayList<String> roles, String forParam, Long userId) {
        return HdServiceDeskUtil.getInstance().isUserContainsRole(roles.toArray(new String[0]), userId, false);
    }

    public ArrayList getFieldsForSeparateAllowedValuesHandling(String forParam) {
        return new ArrayList<>(SEPARATE_ALLOWED_VALUE_FIELDS.getOrDefault(forParam, new ArrayList<>()));
    }

    /** Users who are not technicians. */
    public Criteria getCritfrReqstrOnly() {
        SelectQuery technicians = new SelectQueryImpl(Table.getTable("PortalUsers"));
        technicians.addJoin(new Join("PortalUsers", "PortalTechnicians", new String[] {"ID"}, new String[] {"ID"}, Join.INNER_JOIN));
        technicians.addSelectColumn(Column.getColumn("PortalUsers", "USERID"));
        // The subquery selects the USERIDs that have a PortalTechnicians row, found through an
        // inner join on ID. The criteria keeps AaaUser rows whose USER_ID is not in that set.
        return new Criteria(Column.getColumn("AaaUser", "USER_ID"), new DerivedColumn("USERID", technicians), QueryConstants.NOT_IN);
    }

    /** Templates a rule may set: active, not deleted. */
    public Criteria getTemplateAllowedValuesCriteriaForRules() {
        // Both conditions must hold: ISDELETED is false and STATUS is ACTIVE.
        return new Criteria(Column.getColumn("RequestTemplate_List", "ISDELETED"), Boolean.FALSE, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("RequestTemplate_List", "STATUS"), "ACTIVE", QueryConstants.EQUAL));
    }

    /** Operational hours: a site administrator sets them only for the sites he belongs to. */
    public Criteria getCriteriaForOperHrsSite(Criteria criteria, APIRequest apiRequest) throws Exception {
        // For SDAdmin the given criteria comes back untouched, even when it is null.
        if (ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin", apiRequest.userId)) {
            return criteria;
        }
        // Other users are limited to the SITEIDs mapped to them in UserSiteMapping. This is ANDed
        // with the given criteria, or stands alone when that criteria is null.
        Criteria siteCriteria = new Criteria(Column.getColumn("SiteDefinition", "SITEID"), getUserSiteIds(apiRequest.userId).toArray(), QueryConstants.IN);
        return criteria == null ? siteCriteria : criteria.and(siteCriteria);
    }

    private List<Long> getUserSiteIds(Long userId) throws Exception {
        List<Long> siteIds = new ArrayList<>();
        DataObject sites = DataAccessUtil.getInstance().get("UserSiteMapping", new Criteria(Column.getColumn("UserSiteMapping", "USERID"), userId, 0));
        Iterator rows = sites.getRows("UserSiteMapping");
        while (rows.hasNext()) {
            siteIds.add(((Row) rows.next()).getLong("SITEID"));
        }
        return siteIds;
    }

    /** The users a requester search shows under the configuration: "none" only the user; any other value all users. */
    public Criteria getRequesterCriteriaForConfig(String config, Long userId) throws Exception {
        Column userColumn = Column.getColumn("AaaUser", "USER_ID");
        // Example: "NONE" matches "none" regardless of case, so only userId is returned. Null or
        // any other value gives every USER_ID that is not null.
        return "none".equalsIgnoreCase(config) ? new Criteria(userColumn, userId, QueryConstants.EQUAL) : new Criteria(userColumn, null, QueryConstants.NOT_EQUAL);
    }

    /** A group lookup of a request lists the groups of the site given in the input. */
    public void modifySiteCriteriaForGroupAllowedValues(APIRequest apiRequest, Entity groupEntity) {
        JSONObject input = apiRequest.inputData.getInputJSON();
        JSONObject site = input == null ? null : input.optJSONObject("site");
        // Nothing is stored unless the input has a site object with an id. The id is kept under
        // requestTemplateSite for later steps of the same call to read.
        if (site != null && site.has("id")) {
            apiRequest.setTransientValue("requestTemplateSite", site.getLong("id"));
        }
    }

    /** The site, group and technician that the template sets. */
    public Map<String, Long> getTemplateSiteGroupTech(Long templateId) throws Exception {
        Map<String, Long> values = new HashMap<>();
        Row row = DataAccessUtil.getInstance().get("RequestTemplate_Fields", new Criteria(Column.getColumn("RequestTemplate_Fields", "TEMPLATEID"), templateId, 0))
                .getFirstRow("RequestTemplate_Fields");
        // Only the first row of the template counts. A template with no row gives an empty map,
        // while an existing row can still put null ids.
        if (row != null) {
            values.put("site", row.getLong("SITEID"));
            values.put("group", row.getLong("GROUPID"));
            values.put("technician", row.getLong("TECHNICIANID"));
        }
        return values;
    }

    /** An attachment added or deleted on a request becomes a history entry of the request. */
    public void addHistoryForChild(Long parentId, Entity childEntity, DataObject childDO, String opDetails, String refFieldName, EntityBeanObject parentBean)
            throws Exception {
        // Any opDetails ending in "delete" counts as a removal. A null value or any other value is
        // recorded as an addition.
        String operation = opDetails != null && opDetails.endsWith("delete") ? "ATTACHMENT_DELETE" : "ATTACHMENT_ADD";
        Object name = childDO.containsTable("SDeskAttachment") ? childDO.getFirstValue("SDeskAttachment", "ATTACHMENTNAME") : null;
        // Example: refFieldName "attachments" with attachment name a.txt gives "attachments:
        // a.txt". Without an SDeskAttachment table the description is just "attachments".
        addHistoryRow(parentId, operation, refFieldName + (name == null ? "" : ": " + name));
    }

    /** A notification sent from a request becomes a history entry of the request. */
    public void addHistoryForNotification(EntityBeanObject parentBean, Long parentId, DataObject childDO) throws Exception {
        Object subject = childDO.containsTable("Notification") ? childDO.getFirstValue("Notification", "SUBJECT") : null;
        // A missing Notification table or a null subject leaves the history description null.
        addHistoryRow(parentId, "NOTIFICATION", subject == null ? null : subject.toString());
    }

    private void addHistoryRow(Long woId, String operation, String description) throws Exception {
        // Each entry is written with its own DataObject and add. It is owned by the current user
        // and stamped with the current time in milliseconds.
        DataObject historyDO = DataAccessUtil.getInstance().constructDataObject();
        Row row = new Row("WorkOrderHistory");
        row.set("WORKORDERID", woId);
        row.set("OPERATIONOWNERID", ServiceDeskUtil.getInstance().getUserId());
        row.set("OPERATIONTIME", System.currentTimeMillis());
        row.set("OPERATION", operation);
        row.set("DESCRIPTION", description);
        historyDO.addRow(row);
        DataAccessUtil.getInstance().add(historyDO);
    }

    /** The text of a notification's resource summary: the request's resources, with their cost when asked. */
    public String getResourcesSummaryForNotificationOverUDF(Long woId, Long templateId, Double serviceCost, Double totalCost, Boolean withCost,
            WorkOrder woBean) {
        StringBuilder summary = new StringBuilder();
        JSONObject resources = woBean.optJSONObject("resources");
        if (resources != null) {
            // Each key of resources adds one "key: value" line ending in <br>. A bean without
            // resources gives only the cost lines, when those are asked for.
            for (String key : resources.keySet()) {
                summary.append(key).append(": ").append(resources.get(key)).append("<br>");
            }
        }
        // Example: withCost TRUE, serviceCost 12.5 and totalCost null give "Service cost:
        // 12.5<br>Total cost: 0". A null withCost counts as false.
        if (Boolean.TRUE.equals(withCost)) {
            summary.append("Service cost: ").append(serviceCost == null ? 0 : serviceCost).append("<br>");
            summary.append("Total cost: ").append(totalCost == null ? 0 : totalCost);
        }
        return summary.toString();
    }

    public ArrayList<String> getFieldsNotAllowedForRequesterGET() {
        return new ArrayList<>(FIELDS_NOT_FOR_REQUESTER);
    }

    /** Old additional-field keys (udf_char1, the column's name) in the input become the new keys (udf_sline_<id>). */
    public void transformToNewUDFFormat(JSONObject bean) throws Exception {
        // true selects the old-to-new direction of the shared renaming.
        renameUDFKeys(bean, true);
    }

    /** The new additional-field keys of the request(s) in the result become the old ones. */
    public void transformToOldUdfFormat(JSONObject result) throws Exception {
        // Covers both a single-request result ("request") and a list result ("requests"). Missing
        // keys are skipped.
        if (result.optJSONObject("request") != null) {
            renameUDFKeys(result.getJSONObject("request"), false);
        }
        JSONArray requests = result.optJSONArray("requests");
        for (int i = 0; requests != null && i < requests.length(); i++) {
            renameUDFKeys(requests.getJSONObject(i), false);
        }
    }

    private void renameUDFKeys(JSONObject bean, boolean toNew) throws Exception {
        JSONObject udfFields = bean.optJSONObject("udf_fields");
        // Beans without udf_fields stay unchanged.
        if (udfFields == null) {
            return;
        }
        // The map is rebuilt from the database on every call, so a list result reads it once per
        // request.
        Map<String, String> oldToNew = getOldToNewUDFNames();
        JSONObject renamed = new JSONObject();
        for (String key : udfFields.keySet()) {
            String name = key;
            // Each key is compared with every entry of the map. A key without a match keeps its
            // name, and a later matching entry overrides an earlier one.
            for (Map.Entry<String, String> entry : oldToNew.entrySet()) {
                if ((toNew ? entry.getKey() : entry.getValue()).equals(key)) {
                    name = toNew ? entry.getValue() : entry.getKey();
                }
            }
            // Values are copied into a new object that replaces udf_fields as a whole, so values
            // under unmapped keys are kept.
            renamed.put(name, udfFields.get(key));
        }
        bean.put("udf_fields", renamed);
    }

    /** The request's additional fields: udf_char1 (the old name, from the column) to udf_sline_<id> (the new). */
    private Map<String, String> getOldToNewUDFNames() throws Exception {
        Map<String, String> names = new LinkedHashMap<>();
        // Only aliases of WorkOrder_Fields are read. The old name is COLUMNNAME in lower case, so
        // old keys match only when written in lower case.
        DataObject aliases = DataAccessUtil.getInstance().get("ColumnAliases", new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), "WorkOrder_Fields", 0));
        Iterator rows = aliases.getRows("ColumnAliases");
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            names.put(((String) row.get("COLUMNNAME")).toLowerCase(),
                    WOTemplateUtil.getInstance().getDynamicFieldName((String) row.get("FIELD_TYPE"), row.getLong("COLUMNALIASESID")));
        }
        return names;
    }

    /** Keeps among the fields only those on the template's form for the mode, as the user sees it. */
    public void getAllowedTemplateUDF(Long templateId, Map<String, Field> fields, String mode, Long userId) throws Exception {
        JSONObject templateFields = WOTemplateUtil.getInstance().getTemplateFieldsJSON(templateId, userId, mode);
        // removeIf on keySet removes entries from the caller's own map. Any field absent from the
        // template's field JSON is dropped.
        fields.keySet().removeIf(name -> !templateFields.has(name));
    }
}
