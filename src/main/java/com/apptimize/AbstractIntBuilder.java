/*
 * Fluent builder holding one package-visible int count, 0 until set, which build hands along with
 * the builder to a new IntSpec.
 */
package com.apptimize;

public abstract class AbstractIntBuilder<T extends AbstractIntBuilder<T>> extends BaseBuilder<T, IntSpec> {

    int count;

    public AbstractIntBuilder(RecordKind context) {
        super(context);
    }

    public T setCount(int count) {
        this.count = count;
        return self();
    }

    @Override
    public IntSpec build() {
        return new IntSpec(this);
    }

}
