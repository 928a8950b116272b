package com.apptimize;

/**
 * Base of the record builders: keeps the record kind and builds one record.
 */
public abstract class BaseBuilder<T extends BaseBuilder<T, R>, R> {

    private final BuilderContext context;

    protected BaseBuilder(BuilderContext context) {
        this.context = context;
    }

    protected abstract T self();

    public abstract R build();

    public EventData getSource() {
        return null;
    }

    BuilderContext getContext() {
        return context;
    }
}
