package com.apptimize;

import org.json.JSONObject;

/**
 * Record holding three numbers.
 */
class LongSpec extends DebugFlags3 {

    private final long first;
    private final long second;
    private final long third;

    protected LongSpec(AbstractLongBuilder<?> builder) {
        super(builder);
        this.first = builder.first;
        this.second = builder.second;
        this.third = builder.third;
    }

    @Override
    protected void writeJson(JSONObject out) {
        out.put("", first);
        out.put("", second);
        out.put("", third);
    }
}
