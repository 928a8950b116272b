/*
 * A task that, when run, passes its JSON message to the component tree of the callbacks object it
 * was built with.
 */
package com.apptimize;

import org.json.JSONObject;

class ComponentMessageTask extends BaseTask {

    final ServiceCallbacks owner;
    final JSONObject message;

    ComponentMessageTask(ServiceCallbacks callbacks, JSONObject message) {
        this.owner = callbacks;
        this.message = message;
    }

    @Override
    public void run() {
        owner.componentTree.onMessage(message);
    }
}
