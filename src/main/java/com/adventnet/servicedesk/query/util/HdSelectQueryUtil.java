/*
 * Supplies two pieces of the request list's query. getRestrictionRoleCriteria limits which
 * requests the current user may see, using ServiceDeskUtil's view of the user and their roles.
 * doAppropriateAdditionsToSQuery searches notes, resolutions, tags or worklogs for text, runs its
 * own query through SDQueryExecutor, and returns the matching request ids for the caller to fold
 * into the list query.
 */
package com.adventnet.servicedesk.query.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.utils.SDQueryExecutor;
import java.util.ArrayList;

/**
 * The request list's restriction by role, and the request search in notes, resolutions, tags and worklogs.
 */
public class HdSelectQueryUtil {

    private static HdSelectQueryUtil hdSelectQueryUtil = null;

    public static synchronized HdSelectQueryUtil getInstance() {
        if (hdSelectQueryUtil == null) {
            hdSelectQueryUtil = new HdSelectQueryUtil();
        }
        return hdSelectQueryUtil;
    }

    /**
     * The requests the current user may list: none restricted for a technician holding
     * ViewRequests; otherwise the requests he raised or created.
     */
    public Criteria getRestrictionRoleCriteria(String woTable, String statesTable, String queueTable, String filterName, Boolean includeOwn) {
        ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
        Long userId = sdUtil.getUserId();
        // Both checks must hold for the null result. A technician without ViewRequests is
        // restricted exactly like a requester, and callers must skip adding criteria when null
        // comes back.
        if (sdUtil.isTechnicianCheck(userId) && sdUtil.isUserContainsRole("ViewRequests", userId)) {
            return null;
        }
        // The two criteria are joined with OR, so a request shows when the user is either its
        // requester or its creator; only woTable is used to name the columns.
        return new Criteria(Column.getColumn(woTable, "REQUESTERID"), userId, QueryConstants.EQUAL)
                .or(new Criteria(Column.getColumn(woTable, "CREATEDBYID"), userId, QueryConstants.EQUAL));
    }

    /** The requests whose notes, resolution, tags or worklogs (as the category names) contain the text. */
    public ArrayList doAppropriateAdditionsToSQuery(String category, String searchText) throws Exception {
        String[] tableAndColumns;
        // Any category other than notes, resolution or tags falls to the worklog table, and a null
        // category makes the string switch throw NullPointerException.
        switch (category) {
            case "notes":
                tableAndColumns = new String[] {"WorkOrder_Notes", "WORKORDERID", "NOTESTEXT"};
                break;
            case "resolution":
                tableAndColumns = new String[] {"RequestResolution", "REQUESTID", "RESOLUTION"};
                break;
            case "tags":
                tableAndColumns = new String[] {"WorkOrderToTags", "WORKORDERID", "NAME"};
                break;
            default:
                tableAndColumns = new String[] {"WorkOrder_WorkLog", "WORKORDERID", "DESCRIPTION"};
        }
        SelectQuery query = new SelectQueryImpl(Table.getTable(tableAndColumns[0]));
        // Only the request id column is selected, so each result row carries one id at position 1.
        query.addSelectColumn(Column.getColumn(tableAndColumns[0], tableAndColumns[1]));
        String searchTable = tableAndColumns[0];
        // Tag names live in TagDefinition rather than in the link table, so for tags the join is
        // added and the search column is read from TagDefinition instead.
        if ("tags".equals(category)) {
            query.addJoin(new Join("WorkOrderToTags", "TagDefinition", new String[] {"TAGID"}, new String[] {"TAGID"}, Join.INNER_JOIN));
            searchTable = "TagDefinition";
        }
        // The text is wrapped in '*' on both sides so it matches anywhere in the column; for
        // example, "disk" becomes "*disk*".
        query.setCriteria(new Criteria(Column.getColumn(searchTable, tableAndColumns[2]), "*" + searchText + "*", QueryConstants.LIKE, false));
        ArrayList<Long> woIds = new ArrayList<>();
        SDQueryExecutor.execQuery(query, (DataSet dataSet) -> {
            while (dataSet.next()) {
                // Reading the value as a Number accepts any numeric id type. A request with
                // several matching rows, such as two matching notes, appears once for each row.
                woIds.add(((Number) dataSet.getValue(1)).longValue());
            }
            return null;
        });
        return woIds;
    }
}
