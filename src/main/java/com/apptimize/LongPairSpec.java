/*
 * An event log record that copies a start and an end time from its builder and writes them under
 * key(3) and key(4).
 */
package com.apptimize;

import org.json.JSONObject;

/**
 * Record holding a start and an end time.
 */
class LongPairSpec extends EventLogRecord {

    private final long start;
    private final long end;

    /**
     * Both longs are copied here, so later changes to the builder do not reach this record.
     */
    protected LongPairSpec(AbstractLongPairBuilder<?> builder) {
        super(builder);
        this.start = builder.start;
        this.end = builder.end;
    }

    @Override
    protected void writeJson(JSONObject out) {
        out.put(key(3), start);
        out.put(key(4), end);
    }
}
