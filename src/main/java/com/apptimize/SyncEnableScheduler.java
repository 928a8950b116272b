package com.apptimize;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Turns syncing with the dashboard back on after a delay.
 */
class SyncEnableScheduler {
    /** What the scheduler switches. */
    interface SyncSwitch {
        void setSyncEnabled(boolean enabled);
    }

    final SyncSwitch outer;
    private final ScheduledExecutorService scheduler;

    SyncEnableScheduler(SyncSwitch outer, ScheduledExecutorService scheduler) {
        this.outer = outer;
        this.scheduler = scheduler;
    }

    void enableAfter(long delayMillis) {
        scheduler.schedule(new SyncEnableTask(this), delayMillis, TimeUnit.MILLISECONDS);
    }
}
