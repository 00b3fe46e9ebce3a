/*
 * Wraps the root of a parsed rule tree and flattens the tree into its conditions by a depth-first
 * walk. The Builder only sets the root.
 */
package com.calvodex.sdpod.v3api.rule;

import java.util.ArrayList;
import java.util.List;

/**
 * A search rule read from search criteria JSON: a tree of expressions.
 */
public class Rule {

    private final Expression root;

    public Rule(Expression root) {
        this.root = root;
    }

    public Expression getRoot() {
        return root;
    }

    /** Every condition of the rule, in the order written. */
    public List<Expression> getExpressions() {
        List<Expression> operations = new ArrayList<>();
        collect(root, operations);
        return operations;
    }

    /**
     * Walks the tree in preorder, adding an Operation before its children. A plain Expression adds
     * nothing itself, such as the group root RuleParser makes for a criteria array. Example: [A
     * with child B, C] gives A, B, C.
     */
    private static void collect(Expression expression, List<Expression> operations) {
        if (expression instanceof Operation) {
            operations.add(expression);
        }
        for (Expression child : expression.getChildren()) {
            collect(child, operations);
        }
    }

    /** Builds a rule from its root expression. */
    public static class Builder {

        private Expression expression;

        public Builder withExpression(Expression expression) {
            this.expression = expression;
            return this;
        }

        public Rule build() {
            return new Rule(expression);
        }
    }
}
