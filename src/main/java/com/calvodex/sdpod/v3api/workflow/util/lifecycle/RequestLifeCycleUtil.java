/*
 * Reads the transitions of the life cycle that a request template has enabled, and answers status
 * questions from them: where a request may go next, where a new one may start, and which statuses
 * the life cycle touches. Every public method first calls getTransitions, which resolves the
 * template to its life cycle and loads that life cycle's Transition rows anew on each call. A null
 * from it means there is no enabled life cycle, and it is passed on as null or as an early return,
 * so callers can tell "no life cycle" apart from "no matching status".
 * setMandatoryInFDForNewRequest reads the same start transitions and flags the caller's
 * FieldDetail objects in place.
 */
package com.calvodex.sdpod.v3api.workflow.util.lifecycle;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.FieldDetail;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import org.json.JSONArray;

/**
 * Request life cycles: a template's enabled life cycle (RequestTemplate_List.LIFECYCLEID) lays down the
 * transitions between statuses; a transition without a from-status starts a request.
 */
public class RequestLifeCycleUtil {

    /**
     * Lazily created shared instance; the class keeps no other state, so one instance serves every
     * caller.
     */
    private static RequestLifeCycleUtil requestLifeCycleUtil = null;

    /**
     * Synchronized so that two first calls cannot each create an instance.
     */
    public static synchronized RequestLifeCycleUtil getInstance() {
        if (requestLifeCycleUtil == null) {
            requestLifeCycleUtil = new RequestLifeCycleUtil();
        }
        return requestLifeCycleUtil;
    }

    /** The statuses a request of the template may move to from its status, that status first; null without a life cycle. */
    public ArrayList getNextValidNodes(Long templateId, Long statusId, WorkOrder request, boolean includeCurrent) throws Exception {
        List<Row> transitions = getTransitions(templateId);
        if (transitions == null) {
            return null;
        }
        // An empty list, not null, means a life cycle exists but no transition leaves the status.
        ArrayList<Long> statuses = new ArrayList<>();
        // The current status heads the list when asked for, and the contains check below keeps a
        // self-transition from adding it a second time.
        if (includeCurrent && statusId != null) {
            statuses.add(statusId);
        }
        for (Row transition : transitions) {
            // A null statusId matches no transition. The equals check on the raw value needs
            // FROM_STATUSID to come back as a Long. Example: transitions 1→2, 1→3 and 1→2, with
            // statusId 1 and includeCurrent, give [1, 2, 3].
            if (statusId != null && statusId.equals(transition.get("FROM_STATUSID")) && !statuses.contains(transition.getLong("TO_STATUSID"))) {
                statuses.add(transition.getLong("TO_STATUSID"));
            }
        }
        return statuses;
    }

    /** The statuses a new request of the template may start in; null without a life cycle. */
    public ArrayList getStartNodes(Long templateId) throws Exception {
        List<Row> transitions = getTransitions(templateId);
        if (transitions == null) {
            return null;
        }
        ArrayList<Long> statuses = new ArrayList<>();
        for (Row transition : transitions) {
            // Duplicates are dropped so each start status appears once, in the order the rows come
            // back.
            if (transition.get("FROM_STATUSID") == null && !statuses.contains(transition.getLong("TO_STATUSID"))) {
                statuses.add(transition.getLong("TO_STATUSID"));
            }
        }
        return statuses;
    }

    /** Every status of the template's life cycle; null without a life cycle. */
    public ArrayList<Long> getAllNodeEntityIds(Long templateId) throws Exception {
        List<Row> transitions = getTransitions(templateId);
        if (transitions == null) {
            return null;
        }
        ArrayList<Long> statuses = new ArrayList<>();
        for (Row transition : transitions) {
            // Both ends of each transition are taken, and the null check skips the missing
            // from-status of a start transition. Example: rows null→1, 1→2 and 2→1 give [1, 2].
            for (String column : new String[] {"FROM_STATUSID", "TO_STATUSID"}) {
                Long status = transition.getLong(column);
                if (status != null && !statuses.contains(status)) {
                    statuses.add(status);
                }
            }
        }
        return statuses;
    }

    private List<Row> getTransitions(Long templateId) throws Exception {
        // A template without a life cycle, or one whose life cycle is not enabled, yields null.
        Object lifecycleId = WorkOrderUtil.getInstance().getRequestValue("RequestTemplate_List", "LIFECYCLEID", templateId, "TEMPLATEID");
        // Only Boolean.TRUE counts as enabled, so a null ISENABLED disables the life cycle; the
        // cast needs LIFECYCLEID to be a Long.
        if (lifecycleId == null || !Boolean.TRUE.equals(WorkOrderUtil.getInstance().getRequestValue("Lifecycle", "ISENABLED", (Long) lifecycleId, "LIFECYCLEID"))) {
            return null;
        }
        SelectQuery query = new SelectQueryImpl(Table.getTable("Lifecycle_Transition_Map"));
        // The inner join keeps only map rows whose transition exists, and it brings in the
        // Transition columns that callers read.
        query.addJoin(new Join("Lifecycle_Transition_Map", "Transition", new String[] {"TRANSITIONID"}, new String[] {"TRANSITIONID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("Lifecycle_Transition_Map", "*"));
        query.addSelectColumn(Column.getColumn("Transition", "*"));
        query.setCriteria(new Criteria(Column.getColumn("Lifecycle_Transition_Map", "LIFECYCLEID"), lifecycleId, QueryConstants.EQUAL));
        List<Row> transitions = new ArrayList<>();
        // Only the Transition rows are copied into a list, which callers may loop over more than
        // once. An enabled life cycle with no transitions gives an empty list, not null.
        for (Iterator rows = DataAccessUtil.getInstance().get(query).getRows("Transition"); rows.hasNext();) {
            transitions.add((Row) rows.next());
        }
        return transitions;
    }

    /**
     * Marks mandatory the form fields that the template's life cycle requires of a new request in the status:
     * the fields (request API names) of Transition_Mandatefields.MANDATORY_FIELDS of its start transitions to it.
     */
    public void setMandatoryInFDForNewRequest(Long templateId, Long statusId, ArrayList fieldDetails) throws Exception {
        List<Row> transitions = getTransitions(templateId);
        // Without a life cycle or a status nothing is marked, and fieldDetails is left as it came.
        if (transitions == null || statusId == null) {
            return;
        }
        Entity request = Entity.getByName("request");
        for (Row transition : transitions) {
            // Only start transitions into the given status count; a move between two statuses does
            // not apply to a new request.
            if (transition.get("FROM_STATUSID") != null || !statusId.equals(transition.get("TO_STATUSID"))) {
                continue;
            }
            Object fields = WorkOrderUtil.getInstance().getRequestValue("Transition_Mandatefields", "MANDATORY_FIELDS", transition.getLong("TRANSITIONID"), "TRANSITIONID");
            // MANDATORY_FIELDS holds JSON array text, and a missing value is read as an empty
            // array. An API name with no request field gives null and matches no detail.
            for (Object apiName : fields == null ? new JSONArray() : new JSONArray(fields.toString())) {
                Field field = request.getFieldByName(apiName.toString());
                for (Object detail : fieldDetails) {
                    // Every detail whose name equals the field's column name is marked; nothing
                    // here ever clears the flag.
                    if (field != null && field.getColumnName().equals(((FieldDetail) detail).getName())) {
                        ((FieldDetail) detail).setMandatory(true);
                    }
                }
            }
        }
    }
}
