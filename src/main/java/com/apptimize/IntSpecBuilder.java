/*
 * Concrete AbstractIntBuilder whose self() returns this, so chained setters keep this type.
 */
package com.apptimize;

class IntSpecBuilder extends AbstractIntBuilder<IntSpecBuilder> {
    protected IntSpecBuilder(RecordKind context) {
        super(context);
    }

    @Override
    protected IntSpecBuilder self() {
        return this;
    }
}
