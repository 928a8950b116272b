package com.apptimize;

/**
 * Acts on each visited node of the config tree while the filters describe its place in it;
 * the plain handler hands the node to two handlers in turn.
 */
class CompositeHandler {
    private final CompositeHandler first;
    private final CompositeHandler second;

    CompositeHandler(CompositeHandler first, CompositeHandler second) {
        this.first = first;
        this.second = second;
    }

    protected CompositeHandler() {
        this(null, null);
    }

    void handle(Node node) {
        first.handle(node);
        second.handle(node);
    }
}
