/*
 * Defers one call that sets the scheduler owner's sync state to enabled.
 */
package com.apptimize;

class SyncEnableTask extends BaseTask {
    final SyncEnableScheduler outer;

    SyncEnableTask(SyncEnableScheduler scheduler) {
        outer = scheduler;
    }

    @Override
    public void run() {
        outer.outer.setSyncEnabled(true);
    }
}
