/*
 * Abstract builder whose build() passes the builder itself to a SimpleRecordSpec; subclasses fix
 * the chaining type T.
 */
package com.apptimize;

public abstract class ObjectRequestBuilder<T extends ObjectRequestBuilder<T>> extends AbstractBuilder<T> {
    public ObjectRequestBuilder(RecordKind context) {
        super(context);
    }

    @Override
    public SimpleRecordSpec build()
    {
        return new SimpleRecordSpec(this);
    }
}
