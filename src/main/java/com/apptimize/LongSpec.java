/*
 * An event log record that copies three longs from its builder and writes them, in order, under
 * key(3), key(4) and key(5).
 */
package com.apptimize;

import org.json.JSONObject;

/**
 * Record holding three numbers.
 */
class LongSpec extends EventLogRecord {

    private final long first;
    private final long second;
    private final long third;

    /**
     * The values are copied once at construction, so changing the builder afterwards leaves this
     * record as it was.
     */
    protected LongSpec(AbstractLongBuilder<?> builder) {
        super(builder);
        this.first = builder.first;
        this.second = builder.second;
        this.third = builder.third;
    }

    @Override
    protected void writeJson(JSONObject out) {
        out.put(key(3), first);
        out.put(key(4), second);
        out.put(key(5), third);
    }
}
