package com.calvodex.sdpod.v3api.utils.workorder;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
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
}
