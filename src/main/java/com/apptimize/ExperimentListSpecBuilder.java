/*
 * Concrete AbstractSetListBuilder whose self() returns this, so the inherited fluent setters
 * return this exact type.
 */
package com.apptimize;

class ExperimentListSpecBuilder extends AbstractSetListBuilder<ExperimentListSpecBuilder> {
    protected ExperimentListSpecBuilder(RecordKind context) {
        super(context);
    }

    @Override
    protected ExperimentListSpecBuilder self() {
        return this;
    }
}
