/*
 * Base of event-log records. It captures kind and source from a builder and the creation time, and
 * writes them under keys 0, 1 and 2, while subclasses write their own fields. A static table maps
 * each one-character prefix back to its EventData constant.
 */
package com.apptimize;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * An event-log record: written as JSON, its kind and time first.
 */
abstract class EventLogRecord {

    static final Map<String, EventData> eventDataByPrefix;
    static int flag = 0;

    static {
        // Every EventData prefix is a distinct character, so no entry overwrites another.
        Map<String, EventData> byPrefix = new HashMap<String, EventData>();
        for (EventData data : EventData.values()) {
            byPrefix.put(data.getV3Prefix(), data);
        }
        eventDataByPrefix = Collections.unmodifiableMap(byPrefix);
    }

    private final RecordKind context;
    private final EventData source;
    private final long createdAt;

    protected EventLogRecord(BaseBuilder<?, ?> builder) {
        this.context = builder.getContext();
        this.source = builder.getSource();
        // The time is taken at construction, not when the record is queued or serialized.
        this.createdAt = System.currentTimeMillis();
    }

    /** JSON key of a record's field: 0 to 2 are the kind, time and source, a record's own fields follow. */
    static String key(int index) {
        return Integer.toString(index);
    }

    protected abstract void writeJson(JSONObject out);

    protected void writeBase(JSONObject out) {
        // Key 2 appears only when a source exists and only if the subclass's writeJson calls
        // writeBase.
        if (source != null) {
            out.put(key(2), source.getKey());
        }
    }

    RecordKind getContext() {
        return context;
    }

    EventData getSource() {
        return source;
    }

    JSONObject toJson() {
        JSONObject out = new JSONObject();
        out.put(key(0), context.getKey());
        out.put(key(1), createdAt);
        writeJson(out);
        return out;
    }
}
