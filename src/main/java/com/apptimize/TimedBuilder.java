/*
 * Fluent builder for a TimedSpec holding a long timestamp, 0 by default, and a TimeRange payload,
 * null by default. build hands the whole builder to TimedSpec.
 */
package com.apptimize;

public abstract class TimedBuilder<T extends TimedBuilder<T>> extends BaseBuilder<T, TimedSpec> {

    long timestamp;
    TimeRange payload;

    public TimedBuilder(RecordKind context) {
        super(context);
    }

    public T setTimestamp(long timestamp) {
        this.timestamp = timestamp;
        return self();
    }

    public T setPayload(TimeRange payload) {
        this.payload = payload;
        return self();
    }

    @Override
    public TimedSpec build() {
        return new TimedSpec(this);
    }

}
