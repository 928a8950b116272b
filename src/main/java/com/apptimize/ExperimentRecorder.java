package com.apptimize;

/**
 * Remembers the experiment the walk is inside.
 */
class ExperimentRecorder extends StackedFilter<AbVariant, AbVariant> {
    ExperimentRecorder() {
        super(AbVariant.class, null);
    }

    @Override
    protected AbVariant transform(AbVariant variant) {
        return variant;
    }
}
