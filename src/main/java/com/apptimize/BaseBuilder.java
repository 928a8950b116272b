package com.apptimize;

/**
 * Base of the record builders: keeps the record kind and builds one record.
 */
public abstract class BaseBuilder<T extends BaseBuilder<T, R>, R> {

    private final RecordKind context;

    protected BaseBuilder(RecordKind context) {
        this.context = context;
    }

    protected abstract T self();

    public abstract R build();

    public EventData getSource() {
        return null;
    }

    RecordKind getContext() {
        return context;
    }
}
