/*
 * Fluent builder for a LongSpec with three package-visible long slots, each 0 until set. Every
 * setter returns self() so calls chain on the concrete type, and build passes the builder itself
 * to the LongSpec constructor.
 */
package com.apptimize;

public abstract class AbstractLongBuilder<T extends AbstractLongBuilder<T>> extends BaseBuilder<T, LongSpec> {

    long first;
    long second;
    long third;

    public AbstractLongBuilder(RecordKind context) {
        super(context);
    }

    public T setFirst(long first) {
        this.first = first;
        return self();
    }

    public T setSecond(long second) {
        this.second = second;
        return self();
    }

    public T setThird(long third) {
        this.third = third;
        return self();
    }

    @Override
    public LongSpec build() {
        return new LongSpec(this);
    }

}
