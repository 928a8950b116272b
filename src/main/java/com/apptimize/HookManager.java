package com.apptimize;

/**
 * Tells whether a hooked call of the app is being dispatched on this thread.
 */
class HookManager {
    static boolean isDispatching() {
        return DebugConfig.isDispatching();
    }
}
