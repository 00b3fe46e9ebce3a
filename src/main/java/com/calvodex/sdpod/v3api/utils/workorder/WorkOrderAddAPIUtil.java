package com.calvodex.sdpod.v3api.utils.workorder;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.servicedesk.workorder.util.WorkOrderTransientObject;
import java.util.Optional;

/**
 * The add pipeline of a request: the values a new request gets from its caller and its template
 * before its rows are written, and its first history entry.
 */
public class WorkOrderAddAPIUtil {

    private static WorkOrderAddAPIUtil workOrderAddAPIUtil = null;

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
     * out of the trash. Its history entries are written once the add is through.
     */
    public void invokeAddRequestDOHandling(APIRequest apiRequest, WorkOrder woBean, DataObject woDO) throws Exception {
        Row woRow = woDO.getRow("WorkOrder");
        Row statesRow = woDO.getRow("WorkOrderStates");
        long now = System.currentTimeMillis();
        woRow.set("CREATEDTIME", now);
        woRow.set("CREATEDBYID", apiRequest.userId);
        woRow.set("ISPARENT", Boolean.TRUE);
        if (woRow.get("REQUESTERID") == null) {
            woRow.set("REQUESTERID", apiRequest.userId);
        }
        Long templateId = (Long) woRow.get("TEMPLATEID");
        if (templateId == null) {
            templateId = WOTemplateUtil.getInstance().getDefaultTemplateID();
            woRow.set("TEMPLATEID", templateId);
        }
        Row templateRow = getTemplateFieldsRow(templateId);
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
            if (!woDO.containsTable("WorkOrder_Queue") && templateRow.get("GROUPID") != null) {
                Row queueRow = new Row("WorkOrder_Queue");
                queueRow.set("WORKORDERID", woRow.get("WORKORDERID"));
                queueRow.set("QUEUEID", templateRow.get("GROUPID"));
                woDO.addRow(queueRow);
            }
        }
        registerHistoryWrite(WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(apiRequest));
    }

    /** After the write the handler runs the call's pending function: it writes the history rows that the write left. */
    static void registerHistoryWrite(WorkOrderTransientObject woTransObj) {
        woTransObj.transactionFailureFunction = Optional.of(ignored -> {
            DataObject historyDO = woTransObj.getHistoryDO();
            if (historyDO != null && !historyDO.isEmpty()) {
                try {
                    DataAccessUtil.getInstance().add(historyDO);
                } catch (Exception e) {
                    throw new IllegalStateException("The history of the request cannot be written", e);
                }
                woTransObj.setHistoryDO(null);
            }
            return null;
        });
    }

    private Row getTemplateFieldsRow(Long templateId) throws Exception {
        return DataAccessUtil.getInstance().get("RequestTemplate_Fields",
                new Criteria(Column.getColumn("RequestTemplate_Fields", "TEMPLATEID"), templateId, QueryConstants.EQUAL)).getFirstRow("RequestTemplate_Fields");
    }

    /** The history of a new request: one CREATE entry by its creator at its creation time. */
    public DataObject handleHistoryForAdd(DataObject newDO, WorkOrderTransientObject woTransObj) throws Exception {
        DataObject historyDO = DataAccessUtil.getInstance().constructDataObject();
        Row historyRow = new Row("WorkOrderHistory");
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
}
