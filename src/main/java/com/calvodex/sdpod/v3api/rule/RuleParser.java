/*
 * Turns search criteria JSON into Expression trees, normalising each condition word through
 * SYMBOLS and checking each field with an optional validator. It also builds criteria JSON back
 * from a query comparator and merges two criteria. Parsing recurses through "children", so the
 * depth of the tree follows the nesting of the JSON.
 */
package com.calvodex.sdpod.v3api.rule;

import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.rulevalidator.EntityRuleValidator;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads search criteria JSON into rules. A criteria object is {"field", "condition", "value" or
 * "values", "logical_operator", "children": [criteria]}; its children, and the items of a criteria
 * array, are joined one after the other by their logical operators.
 */
public class RuleParser {

    /**
     * Maps every accepted spelling of a condition, already lower-cased, to the one symbol
     * Operation understands. A condition word missing from this map makes parse reject the
     * criteria.
     */
    private static final Map<String, String> SYMBOLS = new HashMap<>();
    /**
     * Indexed by a query comparator number; getCriteriaObject reads the condition word for a
     * comparator at that position.
     */
    private static final String[] CONDITIONS = {"is", "is not", "like", "not like", "greater or equal", "greater than",
        "lesser or equal", "lesser than", "is", "is not", "starts with", "ends with", "contains", "not contains", "between", "not between"};

    static {
        for (String condition : new String[] {"is", "=", "==", "eq", "equals", "in"}) {
            SYMBOLS.put(condition, "==");
        }
        for (String condition : new String[] {"is not", "!=", "not equals", "not in"}) {
            SYMBOLS.put(condition, "!=");
        }
        for (String[] pair : new String[][] {{"like", "like"}, {"not like", "not like"}, {"greater or equal", ">="}, {">=", ">="},
            {"greater than", ">"}, {">", ">"}, {"lesser or equal", "<="}, {"less or equal", "<="}, {"<=", "<="},
            {"lesser than", "<"}, {"less than", "<"}, {"<", "<"}, {"starts with", "starts with"}, {"ends with", "ends with"},
            {"contains", "contains"}, {"not contains", "not contains"}, {"between", "between"}, {"not between", "not between"}}) {
            SYMBOLS.put(pair[0], pair[1]);
        }
    }

    public static Rule getRule(JSONObject criteria, EntityRuleValidator validator) throws SDPAPIException {
        return new Rule(parse(criteria, validator));
    }

    public static Rule getRule(JSONArray criteria, EntityRuleValidator validator) throws SDPAPIException {
        // A null operator makes the group root an AND node. The root holds the array items as
        // children, and Rule.getExpressions skips the root itself.
        Expression group = new Expression(null);
        for (int i = 0; i < criteria.length(); i++) {
            group.getChildren().add(parse(criteria.getJSONObject(i), validator));
        }
        return new Rule(group);
    }

    private static Expression parse(JSONObject criteria, EntityRuleValidator validator) throws SDPAPIException {
        String field = criteria.optString("field", null);
        // A missing condition defaults to "is", which maps to "==". Case and surrounding spaces
        // are ignored, so " Contains " finds "contains".
        String symbol = SYMBOLS.get(criteria.optString("condition", "is").trim().toLowerCase());
        if (field == null || symbol == null) {
            // Raised both for a missing field and for a condition word that is not in SYMBOLS.
            throw new SDPAPIException(4001, "search_criteria");
        }
        if (validator != null) {
            // Runs before the value is read, so an unknown field fails even when its value would
            // be acceptable.
            validator.validate(field);
        }
        Object value;
        // Only a real JSON array becomes a list, and JSON nulls inside it become Java nulls.
        if (criteria.optJSONArray("values") != null) {
            List<Object> values = new ArrayList<>();
            for (Object item : criteria.getJSONArray("values")) {
                values.add(item == JSONObject.NULL ? null : item);
            }
            value = values;
        } else {
            // A "values" entry that is not an array is kept as one value. Without "values" the
            // "value" key is used, and a missing key counts as null because isNull is true for
            // absent keys.
            String key = criteria.has("values") ? "values" : "value";
            value = criteria.isNull(key) ? null : criteria.get(key);
        }
        // The logical operator may be absent, in which case Expression defaults it to AND.
        Operation operation = new Operation(field, symbol, value, criteria.optString("logical_operator", null));
        JSONArray children = criteria.optJSONArray("children");
        // Each child is parsed with the same validator, so fields at every depth are checked.
        for (int i = 0; children != null && i < children.length(); i++) {
            operation.getChildren().add(parse(children.getJSONObject(i), validator));
        }
        return operation;
    }

    /** {"field": field, "condition": ..., "value": value} for a query comparator; arrays and collections become "values". */
    public static JSONObject getCriteriaObject(String field, Object value, int comparator) {
        // The comparator must be a valid index into CONDITIONS, or the array lookup throws
        // ArrayIndexOutOfBoundsException.
        JSONObject criteria = new JSONObject().put("field", field).put("condition", CONDITIONS[comparator]);
        if (value instanceof Collection) {
            // Example: field "status.name" with the list ["Open", "Closed"] yields "values":
            // ["Open", "Closed"], while a plain string yields "value".
            criteria.put("values", new JSONArray((Collection<?>) value));
        } else if (value != null && value.getClass().isArray()) {
            JSONArray values = new JSONArray();
            for (int i = 0; i < Array.getLength(value); i++) {
                values.put(Array.get(value, i));
            }
            criteria.put("values", values);
        } else {
            // A null value is written as JSON null, so the "value" key is still present.
            criteria.put("value", value == null ? JSONObject.NULL : value);
        }
        return criteria;
    }

    /** The first criteria with the second added as its last child, joined by the logical operator. */
    public static JSONObject combine(JSONObject first, JSONObject second, String logicalOperator) {
        // Both inputs are copied through their JSON text, so neither caller object is changed when
        // the child is added.
        JSONObject combined = new JSONObject(first.toString());
        JSONArray children = combined.optJSONArray("children");
        if (children == null) {
            children = new JSONArray();
            combined.put("children", children);
        }
        // The operator is stored lower-case here; parse upper-cases it again through Expression.
        children.put(new JSONObject(second.toString()).put("logical_operator", logicalOperator.trim().toLowerCase()));
        return combined;
    }

    /** The expression of search criteria JSON, with no field validation. */
    public static Expression fromJSONObject(JSONObject criteria) throws SDPAPIException {
        return parse(criteria, null);
    }
}
