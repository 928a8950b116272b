package com.apptimize;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The service the processes of the app bind to: it relays the replicated calls between them.
 */
public class ApptimizeService extends Service {

    private MessengerBase broadcaster;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = ConfigSnapshot.getInstance().getBroadcaster(getApplicationContext());
    }

    @Override
    public IBinder onBind(Intent intent) {
        return broadcaster.getMessenger().getBinder();
    }
}
