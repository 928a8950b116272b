package com.apptimize;

class LongSpecBuilder extends AbstractLongBuilder<LongSpecBuilder> {
    protected LongSpecBuilder(BuilderContext context) {
        super(context);
    }

    @Override
    protected LongSpecBuilder self() {
        return this;
    }
}
