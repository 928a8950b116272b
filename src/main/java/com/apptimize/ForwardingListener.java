/*
 * Adapter that turns each forward call (a key with arguments, a name, a list of items or a list of
 * JSON objects) into the matching notification on the host, passing along the listener reference
 * from the base class.
 */
package com.apptimize;

import java.util.List;

import org.json.JSONObject;

public class ForwardingListener extends BaseListener implements ForwardTarget {

    final ListenerHost host;

    /**
     * The same host object goes to the base class and is also kept here for the forwarding calls.
     */
    public ForwardingListener(ListenerHost listener) {
        super(listener);
        host = listener;
    }

    @Override
    public void forwardPair(String key, String args) {
        host.onNotify(listener, key, args);
    }
    @Override
    public void forwardName(String name) {
        host.onNotify(listener, name);
    }
    @Override
    public void forwardItems(List<ForwardedItem> items) {
        host.onFireItems(listener, items);
    }
    @Override
    public void forwardJson(List<JSONObject> styles) {
        host.onFireJson(listener, styles);
    }
}
