/*
 * Defers one call to the provider's refreshEnrollments.
 */
package com.apptimize;

class RefreshTask extends BaseTask {
    final StateProvider outer;

    RefreshTask(StateProvider core) {
        outer = core;
    }

    @Override
    public void run() {
        outer.refreshEnrollments();
    }
}
