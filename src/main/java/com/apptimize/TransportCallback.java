package com.apptimize;

import org.json.JSONObject;

class TransportCallback {

    final MessageDispatcher outer;

    TransportCallback(MessageDispatcher dispatcher, Object unused) {
        this.outer = dispatcher;
    }

    // a message from the dashboard, as received by the transport
    void onMessage(JSONObject message, SdkContext clientInfo) {
        outer.handleMessage(message, clientInfo);
    }
}
