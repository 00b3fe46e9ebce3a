/*
 * Decides whether a user may see every request, builds the default created-time criteria for lists
 * without a filter, and rewrites relative date values in filter criteria.
 * getModifiedDateFieldCriteria walks the criteria tree recursively and changes date nodes in
 * place; it relies on getPeriodStart to turn a keyword into the start of its period.
 */
package com.calvodex.servicedesk.customfilter.module;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import java.util.Calendar;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The request list filters: who sees every request, the default period of a list without a
 * filter, and relative dates in filter criteria.
 */
public class RequestFilterImpl {

    /** How far back a list without a filter reaches for a user who does not see all requests. */
    private static final long DEFAULT_PERIOD = 30L * 24 * 60 * 60 * 1000;

    /** An administrator, or a technician who views requests, sees every request. */
    public static boolean isPrivilegedUser(Long userId) {
        ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
        // The SDAdmin role alone makes a user privileged. Anyone else must be a technician and
        // also hold ViewRequests; a non-technician with only that role is not privileged.
        return sdUtil.isUserContainsRole("SDAdmin", userId) || (sdUtil.isTechnicianCheck(userId) && sdUtil.isUserContainsRole("ViewRequests", userId));
    }

    /** The requests created in the default period, as a search criteria. */
    public static Object getCreatedTimeCriteria() {
        // The cutoff is computed at call time and sent as a string. With the clock at
        // 3,000,000,000 ms, the value is "408000000".
        return new JSONObject().put("field", "created_time").put("condition", "greater than")
                .put("value", String.valueOf(System.currentTimeMillis() - DEFAULT_PERIOD));
    }

    /**
     * The criteria with relative date values of date fields ("today", "this_week", "this_month")
     * turned into a range of times.
     */
    public static Object getModifiedDateFieldCriteria(Object criteria, Entity entity, Boolean isSearch, JSONObject filterBy) {
        // Nodes are changed in place, so the array branch ignores the recursive results and the
        // same object is returned. isSearch and filterBy are only passed down.
        if (criteria instanceof JSONArray) {
            JSONArray array = (JSONArray) criteria;
            for (int i = 0; i < array.length(); i++) {
                getModifiedDateFieldCriteria(array.get(i), entity, isSearch, filterBy);
            }
        } else if (criteria instanceof JSONObject) {
            JSONObject node = (JSONObject) criteria;
            // A node without a field, or with a field name the entity does not know, is left as it
            // is, but its children are still visited.
            Field field = node.has("field") ? EntityFields.getFieldByName(entity, node.getString("field")) : null;
            Object value = node.opt("value");
            // Only string values on DATE or DATETIME fields are rewritten; a numeric value, or a
            // value on a non-date field, passes through unchanged.
            if (field != null && (field.getFieldType() == FieldType.DATE || field.getFieldType() == FieldType.DATETIME) && value instanceof String) {
                Long start = getPeriodStart((String) value);
                if (start != null) {
                    // Example: "today" at 15:30 becomes between midnight today and the current
                    // millis, both as strings. The single value is then removed, so only values
                    // remains.
                    node.put("condition", "between");
                    node.put("values", new JSONArray().put(String.valueOf(start)).put(String.valueOf(System.currentTimeMillis())));
                    node.remove("value");
                }
            }
            if (node.optJSONArray("children") != null) {
                getModifiedDateFieldCriteria(node.getJSONArray("children"), entity, isSearch, filterBy);
            }
        }
        return criteria;
    }

    /**
     * Returns the midnight that starts the named period, in the default time zone and locale. Any
     * other keyword gives null, which leaves the node untouched.
     */
    private static Long getPeriodStart(String value) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        switch (value) {
            case "today":
                break;
            case "this_week":
                // Moving to the locale's first weekday stays within the current week, so on a
                // Wednesday in a locale that starts on Sunday this gives the past Sunday at 00:00.
                calendar.set(Calendar.DAY_OF_WEEK, calendar.getFirstDayOfWeek());
                break;
            case "this_month":
                // For example, on the 17th this gives the 1st of the same month at 00:00.
                calendar.set(Calendar.DAY_OF_MONTH, 1);
                break;
            default:
                return null;
        }
        return calendar.getTimeInMillis();
    }
}
