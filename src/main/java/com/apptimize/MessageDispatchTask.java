/*
 * Routes an Android Message by its what code to the matching operation on the handler's owner.
 * Unknown codes fall back to the handler's superHandleMessage.
 */
package com.apptimize;

import android.os.Message;

class MessageDispatchTask extends BaseTask {

    final Message msg;
    final MessageHandler outer;

    MessageDispatchTask(MessageHandler handler, Message message) {
        outer = handler;
        msg = message;
    }

    @Override
    public void run() {
        switch (msg.what) {
        case 1: {
            outer.outer.scheduleRefresh(msg);
            break;
        }

        case 2: {
            outer.outer.handleRemoteCheck(msg);
            break;
        }

        case 3: {
            outer.outer.release();
            break;
        }

        case 4: {
            // With no listener set, case 4 returns at once; otherwise a nonzero arg1 calls
            // onActive and zero calls onInactive, so arg1 = 1 gives onActive.
            if (outer.outer.listener == null) return;
            if (msg.arg1 != 0) outer.outer.listener.onActive();
            else outer.outer.listener.onInactive();
            break;
        }

        case 5: {
            // stopping is set before Apptimize.disable() runs.
            outer.outer.stopping = true;
            Apptimize.disable();
            break;
        }

        default:
            outer.superHandleMessage(msg);
        }
    }
}
