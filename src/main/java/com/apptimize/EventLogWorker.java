package com.apptimize;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The event log's worker state: the records held until the allowed event types are known (while
 * {@code flag} is set), the user id record, and the upload whose answer drops the
 * uploaded records from the storage.
 */
class EventLogWorker {
    private static final String TAG = EventLogWorker.class.getSimpleName();

    final EventLog outer;
    volatile boolean flag = false;
    final AtomicReference<CountDownLatch> latchHolder = new AtomicReference<CountDownLatch>();
    private List<EventLogRecord> held = null;

    EventLogWorker(EventLog outer) {
        this.outer = outer;
    }

    synchronized void ensureInitialized() {
        if (held == null) {
            held = new ArrayList<EventLogRecord>();
        }
    }

    /** Holds the record if the allowed event types are awaited; true if it was held. */
    synchronized boolean hold(EventLogRecord record) {
        ensureInitialized();
        if (!flag) {
            return false;
        }
        flag = false;
        held.add(record);
        return true;
    }

    synchronized void handleResponse(List entries, HttpURLConnection connection) {
        try {
            int status = connection.getResponseCode();
            if (status / 100 == 2) {
                outer.removeUploaded(entries.size());
            } else {
                Logger.warningDefaultTag(TAG, String.valueOf(status));
            }
        } catch (IOException e) {
            Logger.warningWithThrowableDefaultTag(TAG, String.valueOf(entries.size()), e);
        }
    }

    synchronized void updateUserId(String id) {
        outer.add(new DefaultStringFieldBuilder(RecordKind.CUSTOMER_USER_ID).setName(id).build());
    }

    synchronized void applyWhitelist(Set allowed) {
        for (EventLogRecord record : held) {
            if (record.getSource() == null || allowed.contains(record.getSource())) {
                outer.enqueue(record);
            }
        }
        held.clear();
    }

    /** The next record is not held; the held records stay until the allowed event types are known. */
    synchronized void reset() {
        flag = false;
    }
}
