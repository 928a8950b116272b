/*
 * Process-wide executors, created when the class first loads and never shut down in this class.
 */
package com.apptimize;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

final class ExecutorHolder {
    static final ExecutorService BACKGROUND_EXECUTOR = Executors.newCachedThreadPool();
    static final ScheduledExecutorService SCHEDULER_EXECUTOR = Executors.newSingleThreadScheduledExecutor();
    static final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * An alias, so scheduler and SCHEDULER_EXECUTOR share one thread and their tasks run one at a
     * time.
     */
    static final ScheduledExecutorService scheduler = SCHEDULER_EXECUTOR;

    private ExecutorHolder() {
    }
}
