/*
 * Takes one string from either builder type, the label of a string builder or the name of a field
 * builder, and writes it under key(3) of the record's JSON.
 */
package com.apptimize;

import org.json.JSONObject;

/**
 * Record holding one string (a label or a name).
 */
class StringSpec extends EventLogRecord {

    private final String label;

    protected StringSpec(AbstractStringBuilder<?> builder) {
        super(builder);
        this.label = builder.label;
    }

    protected StringSpec(StringFieldBuilder<?> builder) {
        super(builder);
        this.label = builder.name;
    }

    @Override
    protected void writeJson(JSONObject out) {
        out.put(key(3), label);
    }
}
