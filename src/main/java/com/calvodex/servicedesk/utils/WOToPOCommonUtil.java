/*
 * Writes one PurchaseRequestHistory row per call, recording the event, a field=value note, the
 * current user as owner and the time.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

/**
 * What requests do to the purchase requests raised from them: history entries of the purchase request.
 */
public class WOToPOCommonUtil {

    private static WOToPOCommonUtil woToPOCommonUtil = null;

    public static synchronized WOToPOCommonUtil getInstance() {
        if (woToPOCommonUtil == null) {
            woToPOCommonUtil = new WOToPOCommonUtil();
        }
        return woToPOCommonUtil;
    }

    /** A history entry of the purchase request: the event, and the field and value it concerns (e.g. SERVICEREQUESTID 42). */
    public void addEventToPRHistory(Long purchaseRequestId, String event, String fieldName, Object value) throws Exception {
        DataObject historyDO = DataAccessUtil.getInstance().constructDataObject();
        Row row = new Row("PurchaseRequestHistory");
        row.set("PURCHASEREQUESTID", purchaseRequestId);
        row.set("OPERATION", event);
        // Built by string concatenation, so a null value is written as text; for example, field
        // STATUS with a null value gives "STATUS=null".
        row.set("DESCRIPTION", fieldName + "=" + value);
        row.set("OPERATIONOWNERID", ServiceDeskUtil.getInstance().getUserId());
        // OPERATIONTIME is the epoch milliseconds at the moment of the call.
        row.set("OPERATIONTIME", System.currentTimeMillis());
        historyDO.addRow(row);
        DataAccessUtil.getInstance().add(historyDO);
    }
}
