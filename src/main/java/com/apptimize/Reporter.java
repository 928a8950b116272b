package com.apptimize;

import java.lang.reflect.Method;

/**
 * Reports, in debug runs, each setter call that reached a view node.
 */
final class Reporter {
    private static final String TAG = Reporter.class.getSimpleName();

    private Reporter() {
    }

    static void report(Binding<?, ?, ?> binding, Method method) {
        EventLogger.logEventWithStackAndExtras(TAG, binding, method, null);
    }
}
