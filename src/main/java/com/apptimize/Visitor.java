package com.apptimize;

/**
 * Walks the config tree; {@link Node#accept} hands each node to {@link #visit}.
 */
interface Visitor {
    /** Visits a node (and, as the visitor decides, its children); returns false to stop the walk. */
    boolean visit(Node node);
}
