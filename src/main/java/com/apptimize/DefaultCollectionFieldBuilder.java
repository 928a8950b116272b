/*
 * Concrete CollectionFieldBuilder whose self() returns this, so inherited setters chain with this
 * exact type.
 */
package com.apptimize;

class DefaultCollectionFieldBuilder extends CollectionFieldBuilder<DefaultCollectionFieldBuilder> {
    protected DefaultCollectionFieldBuilder(RecordKind context) {
        super(context);
    }

    @Override
    protected DefaultCollectionFieldBuilder self() {
        return this;
    }
}
