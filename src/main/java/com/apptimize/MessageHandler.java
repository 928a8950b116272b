/*
 * A Handler on the given looper that passes each message to a MessageDispatchTask, run through
 * SafeRunner under the bridge's tag.
 */
package com.apptimize;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Receives the service's messages for a MessengerServiceBridge.
 */
class MessageHandler extends Handler {

    final MessengerServiceBridge outer;

    MessageHandler(MessengerServiceBridge bridge, Looper looper) {
        super(looper);
        this.outer = bridge;
    }

    @Override
    public void handleMessage(Message msg) {
        SafeRunner.run(MessengerServiceBridge.tag, new MessageDispatchTask(this, msg));
    }

    /**
     * Lets the dispatch task reach Handler's default handleMessage, which the override above
     * hides.
     */
    final void superHandleMessage(Message msg) {
        super.handleMessage(msg);
    }
}
