/*
 * Maps activity lifecycle callbacks onto the dispatcher's background flag. Coming to the
 * foreground clears the flag. The last activity pausing sets it, and so does any activity
 * stopping.
 */
package com.apptimize;

import android.app.Activity;

class ForegroundCallbacks implements ActivityCallbacks {
    final MessageDispatcher dispatcher;

    ForegroundCallbacks(MessageDispatcher dispatcher) {
        this.dispatcher = dispatcher;
    }

    @Override
    public void onForeground() {
        dispatcher.setInBackground(false);
    }

    @Override
    public void onLastActivityPaused(Activity activity) {
        dispatcher.setInBackground(true);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        onLastActivityPaused(activity);
    }
}
