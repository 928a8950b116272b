package com.apptimize;

class LongPairSpecBuilder extends AbstractLongPairBuilder<LongPairSpecBuilder> {
    protected LongPairSpecBuilder(BuilderContext context) {
        super(context);
    }

    @Override
    protected LongPairSpecBuilder self() {
        return this;
    }
}
