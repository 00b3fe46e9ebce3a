/*
 * Builds a JSON object of a request's assessment answers, one key per question, reading the
 * request id from the call's woID parameter.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import java.util.Iterator;
import javax.servlet.http.HttpServletRequest;
import org.json.JSONObject;

/**
 * The assessment of a request: the answers given to its assessment questions (WorkOrderAssessment).
 */
public class WOAssessmentUtil {

    private static WOAssessmentUtil woAssessmentUtil = null;

    public static synchronized WOAssessmentUtil getInstance() {
        if (woAssessmentUtil == null) {
            woAssessmentUtil = new WOAssessmentUtil();
        }
        return woAssessmentUtil;
    }

    /** The assessment of the call's request (parameter woID): question to answer. */
    public JSONObject getAllValueAsJsonObject(HttpServletRequest request) throws Exception {
        // A missing or non-numeric woID throws NumberFormatException before any query runs.
        Long workOrderId = Long.valueOf(request.getParameter("woID"));
        JSONObject assessment = new JSONObject();
        Iterator rows = DataAccessUtil.getInstance().get("WorkOrderAssessment",
                new Criteria(Column.getColumn("WorkOrderAssessment", "WORKORDERID"), workOrderId, QueryConstants.EQUAL)).getRows("WorkOrderAssessment");
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            // A question that appears twice keeps its last answer, and org.json drops the key when
            // the answer is null.
            assessment.put(row.getString("QUESTION"), row.get("ANSWER"));
        }
        return assessment;
    }
}
