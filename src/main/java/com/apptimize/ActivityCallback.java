/*
 * Callback run either without or with an activity.
 */
package com.apptimize;

import android.app.Activity;

interface ActivityCallback {
    void run();

    void run(Activity activity);
}
