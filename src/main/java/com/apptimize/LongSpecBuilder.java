/*
 * Concrete AbstractLongBuilder whose self() returns this, so the three setters chain with this
 * type.
 */
package com.apptimize;

class LongSpecBuilder extends AbstractLongBuilder<LongSpecBuilder> {
    protected LongSpecBuilder(RecordKind context) {
        super(context);
    }

    @Override
    protected LongSpecBuilder self() {
        return this;
    }
}
