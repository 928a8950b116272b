/*
 * An event-log record that takes one int count from its builder when it is built and writes it to
 * JSON under key(3).
 */
package com.apptimize;

import org.json.JSONObject;

/**
 * Record holding one count.
 */
class IntSpec extends EventLogRecord {

    private final int count;

    protected IntSpec(AbstractIntBuilder<?> builder) {
        super(builder);
        this.count = builder.count;
    }

    @Override
    protected void writeJson(JSONObject out) {
        out.put(key(3), count);
    }
}
