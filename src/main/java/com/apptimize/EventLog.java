/*
 * Each record method builds one EventLogRecord and passes it to add. add drops it after shutdown,
 * lets the worker hold it while the allowed types are awaited, and otherwise queues it. Uploading
 * is a two-step exchange: getPendingEvents flushes the queue, returns what storage holds and
 * remembers the count, and removeUploaded later deletes at most that many records. Every method
 * locks the log, so recording, reading and removal never interleave.
 */
package com.apptimize;

import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;

import org.json.JSONObject;

/**
 * The event log: builds one record per event and hands it to the EventQueue, which persists the
 * records in batches in the storage; the uploader reads them back from there and drops them once sent.
 */
class EventLog {

    /** Where the values meant for the server go while the SDK is disabled. */
    interface MessageSink {
        void send(String name, String value);
    }

    private final JsonFileStore storage;
    private final EventQueue queue;
    final SdkContext env;
    final MessageSink eventSink;
    final EventLogWorker worker = new EventLogWorker(this);
    /**
     * Count handed out by the last getPendingEvents. It caps how many records removeUploaded may
     * delete and goes back to zero after each removal.
     */
    private int uploading = 0;
    private boolean shutdown = false;

    EventLog(JsonFileStore storage, SdkContext sdkContext, ScheduledExecutorService scheduler, MessageSink eventSink) {
        this.storage = storage;
        this.env = sdkContext;
        this.eventSink = eventSink;
        this.queue = EventQueue.start(storage, sdkContext, scheduler);
    }

    public synchronized void recordEvent(String name, EventData source, Map<String, Object> attributes) {
        add(KeyedMapSpec.create().setKey(name).setSource(source).setMap(attributes).build());
    }

    public synchronized void recordCustomEvent(String name, Map<String, Object> properties) {
        add(PropertiesSpec.create().setKey(name).setMap(properties).build());
    }

    @SuppressWarnings("unchecked")
    public synchronized void recordEnrollments(Set<Long> activeIds, List records) {
        add(new DefaultCollectionFieldBuilder(RecordKind.ENROLLMENTS)
                .setIds(activeIds)
                .setItems((List<TimeRange>) records)
                .build());
    }

    public synchronized void recordEnrollment(TimeRange record) {
        add(new MapBuilder(RecordKind.ENROLLMENT)
                .setTimestamp(System.currentTimeMillis())
                .setPayload(record)
                .build());
    }

    @SuppressWarnings("unchecked")
    public synchronized void resetEnrollments(int timeout, Set<Long> activeIds, List records) {
        add(ExperimentListSpec.create()
                .setCount(timeout)
                .setIds(activeIds)
                .setEntries((List<TimeRange>) records)
                .build());
    }

    public synchronized void addComponents(List<UiComponent> components) {
        add(new ComponentListBuilder(RecordKind.COMPONENTS_ADDED).setItems(components).build());
    }

    public synchronized void removeComponents(List<UiComponent> components) {
        add(new ComponentListBuilder(RecordKind.COMPONENTS_REMOVED).setItems(components).build());
    }

    public synchronized void setCustomerUserId(String customerUserId) {
        // Runs synchronously on the caller's thread while the log's lock is held.
        new UserIdTask(worker, customerUserId).run();
    }

    public synchronized boolean hasPendingEvents() {
        // Both places are checked because queued records reach storage only when the queue
        // flushes.
        return queue.pendingCount() > 0 || !storage.readRecords().isEmpty();
    }

    /** The next event is recorded before the allowed event types are known: it waits for them. */
    public synchronized void onEventFilterMissing() {
        new FlagResetTask(worker).run();
    }

    public synchronized void setAllowedEventTypes(Set<EventData> allowedEventTypes) {
        // A null set leaves any held records waiting.
        if (allowedEventTypes == null) {
            return;
        }
        new WhitelistApplyTask(worker, allowedEventTypes).run();
    }

    public synchronized List<JSONObject> getPendingEvents() {
        // Flushed first so records still in the queue are part of this batch.
        queue.flush();
        List<JSONObject> events = storage.readRecords();
        uploading = events.size();
        return events;
    }

    public synchronized void onUploaded(List<JSONObject> events, HttpURLConnection response) {
        new PostResultTask(worker, events, response).run();
    }

    /** The server took the uploaded records: they leave the storage. */
    synchronized void removeUploaded(int count) {
        // The min keeps removal within what was read. For example, a count of 12 after reading 10
        // removes 10, and with nothing read since the last removal, uploading is 0 and nothing is
        // removed.
        storage.removeRecords(Math.min(count, uploading));
        uploading = 0;
    }

    public synchronized void shutdown() {
        if (shutdown) {
            return;
        }
        shutdown = true;
        // The final flush writes records still queued. Because shutdown is already set, any later
        // record is dropped in add.
        queue.stop();
        queue.flush();
    }

    synchronized void add(EventLogRecord record) {
        // A held record skips the queue for now. The worker releases it later through enqueue,
        // which bypasses this check.
        if (shutdown || worker.hold(record)) {
            return;
        }
        queue.enqueue(record);
    }

    /**
     * Skips both the shutdown flag and the hold, so records released by the worker are not held
     * again.
     */
    synchronized void enqueue(EventLogRecord record) {
        queue.enqueue(record);
    }
}
