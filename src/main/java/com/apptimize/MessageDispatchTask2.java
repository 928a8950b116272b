package com.apptimize;

import org.json.JSONObject;

class MessageDispatchTask2 extends BaseTask {

    final ServiceCallbacks owner;
    final JSONObject message;

    MessageDispatchTask2(ServiceCallbacks tracker, JSONObject message) {
        this.owner = tracker;
        this.message = message;
    }

    @Override
    public void run() {
        owner.componentTree.onMessage(message);
    }
}
