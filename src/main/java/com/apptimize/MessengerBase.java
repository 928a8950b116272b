package com.apptimize;

import android.os.Message;
import android.os.Messenger;

/**
 * The service side of the cross-process channel: the messenger the clients bind to.
 */
abstract class MessengerBase {

    abstract Messenger getMessenger();

    abstract void handleDataUpdate(Message message);

    abstract void cacheAndBroadcast(Message message);

    abstract void broadcastChange(String target, long changeNumber);
}
