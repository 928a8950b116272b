package com.apptimize;

import android.app.Activity;

/**
 * The data store's answer to the app's foreground state: refresh when the app comes to the
 * foreground, upload the pending events when it leaves it.
 */
class ForegroundSyncCallbacks implements ActivityCallbacks {
    final StateProvider outer;

    ForegroundSyncCallbacks(StateProvider provider) {
        this.outer = provider;
    }

    @Override
    public void onForeground() {
        outer.refreshEnrollments();
    }

    @Override
    public void onLastActivityPaused(Activity activity) {
        outer.flusher.flushNow();
    }

    @Override
    public void onActivityStopped(Activity activity) {
        outer.flusher.flushNow();
    }
}
