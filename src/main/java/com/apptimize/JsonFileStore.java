/*
 * Holds one JSON document and an ordered list of JSON records, loaded lazily from a file on first
 * use and rewritten to it in full after each change. The file holds a two-element array: the
 * document (or JSON null) and the records array. Every operation that touches the data is
 * synchronized on the store and calls open first. Writers from newWriter buffer serialized
 * EventLogRecords and append them only on commit; a consumer then uses readRecords and
 * removeRecords to take the oldest records and drop them.
 */
package com.apptimize;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A component's persistent storage: one JSON document plus a log of appended records, kept in a
 * file (or only in memory when no file is given).
 */
class JsonFileStore {
    private static final String TAG = JsonFileStore.class.getSimpleName();

    private final File file;
    private JSONObject document;
    private JSONArray records = new JSONArray();
    private boolean loaded;

    JsonFileStore(File file) {
        this.file = file;
    }

    synchronized JsonFileStore open() {
        if (!loaded) {
            // loaded is set before reading, so a failed read is not retried, and the store keeps
            // whatever parts were read before the failure.
            loaded = true;
            if (file != null && file.exists()) {
                try {
                    JSONArray stored = new JSONArray(new String(CodecUtils.readFully(new FileInputStream(file)), StandardCharsets.UTF_8));
                    // optJSONObject gives null for the JSON null that save writes when there is no
                    // document.
                    document = stored.optJSONObject(0);
                    records = stored.getJSONArray(1);
                } catch (Exception e) {
                    // A missing or unreadable file leaves the store empty, and the next save
                    // overwrites the file.
                    Logger.errorWithThrowable(TAG, file.getPath(), e);
                }
            }
        }
        return this;
    }

    synchronized void clear() {
        open();
        document = null;
        records = new JSONArray();
        save();
    }

    synchronized JSONObject read() {
        open();
        return document;
    }

    synchronized void write(JSONObject document) {
        open();
        this.document = document;
        save();
    }

    JsonFileStore getStore() {
        return this;
    }

    Listener newWriter() {
        return new Writer();
    }

    /** The records appended so far, oldest first. */
    synchronized List<JSONObject> readRecords() {
        open();
        List<JSONObject> result = new ArrayList<JSONObject>();
        for (int i = 0; i < records.length(); i++) {
            result.add(records.getJSONObject(i));
        }
        return result;
    }

    /** Drops the oldest records, once they have been handed on. */
    synchronized void removeRecords(int count) {
        open();
        JSONArray rest = new JSONArray();
        // Example: with 5 records and count 2, records 2 to 4 are kept; count 0 keeps everything,
        // and a count past the length empties the list.
        for (int i = count; i < records.length(); i++) {
            rest.put(records.get(i));
        }
        records = rest;
        save();
    }

    private synchronized void append(List<JSONObject> written) {
        open();
        for (JSONObject record : written) {
            records.put(record);
        }
        save();
    }

    /**
     * Not synchronized itself; every caller is a synchronized method. With no file, the data lives
     * only in memory.
     */
    private void save() {
        if (file == null) {
            return;
        }
        JSONArray stored = new JSONArray();
        stored.put(document == null ? JSONObject.NULL : document);
        stored.put(records);
        // An I/O failure is only logged, and memory keeps the change, so the file and memory can
        // differ until a later save succeeds.
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(stored.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            Logger.errorWithThrowable(TAG, file.getPath(), e);
        }
    }

    /** Buffers records and appends them to the storage on commit. */
    private final class Writer implements Listener {
        private final List<JSONObject> buffer = new ArrayList<JSONObject>();

        @Override
        public void writeAll(List<EventLogRecord> written) {
            for (EventLogRecord record : written) {
                // Records are turned into JSON as they are written, before any commit.
                buffer.add(record.toJson());
            }
        }

        @Override
        public void commit() {
            // append adds each buffered object to records before the buffer is cleared, so the
            // same writer can be reused for the next batch.
            append(buffer);
            buffer.clear();
        }

        @Override
        public void end() {
            // end drops anything not yet committed.
            buffer.clear();
        }
    }
}
