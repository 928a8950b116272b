/*
 * Fluent builder for a LongPairSpec holding start and end longs. Both are 0 by default and are
 * stored exactly as given, then read by LongPairSpec when build passes it the builder.
 */
package com.apptimize;

public abstract class AbstractLongPairBuilder<T extends AbstractLongPairBuilder<T>> extends BaseBuilder<T, LongPairSpec> {

    long start;
    long end;

    public AbstractLongPairBuilder(RecordKind context) {
        super(context);
    }

    public T setStart(long start) {
        this.start = start;
        return self();
    }

    public T setEnd(long end) {
        this.end = end;
        return self();
    }

    @Override
    public LongPairSpec build() {
        return new LongPairSpec(this);
    }

}
