package com.apptimize;

/**
 * Visits the rules of a config tree; process returns false to stop the walk.
 */
abstract class RuleVisitor {

    public abstract boolean process(Rule rule);

    boolean visit(Node node) {
        if (node instanceof Rule && !process((Rule) node)) {
            return false;
        }
        for (Node child : node.getChildren()) {
            if (!visit(child)) {
                return false;
            }
        }
        return true;
    }
}
