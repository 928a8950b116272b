/*
 * Fluent builder base whose build step passes the builder itself to a new SimpleRecordSpec.
 */
package com.apptimize;

public abstract class AbstractBuilder<T extends AbstractBuilder<T>> extends BaseBuilder<T, SimpleRecordSpec> {

    public AbstractBuilder(RecordKind context) {
        super(context);
    }

    @Override
    public SimpleRecordSpec build() {
        return new SimpleRecordSpec(this);
    }

}
