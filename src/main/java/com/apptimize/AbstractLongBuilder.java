package com.apptimize;

public abstract class AbstractLongBuilder<T extends AbstractLongBuilder<T>> extends BaseBuilder<T, LongSpec> {

    long first;
    long second;
    long third;

    public AbstractLongBuilder(BuilderContext context) {
        super(context);
    }

    @SuppressWarnings("unchecked")
    public T setFirst(long first) {
        this.first = first;
        return (T) self();
    }

    @SuppressWarnings("unchecked")
    public T setSecond(long second) {
        this.second = second;
        return (T) self();
    }

    @SuppressWarnings("unchecked")
    public T setThird(long third) {
        this.third = third;
        return (T) self();
    }

    @Override
    public LongSpec build() {
        return new LongSpec(this);
    }

}
