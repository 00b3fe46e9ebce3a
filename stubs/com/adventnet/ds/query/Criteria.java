// Stand-in for the vendor persistence framework's Criteria: column comparisons joined by AND / OR, as SQL or matched on rows.
package com.adventnet.ds.query;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import java.io.Serializable;
import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.regex.Pattern;

public class Criteria implements Serializable {
    private Column column;
    private Object value;
    private int comparator;
    private boolean caseSensitive = true;
    private Criteria leftCriteria;
    private Criteria rightCriteria;
    private String operator;

    public Criteria(Column column, Object value, int comparator) {
        this(column, value, comparator, true);
    }

    public Criteria(Column column, Object value, int comparator, boolean caseSensitive) {
        this.column = column;
        this.value = value;
        this.comparator = comparator;
        this.caseSensitive = caseSensitive;
    }

    private Criteria(Criteria left, String operator, Criteria right) {
        this.leftCriteria = left;
        this.operator = operator;
        this.rightCriteria = right;
    }

    public Criteria and(Criteria other) {
        return other == null ? this : new Criteria(this, "AND", other);
    }

    public Criteria or(Criteria other) {
        return other == null ? this : new Criteria(this, "OR", other);
    }

    public Criteria and(Column column, Object value, int comparator) {
        return and(new Criteria(column, value, comparator));
    }

    public Criteria or(Column column, Object value, int comparator) {
        return or(new Criteria(column, value, comparator));
    }

    public Column getColumn() {
        return column;
    }

    public Object getValue() {
        return value;
    }

    public int getComparator() {
        return comparator;
    }

    public boolean isCaseSensitive() {
        return caseSensitive;
    }

    /** "AND" or "OR" for a joined criteria, null for a single comparison. */
    public String getOperator() {
        return operator;
    }

    public Criteria getLeftCriteria() {
        return leftCriteria;
    }

    public Criteria getRightCriteria() {
        return rightCriteria;
    }

