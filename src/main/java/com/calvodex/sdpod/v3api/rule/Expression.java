/*
 * Holds one node of a rule tree: the operator joining it to the node before it, and the ordered
 * nodes that follow it. RuleParser fills the list and Rule walks it.
 */
package com.calvodex.sdpod.v3api.rule;

import java.util.ArrayList;
import java.util.List;

/**
 * A node of a search rule: a group of expressions, each joined to the one before it by its logical
 * operator. An Operation is a node that is itself a condition.
 */
public class Expression {

    private final String logicalOperator;
    private final List<Expression> children = new ArrayList<>();

    public Expression(String logicalOperator) {
        // A null operator defaults to AND, and any other operator is trimmed and upper-cased, so "
        // or " is stored as "OR".
        this.logicalOperator = logicalOperator == null ? "AND" : logicalOperator.trim().toUpperCase();
    }

    /** "AND" or "OR": how this expression joins the one before it. */
    public String getLogicalOperator() {
        return logicalOperator;
    }

    /** The expressions that follow this one's own condition, in order. */
    public List<Expression> getChildren() {
        return children;
    }
}
