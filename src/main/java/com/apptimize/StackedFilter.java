/*
 * Keeps a stack of results that follows a tree walk: push transforms and stacks nodes of the given
 * type, pop removes one entry for such nodes, and both ignore nodes of other types. Every push
 * needs a matching pop for the same node, or peek reads the wrong level.
 */
package com.apptimize;

import java.util.Stack;

public abstract class StackedFilter<V, S> {
    protected abstract S transform(V evaluatable);

    private Stack<S> stack = new Stack<>();
    private Class<V> type;
    public static int flag = 0;

    public StackedFilter(Class<V> type, S initial) {
        this.type = type;
        // The initial value sits at the bottom of the stack, so peek returns it before any push.
        this.stack.push(initial);
    }

    public void push(Node object) {
        if (this.type.isInstance(object)) {
            this.stack.push(this.transform(this.type.cast(object)));
        }
    }

    public S peek() {
        return this.stack.peek();
    }

    public void pop(Node object) {
        if (this.type.isInstance(object)) {
            this.stack.pop();
        }
    }
}
