/*
 * Builds a query criteria from a clean-up exception rule. The rule's condition name picks one text
 * comparator, and each value gets its own criteria on the column. These are joined with AND or
 * with OR, depending on whether the comparator marks the rule as negative.
 */
package com.adventnet.servicedesk.archive.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import java.util.Vector;

/**
 * Turns a rule of the clean-up's exceptions (Archive_Exceptions: a condition and its values) into a criteria.
 */
public class SDArchiveRuleUtil {

    private static SDArchiveRuleUtil sdArchiveRuleUtil = null;

    public static synchronized SDArchiveRuleUtil getInstance() {
        if (sdArchiveRuleUtil == null) {
            sdArchiveRuleUtil = new SDArchiveRuleUtil();
        }
        return sdArchiveRuleUtil;
    }

    /**
     * The criteria of the condition (CONTAIN, BEGINS, ENDS, D_N_CONTAIN, IS, IS_NOT) on the column for the
     * values: any value matches a positive condition (comparator 3 or 1); a negative one (2 or 0) holds for
     * every value. Values are compared without case.
     */
    public Criteria getStringCriteria(Column column, Vector dataVector, String condition, int comparator) {
        int queryComparator;
        // A null condition makes the string switch throw NullPointerException; an unknown one
        // throws IllegalArgumentException.
        switch (condition) {
            case "CONTAIN": queryComparator = QueryConstants.CONTAINS; break;
            case "BEGINS": queryComparator = QueryConstants.STARTS_WITH; break;
            case "ENDS": queryComparator = QueryConstants.ENDS_WITH; break;
            case "D_N_CONTAIN": queryComparator = QueryConstants.NOT_CONTAINS; break;
            case "IS": queryComparator = QueryConstants.EQUAL; break;
            case "IS_NOT": queryComparator = QueryConstants.NOT_EQUAL; break;
            default: throw new IllegalArgumentException("Unknown condition " + condition);
        }
        boolean negative = comparator == 2 || comparator == 0;
        Criteria criteria = null;
        for (Object value : dataVector) {
            Criteria valueCriteria = new Criteria(column, String.valueOf(value).trim(), queryComparator, false);
            // Example: IS with High and Urgent and comparator 3 gives column = High OR column =
            // Urgent. IS_NOT with comparator 2 gives column != High AND column != Urgent. An empty
            // vector leaves the result null.
            criteria = criteria == null ? valueCriteria : negative ? criteria.and(valueCriteria) : criteria.or(valueCriteria);
        }
        return criteria;
    }
}
