package com.apptimize;

class ObjectCopyFilter extends StackedFilter<EventRecord, EventRecord> {
    public ObjectCopyFilter() {
        super(EventRecord.class, null);
    }

    @Override
    protected EventRecord transform(EventRecord record) {
        return record;
    }
}
