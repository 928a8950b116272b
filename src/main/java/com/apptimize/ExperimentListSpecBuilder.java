package com.apptimize;

class ExperimentListSpecBuilder extends AbstractSetListBuilder<ExperimentListSpecBuilder> {
    protected ExperimentListSpecBuilder(BuilderContext context) {
        super(context);
    }

    @Override
    protected ExperimentListSpecBuilder self() {
        return this;
    }
}
