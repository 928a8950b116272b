/*
 * Holds one volatile static listener slot, so a listener set on one thread is seen by others;
 * never instantiated.
 */
package com.apptimize;

final class DispatchMonitor {

    interface Listener {
        void onDispatchStart(ActivityListener task);

        void onDispatchEnd();
    }

    static volatile Listener listener;

    private DispatchMonitor() {
    }
}
