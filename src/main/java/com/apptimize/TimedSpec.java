package com.apptimize;

import org.json.JSONObject;

/**
 * Record holding a time and the time range it is about.
 */
class TimedSpec extends EventLogRecord {

    private final long timestamp;
    private final TimeRange payload;

    protected TimedSpec(TimedBuilder<?> builder) {
        super(builder);
        this.timestamp = builder.timestamp;
        this.payload = builder.payload;
    }

    @Override
    protected void writeJson(JSONObject out) {
        out.put(key(3), timestamp);
        out.put(key(4), payload.toJson());
    }
}
