/*
 * Collects a template's fields per stage from ChangeTemplateStageFields, merging the default rows
 * with the template's own rows. getTemplateProperties is the single builder, and
 * getChangeTemplateActiveFields only extracts its field set.
 */
package com.calvodex.servicedesk.changes.admin;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Change templates: which fields a template shows, and in which stage. Rows without a template are
 * the defaults that every template has.
 */
public class ChangeTemplateODAPIUtil {

    /**
     * Prefilled into the result so each of these stages has a list, which stays empty when no row
     * names that stage.
     */
    private static final String[] STAGES = {"Submission", "Planning", "Approval", "Implementation", "UAT", "Release", "Review", "Close"};
    private static ChangeTemplateODAPIUtil changeTemplateODAPIUtil;

    public static synchronized ChangeTemplateODAPIUtil getInstance() {
        if (changeTemplateODAPIUtil == null) {
            changeTemplateODAPIUtil = new ChangeTemplateODAPIUtil();
        }
        return changeTemplateODAPIUtil;
    }

    /** STAGE_WISE_FIELDS: the fields of each stage (every stage has a list); FIELDS: all the template's fields. */
    public HashMap getTemplateProperties(Long templateId) throws Exception {
        HashMap<String, ArrayList<String>> stageWiseFields = new HashMap<>();
        for (String stage : STAGES) {
            stageWiseFields.put(stage, new ArrayList<>());
        }
        // LinkedHashSet drops repeated fields and keeps the order in which each was first seen.
        Set<String> fields = new LinkedHashSet<>();
        Iterator rows = getTemplateFields(templateId).getRows("ChangeTemplateStageFields");
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            String field = (String) row.get("FIELDNAME");
            // computeIfAbsent adds a list for a STAGENAME outside STAGES. A field found in both a
            // default row and a template row appears twice in its stage's list.
            stageWiseFields.computeIfAbsent((String) row.get("STAGENAME"), stage -> new ArrayList<>()).add(field);
            fields.add(field);
        }
        HashMap properties = new HashMap();
        properties.put("STAGE_WISE_FIELDS", stageWiseFields);
        properties.put("FIELDS", fields);
        return properties;
    }

    public Set<String> getChangeTemplateActiveFields(Long templateId) throws Exception {
        // Unchecked cast of FIELDS, which getTemplateProperties always fills with a Set of
        // strings.
        return (Set<String>) getTemplateProperties(templateId).get("FIELDS");
    }

    private DataObject getTemplateFields(Long templateId) throws Exception {
        // Default rows are those whose TEMPLATEID is null.
        Criteria criteria = new Criteria(Column.getColumn("ChangeTemplateStageFields", "TEMPLATEID"), null, QueryConstants.EQUAL);
        // A null or 0 templateId returns only the default rows; any other id adds that template's
        // rows with OR.
        if (templateId != null && templateId != 0L) {
            criteria = criteria.or(new Criteria(Column.getColumn("ChangeTemplateStageFields", "TEMPLATEID"), templateId, QueryConstants.EQUAL));
        }
        return DataAccessUtil.getInstance().get("ChangeTemplateStageFields", criteria);
    }
}
