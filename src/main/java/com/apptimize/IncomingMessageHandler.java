/*
 * A Handler on the given Looper that routes each client Message by its what code (1 to 6) to one
 * ProcessBroadcaster method, and passes any other code to Handler's own handling.
 */
package com.apptimize;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Receives the clients' messages for a ProcessBroadcaster.
 */
class IncomingMessageHandler extends Handler {

    final ProcessBroadcaster outer;

    IncomingMessageHandler(ProcessBroadcaster broadcaster, Looper looper) {
        super(looper);
        this.outer = broadcaster;
    }

    @Override
    public void handleMessage(Message msg) {
        // Every dispatch holds the broadcaster's monitor, so these calls never overlap each other
        // or other code synchronized on the same ProcessBroadcaster.
        synchronized (outer) {
            switch (msg.what) {
                case 1:
                    outer.cacheAndBroadcast(msg);
                    break;
                case 2:
                    outer.handleRegister(msg);
                    break;
                case 3:
                    outer.handleDataUpdate(msg);
                    break;
                case 4:
                    outer.handleLockRequest(msg);
                    break;
                case 5:
                    outer.handleLockRelease(msg);
                    break;
                case 6:
                    outer.broadcastPause();
                    break;
                default:
                    // Codes outside 1 to 6 reach Handler's default handleMessage, which does
                    // nothing.
                    super.handleMessage(msg);
            }
        }
    }
}
