package com.apptimize;

import java.util.TimerTask;

/**
 * Flushes on a schedule: with no queue, the debug event log's state ({@link EventLogger#flushState});
 * with an event queue, the queue's pending events, on the SDK thread.
 */
class FlushTask extends TimerTask {
    final SdkContext config;
    final EventQueue queue;

    FlushTask() {
        this(null, null);
    }

    FlushTask(SdkContext config, EventQueue queue) {
        this.config = config;
        this.queue = queue;
    }

    @Override
    public void run() {
        if (queue == null) {
            EventLogger.flushState();
        } else if (config.getSyncThread().isCurrentThread()) {
            queue.flush();
        } else {
            config.getSyncThread().post(this);
        }
    }
}
