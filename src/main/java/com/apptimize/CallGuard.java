/*
 * Keeps a per-thread nesting depth of hooked calls, and each enter must be matched by an exit on
 * the same thread.
 */
package com.apptimize;

/**
 * Counts, per thread, the hooked calls being dispatched.
 */
class CallGuard {
    private final ThreadLocal<int[]> depth = new ThreadLocal<int[]>() {
        @Override
        protected int[] initialValue() {
            return new int[1];
        }
    };

    void enter() {
        depth.get()[0]++;
    }

    void exit() {
        depth.get()[0]--;
    }

    int depth() {
        return depth.get()[0];
    }
}