    /** The values of an array or collection value as a list, or null for a single value. */
    public static List<Object> asList(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Collection) {
            return new ArrayList<>((Collection<?>) value);
        }
        if (value.getClass().isArray()) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < Array.getLength(value); i++) {
                list.add(Array.get(value, i));
            }
            return list;
        }
        return null;
    }

    /** Whether the row holds the values this criteria asks for; columns are looked up by name. */
    public boolean matches(Row row) {
        if (operator != null) {
            boolean left = leftCriteria.matches(row);
            if ("AND".equals(operator)) {
                return left && rightCriteria.matches(row);
            }
            return left || rightCriteria.matches(row);
        }
        Object actual = row.get(column.getColumnName());
        Object expected = value;
        if (expected instanceof DerivedColumn) {
            expected = DataAccess.getColumnValues(((DerivedColumn) expected).getSubQuery());
        } else if (expected instanceof Column) {
            expected = row.get(((Column) expected).getColumnName());
        }
        List<Object> values = asList(expected);
        switch (comparator) {
            case QueryConstants.EQUAL:
            case QueryConstants.IN:
                return values != null ? contains(values, actual) : expected == null ? actual == null : equal(actual, expected);
            case QueryConstants.NOT_EQUAL:
            case QueryConstants.NOT_IN:
                return values != null ? !contains(values, actual) : expected == null ? actual != null : !equal(actual, expected);
            case QueryConstants.LIKE:
            case QueryConstants.NOT_LIKE:
            case QueryConstants.STARTS_WITH:
            case QueryConstants.ENDS_WITH:
            case QueryConstants.CONTAINS:
            case QueryConstants.NOT_CONTAINS:
            case QueryConstants.PREFIX:
                if (actual == null || expected == null) {
                    return false;
                }
                boolean found = pattern(String.valueOf(expected)).matcher(String.valueOf(actual)).matches();
                return comparator == QueryConstants.NOT_LIKE || comparator == QueryConstants.NOT_CONTAINS ? !found : found;
            case QueryConstants.BETWEEN:
            case QueryConstants.NOT_BETWEEN:
                boolean within = actual != null && values != null && values.size() == 2
                        && compare(actual, values.get(0)) >= 0 && compare(actual, values.get(1)) <= 0;
                return comparator == QueryConstants.BETWEEN ? within : !within;
            default:
                if (actual == null || expected == null) {
                    return false;
                }
                int cmp = compare(actual, expected);
                switch (comparator) {
                    case QueryConstants.GREATER_EQUAL:
                        return cmp >= 0;
                    case QueryConstants.GREATER_THAN:
                        return cmp > 0;
                    case QueryConstants.LESS_EQUAL:
                        return cmp <= 0;
                    case QueryConstants.LESS_THAN:
                        return cmp < 0;
                    default:
                        throw new IllegalArgumentException("Unknown comparator " + comparator);
                }
        }
    }

    /** The SQL LIKE pattern of this comparison's value: '*' is the wildcard of LIKE values. */
    public String likePattern() {
        String text = String.valueOf(value).replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
        switch (comparator) {
            case QueryConstants.STARTS_WITH:
            case QueryConstants.PREFIX:
                return text + "%";
            case QueryConstants.ENDS_WITH:
                return "%" + text;
            case QueryConstants.CONTAINS:
            case QueryConstants.NOT_CONTAINS:
                return "%" + text + "%";
            default:
                return text.replace("*", "%");
        }
    }

    private Pattern pattern(String text) {
        StringBuilder regex = new StringBuilder();
        String like = likePattern();
        for (int i = 0; i < like.length(); i++) {
            char c = like.charAt(i);
            if (c == '\\' && i + 1 < like.length()) {
                regex.append(Pattern.quote(String.valueOf(like.charAt(++i))));
            } else if (c == '%') {
                regex.append("(?s).*");
            } else {
                regex.append(Pattern.quote(String.valueOf(c)));
            }
        }
        return Pattern.compile(regex.toString(), caseSensitive ? 0 : Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
    }

    private boolean contains(List<Object> values, Object actual) {
        for (Object v : values) {
            if (v == null ? actual == null : equal(actual, v)) {
                return true;
            }
        }
        return false;
    }

    private boolean equal(Object actual, Object expected) {
        if (actual == null || expected == null) {
            return actual == expected;
        }
        if (actual instanceof String && expected instanceof String) {
            return caseSensitive ? actual.equals(expected) : ((String) actual).equalsIgnoreCase((String) expected);
        }
        BigDecimal a = number(actual);
        BigDecimal b = number(expected);
        if (a != null && b != null) {
            return a.compareTo(b) == 0;
        }
        if (actual instanceof Boolean || expected instanceof Boolean) {
            return String.valueOf(actual).equalsIgnoreCase(String.valueOf(expected));
        }
        return caseSensitive ? String.valueOf(actual).equals(String.valueOf(expected))
                : String.valueOf(actual).equalsIgnoreCase(String.valueOf(expected));
    }

    private int compare(Object actual, Object expected) {
        BigDecimal a = number(actual);
        BigDecimal b = number(expected);
        if (a != null && b != null) {
            return a.compareTo(b);
        }
        return caseSensitive ? String.valueOf(actual).compareTo(String.valueOf(expected))
                : String.valueOf(actual).compareToIgnoreCase(String.valueOf(expected));
    }

    private static BigDecimal number(Object o) {
        if (o instanceof Number) {
            return new BigDecimal(o.toString());
        }
        if (o instanceof java.util.Date) {
            return BigDecimal.valueOf(((java.util.Date) o).getTime());
        }
        if (o instanceof String) {
            try {
                return new BigDecimal(((String) o).trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        if (operator != null) {
            return "(" + leftCriteria + " " + operator + " " + rightCriteria + ")";
        }
        Object shown = asList(value) != null ? asList(value) : value;
        return "(" + column + " [" + comparator + "] " + shown + ")";
    }
}
