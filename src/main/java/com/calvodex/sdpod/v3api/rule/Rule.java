package com.calvodex.sdpod.v3api.rule;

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
}
