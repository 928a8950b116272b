/*
 * Defers passing the stored Message to the bridge's sendMessage until this task runs.
 */
package com.apptimize;

import android.os.Message;

class MessageForwardTask extends BaseTask {

    final Message msg;
    final MessengerServiceBridge outer;

    MessageForwardTask(MessengerServiceBridge bridge, Message message) {
        outer = bridge;
        msg = message;
    }

    @Override
    public void run() {
        outer.sendMessage(msg);
    }
}
