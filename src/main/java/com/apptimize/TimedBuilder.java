package com.apptimize;

public abstract class TimedBuilder<T extends TimedBuilder<T>> extends BaseBuilder<T, TimedSpec> {

    long timestamp;
    TimeRange payload;

    public TimedBuilder(BuilderContext context) {
        super(context);
    }

    @SuppressWarnings("unchecked")
    public T setTimestamp(long timestamp) {
        this.timestamp = timestamp;
        return (T) self();
    }

    @SuppressWarnings("unchecked")
    public T setPayload(TimeRange payload) {
        this.payload = payload;
        return (T) self();
    }

    @Override
    public TimedSpec build() {
        return new TimedSpec(this);
    }

}
