/*
 * Event-log record of kind SIMPLE_RECORD, built through a RequestBuilder, whose writeJson leaves
 * the output object unchanged.
 */
package com.apptimize;

import org.json.JSONObject;

/**
 * Record without any fields of its own.
 */
class SimpleRecordSpec extends EventLogRecord {

    public static AbstractBuilder<?> newSpec() {
        return new RequestBuilder(RecordKind.SIMPLE_RECORD);
    }

    protected SimpleRecordSpec(AbstractBuilder<?> builder) {
        super(builder);
    }

    @Override
    protected void writeJson(JSONObject out) {}
}
