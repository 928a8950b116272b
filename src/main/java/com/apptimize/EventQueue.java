package com.apptimize;

import android.os.StrictMode;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Receives events (in sequence) and writes them to storage in batches.
 */
public class EventQueue {
    private final List<EventLogRecord> pending;
    private SdkContext config;
    private final JsonFileStore storage;
    private ScheduledFuture<?> flushTask;

    private EventQueue(JsonFileStore storage, SdkContext config) {
        pending = new LinkedList<EventLogRecord>();
        this.storage = storage;
        this.config = config;
    }

    public static EventQueue start(JsonFileStore storage, SdkContext config, ScheduledExecutorService scheduler) {
        final EventQueue self = new EventQueue(storage, config);
        self.flushTask = scheduler.scheduleWithFixedDelay(new FlushTask(config, self), 2000L, 2000L, TimeUnit.MILLISECONDS);
        return self;
    }

    /** Cancels the scheduled task without interrupting it. */
    synchronized public void stop() {
        flushTask.cancel(false);
    }

    /** Adds an event. */
    synchronized public void enqueue(EventLogRecord event) {
        config.getThreadChecker().check();
        pending.add(event);
    }

    synchronized public int pendingCount() {
        config.getThreadChecker().check();
        return pending.size();
    }

    /** Persist whatever events we have right now.  Blocks until this has been done. */
    synchronized public void flush() {
        config.getThreadChecker().check();
        if (pending.isEmpty()) {
            return;
        }
        final StrictMode.ThreadPolicy threadPolicy = StrictMode.allowThreadDiskWrites();
        try {
            final Listener otw = storage.getStore().newWriter();
            try {
                otw.writeAll(pending);
                otw.commit();
            } finally {
                otw.end();
            }
        } finally {
            StrictMode.setThreadPolicy(threadPolicy);
        }
        pending.clear();
    }

    public void drainTo(Listener w) {
        config.getThreadChecker().check();
        if (pending.isEmpty()) {
            return;
        }
        w.writeAll(pending);
    }

    public void clear() {
        config.getThreadChecker().check();
        pending.clear();
    }
}
