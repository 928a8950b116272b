/*
 * Concrete AbstractLongPairBuilder whose self() returns this, so setStart and setEnd chain with
 * this type.
 */
package com.apptimize;

class LongPairSpecBuilder extends AbstractLongPairBuilder<LongPairSpecBuilder> {
    protected LongPairSpecBuilder(RecordKind context) {
        super(context);
    }

    @Override
    protected LongPairSpecBuilder self() {
        return this;
    }
}
