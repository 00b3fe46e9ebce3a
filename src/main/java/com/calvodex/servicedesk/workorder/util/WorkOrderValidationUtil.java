/*
 * Filters and checks request data for the request API. validateTemplateFields strips from a
 * request bean what a requester may not see. validateFieldsForGetAll rejects unknown field names
 * in a list call. The two allowed-values helpers shape the status lookup's criteria and pick the
 * asset lookup's on-behalf-of user, and getInvalidFieldsBasedOnModule names fields of modules that
 * are switched off. The class keeps no state and is reached through one lazily built instance.
 */
package com.calvodex.servicedesk.workorder.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil;
import java.util.ArrayList;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Checks of a request's input and output: the fields its template shows, the fields a list may
 * name, and the values a status or asset lookup offers.
 */
public class WorkOrderValidationUtil {

    private static WorkOrderValidationUtil workOrderValidationUtil = null;

    public static synchronized WorkOrderValidationUtil getInstance() {
        if (workOrderValidationUtil == null) {
            workOrderValidationUtil = new WorkOrderValidationUtil();
        }
        return workOrderValidationUtil;
    }

    /** Drops from the request what the user's type does not see: a requester sees no technician-only field. */
    public void validateTemplateFields(WorkOrder woBean, Long userId, String mode) throws Exception {
        // A null userId is treated as a technician, so nothing is removed; otherwise the user's
        // stored type decides.
        validateTemplateFields(woBean, userId, mode, userId == null ? "Technician" : ServiceDeskUtil.getInstance().getUserType(userId), null);
    }

    /**
     * Drops from the request what a user of the type does not see: for a requester the
     * technician-only fields and the additional fields that the template hides from requesters.
     */
    public void validateTemplateFields(WorkOrder woBean, Long userId, String mode, String userType, Object unused) throws Exception {
        // Technicians (case ignored) keep everything; any other type, null included, goes through
        // the removal below.
        if ("Technician".equalsIgnoreCase(userType)) {
            return;
        }
        // Top-level fields go first: every name on the requester GET list is removed from the
        // bean.
        for (String field : WorkOrderAPIUtil.getInstance().getFieldsNotAllowedForRequesterGET()) {
            woBean.remove(field);
        }
        JSONObject udfFields = woBean.optJSONObject("udf_fields");
        Long templateId = woBean.getTemplateID();
        // Additional fields are filtered only when the bean has both udf_fields and a template id;
        // without a template id they all stay.
        if (udfFields != null && templateId != null) {
            JSONObject templateFields = WOTemplateUtil.getInstance().getTemplateFieldsJSON(templateId, mode, "Requester");
            // Iterates over a copy of the key set, since removing from the JSONObject while
            // walking its live key set would fail.
            for (String name : new ArrayList<>(udfFields.keySet())) {
                JSONObject fieldInfo = templateFields.optJSONObject(name);
                // A field the template does not list is dropped. A listed field is kept unless its
                // requester_can_view is false, and a missing flag counts as true. Example: udf_a,
                // absent from the template, and udf_b, with the flag false, are both dropped,
                // while udf_c with no flag stays.
                if (fieldInfo == null || !fieldInfo.optBoolean("requester_can_view", true)) {
                    udfFields.remove(name);
                }
            }
        }
    }

    /** Fields of modules this installation does not run. */
    public ArrayList getInvalidFieldsBasedOnModule() {
        ArrayList<String> fields = new ArrayList<>();
        // Only the service catalog is checked, so the list is either empty or holds
        // service_category alone.
        if (!HdServiceDeskUtil.getInstance().isModuleEnabled("ServiceCatalog")) {
            fields.add("service_category");
        }
        return fields;
    }

    /** Every field that a list names (fields, sort, search) must be a request field or an additional field; otherwise 4001. */
    public void validateFieldsForGetAll(JSONObject fieldSet) throws SDPAPIException {
        Entity request = Entity.getByName("request");
        for (String key : fieldSet.keySet()) {
            JSONArray names = fieldSet.getJSONArray(key);
            for (int i = 0; i < names.length(); i++) {
                String name = names.getString(i);
                // Only the part before the first dot is checked, so requester.name is looked up as
                // requester. A name starting with udf_ passes without any lookup.
                String first = name.contains(".") ? name.substring(0, name.indexOf('.')) : name;
                if (!first.startsWith("udf_") && EntityFields.getFieldByName(request, first) == null) {
                    // The error names the fieldSet key under which the bad name sat, except
                    // sort_field_name, which is reported as sort_field. Each value must be a JSON
                    // array, or getJSONArray throws.
                    throw new SDPAPIException(4001, "sort_field_name".equals(key) ? "sort_field" : key);
                }
            }
        }
    }

    /** A request's status may become any status that is not deleted, and may keep its current one. */
    public Criteria getCriteriaForStatusField(Field referringField, Long woId, JSONObject referEntJSON, Long currentValue, APIRequest apiRequest,
            Criteria baseCriteria) {
        Criteria criteria = new Criteria(Column.getColumn("StatusDefinition", "ISDELETED"), Boolean.FALSE, QueryConstants.EQUAL);
        if (currentValue != null) {
            // The current status is added with or, so a request whose status has since been
            // deleted may keep it. Example: current status 4, now deleted, still matches.
            criteria = criteria.or(new Criteria(Column.getColumn("StatusDefinition", "STATUSID"), currentValue, QueryConstants.EQUAL));
        }
        // When baseCriteria is given, it is joined to the whole status criteria with and. The
        // field, request and JSON parameters are not read.
        return baseCriteria == null ? criteria : baseCriteria.and(criteria);
    }

    /**
     * The on-behalf-of user whose assets a requester's asset lookup lists (search_fields on_behalf_of.id), or null;
     * another user than the caller only when SHOW_OBOUSERS lets requesters act for others, else the caller.
     */
    public Long validateInputForAssetAllowedValues(JSONObject listInfo, Long userId) throws DataAccessException {
        JSONObject search = listInfo == null ? null : listInfo.optJSONObject("search_fields");
        if (search == null || !search.has("on_behalf_of.id")) {
            return null;
        }
        // optLong yields 0 when the value is not a number.
        long onBehalfOf = search.optLong("on_behalf_of.id");
        // Any setting other than none, a missing one included, lets the caller name another user.
        boolean actsForOthers = !"none".equalsIgnoreCase(GlobalConfigUtil.getInstance().getGlobalConfigValue("SHOW_OBOUSERS", "RequesterFeatures"));
        // Example: caller 10 asking for user 20 gets 20, unless the setting is none, in which case
        // he gets 10. A null caller gets 20 either way. userId is unboxed for the comparison only
        // after the null test.
        return userId == null || onBehalfOf == userId || actsForOthers ? Long.valueOf(onBehalfOf) : userId;
    }
}
