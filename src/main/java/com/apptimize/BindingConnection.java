/*
 * Connects the bridge to the bound service. On connect it stores a Messenger around the service
 * binder on the bridge, then registers the bridge as a client. On disconnect it resets the bridge.
 */
package com.apptimize;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Messenger;

class BindingConnection implements ServiceConnection {

    final MessengerServiceBridge outer;

    BindingConnection(MessengerServiceBridge bridge) {
        this.outer = bridge;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        outer.serviceMessenger = new Messenger(service);
        outer.registerClient();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        outer.reset();
    }
}
