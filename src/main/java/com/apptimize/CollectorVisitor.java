package com.apptimize;

import java.util.ArrayList;
import java.util.List;

/**
 * Walks the config tree: on each node it pushes the filters, hands the node to its handler,
 * walks the children and pops the filters again.
 */
class CollectorVisitor implements Visitor {
    private final List<StackedFilter<?, ?>> filters = new ArrayList<StackedFilter<?, ?>>();
    private final CompositeHandler handler;

    CollectorVisitor(CompositeHandler handler) {
        this.handler = handler;
    }

    CollectorVisitor addFilter(StackedFilter<?, ?> filter) {
        filters.add(filter);
        return this;
    }

    protected void enter(Node node) {
    }

    protected void leave(Node node) {
    }

    @Override
    public boolean visit(Node node) {
        enter(node);
        for (StackedFilter<?, ?> filter : filters) {
            filter.push(node);
        }
        try {
            handler.handle(node);
            for (Node child : node.getChildren()) {
                if (!child.accept(this)) {
                    return false;
                }
            }
            return true;
        } finally {
            for (int i = filters.size() - 1; i >= 0; i--) {
                filters.get(i).pop(node);
            }
            leave(node);
        }
    }
}
