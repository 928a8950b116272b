/*
 * Receives foreground, last-activity-paused and activity-stopped notices.
 */
package com.apptimize;

import android.app.Activity;

interface ActivityCallbacks {
    void onForeground();

    void onLastActivityPaused(Activity activity);

    void onActivityStopped(Activity activity);
}
