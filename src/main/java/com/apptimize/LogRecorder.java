package com.apptimize;

import java.util.LinkedList;

/**
 * Records the SDK's log lines (level, tag, message and cause) so that they can be handed on, for
 * example to the dashboard; keeps the most recent ones.
 */
class LogRecorder {
    private static final int MAX_RECORDS = 200;
    private static final LinkedList<String> records = new LinkedList<String>();
    private static ServiceTaskExecutor backend = null;

    static synchronized void setup(ServiceTaskExecutor storageBackend) {
        backend = storageBackend;
    }

    static void recordLog(String levelTag, String tag, String message, Throwable thrown) {
        StringBuilder record = new StringBuilder();
        record.append(levelTag).append('/').append(tag).append(':').append(' ').append(message);
        if (thrown != null) {
            record.append('\n').append(Logger.stackTraceString(thrown));
        }
        synchronized (LogRecorder.class) {
            if (backend == null) {
                return;
            }
            records.add(record.toString());
            while (records.size() > MAX_RECORDS) {
                records.removeFirst();
            }
        }
    }

    static synchronized void clearRecordedLogs() {
        records.clear();
    }
}
