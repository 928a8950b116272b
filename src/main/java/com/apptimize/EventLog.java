package com.apptimize;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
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

    private static final String TAG = EventLog.class.getSimpleName();

    private final Storage2 storage;
    private final EventQueue queue;
    private final List<DebugFlags3> held = new ArrayList<DebugFlags3>();
    private boolean holdNext = false;
    private int uploading = 0;
    private boolean shutdown = false;

    EventLog(Storage2 storage, SdkContext sdkContext, ScheduledExecutorService scheduler) {
        this.storage = storage;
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
        add(new DefaultCollectionFieldBuilder(BuilderContext.ENROLLMENTS)
                .setIds(activeIds)
                .setItems((List<TimeRange>) records)
                .build());
    }

    public synchronized void recordEnrollment(TimeRange record) {
        add(new MapBuilder(BuilderContext.ENROLLMENT)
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
        add(new SetBuilder(BuilderContext.COMPONENTS_ADDED).setItems(components).build());
    }

    public synchronized void removeComponents(List<UiComponent> components) {
        add(new SetBuilder(BuilderContext.COMPONENTS_REMOVED).setItems(components).build());
    }

    public synchronized void setCustomerUserId(String customerUserId) {
        add(new DefaultStringFieldBuilder(BuilderContext.CUSTOMER_USER_ID).setName(customerUserId).build());
    }

    public synchronized boolean hasPendingEvents() {
        return queue.pendingCount() > 0 || !storage.readRecords().isEmpty();
    }

    /** The next event is recorded before the allowed event types are known: it waits for them. */
    public synchronized void onEventFilterMissing() {
        holdNext = true;
    }

    public synchronized void setAllowedEventTypes(Set<EventData> allowedEventTypes) {
        if (allowedEventTypes == null) {
            return;
        }
        for (DebugFlags3 record : held) {
            if (record.getSource() == null || allowedEventTypes.contains(record.getSource())) {
                queue.enqueue(record);
            }
        }
        held.clear();
    }

    public synchronized List<JSONObject> getPendingEvents() {
        queue.flush();
        List<JSONObject> events = storage.readRecords();
        uploading = events.size();
        return events;
    }

    public synchronized void onUploaded(List<JSONObject> events, HttpURLConnection response) {
        try {
            if (response.getResponseCode() / 100 != 2) {
                return;
            }
        } catch (IOException e) {
            Logger.errorWithThrowable(TAG, "", e);
            return;
        }
        storage.removeRecords(Math.min(events.size(), uploading));
        uploading = 0;
    }

    public synchronized void shutdown() {
        if (shutdown) {
            return;
        }
        shutdown = true;
        queue.stop();
        queue.flush();
    }

    private void add(DebugFlags3 record) {
        if (shutdown) {
            return;
        }
        if (holdNext) {
            holdNext = false;
            held.add(record);
            return;
        }
        queue.enqueue(record);
    }
}
