/*
 * Supplies change-template data: a read-only id-to-name map of templates not marked deleted, and a
 * fixed list of change-form field descriptors for field and form rules. The field list comes from
 * a hard-coded table, not from the template. The category and technician choices are loaded afresh
 * on each call.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.FieldDetail;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.servicedesk.common.ReadOnlyMap;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Change templates and the fields of a change form.
 */
public class ChangeTemplateUtil {

    private static ChangeTemplateUtil changeTemplateUtil = null;

    public static synchronized ChangeTemplateUtil getInstance() {
        if (changeTemplateUtil == null) {
            changeTemplateUtil = new ChangeTemplateUtil();
        }
        return changeTemplateUtil;
    }

    /** The change templates that are not deleted, id to name. */
    public ReadOnlyMap<Long, String> getAllTemplates() throws Exception {
        // LinkedHashMap keeps the templates in the order the query returns them, and the map is
        // wrapped read-only before it is returned.
        Map<Long, String> templates = new LinkedHashMap<>();
        Criteria active = new Criteria(Column.getColumn("ChangeTemplate", "ISDELETED"), Boolean.TRUE, QueryConstants.NOT_EQUAL);
        Iterator rows = DataAccessUtil.getInstance().get("ChangeTemplate", active).getRows("ChangeTemplate");
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            templates.put(row.getLong("TEMPLATEID"), row.getString("NAME"));
        }
        return new ReadOnlyMap<>(templates);
    }

    /**
     * The fields of a change form that field and form rules work on, positioned in form order, with the
     * choices of the category and technician fields. The user does not narrow the fields.
     */
    public ArrayList getTemplateFieldsListForFAFR(Long templateId, Long userId) throws Exception {
        // Each entry is a column name, a label key and a kind that the branches below test
        // ("category", "technician"); the array order becomes each field's position, so TITLE is 0
        // and SCHEDULEDENDTIME is 6.
        String[][] fields = {{"TITLE", "sdp.requests.common.title", "Subject"}, {"DESCRIPTION", "sdp.requests.common.desc", "Description"},
            {"INITIATORID", "common.requester", "technician"}, {"TECHNICIANID", "sdp.requests.common.technician", "technician"},
            {"CATEGORYID", "sdp.requests.common.category", "category"}, {"SCHEDULEDSTARTTIME", "sdp.common.scheduledstarttime", "Date/Time"},
            {"SCHEDULEDENDTIME", "sdp.change.scheduledendtime", "Date/Time"}};
        ArrayList list = new ArrayList();
        for (int i = 0; i < fields.length; i++) {
            FieldDetail field = new FieldDetail(fields[i][0], fields[i][1], fields[i][2]);
            field.setPosition(i);
            // Category choices are the whole category definition, fetched on every call; fields
            // other than this one and the technician kind get no allowed values.
            if ("CATEGORYID".equals(fields[i][0])) {
                field.setAllowedValues(HdServiceDeskUtil.getAsArrayList(WorkOrderUtil.getInstance().categoryDefinition()));
            } else if ("technician".equals(fields[i][2])) {
                field.setAllowedValues(HdServiceDeskUtil.getAsArrayListTM(HdServiceDeskUtil.getInstance().getAllTechnicianAsTree()));
            }
            list.add(field);
        }
        return list;
    }
}
