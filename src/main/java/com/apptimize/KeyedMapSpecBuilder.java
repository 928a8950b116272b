/*
 * Concrete AbstractKeyedBuilder whose self() returns this, so inherited setters chain with this
 * type.
 */
package com.apptimize;

class KeyedMapSpecBuilder extends AbstractKeyedBuilder<KeyedMapSpecBuilder> {
    protected KeyedMapSpecBuilder(RecordKind context) {
        super(context);
    }

    @Override
    protected KeyedMapSpecBuilder self() {
        return this;
    }
}
