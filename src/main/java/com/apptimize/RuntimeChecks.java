package com.apptimize;

import android.os.Build;

/**
 * Checks of the runtime that the method hooks need.
 */
class RuntimeChecks {
    // the hooks need ART, which runs from API 21 on
    static boolean isUnsupportedRuntime() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP;
    }

    // flagged models are allowed on the API levels the hooks were checked on
    static boolean isModelAllowed() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && Build.VERSION.SDK_INT <= Build.VERSION_CODES.P;
    }
}
