/*
 * Base for listeners that keep a reference to their host.
 */
package com.apptimize;

public abstract class BaseListener {

    final ListenerHost listener;

    protected BaseListener(ListenerHost listener) {
        this.listener = listener;
    }
}
