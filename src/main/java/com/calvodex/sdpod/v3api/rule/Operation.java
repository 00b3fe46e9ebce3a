/*
 * Carries one parsed condition and turns its symbol into a query comparator. Whether the right
 * operand is a Collection decides between the single-value and the list comparators.
 */
package com.calvodex.sdpod.v3api.rule;

import com.adventnet.ds.query.QueryConstants;
import java.util.Collection;

/**
 * A condition of a search rule: a field path, a symbol ("==", "!=", "contains", ">", "between", ...)
 * and a value, or a list of values.
 */
public class Operation extends Expression {

    private final String leftOperand;
    private final String symbol;
    /**
     * Either a single value, null, or a Collection that RuleParser builds from a "values" array;
     * getComparator checks for this type.
     */
    private final Object rightOperand;

    public Operation(String leftOperand, String symbol, Object rightOperand, String logicalOperator) {
        super(logicalOperator);
        this.leftOperand = leftOperand;
        this.symbol = symbol;
        this.rightOperand = rightOperand;
    }

    /** The field path, such as "subject" or "status.name". */
    public String getLeftOperand() {
        return leftOperand;
    }

    /** The value, or a Collection of values. */
    public Object getRightOperand() {
        return rightOperand;
    }

    public String getSymbol() {
        return symbol;
    }

    /** The query comparator of the condition; "==" and "!=" with a list of values are IN and NOT IN. */
    public int getComparator() {
        // Example: "==" with the list [1, 2] gives IN, while "!=" with "Open" gives NOT_EQUAL.
        // Only the equality symbols look at this flag.
        boolean list = rightOperand instanceof Collection;
        // The symbol must not be null, because a switch on a null String throws
        // NullPointerException. RuleParser only passes symbols taken from its own table.
        switch (symbol) {
            case "!=":
                return list ? QueryConstants.NOT_IN : QueryConstants.NOT_EQUAL;
            case "like":
                return QueryConstants.LIKE;
            case "not like":
                return QueryConstants.NOT_LIKE;
            case ">=":
                return QueryConstants.GREATER_EQUAL;
            case ">":
                return QueryConstants.GREATER_THAN;
            case "<=":
                return QueryConstants.LESS_EQUAL;
            case "<":
                return QueryConstants.LESS_THAN;
            case "starts with":
                return QueryConstants.STARTS_WITH;
            case "ends with":
                return QueryConstants.ENDS_WITH;
            case "contains":
                return QueryConstants.CONTAINS;
            case "not contains":
                return QueryConstants.NOT_CONTAINS;
            case "between":
                return QueryConstants.BETWEEN;
            case "not between":
                return QueryConstants.NOT_BETWEEN;
            // "==" lands here, and so does any symbol not listed above, so an unlisted symbol is
            // matched as equality.
            default:
                return list ? QueryConstants.IN : QueryConstants.EQUAL;
        }
    }

    @Override
    public String toString() {
        return leftOperand + " " + symbol + " " + rightOperand;
    }
}
