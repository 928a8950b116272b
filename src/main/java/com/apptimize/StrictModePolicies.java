package com.apptimize;

import android.os.StrictMode;

/**
 * The thread policy under which the SDK does its own disk work.
 */
class StrictModePolicies {
    static StrictMode.ThreadPolicy relaxed() {
        return StrictMode.ThreadPolicy.LAX;
    }
}
