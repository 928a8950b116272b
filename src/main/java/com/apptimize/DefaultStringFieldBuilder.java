/*
 * Concrete StringFieldBuilder whose self() returns this, so inherited setters keep this type.
 */
package com.apptimize;

class DefaultStringFieldBuilder extends StringFieldBuilder<DefaultStringFieldBuilder> {
    protected DefaultStringFieldBuilder(RecordKind context) {
        super(context);
    }

    @Override
    protected DefaultStringFieldBuilder self() {
        return this;
    }
}
