/*
 * Buffers event records in memory and persists them in batches through a writer taken from the
 * JSON file store. start builds the queue and schedules a FlushTask that runs every two seconds
 * after a two-second delay, while callers add records with enqueue and can force a write with
 * flush. Except start and stop, every method first runs the context's thread check, and the
 * synchronized methods share the pending list under the queue's own monitor.
 */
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
    private SdkContext sdkContext;
    private final JsonFileStore storage;
    private ScheduledFuture<?> flushTask;

    private EventQueue(JsonFileStore storage, SdkContext sdkContext) {
        pending = new LinkedList<EventLogRecord>();
        this.storage = storage;
        this.sdkContext = sdkContext;
    }

    public static EventQueue start(JsonFileStore storage, SdkContext sdkContext, ScheduledExecutorService scheduler) {
        final EventQueue queue = new EventQueue(storage, sdkContext);
        // scheduleWithFixedDelay counts the 2000 ms from the end of one run to the start of the
        // next, so a slow flush never overlaps the following one.
        queue.flushTask = scheduler.scheduleWithFixedDelay(new FlushTask(sdkContext, queue), 2000L, 2000L, TimeUnit.MILLISECONDS);
        return queue;
    }

    /** Cancels the scheduled task without interrupting it. */
    synchronized public void stop() {
        flushTask.cancel(false);
    }

    /** Adds an event. */
    synchronized public void enqueue(EventLogRecord event) {
        sdkContext.getThreadChecker().check();
        pending.add(event);
    }

    synchronized public int pendingCount() {
        sdkContext.getThreadChecker().check();
        return pending.size();
    }

    /** Persist whatever events we have right now.  Blocks until this has been done. */
    synchronized public void flush() {
        sdkContext.getThreadChecker().check();
        if (pending.isEmpty()) {
            return;
        }
        // StrictMode allows disk writes on this thread only for the write itself, and the outer
        // finally restores the saved policy even if writing or committing throws.
        final StrictMode.ThreadPolicy threadPolicy = StrictMode.allowThreadDiskWrites();
        try {
            // writeAll comes before commit, and end runs whether or not either of them throws; if
            // one does throw, the clear below is skipped, so the same records stay queued for the
            // next flush.
            final Listener writer = storage.getStore().newWriter();
            try {
                writer.writeAll(pending);
                writer.commit();
            } finally {
                writer.end();
            }
        } finally {
            StrictMode.setThreadPolicy(threadPolicy);
        }
        pending.clear();
    }

    /**
     * Copies pending records into a writer owned by the caller but neither commits nor ends it and
     * leaves the list unchanged, so removing them is left to clear().
     */
    public void drainTo(Listener writer) {
        sdkContext.getThreadChecker().check();
        if (pending.isEmpty()) {
            return;
        }
        writer.writeAll(pending);
    }

    public void clear() {
        sdkContext.getThreadChecker().check();
        pending.clear();
    }
}
