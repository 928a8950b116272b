package com.apptimize;

import android.os.Message;

class MessageDispatchTask extends BaseTask {

    final Message msg;
    final BridgeHandler outer;

    MessageDispatchTask(BridgeHandler handler, Message message) {
        outer = handler;
        msg = message;
    }

    @Override
    public void run() {
        switch (msg.what) {
        case 1: {
            outer.outer.handleStart(msg);
            break;
        }

        case 2: {
            outer.outer.handleUpdate(msg);
            break;
        }

        case 3: {
            outer.outer.handleStop();
            break;
        }

        case 4: {
            if (outer.outer.statusListener == null) return;
            if (msg.arg1 != 0) outer.outer.statusListener.onActive();
            else outer.outer.statusListener.onInactive();
            break;
        }

        case 5: {
            outer.outer.disabled = true;
            Apptimize.disable();
            break;
        }

        default:
            outer.superHandleMessage(msg);
        }
    }
}
